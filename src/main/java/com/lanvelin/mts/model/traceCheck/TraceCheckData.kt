/*
 * Holds the sequence numbers a trace check reports as missing.
 */
package com.lanvelin.mts.model.traceCheck

data class TraceCheckData (
    var missingSequenceNumbers: List<Long>?
)
