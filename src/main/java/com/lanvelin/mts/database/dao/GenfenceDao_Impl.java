/*
 * Implements GenfenceDao as Room data access over the GEOFENCE_DATA table, storing GeofenceData
 * rows whose geoJSON and status fields pass through two converters to and from strings. The
 * constructor builds one insertion adapter and two shared statements tied to the same
 * RoomDatabase, and later methods reuse them, wrapping each write in a transaction. Insert, status
 * update and both lookups run through CoroutinesRoom.execute and deliver their result through the
 * Continuation, while deleteAllGeofences runs blocking on the caller's thread. Lookups bind a
 * single argument, read at most the first matching row and map columns back by name.
 */
package com.lanvelin.mts.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanvelin.mts.database.entities.GeofenceData;
import com.lanvelin.mts.database.entities.GeofenceStatus;
import com.lanvelin.mts.geofencing.model.GeoJsonData;
import com.lanvelin.mts.geofencing.room_converter.GeoJsonDataConverter;
import com.lanvelin.mts.geofencing.room_converter.GeofenceStatusConverter;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class GenfenceDao_Impl implements GenfenceDao {
    /**
     * Every statement, query and transaction in this class goes through this one database
     * instance.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<GeofenceData> __insertionAdapterOfGeofenceData;
    private final SharedSQLiteStatement __preparedStmtOfAbortActiveGeofenceRow;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllGeofences;
    /**
     * Converters are held per instance and used both when binding inserts and when mapping query
     * rows back into objects.
     */
    private final GeoJsonDataConverter __geoJsonDataConverter = new GeoJsonDataConverter();
    private final GeofenceStatusConverter __geofenceStatusConverter = new GeofenceStatusConverter();

    public GenfenceDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfGeofenceData = new EntityInsertionAdapter<GeofenceData>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, GeofenceData value) {
                // Column order in createQuery fixes the indices: 1 id, 2 geofenceRef, 3 geoJSON, 4
                // meta, 5 status.
                statement.bindLong(1, value.getId());
                if (value.getGeofenceRef() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getGeofenceRef());
                }
                // The converter's string output, not the GeoJsonData object itself, decides
                // whether NULL or text is bound.
                String _tmp_1 = GenfenceDao_Impl.this.__geoJsonDataConverter.fromGeoJsonData(value.getGeoJSON());
                if (_tmp_1 == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, _tmp_1);
                }
                if (value.getMeta() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getMeta());
                }
                // As with geoJSON, a null result from the status converter is stored as SQL NULL.
                String _tmp_2 = GenfenceDao_Impl.this.__geofenceStatusConverter.fromGeofenceStatus(value.getStatus());
                if (_tmp_2 == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, _tmp_2);
                }
            }

            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL while a value such as 7 passes through
                // unchanged, and OR REPLACE overwrites a row whose key conflicts instead of
                // failing.
                return "INSERT OR REPLACE INTO `GEOFENCE_DATA` (`id`,`geofenceRef`,`geoJSON`,`meta`,`status`) VALUES (nullif(?, 0),?,?,?,?)";
            }
        };
        this.__preparedStmtOfAbortActiveGeofenceRow = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Parameter 1 is the status to write and parameter 2 the status to match, so every
                // row holding the old status is moved to the new one.
                return "UPDATE GEOFENCE_DATA SET status=? WHERE status=?";
            }
        };
        this.__preparedStmtOfDeleteAllGeofences = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM GEOFENCE_DATA";
            }
        };
    }

    @Override
    public Object insertGeofenceData(final GeofenceData geofenceData, Continuation<? super Unit> continuation) {
        // The transaction is opened explicitly inside the callable; if insert throws,
        // setTransactionSuccessful is skipped and endTransaction in finally rolls the insert back.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                GenfenceDao_Impl.this.__db.beginTransaction();
                try {
                    GenfenceDao_Impl.this.__insertionAdapterOfGeofenceData.insert(geofenceData);
                    GenfenceDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    GenfenceDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object abortActiveGeofenceRow(final String oldStatus, final String newStatus, Continuation<? super Integer> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                SupportSQLiteStatement _stmt = GenfenceDao_Impl.this.__preparedStmtOfAbortActiveGeofenceRow.acquire();
                // Binding order is the reverse of the argument order: newStatus goes to the SET
                // placeholder, oldStatus to the WHERE placeholder.
                if (newStatus == null) {
                    _stmt.bindNull(1);
                } else {
                    _stmt.bindString(1, newStatus);
                }
                if (oldStatus == null) {
                    _stmt.bindNull(2);
                } else {
                    _stmt.bindString(2, oldStatus);
                }
                GenfenceDao_Impl.this.__db.beginTransaction();
                try {
                    Integer _tmp = Integer.valueOf(_stmt.executeUpdateDelete());
                    GenfenceDao_Impl.this.__db.setTransactionSuccessful();
                    return _tmp;
                } finally {
                    GenfenceDao_Impl.this.__db.endTransaction();
                    // Releasing the statement after the transaction ends returns it to the shared
                    // slot so the next call can reuse the compiled update.
                    GenfenceDao_Impl.this.__preparedStmtOfAbortActiveGeofenceRow.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public void deleteAllGeofences() {
        // Runs blocking, so it asserts the caller is not inside a suspending transaction, where a
        // blocking call would not join that transaction.
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAllGeofences.acquire();
        this.__db.beginTransaction();
        try {
            // Removes every row in one statement; the affected row count is discarded.
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAllGeofences.release(_stmt);
        }
    }

    @Override
    public Object getActiveGeofenceRow(final String status, Continuation<? super GeofenceData> continuation) {
        // The query object is acquired up front with one argument slot and is released only in the
        // callable's finally, after the cursor has been read.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM GEOFENCE_DATA WHERE status=?", 1);
        if (status == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, status);
        }
        // The signal is handed to the coroutine runner so that cancelling the caller can abort the
        // running query.
        final CancellationSignal __cancellationSignal = DBUtil.createCancellationSignal();
        // false means the read is not wrapped in a transaction, unlike the two writes above.
        return CoroutinesRoom.execute(this.__db, false, __cancellationSignal, new Callable<GeofenceData>() {
            @Override
            public GeofenceData call() throws Exception {
                String _tmpStatus;
                Cursor _cursor = DBUtil.query(GenfenceDao_Impl.this.__db, _statement, false, null);
                try {
                    // Columns are resolved by name, so the mapping does not depend on the order
                    // SELECT * returns them in.
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfGeofenceRef = CursorUtil.getColumnIndexOrThrow(_cursor, "geofenceRef");
                    int _cursorIndexOfGeoJSON = CursorUtil.getColumnIndexOrThrow(_cursor, "geoJSON");
                    int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
                    int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    GeofenceData _result = null;
                    // Only the first matching row is mapped; with no match the result stays null,
                    // and any further matches are ignored.
                    if (_cursor.moveToFirst()) {
                        int id = _cursor.getInt(_cursorIndexOfId);
                        String tmp = !_cursor.isNull(_cursorIndexOfGeofenceRef) ? _cursor.getString(_cursorIndexOfGeofenceRef) : null;
                        String tmp2 = _cursor.isNull(_cursorIndexOfGeoJSON) ? null : _cursor.getString(_cursorIndexOfGeoJSON);
                        // The converter receives null when the stored geoJSON column is NULL, and
                        // what it returns then is up to the converter.
                        GeoJsonData geoJSON = GenfenceDao_Impl.this.__geoJsonDataConverter.toGeoJsonData(tmp2);
                        String meta = !_cursor.isNull(_cursorIndexOfMeta) ? _cursor.getString(_cursorIndexOfMeta) : null;
                        if (_cursor.isNull(_cursorIndexOfStatus)) {
                            _tmpStatus = null;
                        } else {
                            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        }
                        GeofenceStatus geofenceStatus = GenfenceDao_Impl.this.__geofenceStatusConverter.toGeofenceStatus(_tmpStatus);
                        // Constructor arguments follow the table's column order: id, geofenceRef,
                        // geoJSON, meta, status.
                        _result = new GeofenceData(id, tmp, geoJSON, meta, geofenceStatus);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object getGeofenceRow(final String geofenceRef, Continuation<? super GeofenceData> continuation) {
        // Same row mapping as getActiveGeofenceRow, but matched on geofenceRef; a null geofenceRef
        // binds NULL and so matches no row.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM GEOFENCE_DATA WHERE geofenceRef=?", 1);
        if (geofenceRef == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, geofenceRef);
        }
        final CancellationSignal __cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, __cancellationSignal, new Callable<GeofenceData>() {
            @Override
            public GeofenceData call() throws Exception {
                String _tmpStatus;
                Cursor _cursor = DBUtil.query(GenfenceDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfGeofenceRef = CursorUtil.getColumnIndexOrThrow(_cursor, "geofenceRef");
                    int _cursorIndexOfGeoJSON = CursorUtil.getColumnIndexOrThrow(_cursor, "geoJSON");
                    int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
                    int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    GeofenceData _result = null;
                    if (_cursor.moveToFirst()) {
                        int id = _cursor.getInt(_cursorIndexOfId);
                        String tmp = !_cursor.isNull(_cursorIndexOfGeofenceRef) ? _cursor.getString(_cursorIndexOfGeofenceRef) : null;
                        String tmp2 = _cursor.isNull(_cursorIndexOfGeoJSON) ? null : _cursor.getString(_cursorIndexOfGeoJSON);
                        GeoJsonData geoJSON = GenfenceDao_Impl.this.__geoJsonDataConverter.toGeoJsonData(tmp2);
                        String meta = !_cursor.isNull(_cursorIndexOfMeta) ? _cursor.getString(_cursorIndexOfMeta) : null;
                        if (_cursor.isNull(_cursorIndexOfStatus)) {
                            _tmpStatus = null;
                        } else {
                            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        }
                        GeofenceStatus geofenceStatus = GenfenceDao_Impl.this.__geofenceStatusConverter.toGeofenceStatus(_tmpStatus);
                        _result = new GeofenceData(id, tmp, geoJSON, meta, geofenceStatus);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Returns an empty list, so no type converters are reported as required for this DAO.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
