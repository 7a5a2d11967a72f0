/*
 * Stores ad material records in the SQLite table ad_material_info, keyed by adBundle, and reads
 * them back as AdInfoModel. Each method takes a lock on the shared Unit object, gets the database
 * from the singleton helper, runs one statement and closes the database in its finally block.
 * MaterialDbHelper locks the same Unit object, and JVM monitors are reentrant, so the nested
 * helper calls do not block. Exceptions are caught and reported as null or false.
 */
package com.pelrizo.support.ad.base.i.h

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import androidx.annotation.WorkerThread
import com.pelrizo.support.ad.base.model.AdInfoModel

object MaterialDao {
    /**
     * Reading this property builds the helper's single instance from AdManager.getContext(), so
     * that context must be available before this object is first used.
     */
    private val helper = MaterialDbHelper.helper

    /**
     * Returns the stored record for adBundle, or null when no row matches, the database cannot be
     * opened or the query throws.
     */
    @WorkerThread
    fun queryByBundle(adBundle: String): AdInfoModel? {
        synchronized(Unit) {
            var query: Cursor? = null
            try {
                // On a null database the finally block still runs; the cursor is still null, so
                // only closeDatabase has an effect.
                val sqLiteDatabase = helper.readDatabase() ?: return null
                query = sqLiteDatabase
                    .query("ad_material_info", null, "adBundle=?", arrayOf(adBundle), null, null, null, null)
                // adBundle is declared unique, so at most one row matches and the loop returns on
                // its first pass; the count check and the loop only handle the zero-row case.
                if (query.count > 0) {
                    while (query.moveToNext()) {
                        val contentValues = ContentValues()
                        // Copying the row into ContentValues lets each column be read by name
                        // without cursor column indexes; the _id column is copied but not read.
                        DatabaseUtils.cursorRowToContentValues(query, contentValues)
                        val bundle = contentValues.getAsString("adBundle")
                        val adName = contentValues.getAsString("adName")
                        val adDownloadUrl = contentValues.getAsString("adDownloadUrl")
                        val adIcon = contentValues.getAsString("adIcon")
                        val adCompany = contentValues.getAsString("adCompany")
                        val adDesc = contentValues.getAsString("adDesc")
                        val adVersion = contentValues.getAsString("adVersion")
                        val adType = contentValues.getAsString("adType")
                        val adSourceType = contentValues.getAsString("adSourceType")
                        val adFormType = contentValues.getAsString("adFormType")
                        val savePath = contentValues.getAsString("savePath")
                        val createTime = contentValues.getAsString("createTime")
                        val adId = contentValues.getAsString("adId")
                        // Arguments are positional and must follow the AdInfoModel constructor
                        // order; a column holding SQL NULL is passed on as null.
                        val adInfoModel = AdInfoModel(
                            bundle,
                            adName,
                            adDownloadUrl,
                            adIcon,
                            adCompany,
                            adDesc,
                            adVersion,
                            adType,
                            adSourceType,
                            adFormType,
                            savePath,
                            createTime,
                            adId
                        )
                        return adInfoModel
                    }
                }
            } catch (ex: Exception) {
                return null
            } finally {
                // The cursor and the database are closed after every call, so the next call
                // reopens it.
                query?.close()
                helper.closeDatabase()
            }
            // Reached when the query returns zero rows.
            return null
        }
    }

    @WorkerThread
    fun update(adInfoModel: AdInfoModel): Boolean {
        // This is the same Unit lock as in queryByBundle and insert, so the three calls never
        // overlap on the one shared database handle.
        synchronized(Unit) {
            try {
                val sqLiteDatabase = helper.writeDatabase()
                val contentValues = ContentValues()
                contentValues.put("adBundle", adInfoModel.adBundle)
                contentValues.put("adName", adInfoModel.adName)
                contentValues.put("adDownloadUrl", adInfoModel.adDownloadUrl)
                contentValues.put("adIcon", adInfoModel.adIcon)
                contentValues.put("adCompany", adInfoModel.adCompany)
                contentValues.put("adDesc", adInfoModel.adDesc)
                contentValues.put("adVersion", adInfoModel.adVersion)
                contentValues.put("adType", adInfoModel.adType)
                contentValues.put("adSourceType", adInfoModel.adSourceType)
                contentValues.put("adFormType", adInfoModel.adFormType)
                contentValues.put("savePath", adInfoModel.savePath)
                contentValues.put("createTime", adInfoModel.createTime)
                contentValues.put("adId", adInfoModel.adId)
                // Selects the row by adBundle and rewrites every column, including adBundle itself
                // with the same value.
                sqLiteDatabase?.update("ad_material_info", contentValues, "adBundle=?", arrayOf(adInfoModel.adBundle))
                return true
            } catch (ex: Exception) {
                // Any exception from opening the database or writing to it is reported as false.
                return false
            } finally {
                helper.closeDatabase()
            }
        }
    }

    /**
     * Writes a record and replaces any existing row that has the same adBundle.
     */
    @WorkerThread
    fun insert(adInfoModel: AdInfoModel): Boolean {
        synchronized(Unit) {
            try {
                val sqLiteDatabase = helper.writeDatabase()
                val contentValues = ContentValues()
                contentValues.put("adBundle", adInfoModel.adBundle)
                contentValues.put("adName", adInfoModel.adName)
                contentValues.put("adDownloadUrl", adInfoModel.adDownloadUrl)
                contentValues.put("adIcon", adInfoModel.adIcon)
                contentValues.put("adCompany", adInfoModel.adCompany)
                contentValues.put("adDesc", adInfoModel.adDesc)
                contentValues.put("adVersion", adInfoModel.adVersion)
                contentValues.put("adType", adInfoModel.adType)
                contentValues.put("adSourceType", adInfoModel.adSourceType)
                contentValues.put("adFormType", adInfoModel.adFormType)
                contentValues.put("savePath", adInfoModel.savePath)
                contentValues.put("createTime", adInfoModel.createTime)
                contentValues.put("adId", adInfoModel.adId)
                // CONFLICT_REPLACE makes SQLite delete the row holding the same unique adBundle
                // and then insert this one, so the record gets a new _id. For example, inserting
                // bundle "x" twice leaves one "x" row with the values from the second call.
                sqLiteDatabase?.insertWithOnConflict("ad_material_info", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE)
                return true
            } catch (ex: Exception) {
                return false
            } finally {
                helper.closeDatabase()
            }
        }
    }
}
