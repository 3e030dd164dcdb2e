/*
 * Keeps one lazily built Room database for the whole process and wraps its trace, onboarding and
 * geofence DAOs behind plain calls. Trace writes change the passed objects in memory first, then
 * persist them on a new Default-dispatcher coroutine, so these calls return before the row is
 * written. Reads run synchronously on the caller's thread. Methods that take no Context use
 * appDatabase directly, so getInstance, initDatabase or a method that takes a Context must have
 * run first.
 */
package com.lanvelin.mts.database

import android.content.Context
import android.util.Pair
import androidx.room.Room
import com.google.gson.Gson
import com.lanvelin.mts.utils.MTSServicePrefs
import com.lanvelin.mts.utils.Tracer
import com.lanvelin.mts.model.registration.ApiData
import com.lanvelin.mts.database.entities.GeofenceData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object DBManager {
    private const val TAG = "MTS_DBManager"

    /**
     * Volatile so that, once one thread assigns the built database inside the lock, other threads
     * see the finished reference.
     */
    @Volatile
    private lateinit var appDatabase: AppDatabase

    /**
     * Double-checked locking: the outer check skips the lock once the database exists, and the
     * inner check stops two racing first callers from each building a database.
     */
    @JvmStatic
    fun getInstance(context: Context): AppDatabase {
        if (!::appDatabase.isInitialized) {
            synchronized(this) {
                if (!::appDatabase.isInitialized) {
                    appDatabase = buildRoomDB(context)
                }
            }
        }
        return appDatabase
    }

    fun initDatabase(context: Context): AppDatabase {
        // Double-check locking to avoid multiple instances; the same lock as getInstance.
        if (!::appDatabase.isInitialized) {
            synchronized(this) {
                if (!::appDatabase.isInitialized) {
                    appDatabase = buildRoomDB(context)
                }
            }
        }
        return appDatabase
    }


    private  fun buildRoomDB(context: Context): AppDatabase {
        // The application context keeps the database from holding an Activity. Multi-instance
        // invalidation spreads table changes between processes. Main-thread queries are allowed
        // because the synchronous reads below may run on the UI thread. Only schema upgrades 1→2
        // and 2→3 are migrated; any other version gap drops and recreates the tables, losing
        // stored rows.
        return  Room.databaseBuilder(
            context.applicationContext,
            AppDatabase::class.java,
            "MTS_DATABASE"
        ).enableMultiInstanceInvalidation()
            .allowMainThreadQueries()
            .addMigrations(DBMigration.MIGRATION_1_2, DBMigration.MIGRATION_2_3)
            .fallbackToDestructiveMigration()
            .build()

    }

    fun insert(trace: Trace,context: Context){
        // Runs on a new, uncancelled scope, so insert returns at once and the caller cannot see
        // when the row lands or whether the write threw.
        CoroutineScope(Dispatchers.Default).launch {
            if (!::appDatabase.isInitialized) {
                Tracer.debug(TAG, "DB Instance is null")
                initDatabase(context)
            }
            appDatabase.traceDao().insert(trace)
            // Logs the row count for the track id stored in prefs, or for an empty id if none is
            // set; getSize loads every matching row to count it.
            Tracer.debug(TAG, "insert "+getSize(MTSServicePrefs.getInstance(context).mtsTrackId?:""))

        }
    }
    fun getBatch(batchSize: Int,mtsTrackId: String): List<Trace>{
        return appDatabase.traceDao().getBatch(batchSize,mtsTrackId)
    }

    fun getBatch(batchSize: Int,isEvent: Boolean,mtsTrackId: String): List<Trace>{
        return appDatabase.traceDao().getBatch(batchSize,isEvent,mtsTrackId)
    }

    fun getMqttBatch(batchSize: Int,count:Int,mtsTrackId: String): List<Trace>{
        return appDatabase.traceDao().getMqttBatch(batchSize,count ,mtsTrackId)
    }

    fun getRestBatch(batchSize: Int,count:Int,mtsTrackId: String): List<Trace>{
        return appDatabase.traceDao().getRestBatch(batchSize,count ,mtsTrackId)
    }

    /**
     * Null or empty lists are ignored. The flags are set on the caller's objects before the
     * asynchronous update, so those objects read as processed even if the write has not happened
     * yet.
     */
    fun markProcessed(traceList: List<Trace>?){
        if(traceList.isNullOrEmpty()) return;
        for(trace in traceList){
            trace.processed = true
        }
        CoroutineScope(Dispatchers.Default).launch { appDatabase.traceDao().updateTrace(traceList)}
    }

    fun deleteBatch(traceList: List<Trace>?) {
        if(traceList.isNullOrEmpty()) return;
        CoroutineScope(Dispatchers.Default).launch {
            Tracer.debug(TAG,"deleteBatch "+traceList.size)
            appDatabase.traceDao().delete(traceList)
        }

    }

    fun clearAll(){
        getDefaultCoroutine().launch {
            appDatabase.traceDao().deleteAll()
        }
    }

    fun getSize(mtsTrackId: String):Long{
        // Counts in memory by loading the whole result list, so the cost grows with the number of
        // stored traces.
        return appDatabase.traceDao().getAllEvents(mtsTrackId).size.toLong()
    }

    fun getUnsyncedEventsSize(mtsTrackId: String): Long{
        // A null DAO result counts as 0.
        return appDatabase.traceDao().getAllUnsyncedEvents(mtsTrackId)?.size?.toLong()?:0L
    }

    /**
     * Each trace's attempt goes up by one in memory first, for example from 2 to 3, and the update
     * is then queued on a new coroutine.
     */
    fun increaseAttempt(batches: List<Trace>) {
        for(batch in batches) batch.attempt+=1
        getDefaultCoroutine().launch {
            appDatabase.traceDao().updateTrace(batches)
        }
    }

    /**
     * The result is ((min seq, its ts), (max seq, its ts)). If either lookup finds no row, for
     * example when the track has no traces, it returns ((0,0),(0,0)).
     */
    fun getProcessedSequences(mtsTrackId: String): Pair<Pair<Long, Long>, Pair<Long, Long>> {
        val minSeqTrace:Trace? = appDatabase.traceDao().getMinSequenceTrace(mtsTrackId)
        val maxSeqTrace:Trace? = appDatabase.traceDao().getMaxSequenceTrace(mtsTrackId)
        if (minSeqTrace != null && maxSeqTrace != null) {
            return Pair(Pair(minSeqTrace.seq, minSeqTrace.ts), Pair(maxSeqTrace.seq, maxSeqTrace.ts))
        }
        return Pair(Pair(0L, 0L), Pair(0L, 0L))
    }

    /**
     * With no missing numbers, every trace that getTraces returns for sseq..eseq is deleted.
     * Otherwise, the rows from getTraces with the list are deleted and the rows from
     * getMissingTraces are reset to unprocessed. The DAO reads are synchronous, but the deletes
     * and resets are queued, so an immediate read may still see the old rows.
     */
    fun updateMissing(missing_sequence_numbers: MutableList<Long>?, sseq: Long, eseq: Long,mtsTrackId:String) {
        if (missing_sequence_numbers.isNullOrEmpty()){
            val traces = appDatabase.traceDao().getTraces(sseq,eseq,mtsTrackId)
            if(!traces.isNullOrEmpty()){
                deleteBatch(traces)
            }
            return
        }
        Tracer.debug(TAG,"updateMissing "+missing_sequence_numbers.size)

        val validTraces = appDatabase.traceDao().getTraces(sseq, eseq, missing_sequence_numbers.toTypedArray(),mtsTrackId)
        val missingTraces = appDatabase.traceDao().getMissingTraces(sseq,eseq, missing_sequence_numbers.toTypedArray(),mtsTrackId)

        if (!validTraces.isNullOrEmpty()) {
            deleteBatch(validTraces)
        }
        if (!missingTraces.isNullOrEmpty()) {
            setUnprocessed(missingTraces)
        }

    }

    private fun setUnprocessed(batches: List<Trace>?) {
        if(batches.isNullOrEmpty()) return
        for(batch in batches) batch.processed = false
        getDefaultCoroutine().launch {
            val updatedCount = appDatabase.traceDao().updateTrace(batches)
            Tracer.debug(TAG,"setUnprocessed "+updatedCount)
        }
    }

    /**
     * Builds a fresh scope on every call; nothing ever cancels it.
     */
    private fun getDefaultCoroutine(): CoroutineScope = CoroutineScope(Dispatchers.Default)

    fun insertOnboardingData(apiData: ApiData){
        // Runs synchronously and has no initialization check, unlike clearOnboardingData.
        appDatabase.mqttOnboardingDao().insert(apiData)
    }

    fun getMqttOnboardingData(deviceID: String): ApiData?{
        return appDatabase.mqttOnboardingDao().getMqttOnboardingDetails(deviceID)
    }

    fun clearOnboardingData(context: Context){
        if (!::appDatabase.isInitialized) {
            initDatabase(context)
        }
        appDatabase.mqttOnboardingDao().deleteAll()
    }


    //--start of geofence
    suspend fun insertGeofenceData(mContext: Context, data: GeofenceData){
        // Serializes the whole row with Gson just to log it.
        Tracer.debug("GeofencingService", "insertGeofenceData::  " + Gson().toJson(data))
        if (!::appDatabase.isInitialized) {
            Tracer.debug(TAG, "DB Instance is null")
            initDatabase(mContext)
        }
        appDatabase.geofenceDao().insertGeofenceData(data)
    }


    suspend fun getActiveGeofenceRow(mContext: Context): GeofenceData? {
        Tracer.debug("GeofencingService", "getActiveGeofenceRow")
        if (!::appDatabase.isInitialized) {
            Tracer.debug(TAG, "DB Instance is null")
            initDatabase(mContext)
        }
        return appDatabase.geofenceDao().getActiveGeofenceRow()
    }

    suspend fun getGeofenceRow(mContext: Context, geofenceRef: String): GeofenceData? {
        Tracer.debug("GeofencingService", "getGeofenceRow")
        if (!::appDatabase.isInitialized) {
            Tracer.debug(TAG, "DB Instance is null")
            initDatabase(mContext)
        }
        return appDatabase.geofenceDao().getGeofenceRow(geofenceRef)
    }


    /**
     * Returns whatever the DAO reports for the abort, passed through unchanged.
     */
    suspend fun abortActiveGeofenceRow(mContext: Context):Int? {
        Tracer.debug("GeofencingService", "updateActiveGeofenceRow::")
        if (!::appDatabase.isInitialized) {
            Tracer.debug(TAG, "DB Instance is null")
            initDatabase(mContext)
        }
        return appDatabase.geofenceDao().abortActiveGeofenceRow()
    }

    /**
     * Unlike the other geofence calls this is not suspending, so the delete runs on the caller's
     * thread, which allowMainThreadQueries permits.
     */
    fun deleteAllGeofences(mContext: Context) {
        Tracer.debug("GeofencingService", "deleteAllGeofences::")
        if (!::appDatabase.isInitialized) {
            Tracer.debug(TAG, "DB Instance is null")
            initDatabase(mContext)
        }

        appDatabase.geofenceDao().deleteAllGeofences()
    }


    //--end of geofence
}
