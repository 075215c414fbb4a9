// Stand-in, for the start command (LaunchApp) and the tests only: a documents provider serving a
// folder of this machine, which Android's folder picker hands the app on a device.
package zw.co.zimbiz.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A folder the owner picked, as the documents provider calls reach it under Robolectric (which
 * cannot route queries to a real DocumentsProvider): documents are the files of [root] by name.
 */
class FolderProvider : ContentProvider() {
    lateinit var root: File

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(projection).apply {
            val files = if (uri.lastPathSegment == "children") root.listFiles().orEmpty().toList() else listOf(file(uri))
            files.forEach { file -> addRow(projection!!.map { file.name }) }
        }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        @Suppress("DEPRECATION") val uri = extras!!.getParcelable<Uri>("uri")!!
        if (method == "android:deleteDocument") file(uri).delete()
        val name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ?: return Bundle()
        val file = File(root, name).apply { createNewFile() }
        val created = DocumentsContract.buildDocumentUriUsingTree(uri, name)
        // Robolectric's resolver streams a created document straight to and from its file.
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(created) { FileOutputStream(file) }
        shadowOf(context!!.contentResolver).registerInputStreamSupplier(created) { FileInputStream(file) }
        return Bundle().apply { putParcelable("uri", created) }
    }

    private fun file(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri)).canonicalFile

    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        /** Installs the provider over [root] and returns the folder's tree uri. */
        fun install(root: File): Uri {
            Robolectric.setupContentProvider(FolderProvider::class.java, "stubs.folder").root = root
            return DocumentsContract.buildTreeDocumentUri("stubs.folder", ".")
        }
    }
}
