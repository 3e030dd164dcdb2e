package com.seltaria.driver

import android.app.NotificationManager
import androidx.appcompat.app.AppCompatDelegate
import com.facebook.soloader.SoLoader
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun soLoaderInTestMode() = SoLoader.setInTestMode()

        @AfterClass
        @JvmStatic
        fun soLoaderDone() = SoLoader.deinitForTest()
    }

    @Test
    fun startShowsSplashForcesLightModeAndReadsUpdateDefaults() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(activity.application is MainApplication)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(AppUpdateType.FLEXIBLE, activity.viewModel.updateTypeFlexibleOrImmediate)
        val notifications = activity.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel("logistax_inapp_updater"))
    }
}
