/*
 * A Room row in events_table holding one trace or event payload with its sequence, attempts,
 * processed flag and distance.
 */
package com.lanvelin.mts.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "events_table")
data class Trace(
    val data: String,
    val isEvent: Boolean,
    val seq: Long,
    val ts: Long?,
    var attempt: Long,
    var processed: Boolean,
    var distance: Float,
    var mtsTrackId: String? = null
) {
    /**
     * A null id lets Room assign one on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null

}
