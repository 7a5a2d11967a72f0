package com.pelrizo.support.ad.base.i

import com.pelrizo.support.ad.base.AdActionType
import com.pelrizo.support.ad.base.i.h.MaterialDao
import com.pelrizo.support.ad.base.model.AdInfoModel
import com.pelrizo.support.ad.base.task.TaskExecutor
import com.pelrizo.support.adp.adinfo.AdFieldReader

/**
 * Reads an SDK ad's material (app name, package, icon, ...) and keeps it in the material cache.
 * The getAppNameForKey* functions read a field of an object, or of its class's ancestors at the given depth.
 */
interface AdInfoAccessor {
    val ad: Any?
    val adId: String
    val adFormType: AdFormType
    val sourceType: SourceType

    fun getAdVersion(ad: Any?): String
    fun getAdBundle(ad: Any?): String
    fun getAdCompany(ad: Any?): String
    fun getAdDesc(ad: Any?): String
    fun getAdDownloadUrl(ad: Any?): String
    fun getAdIcon(ad: Any?): String
    fun getAdName(ad: Any?): String

    val adInfoModel: AdInfoModel
        get() = AdInfoHelper.getAdInfoModel(this)

    fun getAppNameForKey(key: String?, o: Any?): Any? = AdInfoHelper.getAppNameForKey(this, key, o)
    fun getAppNameForKeySup(key: String?, o: Any?): Any? = AdInfoHelper.getAppNameForKeySup(this, key, o)
    fun getAppNameForKeySupSup(key: String?, o: Any?): Any? = AdInfoHelper.getAppNameForKeySupSup(this, key, o)
    fun getAppNameForKeySupSupSup(key: String?, o: Any?): Any? = AdInfoHelper.getAppNameForKeySupSupSup(this, key, o)
    fun getAppNameForKeySupSupSup3(key: String?, o: Any?): Any? = AdInfoHelper.getAppNameForKeySupSupSup3(this, key, o)
    fun getAppNameForKeySup5(key: String?, o: Any?): Any? = AdInfoHelper.getAppNameForKeySup5(this, key, o)
    fun getAppNameForKeySup6(key: String?, o: Any?): Any? = AdInfoHelper.getAppNameForKeySup6(this, key, o)
    fun getAppNameForKeyAllParent(key: String?, o: Any?): Any? = AdInfoHelper.getAppNameForKeyAllParent(this, key, o)

    fun insertAdMaterialDb() = AdInfoHelper.insertAdMaterialDb(this)

    fun updateSavePath(savePath: String?) = AdInfoHelper.updateSavePath(this, savePath)

    object AdInfoHelper {
        /**
         * The ad's material as a cache row, made now.
         */
        fun getAdInfoModel(a: AdInfoAccessor): AdInfoModel {
            val bundle = a.getAdBundle(a.ad)
            val url = a.getAdDownloadUrl(a.ad)
            // A download ad needs both a package and a URL. If either is empty, it is a browser
            // ad.
            val action = if (bundle.isNotEmpty() && url.isNotEmpty()) AdActionType.TYPE_APP_DOWNLOAD else AdActionType.TYPE_APP_BROWSER
            // createTime is the epoch ms at this call, so every read of adInfoModel gives a new
            // time.
            return AdInfoModel(
                bundle, a.getAdName(a.ad), url, a.getAdIcon(a.ad), a.getAdCompany(a.ad), a.getAdDesc(a.ad),
                a.getAdVersion(a.ad), action.value.toString(), a.sourceType.value, a.adFormType.value, null,
                System.currentTimeMillis().toString(), a.adId
            )
        }

        /**
         * Field [key] of [o] as declared [depth] classes above o's own class (0 = its class).
         */
        private fun field(key: String?, o: Any?, depth: Int): Any? {
            if (key == null || o == null) return null
            var type: Class<*>? = o.javaClass
            // Past the top of the hierarchy, type becomes null and so does the result.
            repeat(depth) { type = type?.superclass }
            // getDeclaredField finds only fields declared on that exact class. Any failure, such
            // as no such field there, gives null instead of throwing.
            return runCatching { type?.getDeclaredField(key)?.apply { isAccessible = true }?.get(o) }.getOrNull()
        }

        fun getAppNameForKey(a: AdInfoAccessor, key: String?, o: Any?): Any? = field(key, o, 0)
        fun getAppNameForKeySup(a: AdInfoAccessor, key: String?, o: Any?): Any? = field(key, o, 1)
        fun getAppNameForKeySupSup(a: AdInfoAccessor, key: String?, o: Any?): Any? = field(key, o, 2)
        fun getAppNameForKeySupSupSup(a: AdInfoAccessor, key: String?, o: Any?): Any? = field(key, o, 3)
        fun getAppNameForKeySupSupSup3(a: AdInfoAccessor, key: String?, o: Any?): Any? = field(key, o, 4)
        fun getAppNameForKeySup5(a: AdInfoAccessor, key: String?, o: Any?): Any? = field(key, o, 5)
        fun getAppNameForKeySup6(a: AdInfoAccessor, key: String?, o: Any?): Any? = field(key, o, 6)

        fun getAppNameForKeyAllParent(a: AdInfoAccessor, key: String?, o: Any?): Any? =
            if (key == null || o == null) null else AdFieldReader.getAdAppNameForKeyAllParent(key, o)

        /**
         * Stores the ad's material, replacing the row of the same package; ads without a package are not kept.
         */
        fun insertAdMaterialDb(a: AdInfoAccessor) {
            val model = a.adInfoModel
            // Only a null or empty package skips the write.
            if (model.adBundle.isNullOrEmpty()) return
            // The write runs on TaskExecutor, so it may not have happened when this returns.
            TaskExecutor.execute(Runnable { MaterialDao.insert(model) })
        }

        /**
         * Records where the ad's app was downloaded to.
         */
        fun updateSavePath(a: AdInfoAccessor, savePath: String?) {
            val bundle = a.getAdBundle(a.ad)
            if (bundle.isEmpty()) return
            TaskExecutor.execute(Runnable {
                // When no row is stored, one is built from the ad's current material before the
                // path is set.
                val model = MaterialDao.queryByBundle(bundle) ?: a.adInfoModel
                MaterialDao.update(model.copy(savePath = savePath))
            })
        }
    }
}
