/*
 * Drives MainActivity and the two native modules from SolutionDispatchPackage under Robolectric.
 * setUp clears the app's statics with App.reset, builds and resumes the activity, and swaps in a
 * FakeAppUpdateManager through ShadowAppUpdateManagerFactory. It also resumes a
 * RecordingReactContext on the activity, so the modules see it as current. Update tests set Remote
 * Config defaults, call checkForInAppUpdates, step the fake through accept and download, and read
 * the notification with id 369 and the fake's flags. Dispatch tests control which intents resolve
 * and whether unresolved starts throw, then read started activities, toasts, preferences and
 * promise results.
 */
package com.seltaria.driver

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import com.facebook.soloader.SoLoader
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.seltaria.driver.cache.AppPref
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import testing.App
import testing.RecordingPromise
import testing.RecordingReactContext
import testing.ShadowAppUpdateManagerFactory

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAppUpdateManagerFactory::class])
class AppJobsTest {
    companion object {
        /**
         * Test mode is set once for the whole class and undone after its last test.
         */
        @BeforeClass
        @JvmStatic
        fun soLoaderInTestMode() = SoLoader.setInTestMode()

        @AfterClass
        @JvmStatic
        fun soLoaderDone() = SoLoader.deinitForTest()
    }

    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private lateinit var context: RecordingReactContext
    private lateinit var dispatch: SolutionDispatchModule
    private lateinit var updates: InAppUpdateModule
    private val fake get() = ShadowAppUpdateManagerFactory.fake
    private val notifications get() = shadowOf(activity.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        App.reset()
        // setup() takes the activity through create, start and resume, so startup work has run
        // before any test reads it.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The fake is built on the activity, so it can only be installed once the activity exists;
        // update checks made later get it from the shadowed factory.
        ShadowAppUpdateManagerFactory.fake = FakeAppUpdateManager(activity)
        context = RecordingReactContext(activity.application)
        // Resuming the context on the activity makes it the modules' current activity;
        // onHostDestroy in later tests removes it.
        context.onHostResume(activity)
        val modules = SolutionDispatchPackage().createNativeModules(context)
        // single() fails unless the package creates exactly one module of each type.
        dispatch = modules.filterIsInstance<SolutionDispatchModule>().single()
        updates = modules.filterIsInstance<InAppUpdateModule>().single()
    }

    private fun checkForUpdates() {
        updates.checkForInAppUpdates()
        // Idling runs whatever the check posted to the main looper before the test asserts.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Registers one activity in packageName for exactly this intent, so queries and starts for it
     * resolve there.
     */
    private fun resolves(intent: Intent, packageName: String) = shadowOf(activity.packageManager).addResolveInfoForIntent(
        intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "$packageName.Main" } })

    /**
     * onActivityResult is protected on Activity, so it is invoked by reflection with request code
     * 2108 and no data intent.
     */
    private fun onActivityResult(resultCode: Int) = Activity::class.java
        .getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
        .apply { isAccessible = true }.invoke(activity, 2108, resultCode, null)

    @Test
    fun startShowsSplashForcesLightModeAndReadsUpdateDefaults() {
        assertTrue(activity.application is MainApplication)
        // App start forces night mode off.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // The latest dialog shown at start must still be open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(AppUpdateType.FLEXIBLE, activity.viewModel.updateTypeFlexibleOrImmediate)
        // The same channel id is asserted on the download notification in the next test.
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("logistax_inapp_updater"))
    }

    @Test
    fun anAvailableUpdateRunsThePlayFlowThenTheInstallNotificationCompletesIt() {
        // Updates only run with this Remote Config flag on; 200 is the available version code
        // given to the fake.
        App.remoteConfig("toggleInAppUpdate", true)
        fake.setUpdateAvailable(200)

        checkForUpdates()

        assertTrue(fake.isConfirmationDialogVisible)
        // A non-mandatory update goes through the flexible flow.
        assertEquals(AppUpdateType.FLEXIBLE, fake.typeForUpdateInProgress)
        assertTrue(activity.viewModel.isInAppUpdateDialogShown)
        // Simulates the user accepting and the download finishing; idling then lets the app post
        // its install notification.
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        fake.downloadCompletes()
        ShadowLooper.idleMainLooper()
        val notification = notifications.getNotification(369)
        assertEquals("logistax_inapp_updater", notification.channelId)
        // The notification has exactly one action, titled Install; its PendingIntent's saved
        // intent is what a tap would deliver.
        assertEquals("Install", notification.actions.single().title)
        val install = shadowOf(notification.actions.single().actionIntent).savedIntent

        // Delivering that intent to the running activity as a new intent starts the install and
        // cancels the notification.
        controller.newIntent(install)

        assertTrue(fake.isInstallSplashScreenVisible)
        assertNull(notifications.getNotification(369))
    }

    @Test
    fun aMandatoryFlagActivatedAfterStartRunsTheImmediateFlow() {
        App.remoteConfig("toggleInAppUpdate", true)
        // With both flags on and the update offering the immediate type, the immediate flow shows.
        App.remoteConfig("isMandatoryUpdate", true)
        fake.setUpdateAvailable(200, AppUpdateType.IMMEDIATE)

        checkForUpdates()

        assertTrue(fake.isImmediateFlowVisible)
    }

    @Test
    fun noUpdateFlowWhenDisabledUnavailableNotAllowedOrAlreadyRequested() {
        // With toggleInAppUpdate unset, nothing is requested even though an update is available.
        fake.setUpdateAvailable(200)
        checkForUpdates()
        assertFalse(activity.viewModel.isInAppUpdateRequested)

        App.remoteConfig("toggleInAppUpdate", true)
        App.remoteConfig("isMandatoryUpdate", true)
        // Mandatory, but only flexible allowed: the update counts as requested, yet no immediate
        // flow shows.
        fake.setUpdateAvailable(200, AppUpdateType.FLEXIBLE)
        checkForUpdates()
        assertTrue(activity.viewModel.isInAppUpdateRequested)
        assertFalse(fake.isImmediateFlowVisible)

        // With mandatory off, a second check finds the update already requested in this activity
        // and shows no confirmation dialog.
        App.remoteConfig("isMandatoryUpdate", false)
        checkForUpdates()
        assertFalse(fake.isConfirmationDialogVisible)
    }

    @Test
    fun anUpdateNotAvailableStartsNothingAndADownloadedOneIsOfferedAtOnce() {
        App.remoteConfig("toggleInAppUpdate", true)
        // An unavailable update starts no flow and posts no notification.
        fake.setUpdateNotAvailable()
        checkForUpdates()
        assertFalse(fake.isConfirmationDialogVisible)
        assertNull(notifications.getNotification(369))

        // A fresh activity after the reset gets a fake that already holds a finished download, so
        // the downloaded notification must come from the check itself.
        App.reset()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The context must follow the new activity, or the module would keep the first one as
        // current.
        context.onHostResume(second)
        App.remoteConfig("toggleInAppUpdate", true)
        ShadowAppUpdateManagerFactory.fake = FakeAppUpdateManager(second).apply {
            setUpdateAvailable(200)
            // Request code 1 only serves to drive the fake into its flow; the check below runs
            // with the download already complete.
            startUpdateFlowForResult(appUpdateInfo.result, AppUpdateType.FLEXIBLE, second, 1)
            userAcceptsUpdate(); downloadStarts(); downloadCompletes()
        }
        checkForUpdates()
        assertEquals("An app update has been downloaded",
            shadowOf(shadowOf(second.getSystemService(NotificationManager::class.java)).getNotification(369)).contentTitle)
    }

    @Test
    fun updateFlowResultsAreHandled() {
        // Only RESULT_OK shows a toast; the reset clears it, so the null check covers just the
        // cancelled and failed results.
        onActivityResult(Activity.RESULT_OK)
        assertEquals("Thank you. Download in progress..", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        onActivityResult(Activity.RESULT_CANCELED)
        onActivityResult(ActivityResult.RESULT_IN_APP_UPDATE_FAILED)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun callPhoneRemembersTheNumberAndStartsTheCall() {
        val promise = RecordingPromise()
        // The call resolves true, starts a tel: intent and stores the number and objective ref in
        // AppPref.
        dispatch.callPhone("+911234567890", "objective-4", promise)

        assertEquals(true, promise.value)
        assertEquals(Uri.parse("tel:+911234567890"), shadowOf(activity).nextStartedActivity.data)
        assertEquals("+911234567890", AppPref.getPrefValue(activity, AppPref.CURRENT_PHONE_NUMBER))
        assertEquals("objective-4", AppPref.getPrefValue(activity, AppPref.CURRENT_OBJECTIVE_REF))

        // With activity checks on, starting an activity that nothing resolves throws, and the
        // module answers by settling the promise with no value.
        shadowOf(activity.application).checkActivities(true)
        val failed = RecordingPromise().also { dispatch.callPhone("+911234567890", "objective-4", it) }
        assertTrue(failed.settled && failed.value == null)

        // onHostDestroy clears the current activity, so the call rejects with this code instead.
        context.onHostDestroy()
        val noActivity = RecordingPromise().also { dispatch.callPhone("1", "o", it) }
        assertEquals("Current Activity not found", noActivity.code)
    }

    @Test
    fun launchMapOpensGoogleMapsOnlyWhenItResolves() {
        // Nothing resolves the maps intent yet, so no activity starts.
        dispatch.launchMap("12.9", "77.6")
        assertNull(shadowOf(activity).nextStartedActivity)

        // The started intent must be a geo: query for the coordinates, restricted to the Google
        // Maps package.
        val maps = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=12.9,77.6")).setPackage("com.google.android.apps.maps")
        resolves(maps, "com.google.android.apps.maps")
        dispatch.launchMap("12.9", "77.6")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("geo:0,0?q=12.9,77.6", started.dataString)
        assertEquals("com.google.android.apps.maps", started.`package`)
    }

    @Test
    fun chromeInstalledCheckAndPlayStoreRedirectFallbacks() {
        // Chrome counts as installed only once its package exists.
        assertEquals(false, RecordingPromise().also { dispatch.isChromeBrowserInstalled(it) }.value)
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.chrome" })
        assertEquals(true, RecordingPromise().also { dispatch.isChromeBrowserInstalled(it) }.value)

        val app = shadowOf(activity.application)
        // Without activity checks, the market: intent is recorded as started even though nothing
        // resolves it.
        dispatch.redirectToPlayStoreForChrome()
        assertEquals("market://details?id=com.android.chrome", app.nextStartedActivity.dataString)

        // Once unresolved starts throw, the market: start fails and the module falls back to the
        // Play Store web page, resolved here by another browser.
        app.checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome"))
        resolves(web, "org.browser")
        dispatch.redirectToPlayStoreForChrome()
        assertEquals(web.dataString, app.nextStartedActivity.dataString)

        // When neither intent resolves, the module shows a toast instead of throwing.
        shadowOf(activity.packageManager).removeResolveInfosForIntent(web, "org.browser")
        dispatch.redirectToPlayStoreForChrome()
        assertEquals("Unable to open Play Store or web browser.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setChromeDefaultResolvesForChromeAndOtherwiseOpensDefaultAppsSettings() {
        // The probe the test makes resolvable: a browsable https view intent, whose resolving
        // package decides the result.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com")).addCategory(Intent.CATEGORY_BROWSABLE)
        val app = shadowOf(activity.application)

        // With no browser resolving, the result is false and Default Apps settings open.
        assertEquals(false, RecordingPromise().also { dispatch.setChromeDefault(it) }.value)
        assertEquals("No default browser set. Please choose Chrome.", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, app.nextStartedActivity.action)

        resolves(web, "org.browser")
        // A browser other than Chrome also gives false, with a different toast.
        assertEquals(false, RecordingPromise().also { dispatch.setChromeDefault(it) }.value)
        assertEquals("Please set Chrome as the default browser.", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, app.nextStartedActivity.action)

        // Settings then fails to open, which shows its own toast; the promise result is not
        // checked here.
        app.checkActivities(true)
        dispatch.setChromeDefault(RecordingPromise())
        assertEquals("Unable to open Default Apps settings.", ShadowToast.getTextOfLatestToast())

        shadowOf(activity.packageManager).removeResolveInfosForIntent(web, "org.browser")
        // Only when Chrome resolves the probe does the result become true.
        resolves(web, "com.android.chrome")
        assertEquals(true, RecordingPromise().also { dispatch.setChromeDefault(it) }.value)

        context.onHostDestroy()
        // Without a current activity, the promise is rejected with this code.
        assertEquals("Current Activity not found", RecordingPromise().also { dispatch.setChromeDefault(it) }.code)
    }

    @Test
    fun showToastShowsTheMessage() {
        dispatch.showToast("Delivered")
        assertEquals("Delivered", ShadowToast.getTextOfLatestToast())
    }
}
