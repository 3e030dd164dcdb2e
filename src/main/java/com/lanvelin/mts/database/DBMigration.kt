/*
 * Holds Room migrations for events_table: version 1 to 2 adds a distance column, and version 2 to
 * 3 drops and rebuilds the table.
 */
package com.lanvelin.mts.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object DBMigration {
    val MIGRATION_1_2 : Migration = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // SQLite needs a default to add a NOT NULL column, so existing rows get distance 0.
            database.execSQL("alter table events_table add column distance real NOT NULL DEFAULT 0")
        }
    }

    val MIGRATION_2_3 : Migration = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // SQLite table names ignore case, so this removes events_table and every stored row
            // before the table is created again.
            database.execSQL("DROP TABLE IF EXISTS EVENTS_TABLE")
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS EVENTS_TABLE" +
                        " (data TEXT NOT NULL," +
                        " isEvent INTEGER NOT NULL," +
                        " seq INTEGER NOT NULL," +
                        " ts INTEGER," +
                        " attempt INTEGER NOT NULL," +
                        " processed INTEGER NOT NULL," +
                        " distance REAL NOT NULL DEFAULT 0," +
                        " id INTEGER PRIMARY KEY AUTOINCREMENT)"
            )
        }
    }
}
