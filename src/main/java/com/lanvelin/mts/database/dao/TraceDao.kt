/*
 * Queries events_table one track at a time through mtsTrackId and selects rows by sequence range,
 * processed flag and isEvent. The batch queries return unprocessed rows lowest seq first.
 * updateTrace writes changed processed or attempt values back, and those values decide whether a
 * row appears in a later batch. In SQL, mtsTrackId = NULL is never true, so passing a null track
 * id makes every query here return no rows.
 */
package com.lanvelin.mts.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lanvelin.mts.database.Trace

@Dao
interface TraceDao {

    /**
     * If several rows share the highest seq, only one of them is returned; an empty track gives
     * null.
     */
    @Query("Select * from events_table where mtsTrackId = :mtsTrackId AND seq = (SELECT MAX(seq) FROM events_table WHERE mtsTrackId = :mtsTrackId)")
    fun getMaxSequenceTrace(mtsTrackId: String?): Trace?

    @Query("Select * from events_table where mtsTrackId = :mtsTrackId AND seq = (SELECT MIN(seq) FROM events_table WHERE mtsTrackId = :mtsTrackId)")
    fun getMinSequenceTrace(mtsTrackId: String?): Trace?

    // Traces in the sequence range whose numbers are listed as missing
    @Query("SELECT * FROM events_table WHERE seq BETWEEN :startingSeq AND :endingSeq AND seq IN (:missing_sequence_numbers) AND mtsTrackId = :mtsTrackId ORDER BY seq ASC")
    fun getMissingTraces(startingSeq: Long, endingSeq: Long, missing_sequence_numbers: Array<Long>, mtsTrackId: String?): List<Trace>

    /**
     * BETWEEN is inclusive: startingSeq 5 and endingSeq 8 returns any stored rows with seq 5, 6, 7
     * or 8.
     */
    @Query("SELECT * FROM events_table WHERE seq BETWEEN :startingSeq AND :endingSeq AND mtsTrackId = :mtsTrackId ORDER BY seq ASC")
    fun getTraces(startingSeq: Long, endingSeq: Long, mtsTrackId: String?): List<Trace>

    // Traces in the sequence range, leaving out the listed sequence numbers
    @Query("SELECT * FROM events_table WHERE seq BETWEEN :startingSeq AND :endingSeq AND seq NOT IN (:missing_sequence_numbers) AND mtsTrackId = :mtsTrackId ORDER BY seq ASC")
    fun getTraces(startingSeq: Long, endingSeq: Long, missing_sequence_numbers: Array<Long>, mtsTrackId: String?): List<Trace>

    /**
     * Room stores Boolean as 0 or 1, so isEvent = 0 picks plain trace rows; LIMIT caps the result
     * at batchSize.
     */
    @Query("SELECT * FROM events_table WHERE processed = 0 AND isEvent = 0 AND mtsTrackId = :mtsTrackId ORDER BY seq ASC LIMIT :batchSize")
    fun getBatch(batchSize: Int, mtsTrackId: String?): List<Trace>

    /**
     * This query has no limit, so it returns every unprocessed event row.
     */
    @Query("SELECT * FROM events_table WHERE processed = 0 AND isEvent = 1 AND mtsTrackId = :mtsTrackId ORDER BY seq ASC")
    fun getAllEvents(mtsTrackId: String?): List<Trace>

    /**
     * Covers traces and events together and has no ORDER BY, so the row order is not fixed.
     */
    @Query("SELECT * FROM events_table WHERE processed = 0 AND mtsTrackId = :mtsTrackId")
    fun getAllUnsyncedEvents(mtsTrackId: String?): List<Trace>

    @Query("SELECT * FROM events_table WHERE processed = 0 AND isEvent = :isEvent AND mtsTrackId = :mtsTrackId ORDER BY seq ASC LIMIT :batchSize")
    fun getBatch(batchSize: Int, isEvent: Boolean, mtsTrackId: String?): List<Trace>

    /**
     * Rows whose attempt is a multiple of count go here (with count 3, attempts 0, 3, 6), and
     * getRestBatch takes the rest. In SQLite, x % 0 is NULL, so a count of 0 makes both queries
     * return nothing.
     */
    @Query("SELECT * FROM events_table WHERE processed = 0 AND isEvent = 0 AND attempt % :count = 0 AND mtsTrackId = :mtsTrackId ORDER BY seq ASC LIMIT :batchSize")
    fun getMqttBatch(batchSize: Int, count: Int, mtsTrackId: String?): List<Trace>

    /**
     * This is the complement of getMqttBatch: with count 3, rows with attempts 1, 2, 4 and 5 come
     * here.
     */
    @Query("SELECT * FROM events_table WHERE processed = 0 AND isEvent = 0 AND attempt % :count > 0 AND mtsTrackId = :mtsTrackId ORDER BY seq ASC LIMIT :batchSize")
    fun getRestBatch(batchSize: Int, count: Int, mtsTrackId: String?): List<Trace>

    /**
     * REPLACE overwrites a row with the same id, and a null id gets a new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(trace: Trace)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(traces: List<Trace>)

    /**
     * Rows are matched by primary key id, so a trace whose id is still null changes no row.
     */
    @Update
    suspend fun updateTrace(trace: Trace)

    /**
     * Returns the number of rows actually updated.
     */
    @Update
    suspend fun updateTrace(trace: List<Trace>): Int

    @Delete
    suspend fun delete(trace: Trace)

    /**
     * Returns the number of rows deleted, matched by id.
     */
    @Delete
    suspend fun delete(traces: List<Trace>): Int

    /**
     * Removes every row of every track.
     */
    @Query("Delete from events_table")
    suspend fun deleteAll()
}
