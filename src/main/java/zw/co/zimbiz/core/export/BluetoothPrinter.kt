package zw.co.zimbiz.core.export

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.UUID

/** The paired ESC/POS receipt printer, reached over Bluetooth's serial (RFCOMM) profile. */
object BluetoothPrinter {
    /** The well-known Serial Port Profile id that thermal printers listen on. */
    private val SERIAL_PORT: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    data class Device(val name: String, val address: String)

    /** Android 12 and later ask for BLUETOOTH_CONNECT; older versions grant it at install. */
    fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    fun paired(context: Context): List<Device> {
        require(hasPermission(context)) { "Allow Bluetooth access to find the printer." }
        val adapter = adapter(context)
        require(adapter.isEnabled) { "Turn on Bluetooth to find the printer." }
        return adapter.bondedDevices.map { Device(it.name ?: it.address, it.address) }.sortedBy { it.name }
    }

    private fun adapter(context: Context) =
        requireNotNull(context.getSystemService(BluetoothManager::class.java)?.adapter) { "Bluetooth is not available." }

    /** Sends the bytes in one connection; blocking, so callers run it off the main thread. */
    @SuppressLint("MissingPermission")
    fun send(context: Context, address: String, bytes: ByteArray) {
        require(hasPermission(context)) { "Allow Bluetooth access to print." }
        val adapter = adapter(context)
        val device = adapter.getRemoteDevice(address)
        adapter.cancelDiscovery()
        device.createRfcommSocketToServiceRecord(SERIAL_PORT).use { socket ->
            socket.connect()
            socket.outputStream.apply { write(bytes); flush() }
        }
    }
}
