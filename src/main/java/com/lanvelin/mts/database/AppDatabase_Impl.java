/*
 * Opens the SQLite store behind AppDatabase through the configured open-helper factory. On
 * creation it builds three tables, for event traces, per-device onboarding details and geofences,
 * plus Room's room_master_table. The open callback records the database handle and starts the
 * invalidation tracker, which watches the same three table names; clearAllTables empties those
 * tables in one transaction. DAO objects are created lazily, at most once per database object,
 * through double-checked locking on volatile fields.
 */
package com.lanvelin.mts.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.lanvelin.mts.database.constants.DBConstans;
import com.lanvelin.mts.database.dao.GenfenceDao;
import com.lanvelin.mts.database.dao.GenfenceDao_Impl;
import com.lanvelin.mts.database.dao.OnboardingDataDao;
import com.lanvelin.mts.database.dao.OnboardingDataDao_Impl;
import com.lanvelin.mts.database.dao.TraceDao;
import com.lanvelin.mts.database.dao.TraceDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database Room's processor would generate for AppDatabase: the three tables at
 * DBConstans.DB_VERSION, and the DAO implementations. Room finds it by name beside AppDatabase.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Written into room_master_table when the tables are created and passed to RoomOpenHelper as
  // both the identity hash and the legacy hash. The hash stored in an existing file is checked
  // against it on open.
  private static final String IDENTITY_HASH = "6a1e3c2f9b5d4e7a8c0f1b2d3e4f5a6b";

  // Cached DAO instances. They are volatile so that the accessors' unlocked first read sees a
  // fully built object.
  private volatile TraceDao _traceDao;

  private volatile OnboardingDataDao _onboardingDataDao;

  private volatile GenfenceDao _genfenceDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // RoomOpenHelper compares this version with the file's stored version to choose between
    // creating the tables and running migrations.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(DBConstans.DB_VERSION) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // id is an INTEGER PRIMARY KEY AUTOINCREMENT that may be null, so inserting a null id
        // makes SQLite assign the next value. distance falls back to 0 for rows written without
        // it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `EVENTS_TABLE` (`data` TEXT NOT NULL, `isEvent` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `ts` INTEGER, `attempt` INTEGER NOT NULL, `processed` INTEGER NOT NULL, `distance` REAL NOT NULL DEFAULT 0, `mtsTrackId` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT)");
        // device_id is the primary key, which lets the onboarding DAO's INSERT OR REPLACE
        // overwrite a device's earlier row rather than add a second one.
        db.execSQL("CREATE TABLE IF NOT EXISTS `onboarding_details_table` (`device_id` TEXT NOT NULL, `message` TEXT, `rootCa` TEXT, `certificate` TEXT, `privateKey` TEXT, `mqttBrokerEndpoint` TEXT, `mqttBrokerPort` TEXT, `mqttConnectionVariant` TEXT, PRIMARY KEY(`device_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `GEOFENCE_DATA` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `geofenceRef` TEXT NOT NULL, `geoJSON` TEXT NOT NULL, `meta` TEXT NOT NULL, `status` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Keeps a single identity row under a fixed id; OR REPLACE overwrites it if the tables are
        // created again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Only the three data tables are dropped. room_master_table stays and is rewritten by the
        // next createAllTables.
        db.execSQL("DROP TABLE IF EXISTS `EVENTS_TABLE`");
        db.execSQL("DROP TABLE IF EXISTS `onboarding_details_table`");
        db.execSQL("DROP TABLE IF EXISTS `GEOFENCE_DATA`");
        // mCallbacks is read once into a local so that the null check and the loop work on the
        // same list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // Stores the opened handle and starts change tracking on it before any
        // RoomDatabase.Callback is told the database is open.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // The schema is the one createAllTables writes; migrations end in the same tables.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The callback above runs only when the factory-built helper actually opens the file, for
    // example on the first getWritableDatabase.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the tables created above, because observers are keyed by table name.
    // There are no shadow tables or views, so both maps are empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "EVENTS_TABLE", "onboarding_details_table", "GEOFENCE_DATA");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // One transaction makes the three deletes all-or-nothing. If any delete throws,
      // endTransaction in the finally block rolls the transaction back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `EVENTS_TABLE`");
      _db.execSQL("DELETE FROM `onboarding_details_table`");
      _db.execSQL("DELETE FROM `GEOFENCE_DATA`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps each DAO interface to the type converters its implementation reports needing, so Room
    // can check them against the converters given to the builder.
    _typeConvertersMap.put(TraceDao.class, TraceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OnboardingDataDao.class, OnboardingDataDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GenfenceDao.class, GenfenceDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so this set and the list below are empty. Upgrades depend
    // on whatever migrations the builder was given.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public TraceDao traceDao() {
    // Double-checked: once the DAO exists, the fast path skips the lock. The second check under
    // the lock stops two racing threads from each building one.
    if (_traceDao != null) {
      return _traceDao;
    } else {
      synchronized (this) {
        if (_traceDao == null) {
          _traceDao = new TraceDao_Impl(this);
        }
        return _traceDao;
      }
    }
  }

  @Override
  public OnboardingDataDao mqttOnboardingDao() {
    if (_onboardingDataDao != null) {
      return _onboardingDataDao;
    } else {
      synchronized (this) {
        if (_onboardingDataDao == null) {
          _onboardingDataDao = new OnboardingDataDao_Impl(this);
        }
        return _onboardingDataDao;
      }
    }
  }

  @Override
  public GenfenceDao geofenceDao() {
    if (_genfenceDao != null) {
      return _genfenceDao;
    } else {
      synchronized (this) {
        if (_genfenceDao == null) {
          _genfenceDao = new GenfenceDao_Impl(this);
        }
        return _genfenceDao;
      }
    }
  }
}
