/*
 * Hosts the React Native root view and runs the Play in-app update flow around it. onCreate builds
 * a ViewModel, an InAppUpdater that reports back through the InAppUpdateCallback methods, three
 * LiveData holders and Remote Config, then attaches observers, so initData must run before
 * initAppUpdateObservers. A call to checkForInAppUpdates reads the Remote Config toggles and asks
 * the updater for a single update request. The updater's updateAvailability result feeds the
 * LiveData whose observer opens the Play update dialog once. Download progress arrives in
 * updateState, where a finished download posts a notification; its tap comes back through
 * onNewIntent to complete the install, and the snackbar offers the same completion.
 */
package com.seltaria.driver

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.seltaria.driver.in_app_update.InAppUpdateCallback
import com.seltaria.driver.in_app_update.InAppUpdater
import com.seltaria.driver.utils.Utils
import com.seltaria.driver.view_model.MainViewModel
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import expo.modules.ReactActivityDelegateWrapper

import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity(),InAppUpdateCallback {
  private val TAG = "MainActivity"
  private var remoteConfig: FirebaseRemoteConfig? = null
  /**
   * Links startUpdateFlowForResult to its result check in onActivityResult; any value works as
   * long as both sides use this field.
   */
  private val APP_UPDATE_REQUEST_CODE = 2108
  private var updateAvailableLiveData: MutableLiveData<Boolean>? = null
  private var updateInfoLiveData: MutableLiveData<AppUpdateInfo>? = null
  private var showUILiveData: MutableLiveData<Int>? = null
  /**
   * Holds the flags that must outlive activity recreation: whether an update was requested,
   * whether the Play dialog was shown, and which update type to use.
   */
  lateinit var viewModel: MainViewModel
  private var isCircularRevealAnimInProgress = false
  private var inAppUpdater: InAppUpdater? = null
  private var isInAppUpdateAvaileble = false

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "delhivery"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
        this, false,
        DefaultReactActivityDelegate(
            this,
            mainComponentName,
            DefaultNewArchitectureEntryPoint.fabricEnabled,
            DefaultNewArchitectureEntryPoint.concurrentReactEnabled
        ))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Passing null instead of savedInstanceState means the superclass restores no saved state when
    // the activity is recreated.
    super.onCreate(null)
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    SplashScreen.show(this)
    initData()
    // observer updates.
    initAppUpdateObservers()

  }

  override fun onResume() {
    super.onResume()
    Log.d(TAG, "onResume from app native code")
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    Log.d(TAG, "onNewIntent from app native code")
    // Only intents carrying a true inAppUpdate extra complete the install; other new intents only
    // reach the superclass.
    if (intent.getBooleanExtra("inAppUpdate", false)) fetchIntentData()
  }

  private fun initData() {
    Log.d(TAG, "Invoked initData()")
    viewModel = ViewModelProvider(this)[MainViewModel::class.java]
    inAppUpdater = InAppUpdater.getInstance(this)
    inAppUpdater?.setCallback(this)
    updateAvailableLiveData = MutableLiveData()
    updateInfoLiveData = MutableLiveData()
    showUILiveData = MutableLiveData()
    /**Remote Config Init*/

    remoteConfig = FirebaseRemoteConfig.getInstance()
    val configSettings = FirebaseRemoteConfigSettings.Builder()
      .setFetchTimeoutInSeconds(5L)
      .setMinimumFetchIntervalInSeconds(10L)
      .build()
    // Fetches may repeat after 10 seconds and give up after 5 seconds; both setters are
    // asynchronous and are not awaited before the fetch below.
    remoteConfig?.setConfigSettingsAsync(configSettings)

    // Set default Remote Config parameter values.
    remoteConfig?.setDefaultsAsync(R.xml.remote_config_defaults)
    // fetchAndActivate is asynchronous, so the values read later in this method are the defaults
    // or whatever an earlier fetch activated, not this fetch's result.
    remoteConfig?.fetchAndActivate()?.addOnCompleteListener(this) { task ->
      if (task.isSuccessful) {
        val updated = task.result
        Log.d(TAG, "initData::Remote config params updated: $updated")
        Log.d(TAG, "initData::Remote config fetch and activate succeeded")
      } else {
        Log.d(TAG, "initData::Remote config fetch failed")
      }
    }
    //AppUpdate Check
    if (remoteConfig?.getBoolean("isMandatoryUpdate") == true) {
      Log.d(TAG, "viewModel?.updateTypeFlexibleOrImmediate = IMMEDIATE")
      viewModel.updateTypeFlexibleOrImmediate = AppUpdateType.IMMEDIATE
    } else {
      Log.d(TAG, "viewModel?.updateTypeFlexibleOrImmediate = FLEXIBLE")
      viewModel.updateTypeFlexibleOrImmediate = AppUpdateType.FLEXIBLE
    }

  }

  // with this function we can check that inApp APP is avaliable or not.
  fun checkForInAppUpdates() {
    Log.d(TAG, "Invoked checkForInAppUpdates()")
    // Check if In-App Updates are enabled from Remote Config.
    if (remoteConfig != null) {
      // Nothing happens unless toggleInAppUpdate is true, so a null Remote Config or a false flag
      // leaves the check unstarted; a missing isMandatoryUpdate falls back to false, which gives a
      // flexible update.
      val isInAppUpdateEnabled =
        remoteConfig?.getBoolean("toggleInAppUpdate")
      Log.d(TAG, "Remote config Response::toggleInAppUpdate: $isInAppUpdateEnabled")
      if (isInAppUpdateEnabled == true) {
        Log.d(TAG, "In app update enabled by remote config")
        Log.d(TAG, "Remote config Response::isMandatoryUpdate: " + remoteConfig?.getBoolean("isMandatoryUpdate"))
        triggerInAppUpdateRequest(remoteConfig?.getBoolean("isMandatoryUpdate") ?: false)
      } else {
        Log.d(TAG, "In app update disabled from remote config")
      }
    }
  }

  private fun fetchIntentData() {
    // Runs for the Install notification's intent. It finishes the downloaded install, detaches the
    // listener and clears the download notification.
    isInAppUpdateAvaileble = true
    // Install is there..Restart App
    inAppUpdater?.apply {
      appUpdateManager?.completeUpdate()
    }
    //Unregister Listener
    inAppUpdater?.unregisterListener()
    inAppUpdater?.notificationManager?.cancel(inAppUpdater?.NOTIFICATION_ID ?: 369)
  }

  private fun triggerInAppUpdateRequest(isMandatoryUpdate: Boolean) {
    Log.d(TAG, "triggerInAppUpdateRequest::Checking for in-app update availability")
    // The ViewModel flag lets a request go out once per ViewModel lifetime, so recreation and
    // repeated calls do not issue a second request.
    if (!viewModel.isInAppUpdateRequested) {
      viewModel.isInAppUpdateRequested = true
      // The flag read now may come from a fetch that completed after onCreate.
      viewModel.updateTypeFlexibleOrImmediate = if (isMandatoryUpdate) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE
      inAppUpdater?.createNewUpdateRequest(isMandatoryUpdate)
    }
  }

  override fun showUpdateDownloadedSnackbar() {
    popupSnackbarForCompleteUpdate()
  }

  override fun updateState(state: Int?) {
    Log.d(TAG, "UPDATE STATE: $state")
    // Every status is posted to showUILiveData first; of all the statuses, only DOWNLOADED acts
    // here, by posting the install notification.
    showUILiveData?.value = state
    when (state) {
      InstallStatus.DOWNLOADED -> {
        showUpdateDownloadedNotification()
      }
      InstallStatus.DOWNLOADING -> {

      }
      InstallStatus.CANCELED -> {

      }
      InstallStatus.FAILED -> {

      }
      InstallStatus.INSTALLED -> {

      }
      InstallStatus.INSTALLING -> {

      }
      InstallStatus.PENDING -> {

      }
      else -> {

      }
    }
  }

  override fun updateAvailability(appUpdateInfo: AppUpdateInfo?, updateAvailable: Boolean) {
    // Info is set before availability because the availability observer reads
    // updateInfoLiveData.value at once; in reverse order an active observer would see true with no
    // info and launch nothing.
    updateInfoLiveData?.value = appUpdateInfo
    updateAvailableLiveData?.value = updateAvailable
  }

  private fun showUpdateDownloadedNotification() {
    val updateNotificationBuilder = inAppUpdater?.getUpdateNotificationBuilder()
    // Uses the same notification id that fetchIntentData cancels, so completing the install from
    // the notification also removes it.
    inAppUpdater?.notificationManager?.notify(
        inAppUpdater?.NOTIFICATION_ID ?: 369, updateNotificationBuilder?.build()
    )

  }

  fun popupSnackbarForCompleteUpdate() {
    Log.d(TAG, "popupSnackbarForCompleteUpdate called")
    val view = findViewById<View>(R.id.root_container)
      val snackbar = Snackbar.make(
        view,
        "An update has just been downloaded.",
        Snackbar.LENGTH_INDEFINITE
      )
    snackbar.setAction("DISMISS") {
      snackbar.dismiss()
    }
    // A snackbar shows one action, so RESTART below replaces DISMISS; a tap on the message
    // dismisses it.
    snackbar.view.setOnClickListener { snackbar.dismiss() }

    // The later setActionTextColor call overwrites this one, so the action text that is shown is
    // yellow.
    snackbar.setActionTextColor(
      ContextCompat.getColor(
        this@MainActivity,
        R.color.white
      )
    )

    // RESTART completes the downloaded update and then detaches the updater's listener, as
    // fetchIntentData does.
    snackbar.setAction("RESTART") {
      inAppUpdater?.apply {
        appUpdateManager?.completeUpdate()

      }
      inAppUpdater?.unregisterListener()
    }

    // Color the text of "RESTART" action
    snackbar.setActionTextColor(
      ContextCompat.getColor(
        this@MainActivity,
        R.color.yellow
      )
    )

    snackbar.show()
  }

  private fun initAppUpdateObservers() {
    // Runs while the activity is at least started; a true value opens the Play dialog only if the
    // ViewModel says it was not shown yet and update info is present, otherwise the observer stays
    // attached for a later value.
    updateAvailableLiveData?.observe(this@MainActivity) { isUpdateAvailable ->
      if (isUpdateAvailable == true) {
        if (viewModel.isInAppUpdateDialogShown) {
          // Do not show Play Store dialog again

        } else {
          // show Play Store dialog
          updateInfoLiveData?.value?.let {
            // The updater's listener is registered just before the flow starts and is removed
            // again in fetchIntentData or the RESTART action.
            inAppUpdater?.registerListener()
            inAppUpdater?.appUpdateManager?.startUpdateFlowForResult(
                it,
                viewModel.updateTypeFlexibleOrImmediate,
                this@MainActivity, APP_UPDATE_REQUEST_CODE
            )
            // Removing the observer and nulling both values means the dialog opens at most once
            // per activity instance, and the ViewModel flag carries that across recreation.
            updateAvailableLiveData?.removeObservers(this)
            updateAvailableLiveData?.value = null
            updateInfoLiveData?.value = null
            viewModel.isInAppUpdateDialogShown = true
          }
        }
      }
    }

    showUILiveData?.observe(this@MainActivity){
      when(it){
        InstallStatus.DOWNLOADING->{

        }
        InstallStatus.CANCELED->{

        }
        InstallStatus.FAILED->{

        }
        InstallStatus.INSTALLED->{

        }
        InstallStatus.INSTALLING->{

        }
        InstallStatus.PENDING->{

        }
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only results for the update request code are handled, and each outcome is only reported;
    // every result still goes to the superclass so ReactActivity can forward it.
    if (requestCode == APP_UPDATE_REQUEST_CODE) {
      when (resultCode) {
        RESULT_OK -> {
          Utils.showToast(this@MainActivity, "Thank you. Download in progress..")
          Log.d(TAG, "App update flow normal. Result code: $resultCode")
        }
        RESULT_CANCELED -> {
          Log.d(TAG, "App update flow cancelled. Result code: $resultCode")
        }
        ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
          Log.d(TAG, "App update flow failed. Result code: $resultCode")
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }


}
