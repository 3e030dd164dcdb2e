/*
 * Carries a sync mode and three boolean switches together as one mutable input.
 */
package com.lanvelin.mts.model

import com.lanvelin.mts.utils.Config

data class ProcessorInput(
    var syncMode: Config.SyncMode,
    var isCertificatePresent: Boolean,
    var isCheckMissingSeq: Boolean,
    var pushOdometerValue: Boolean
)
