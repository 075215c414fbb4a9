/*
 * Shows the chosen receipt printer from the view model's display state and lets users with the
 * "settings" right pick a paired Bluetooth device, set the paper width and set print options,
 * while anyone can print a test page once a printer is set. Picking a printer goes through a
 * permission gate. If BLUETOOTH_CONNECT is already held, loadDevices runs at once. Otherwise the
 * launcher asks for it and loads the devices when it is granted. The loaded list is kept in local
 * state, and a non-null value opens the picker dialog.
 */
package zw.co.zimbiz.feature.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import zw.co.zimbiz.core.export.BluetoothPrinter
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Choice
import zw.co.zimbiz.feature.Toggle

@Composable
internal fun PrinterPanel(vm: BizViewModel) {
    val context = LocalContext.current
    val display by vm.display.collectAsStateWithLifecycle()
    val printing by vm.printing.collectAsStateWithLifecycle()
    // Null keeps the dialog hidden. An empty list still opens it so the "No paired devices" hint
    // can show. Closing the dialog or picking a device sets this back to null.
    var pairedDevices by remember { mutableStateOf<List<BluetoothPrinter.Device>?>(null) }

    // The launcher is registered during composition so the onClick below can launch it. Its
    // callback is the only path that loads devices after a fresh grant. A denial only posts a
    // message.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) loadDevices(context, vm) { pairedDevices = it }
        else vm.message.value = "Allow ZimBiz OS to use Nearby devices so it can reach your paired printer."
    }

    Text("Receipt printer", style = MaterialTheme.typography.titleLarge)

    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A blank address means no printer is chosen. The test page button below is enabled by
            // the same check.
            if (display.printerAddress.isBlank()) {
                Text("No printer selected", fontWeight = FontWeight.SemiBold)
            } else {
                Text(display.printerName, fontWeight = FontWeight.SemiBold)
                // For example, paperWidth 80 with autoPrint off reads "80 mm paper • prints when
                // you tap Print receipt".
                Text(
                    "${display.paperWidth} mm paper • " +
                        if (display.autoPrint) "prints after every sale" else "prints when you tap Print receipt",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    Text(
        "Works with 58 mm and 80 mm Bluetooth thermal printers that use " +
            "ESC/POS, the standard on most low-cost receipt printers. Pair the " +
            "printer first in Android's Bluetooth settings; the PIN is often 0000 " +
            "or 1234. Printing uses Bluetooth only and works offline.",
        style = MaterialTheme.typography.bodySmall,
    )

    // Without this right the panel still shows the status card, the help text, the test page
    // button and the printing status, but none of the controls that change settings.
    if (!vm.can("settings")) {
        Text("Ask the owner to set up the printer.", style = MaterialTheme.typography.bodyMedium)
    } else {
        Action(
            if (display.printerAddress.isBlank()) "Choose paired printer" else "Change printer",
            onClick = {
                if (BluetoothPrinter.hasPermission(context)) {
                    loadDevices(context, vm) { pairedDevices = it }
                } else {
                    // On a grant, the callback registered above loads the devices. Nothing happens
                    // here after the launch.
                    permission.launch(Manifest.permission.BLUETOOTH_CONNECT)
                }
            },
        )
        OutlinedButton(
            onClick = {
                context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Open Bluetooth settings to pair a printer") }

        // The selected label is built in the same "<n> mm" form as the options, so it matches one
        // of them. The callback strips the suffix, turning "58 mm" into 58.
        Choice("Paper width", listOf("58 mm", "80 mm"), "${display.paperWidth} mm") {
            vm.paperWidth(it.removeSuffix(" mm").toInt())
        }
        // Both toggles write through vm.preference using the key strings shown.
        Toggle("Print a receipt automatically after each sale", display.autoPrint) { vm.preference("autoPrint", it) }
        Toggle("Cut paper after printing (printers with a cutter)", display.cutPaper) { vm.preference("cutPaper", it) }
    }

    // This sits outside the settings check, so any user can send a test page once an address is
    // stored.
    Action("Print test page", enabled = display.printerAddress.isNotBlank()) { vm.printTestPage(context) }

    // The printing state is an optional status string, and the line is hidden while it is null.
    printing?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }

    pairedDevices?.let { devices ->
        AlertDialog(
            onDismissRequest = { pairedDevices = null },
            confirmButton = { TextButton(onClick = { pairedDevices = null }) { Text("Close") } },
            title = { Text("Paired Bluetooth devices") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (devices.isEmpty()) Text("No paired devices. Switch the printer on, pair it in Bluetooth settings, then come back.")
                    devices.forEach { device ->
                        TextButton(
                            onClick = { pairedDevices = null; vm.choosePrinter(device) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                                Text(device.name, fontWeight = FontWeight.SemiBold)
                                Text(device.address, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            },
        )
    }
}

/**
 * This is a plain function, so the result reaches Compose state through the sink lambda. Any
 * exception from BluetoothPrinter.paired is caught by runCatching. When the exception has no
 * message, a generic Bluetooth text is used instead.
 */
private fun loadDevices(context: Context, vm: BizViewModel, sink: (List<BluetoothPrinter.Device>?) -> Unit) {
    // On failure the error is shown and the device list is cleared.
    val devices = runCatching { BluetoothPrinter.paired(context) }
        .onFailure { vm.message.value = it.message ?: "Bluetooth is not available." }
        .getOrNull()
    // A null passed here keeps the picker dialog closed after a failed load.
    sink(devices)
}
