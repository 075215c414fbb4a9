package zw.co.zimbiz.feature.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import zw.co.zimbiz.R
import zw.co.zimbiz.core.export.date
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.LocalUser
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Choice
import zw.co.zimbiz.feature.Field
import zw.co.zimbiz.feature.Form
import zw.co.zimbiz.feature.Page
import zw.co.zimbiz.feature.PermissionEditor
import zw.co.zimbiz.feature.Toggle

@Composable fun More(vm:BizViewModel,book:Book,dark:Boolean,onDark:(Boolean)->Unit,initialSection:String="Business",navigate:(String)->Unit) {
    // Throws if the book has no business, so this screen must only open for a set-up book.
    val context=LocalContext.current;val business=book.business!!
    // Held with remember, so the open section and dialog flags reset if the activity is recreated.
    var section by remember{mutableStateOf(initialSection)};var businessForm by remember{mutableStateOf(false)};var pinForm by remember{mutableStateOf(false)}
    var staffForm by remember{mutableStateOf(false)};var editingUser by remember{mutableStateOf<LocalUser?>(null)};var passphrase by remember{mutableStateOf("")}
    var pendingRestore by remember{mutableStateOf<Book?>(null)};var demoResetRequest by remember{mutableStateOf(false)}
    // Encrypts with whatever passphrase the field holds when the file location comes back, so it
    // must be typed before launching.
    val backup=rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")){uri->if(uri!=null)vm.run{vm.backup(context,uri,passphrase)}}
    // Restore only decrypts into pendingRestore with the passphrase currently typed; nothing on
    // the device is replaced until the confirm dialog's Restore button is pressed.
    val restore=rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()){uri->if(uri!=null)vm.run{pendingRestore=vm.readBackup(context,uri,passphrase)}}
    val inventory=rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")){uri->if(uri!=null)vm.run{vm.inventoryCsv(context,uri,book)}}
    val fullExport=rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")){uri->if(uri!=null)vm.run{vm.exportJson(context,uri,book)}}
    val importCsv=rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()){uri->if(uri!=null)vm.importCsv(context,uri)}
    Page(stringResource(R.string.ui_manage_your_business)){ Action(stringResource(R.string.ui_sales_history_receipts)){navigate("Sales")}
        Action(stringResource(R.string.ui_expenses),vm.can("expenses")){navigate("Expenses")}
        Action(stringResource(R.string.ui_reports),vm.can("reports")){navigate("Reports")}
        Action(stringResource(R.string.ui_subscription_licence)){navigate("Subscription")}
        // These labels must match the strings tested below and in BusinessTools; "Business",
        // "Data" and "Backups" are drawn here and the rest by BusinessTools.
        Choice("Manage",listOf("Business","Suppliers","Purchasing","Owner","Branding","Printer","Data","Backups","Fiscalisation"),section){section=it}
        if(section=="Business"){Toggle(stringResource(R.string.ui_dark_theme),dark,onDark)
        val display by vm.display.collectAsStateWithLifecycle();Toggle(stringResource(R.string.ui_large_button_mode),display.large){vm.preference("large",it)}
        if(vm.can("settings")){Toggle(stringResource(R.string.ui_owner_biometric_unlock_owner_only_device),display.biometric){vm.preference("biometric",it)}
            Toggle(stringResource(R.string.ui_daily_backup_reminder_in_dashboard),display.reminder){vm.reminders(it)}
            Toggle(stringResource(R.string.ui_block_screenshots),business.protectScreen){vm.settings(business.copy(protectScreen=it),"Screenshot protection changed")}}
        if(vm.can("settings")){
        Action(stringResource(R.string.ui_business_settings_exchange_rate)){businessForm=true}
            Action("Logo, receipt and invoice branding"){section="Branding"}
        Action(stringResource(R.string.ui_change_owner_pin)){pinForm=true}}
        if(vm.can("users")){Text("Team and access",style=MaterialTheme.typography.titleLarge); Text("Give each employee a separate PIN. Suspend access when they leave; their transaction history is retained.")
            Action(stringResource(R.string.ui_add_staff_user)){staffForm=true};StaffAccess(vm,book){editingUser=it}}}
        // Called for every section; it draws nothing for "Business", "Data" or "Backups".
        BusinessTools(section,vm,book)
        if(section=="Data"){if(vm.can("export")){Action(stringResource(R.string.ui_export_inventory_csv)){inventory.launch("zimbiz-stock.csv")};Action(stringResource(R.string.ui_export_all_business_data_json)){fullExport.launch("zimbiz-data.json")};Text(stringResource(R.string.ui_exports_remain_available_after_subscription_expiry_exported_files))}
            // Several types are offered so that CSV files labelled under any of them can be
            // picked.
            if(vm.can("inventory")){Action(stringResource(R.string.ui_import_products_csv)){importCsv.launch(arrayOf("text/*","application/csv","application/octet-stream"))};Text(stringResource(R.string.ui_columns_name_sku_category_cost_price_currency_quantity_threshold_))}}
        if(section=="Backups"){val backupStatus by vm.display.collectAsStateWithLifecycle();AutomaticBackups(vm,book,backupStatus)
            // A lastBackup of 0 means no backup has been recorded on this device.
            Text("Manual backup",style=MaterialTheme.typography.titleLarge);Text(if(backupStatus.lastBackup==0L)"No successful backup recorded on this device." else "Last saved backup: ${date(backupStatus.lastBackup)}")
            Text("1. Choose a passphrase you can recover.\n2. Save the backup outside this phone when possible.\n3. Keep the passphrase separately. You need it to restore.")
            if(vm.can("backup")){Text(stringResource(R.string.ui_encrypted_backup),style=MaterialTheme.typography.titleLarge)
                // The file name carries today's ISO date, for example zimbiz-yyyy-MM-dd.zbb.
                Field(stringResource(R.string.ui_backup_passphrase_12_characters),passphrase,password=true){passphrase=it};Action(stringResource(R.string.ui_save_encrypted_backup)){backup.launch("zimbiz-${LocalDate.now()}.zbb")}
            Text(stringResource(R.string.ui_store_the_passphrase_safely_separately_from_the_file_a_forgotten_))}
            if(vm.can("restore"))Action(stringResource(R.string.ui_choose_backup_to_restore)){restore.launch(arrayOf("application/octet-stream","*/*"))}}
        Text(stringResource(R.string.ui_privacy_business_and_customer_data_stay_in_private_device_storage))
        if(business.demo&&vm.can("settings"))Action(stringResource(R.string.ui_reset_fictional_demo)){demoResetRequest=true}}
    // Review days fall back to 7 if not a number and are clamped to 1..365, so "0" becomes 1 and
    // "500" becomes 365. The two flags are true only for exactly "yes", so "Yes" or "y" saves
    // false. The rate is stored as the typed text.
    if(businessForm)Form(vm,"Business settings",listOf("Business name","Phone","Reporting currency (USD or ZiG)","ZiG per USD","Allow negative stock (yes/no)","Allow credit (yes/no)","Review exchange rate after days"),listOf(business.name,business.phone,business.currency,business.rate,if(business.negativeStock)"yes" else "no",if(business.credit)"yes" else "no",business.rateReviewDays.toString()),dismiss={businessForm=false},{f->vm.settings(business.copy(name=f[0],phone=f[1],currency=f[2],rate=f[3],negativeStock=f[4]=="yes",credit=f[5]=="yes",rateReviewDays=f[6].toIntOrNull()?.coerceIn(1,365)?:7),"Owner updated business settings / exchange rate")})
    if(pinForm)Form(vm,"Set PIN",listOf("New PIN (6+ characters, empty disables)"),dismiss={pinForm=false}){f->vm.setPin(f[0])}
    // New staff start with only sales and products; other rights are added through the permission
    // editor.
    if(staffForm)Form(vm,"Add staff — sales and product access",listOf("Name","PIN"),listOf("",""),{staffForm=false},{f->vm.addUser(f[0],f[1],setOf("sales","products"))})
    // The editor closes only after the update is sent, or on dismiss.
    editingUser?.let{user->PermissionEditor(user,{editingUser=null}){permissions->vm.updateUser(user.id,permissions);editingUser=null}}
    // Dismissing discards the decrypted backup without restoring it.
    pendingRestore?.let{AlertDialog(onDismissRequest={pendingRestore=null},confirmButton={TextButton(onClick={vm.restore(it);pendingRestore=null}){Text(
        stringResource(R.string.ui_replace_and_restore)
    )}},dismissButton={TextButton(onClick={pendingRestore=null}){Text(
        stringResource(R.string.ui_cancel)
    )}},title={Text(
        stringResource(R.string.ui_replace_local_business_data)
    )},text={Text("Backup: ${it.business?.name}\nSchema ${it.schema}, app ${it.appVersion}\n${it.products.size} products, ${it.sales.size} sales, ${it.customers.size} customers.\nThis will replace the records currently on this device. Make a backup of current data first.")})}
    // takeIf turns the flag into null when false, so the dialog is shown only while a reset is
    // requested.
    demoResetRequest.takeIf{it}?.let{AlertDialog(onDismissRequest={demoResetRequest=false},confirmButton={TextButton(onClick={vm.resetDemo();demoResetRequest=false}){Text(
        stringResource(R.string.ui_erase_demo)
    )}},dismissButton={TextButton(onClick={demoResetRequest=false}){Text(
        stringResource(R.string.ui_cancel)
    )}},title={Text(
        stringResource(R.string.ui_erase_this_demo_business)
    )},text={Text(
        stringResource(R.string.ui_all_demo_records_will_be_removed_you_can_then_create_your_real_bu)
    )})}
}

@Composable private fun BusinessTools(section:String,vm:BizViewModel,book:Book){when(section){"Suppliers"->SupplierDirectory(vm,book);"Purchasing"->PurchasingPanel(vm,book);"Owner"->OwnerPanel(vm,book);"Printer"->PrinterPanel(vm);"Branding"->BrandingPanel(vm,book);"Fiscalisation"->FiscalPanel(vm,book)}}
