/*
 * Imports the content at a Uri by delegating to Attachments.import.
 */
package zw.co.zimbiz.feature

import android.content.Context
import android.net.Uri

import zw.co.zimbiz.core.export.Attachments

fun importAttachment(context: Context, uri: Uri): String = Attachments.import(context, uri)
