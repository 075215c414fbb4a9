/*
 * Imports the chosen URI with Attachments.import on the IO dispatcher and returns the string it
 * produces.
 */
package zw.co.zimbiz.feature

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import zw.co.zimbiz.core.export.Attachments

internal suspend fun logoName(context: Context, uri: Uri): String =
    withContext(Dispatchers.IO) { Attachments.import(context, uri) }
