package com.lanvelin.mts.listener

/**
 * Callback for missing sequence check.
 */
interface TraceCheckListener {
    /**
     * missing_sequence_numbers is always null when success is false, including after exceptions.
     */
    fun onTraceCheck(missing_sequence_numbers: List<Long>?,success: Boolean)

}
