/*
 * Four display tones, from neutral to critical, declared as an enum.
 */
package zw.co.zimbiz.feature

enum class Tone { Neutral, Positive, Attention, Critical }
