/*
 * Stores and reads one onboarding record per device in onboarding_details_table. A record holds a
 * message, certificate material and MQTT broker settings. Writes go through a reusable insert
 * adapter and a shared DELETE statement, each inside its own transaction. The read binds the
 * device id, takes the first matching row and rebuilds an ApiData from its eight text columns. The
 * column order must stay the same in the insert query, the bind array and the read array.
 */
package com.lanvelin.mts.database.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanvelin.mts.model.registration.ApiData;

import java.util.Collections;
import java.util.List;

/**
 * Room DAO for onboarding_details_table rows mapped to ApiData, one row per device_id. All methods
 * block the calling thread.
 */
public final class OnboardingDataDao_Impl implements OnboardingDataDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ApiData> __insertionAdapterOfApiData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public OnboardingDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfApiData = new EntityInsertionAdapter<ApiData>(__db) {
      @Override
      public String createQuery() {
        // Because device_id is the key, OR REPLACE makes a second insert for the same device
        // replace the stored row instead of failing.
        return "INSERT OR REPLACE INTO `onboarding_details_table` (`device_id`,`message`,`rootCa`,`certificate`,`privateKey`,`mqttBrokerEndpoint`,`mqttBrokerPort`,`mqttConnectionVariant`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApiData value) {
        // Gson may leave any field null, so every column binds NULL for a missing value.
        String[] _values = {value.getDeviceId(), value.getMessage(), value.getRootCa(), value.getCertificate(),
            value.getPrivateKey(), value.getMqttBrokerEndpoint(), value.getMqttBrokerPort(), value.getMqttConnectionVariant()};
        // SQLite parameters are numbered from 1, so value i binds to i + 1: deviceId goes to 1 and
        // mqttConnectionVariant to 8.
        for (int i = 0; i < _values.length; i++) {
          if (_values[i] == null) {
            stmt.bindNull(i + 1);
          } else {
            stmt.bindString(i + 1, _values[i]);
          }
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM onboarding_details_table";
      }
    };
  }

  @Override
  public void insert(final ApiData apiData) {
    // Refuses to run inside a coroutine-based Room transaction, because this blocking call would
    // run on a different thread from that transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfApiData.insert(apiData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The compiled DELETE is acquired before the transaction and released in finally, so the next
    // call can reuse it even if the delete threw.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public ApiData getMqttOnboardingDetails(final String deviceID) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM onboarding_details_table WHERE device_id = ?", 1);
    // A null id binds NULL. Since device_id = NULL is never true in SQL, the query then matches no
    // row and the method returns null.
    if (deviceID == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, deviceID);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String[] _columns = {"device_id", "message", "rootCa", "certificate", "privateKey", "mqttBrokerEndpoint", "mqttBrokerPort", "mqttConnectionVariant"};
      final String[] _values = new String[_columns.length];
      // No row gives null; ApiData takes no nulls, so a NULL column reads as "".
      if (!_cursor.moveToFirst()) {
        return null;
      }
      // getColumnIndexOrThrow fails at once if the table lacks a column, rather than reading from
      // index -1.
      for (int i = 0; i < _columns.length; i++) {
        final int _index = CursorUtil.getColumnIndexOrThrow(_cursor, _columns[i]);
        _values[i] = _cursor.isNull(_index) ? "" : _cursor.getString(_index);
      }
      return new ApiData(_values[0], _values[1], _values[2], _values[3], _values[4], _values[5], _values[6], _values[7]);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * There are no type converters, because every column is plain text.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
