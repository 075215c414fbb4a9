/*
 * Runs AutoBackupWorker against a real database and a document folder served by FolderProvider,
 * then checks file rotation and archive content. App implements GeneratedComponentManager and
 * returns an object implementing AutoBackupDependencies, which gives the test its repository,
 * preferences and secure settings. The test seeds seven older backup files, a book, a passphrase
 * and the folder setting, and runs the worker once. It then expects the oldest file gone, one new
 * file named for the current time, and an archive that decrypts with the passphrase back to the
 * seeded book.
 */
package zw.co.zimbiz.core.data

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zw.co.zimbiz.core.domain.BackupRotation
import zw.co.zimbiz.core.export.BackupArchive
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.core.security.Crypto
import zw.co.zimbiz.core.security.SecureSettings
import zw.co.zimbiz.stubs.FolderProvider

@RunWith(RobolectricTestRunner::class)
@Config(application = AutoBackupWorkerTest.App::class)
class AutoBackupWorkerTest {
    /** The application's singleton component, reduced to the worker's entry point. */
    class App : Application(), GeneratedComponentManager<Any> {
        /**
         * Lazy, so one database is opened per App and shared by every Repository that repository()
         * builds.
         */
        private val database by lazy { StorageModule.database(this) }
        override fun generatedComponent(): Any = object : AutoBackupDependencies, GeneratedComponent {
            override fun repository() = Repository(database)
            override fun preferences() = Preferences(this@App)
            override fun secure() = SecureSettings(this@App)
        }
    }

    @Test
    fun backupIntoAFolderWritesADatedFileAndKeepsTheNewestSeven() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<App>()
        val deps = app.generatedComponent() as AutoBackupDependencies
        val dir = Files.createTempDirectory("backups").toFile()
        // Names for 1 to 7 January 2020 all sort before a current-time name, and each file is
        // written with "old". Adding the new backup makes eight files, so keeping seven drops the
        // 01 file.
        val old = (1..7).map { "zimbiz-auto-2020-01-0$it.zbb" }.onEach { File(dir, it).writeText("old") }
        val folder = FolderProvider.install(dir)
        // Persists read and write grants on the folder URI, as a folder chosen through the system
        // picker would have.
        app.contentResolver.takePersistableUriPermission(folder, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val book = Book(business = Business(name = "Rudo's shop", owner = "Rudo"), products = listOf(Product(name = "Cooking oil")))
        deps.repository().replace(book)
        deps.secure().put(AutoBackup.PASSPHRASE_KEY, "a long backup phrase")
        deps.preferences().setAutoBackup(AutoBackup.FOLDER, folder.toString(), "Backups")

        assertEquals(ListenableWorker.Result.success(), runWorker(app, ::AutoBackupWorker))

        // The expected name is what BackupRotation gives for the current time.
        val name = BackupRotation.fileName(System.currentTimeMillis())
        // old.drop(1) removes the 2020-01-01 file. Set equality also fails if any extra file was
        // written.
        assertEquals((old.drop(1) + name).toSet(), dir.list()!!.toSet())
        val archive = Json.decodeFromString<BackupArchive>(Crypto.decrypt(File(dir, name).readBytes(), "a long backup phrase").decodeToString())
        // appVersion is copied from the seeded book before comparing, so that field is the only
        // one allowed to differ.
        assertEquals(book, archive.book.copy(appVersion = book.appVersion))
    }
}
