/*
 * Plays the kit's hosts on Robolectric, the SDK core and then a host app, and prints what happens.
 * Run it with: mvn -B test -Dtest=HostAppExample
 */
package co.syvitro.opal.sdk.inapp

import android.app.Activity
import android.os.Looper

import androidx.compose.ui.text.font.FontFamily

import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.util.helper.TBOpalConfig

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs the kit the way its hosts would, under Robolectric, and prints the results instead of
 * asserting them, so its console output is what shows whether the triggers were shown and their
 * data delivered.
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {

    @Test
    fun run() = runBlocking<Unit> {
        // Sends android.util.Log output to stdout, so the in-app log lines appear in order among
        // the println lines.
        ShadowLog.stream = System.out
        // The context, base URL and application key are set before init, because init gives no kit
        // without a context and IN_APP_URL is built from the other two.
        Opal.ctx = RuntimeEnvironment.getApplication()
        TBOpalConfig.BASE_URL = "https://api.example.com/"
        TBOpalManager.getInstance().currentApplication.applicationKey = "example-app-key"
        val kit = OpalInApp.init() as InAppKit
        println("Kit: ${kit.getName()} ${kit.getVersion()}")
        kit.initialize()
        println("Storage URL: ${InAppKit.IN_APP_URL}")
        println("Enabled: ${kit.isEnabled()}")

        // The activity built here ends up resumed, and a trigger is shown only while an activity
        // is in front.
        Robolectric.buildActivity(Activity::class.java).setup()
        OpalInApp.setFontFamily(FontFamily.SansSerif)
        // UNDISPATCHED subscribes the collector before the triggers below run. take(2) ends it
        // after the purchase map and the campaign map, because the screen trigger carries no data.
        val collected = async(start = CoroutineStart.UNDISPATCHED) {
            OpalInApp.inAppDataFlow.take(2).collect { println("Host app collected: $it") }
        }
        kit.triggerEvent("purchase", hashMapOf("item" to "book"))
        kit.triggerScreen("Checkout")
        OpalInApp.triggerInApp(hashMapOf("campaign" to "spring"))
        // Runs the triggers posted to the main looper; nothing is shown or emitted until it does.
        shadowOf(Looper.getMainLooper()).idle()
        // The maps are emitted from Dispatchers.Default, so they can arrive after idle() returns;
        // this waits up to 5 s for both.
        withTimeout(5000) { collected.await() }
    }
}
