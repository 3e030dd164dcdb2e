/*
 * Holds in-app update state in an AndroidViewModel: an update type and two flags, starting at 0
 * and false.
 */
package com.seltaria.driver.view_model

import android.app.Application

import androidx.lifecycle.AndroidViewModel

class MainViewModel(application: Application) : AndroidViewModel(application) {

    var updateTypeFlexibleOrImmediate: Int = 0

    var isInAppUpdateDialogShown: Boolean = false

    var isInAppUpdateRequested: Boolean = false

}
