/*
 * Declares three alignment values: left, center and right.
 */
package zw.co.zimbiz.core.export

enum class Align { LEFT, CENTER, RIGHT }
