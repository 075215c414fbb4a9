/*
 * Holds display, printer and backup settings as one immutable value, with a default for every
 * field.
 */
package zw.co.zimbiz.core.data

/**
 * Since every field has a default, DisplayPreferences() alone is complete; copy() changes single
 * settings.
 */
data class DisplayPreferences(val dark: Boolean=false,val large: Boolean=false,val reminder: Boolean=false,val backupDue: Boolean=false,val biometric: Boolean=false,val lastBackup: Long=0,val printerName: String="",val printerAddress: String="",val paperWidth: Int=58,val autoPrint: Boolean=false,val cutPaper: Boolean=false,val autoBackup: Boolean=false,val autoBackupMode: String="",val autoBackupUri: String="",val autoBackupLabel: String="",val autoBackupSince: Long=0,val autoBackupLast: Long=0,val autoBackupError: String="")
