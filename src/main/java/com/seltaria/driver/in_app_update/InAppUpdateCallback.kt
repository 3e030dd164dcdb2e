/*
 * Receives in-app update results: whether an update is available (with its info), install status
 * codes, and a prompt to show that a download has finished.
 */
package com.seltaria.driver.in_app_update

import com.google.android.play.core.appupdate.AppUpdateInfo

interface InAppUpdateCallback {
    fun updateAvailability(appUpdateInfo: AppUpdateInfo?, updateAvailable: Boolean)
    fun updateState(state: Int?)
    fun showUpdateDownloadedSnackbar()
}
