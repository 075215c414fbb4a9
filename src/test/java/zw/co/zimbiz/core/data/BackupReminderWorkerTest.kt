/*
 * Runs BackupReminderWorker once through runWorker, then checks that it reports success and that a
 * fresh Preferences over the same context now reads backupDue as true.
 */
package zw.co.zimbiz.core.data

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupReminderWorkerTest {
    @Test
    fun reminderMarksBackupDue() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals(ListenableWorker.Result.success(), runWorker(context, ::BackupReminderWorker))
        assertTrue(Preferences(context).current().backupDue)
    }
}
