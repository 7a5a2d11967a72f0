/*
 * Creates and holds the single SQLite handle used to store ad material. The companion builds one
 * instance from AdManager.getContext(). readDatabase and writeDatabase reuse the open handle kept
 * in a field or open a new one, and closeDatabase closes that handle and clears the field. All
 * three lock the shared Unit object, which is the same lock MaterialDao holds around its calls.
 */
package com.pelrizo.support.ad.base.i.h

import android.annotation.SuppressLint
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelrizo.support.ad.base.AdManager

class MaterialDbHelper(context: Context) : SQLiteOpenHelper(context, "ad_material_sec.db", null, 1) {
    private var database: SQLiteDatabase? = null

    override fun onCreate(db: SQLiteDatabase) {
        // Runs only when the database has no schema yet, and creates the one table.
        createTable(db, "ad_material_info")
    }

    private fun createTable(db: SQLiteDatabase, table: String) {
        // Because the table is dropped first, this always ends with an empty table that has the
        // current columns, even if a table of that name already exists.
        db.execSQL("DROP TABLE IF EXISTS $table;")
        // The unique constraint on adBundle is what lets MaterialDao use adBundle as the key and
        // replace rows on insert.
        db.execSQL(
                ("CREATE TABLE IF NOT EXISTS "
                        + table
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                        + "adBundle TEXT unique,"
                        + "adName TEXT,"
                        + "adDownloadUrl TEXT,"
                        + "adIcon TEXT,"
                        + "adCompany TEXT,"
                        + "adDesc TEXT,"
                        + "adVersion TEXT,"
                        + "adType TEXT,"
                        + "adSourceType TEXT,"
                        + "adFormType TEXT,"
                        + "savePath TEXT,"
                        + "createTime TEXT,"
                        + "adId TEXT);")
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * 获取可读数据库
     *
     * @return SQLiteDatabase
     */
    fun readDatabase(): SQLiteDatabase? {
        synchronized(Unit) {
            // Reuses whichever handle is open, so after a call to writeDatabase this returns the
            // writable handle.
            if (database == null || !database!!.isOpen) {
                database = instance.readableDatabase
            }
            return database
        }
    }

    /**
     * 获取可写数据库
     *
     * @return SQLiteDatabase
     */
    fun writeDatabase(): SQLiteDatabase? {
        synchronized(Unit) {
            if (database == null || !database!!.isOpen) {
                database = instance.writableDatabase
            }
            return database
        }
    }

    /**
     * 关闭数据库
     */
    fun closeDatabase() {
        synchronized(Unit) {
            if (database != null && database!!.isOpen) {
                database?.close()
                // Clearing the field makes the next read or write call open a fresh handle.
                database = null
            }
        }
    }

    companion object {
        /**
         * The instance is created when the companion is first accessed and is kept for the life of
         * the process, together with the context it was given.
         */
        @SuppressLint("StaticFieldLeak")
        private val instance = MaterialDbHelper(AdManager.getContext())
        val helper: MaterialDbHelper
            get() = instance
    }
}
