/*
 * Shows the state of automatic backups from DisplayPreferences, then, depending on permission and
 * plan, either controls for a running backup or a two-step setup form. The passphrase pair is kept
 * in local Compose state, and both picker callbacks read it when a location comes back, passing it
 * to vm.startAutoBackup with the chosen uri and mode. A chain of early returns decides what
 * appears below the status card: the permission check, then the plan check, then the
 * running-backup controls, and finally the form. changingSetup is keyed on autoBackupSince, so
 * saving a new setup closes the form.
 */
package zw.co.zimbiz.feature.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import zw.co.zimbiz.core.data.AutoBackup
import zw.co.zimbiz.core.data.DisplayPreferences
import zw.co.zimbiz.core.domain.BackupRotation
import zw.co.zimbiz.core.domain.Entitlements
import zw.co.zimbiz.core.domain.Feature
import zw.co.zimbiz.core.export.date
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Field

/**
 * Settings section that shows the state of automatic encrypted backups and
 * lets the user set them up, run one now, change them or turn them off.
 */
@Composable
fun AutomaticBackups(
    vm: BizViewModel,
    book: Book,
    settings: DisplayPreferences,
) {
    val context = LocalContext.current
    // Both strings live only in composition memory and are never written to settings; the launcher
    // callbacks read their values when the picker returns, not when it was opened.
    var passphrase by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Reset whenever a new automatic backup setup is saved.
    var changingSetup by remember(settings.autoBackupSince) { mutableStateOf(false) }

    // A cancelled picker returns a null uri, and nothing is started; a chosen document is handed
    // over with the mode string "file".
    val fileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        if (uri != null) {
            vm.startAutoBackup(context, uri, "file", passphrase, confirm)
        }
    }
    // Folder mode passes AutoBackup.FOLDER, which is the value the status card below compares
    // against to choose its wording and show the seven-day note.
    val folderLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        if (uri != null) {
            vm.startAutoBackup(context, uri, AutoBackup.FOLDER, passphrase, confirm)
        }
    }

    // The section requires the book to have a business; the !! throws if it is null.
    val business = book.business!!
    // This one flag gates three things further down: the Change button, the setup form and the
    // early return for users whose backups are off.
    val scheduledAllowed = Entitlements.allows(business, Feature.SCHEDULED_BACKUP)
    // This holds the message of whatever BackupRotation.passphrase throws for the current pair, or
    // null when it returns normally. It is recomputed on every recomposition, so it follows each
    // keystroke, and a null value is what enables both destination buttons.
    val phraseProblem = runCatching {
        BackupRotation.passphrase(passphrase, confirm)
    }.exceptionOrNull()?.message

    Text("Automatic backups", style = MaterialTheme.typography.titleLarge)
    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (!settings.autoBackup) {
                Text("Off", fontWeight = FontWeight.SemiBold)
                Text(
                    "Set it up once and an encrypted backup is saved every day, " +
                        "even when you forget.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                val target = if (settings.autoBackupMode == AutoBackup.FOLDER) {
                    "Daily to folder: "
                } else {
                    "Daily to file: "
                }
                Text("$target${settings.autoBackupLabel}", fontWeight = FontWeight.SemiBold)
                // An autoBackupLast of 0 means no automatic backup has been recorded yet, so no
                // date is formatted.
                Text(
                    if (settings.autoBackupLast == 0L) {
                        "First backup in progress or waiting for the phone to charge."
                    } else {
                        "Last automatic backup: ${date(settings.autoBackupLast)}"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (settings.autoBackupMode == AutoBackup.FOLDER) {
                    Text(
                        "Keeps the newest 7 daily backups.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The stored error text is shown only when it is not blank.
                if (settings.autoBackupError.isNotBlank()) {
                    Text(
                        settings.autoBackupError,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }

    // Users without the "backup" permission see only the status card above.
    if (!vm.can("backup")) {
        Text(
            "Ask the owner to set up automatic backups.",
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }

    if (!scheduledAllowed) {
        Text(
            "Automatic backups are part of the Business plan. Manual backups " +
                "below always work.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Without the plan, a backup that is already on falls through, so it can still be run now
        // or turned off. The Change button is hidden because the form needs the plan.
        if (!settings.autoBackup) return
    }

    // When "Change location or passphrase" sets changingSetup, the running backup stays on and the
    // setup form below is shown instead. Saving a new setup changes autoBackupSince, which resets
    // changingSetup. The form needs the plan, so without it the button is not shown.
    if (settings.autoBackup && !changingSetup) {
        // Runs a backup at once through the view model with the saved setup; the passphrase fields
        // play no part here.
        Action("Back up now") { vm.autoBackupNow(context) }
        if (scheduledAllowed) OutlinedButton(
            onClick = { changingSetup = true },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Change location or passphrase") }
        TextButton(
            onClick = { vm.stopAutoBackup(context) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Turn off automatic backups") }
        return
    }

    // Reached with no plan only if the plan ended after "Change location or passphrase" was
    // tapped. New setups need the plan, so the form is hidden.
    if (!scheduledAllowed) return

    Text(
        "1. Choose a passphrase and write it down somewhere safe. You need " +
            "it to restore; nobody can recover it for you.",
        style = MaterialTheme.typography.bodyMedium,
    )
    Field(
        label = "Automatic backup passphrase (12+ characters)",
        value = passphrase,
        secret = true,
        onValue = { passphrase = it },
    )
    // The error is shown only after something is typed in the second field, so an untouched form
    // is not flagged. The first field never shows it.
    Field(
        label = "Type the passphrase again",
        value = confirm,
        secret = true,
        error = phraseProblem.takeIf { confirm.isNotEmpty() },
        onValue = { confirm = it },
    )
    Text("2. Choose where the backups go:", style = MaterialTheme.typography.bodyMedium)
    // CreateDocument receives the suggested file name; the user can still rename the file or pick
    // another place in the system picker.
    Action(
        "Google Drive or another cloud app (one file)",
        enabled = phraseProblem == null,
    ) { fileLauncher.launch("zimbiz-auto-backup.zbb") }
    Text(
        "In the picker, open the menu and choose Drive, then a folder, then " +
            "Save. The Drive app uploads the file whenever the phone is online. " +
            "ZimBiz OS itself never connects to the internet.",
        style = MaterialTheme.typography.bodySmall,
    )
    // Passing null starts the tree picker without a preset folder.
    Action(
        "A folder on this phone, SD card or USB drive (keeps 7 days)",
        enabled = phraseProblem == null,
    ) { folderLauncher.launch(null) }
    Text(
        "A folder on the phone alone does not protect you if the phone is " +
            "lost. Prefer Drive or an SD card you keep separately.",
        style = MaterialTheme.typography.bodySmall,
    )
    // Cancel exists only while changing an active setup. It clears changingSetup and returns to
    // the running-backup controls without touching the saved setup, and any typed passphrase stays
    // in local state.
    if (changingSetup) {
        TextButton(
            onClick = { changingSetup = false },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Cancel") }
    }
}
