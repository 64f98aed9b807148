/*
 * Tests each job of the kit on Robolectric, as a host app and the SDK core call it.
 */
package co.syvitro.opal.sdk.inapp

import android.app.Activity
import android.os.Looper
import android.util.Log

import androidx.compose.ui.text.font.FontFamily

import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.notification.OPBaseNotification
import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.sdk.util.helper.TBOpalConfig

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLog

/**
 * Every test drives the same kit singleton, so state such as the stored enabled flag can carry
 * over from one test to the next.
 */
@RunWith(RobolectricTestRunner::class)
class InAppKitTest {

    /**
     * Throws while the test class is being built if no kit instance exists.
     */
    private val kit = InAppKit.instance!!

    @Before
    fun setUp() {
        // Tests that clear the context rely on this to restore it before the next test.
        Opal.ctx = RuntimeEnvironment.getApplication()
    }

    /**
     * Initializes the kit before setting up the activity, so the resume inside setup() is already
     * tracked and later triggers find an activity in front.
     */
    private fun start(): ActivityController<Activity> {
        kit.initialize()
        return Robolectric.buildActivity(Activity::class.java).setup()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The executor runs one task at a time, so a later task's end means the earlier ones are done.
    private fun awaitExecutor() = TBOpalExecutor.submit {}.get()

    /**
     * Defaults to debug level, the level of the "In-app shown" lines; errors are asked for with
     * Log.ERROR.
     */
    private fun logs(tag: String, type: Int = Log.DEBUG) =
        ShadowLog.getLogsForTag(tag).filter { it.type == type }.map { it.msg }

    // Each in-app shown, once the main looper has run the posted triggers, as its type and value.
    private fun shown() = idle().let { logs("OPAL") }.filter { it.startsWith("In-app shown: ") }
        .map { it.removePrefix("In-app shown: ").substringBefore(" font=") }

    /**
     * Waits until the state flow holds exactly this map. The engine turns every value into a
     * string, so a count of 2 is expected as "2". It times out after 5 s.
     */
    private fun awaitState(data: Map<String, String>) = runBlocking {
        withTimeout(5000) { OpalInApp.inAppDataStateFlow.first { it == data } }
    }

    @Test
    fun initGivesKitOnlyWithContextInMainProcess() {
        assertSame(kit, OpalInApp.init())
        // A process name that differs from the package name counts as another process, so init
        // gives null.
        ShadowApplication.setProcessName("co.example:remote")
        assertNull(OpalInApp.init())
        // A missing context also gives null; setUp restores the context for the next test.
        Opal.ctx = null
        assertNull(OpalInApp.init())
    }

    @Test
    fun disableAndEnableSwitchStoredFlagAndDropTriggersWhileOff() {
        start()
        OpalInApp.disableInAppMessaging()
        // Switching the flag runs on the executor, so the test waits for it before reading
        // isEnabled.
        awaitExecutor()
        assertFalse(kit.isEnabled())
        kit.triggerScreen("Off")
        // Lets the "Off" trigger run while the flag is still off. Because shown() reads every log
        // line, its absence from the result proves it was dropped.
        idle()
        OpalInApp.enableInAppMessaging()
        awaitExecutor()
        assertTrue(kit.isEnabled())
        kit.triggerScreen("On")
        assertEquals(listOf("ON_VISITED_SCREEN On"), shown())
    }

    @Test
    fun switchingBeforeContextIsLoggedNotThrown() {
        // Without a context, enable and disable each log an error instead of throwing.
        Opal.ctx = null
        OpalInApp.enableInAppMessaging()
        OpalInApp.disableInAppMessaging()
        val message = "In-App Messaging: OPAL is not initialized. Please check the OPAL SDK Documentation"
        assertEquals(listOf("Enable $message", "Disable $message"), logs("OPAL", Log.ERROR))
    }

    @Test
    fun initializeShowsTriggersOnlyWhileActivityInFront() {
        val activity = start()
        kit.triggerEvent("first", null)
        idle()
        // Pausing clears the activity in front, so "paused" is dropped. Resuming sets it again.
        activity.pause()
        kit.triggerEvent("paused", null)
        idle()
        activity.resume()
        kit.triggerEvent("resumed", null)
        assertEquals(listOf("ON_PERFORMED_EVENT first", "ON_PERFORMED_EVENT resumed"), shown())
    }

    @Test
    fun triggerEventShowsPerformedEventWithDataInSetFont() {
        start()
        // The font must be set before the trigger, because it is read when the "In-app shown" line
        // is written.
        OpalInApp.setFontFamily(FontFamily.Serif)
        kit.triggerEvent("purchase", hashMapOf("item" to "book", "count" to 2))
        idle()
        // Compares the whole debug log, so it also checks that nothing else was logged on the tag.
        assertEquals(listOf("In-app shown: ON_PERFORMED_EVENT purchase font=${FontFamily.Serif}"), logs("OPAL"))
        awaitState(mapOf("item" to "book", "count" to "2"))
    }

    @Test
    fun triggerScreenShowsVisitedScreen() {
        start()
        kit.triggerScreen("Checkout")
        assertEquals(listOf("ON_VISITED_SCREEN Checkout"), shown())
    }

    @Test
    fun triggerInAppShowsInAppTriggerWithDataAndEmptyMapNone() {
        start()
        // An empty map is not shown at all. An in-app trigger has no value, so the one that is
        // shown logs null.
        OpalInApp.triggerInApp(hashMapOf())
        OpalInApp.triggerInApp(hashMapOf("campaign" to "spring"))
        assertEquals(listOf("ON_IN_APP_TRIGGER null"), shown())
        awaitState(mapOf("campaign" to "spring"))
    }

    @Test
    fun handleNotificationShowsItsInAppAndLogsFailure() {
        start()
        kit.handleNotification(OPBaseNotification(mapOf("campaign" to "push")))
        // Notification data that is empty is rejected. The failure goes to the internal tag
        // prefixed "InAppKit", and nothing is shown.
        kit.handleNotification(OPBaseNotification(mapOf()))
        assertEquals(listOf("ON_IN_APP_TRIGGER null"), shown())
        val failure = "InAppKit: The notification carries no in-app data"
        assertEquals(listOf(failure), logs("OPAL-Internal", Log.ERROR))
        awaitState(mapOf("campaign" to "push"))
    }

    @Test
    fun shownDataReachesCollectorsAndStateFlow() = runBlocking<Unit> {
        start()
        // UNDISPATCHED subscribes first() before the trigger emits.
        val received = async(start = CoroutineStart.UNDISPATCHED) { OpalInApp.inAppDataFlow.first() }
        OpalInApp.triggerInApp(hashMapOf("offer" to "first"))
        idle()
        assertEquals(mapOf("offer" to "first"), withTimeout(5000) { received.await() })
        awaitState(mapOf("offer" to "first"))
    }

    @Test
    fun inAppUrlUsesHostOfBaseUrlAndApplicationKey() {
        // Only the host of the base URL is used; the /v2/ path is dropped. For example, host
        // api.opal.example.com with key key-1 gives
        // .../api.opal.example.com/inapp/public/key-1/active.json.gz.
        TBOpalConfig.BASE_URL = "https://api.opal.example.com/v2/"
        TBOpalManager.getInstance().currentApplication.applicationKey = "key-1"
        val url = "https://storage.googleapis.com/api.opal.example.com/inapp/public/key-1/active.json.gz"
        assertEquals(url, InAppKit.IN_APP_URL)
    }
}
