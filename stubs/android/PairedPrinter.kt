// Stand-in, for the start command (LaunchApp) and the tests only: a Bluetooth ESC/POS receipt
// printer paired with the device, through Robolectric's Bluetooth shadows.
package zw.co.zimbiz.stubs

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.File
import java.io.PipedOutputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

/** The printer paired with the device, on and in reach: what the app sends it is appended to [file]. */
class PairedPrinter(context: Context, private val file: File) {
    val address = "00:11:22:33:44:55"

    init {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice(address).also { shadowOf(it).setName("POS-58 receipt printer") }
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
        file.parentFile?.mkdirs()
        file.writeBytes(ByteArray(0))
        connect()
    }

    /**
     * Readies the printer for the app's next connection: Robolectric hands every device one shared
     * socket, which stays closed once the app has closed it.
     */
    fun connect() {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        shadowOf(socket).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = file.appendBytes(byteArrayOf(b.toByte()))
            override fun write(b: ByteArray, off: Int, len: Int) = file.appendBytes(b.copyOfRange(off, off + len))
        })
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", socket)
    }

    companion object {
        private const val ESC = 0x1B
        private const val GS = 0x1D

        /** The text that ESC/POS [bytes] print: commands left out, a raster image as "[image]". */
        fun text(bytes: ByteArray): String = buildString {
            var i = 0
            fun at(index: Int) = bytes.getOrElse(index) { 0 }.toInt() and 0xFF
            while (i < bytes.size) {
                i += when {
                    at(i) == ESC && at(i + 1) == '@'.code -> 2
                    // GS v 0 m xL xH yL yH, then width in bytes × height in dots of image data.
                    at(i) == GS && at(i + 1) == 'v'.code -> { append("[image]\n"); 8 + (at(i + 4) + 256 * at(i + 5)) * (at(i + 6) + 256 * at(i + 7)) }
                    at(i) == ESC || at(i) == GS -> 3
                    else -> { append(at(i).toChar()); 1 }
                }
            }
        }
    }
}
