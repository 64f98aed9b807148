// Stand-in for the SDK core, the kit's host: its executor, its runnables and the process check.
package co.syvitro.opal.sdk.util

import android.app.Application
import android.content.Context

import co.syvitro.opal.sdk.Opal

import java.util.concurrent.Executors
import java.util.concurrent.Future

object TBOpalExecutor {

    private val executor = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun submit(runnable: Runnable): Future<*> {
        checkNotNull(Opal.ctx) { "OPAL is not initialized" }
        return executor.submit(runnable)
    }
}

class TBOpalRunnable(val tag: String, val name: String, private val block: () -> Unit) : Runnable {

    override fun run() {
        block()
    }
}

object Extensions {

    @JvmStatic
    fun isInMainProcess(ctx: Context): Boolean = Application.getProcessName() == ctx.packageName
}
