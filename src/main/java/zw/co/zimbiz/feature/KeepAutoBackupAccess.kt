/*
 * Passes an auto-backup destination and mode to AutoBackup.keepAccess and returns its string.
 */
package zw.co.zimbiz.feature

import android.content.Context
import android.net.Uri

import zw.co.zimbiz.core.data.AutoBackup

/**
 * A null app throws NullPointerException before keepAccess is called.
 */
internal suspend fun keepAutoBackupAccess(app: Context?, destination: Uri, mode: String): String =
    AutoBackup.keepAccess(app!!, destination, mode)
