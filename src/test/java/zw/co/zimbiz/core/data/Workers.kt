/*
 * Helper for worker tests that calls a CoroutineWorker's doWork once, with no WorkManager
 * scheduling. It builds WorkerParameters by hand with a random id, empty input, a direct executor,
 * Dispatchers.Default and a factory that never creates a worker. The progress and foreground
 * updaters return futures that nothing completes.
 */
package zw.co.zimbiz.core.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers

/** Runs a worker's doWork() once, with the parameters WorkManager would hand it. */
suspend fun <W : CoroutineWorker> runWorker(context: Context, create: (Context, WorkerParameters) -> W): ListenableWorker.Result {
    // Runs each submitted task at once on the calling thread.
    val direct = Executor(Runnable::run)
    val factory = object : WorkerFactory() {
        // Returning null means this factory builds no workers; the worker under test comes from
        // create instead.
        override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
    }
    val params = WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct, Dispatchers.Default,
        WorkManagerTaskExecutor(direct), factory,
        { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() },
    )
    return create(context, params).doWork()
}
