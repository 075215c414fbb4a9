/*
 * Runs the given byte producer and returns its array unchanged.
 */
package zw.co.zimbiz.feature

private suspend fun loadPrinterBytes(bytes: () -> ByteArray): ByteArray = bytes()
