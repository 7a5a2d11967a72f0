// Stand-in for ByteDance's drama SDK (a content service with its own player, which cannot be had here).
// It serves a small catalogue from djx-catalogue.json beside this file (covers are the app's placeholder drawables
// named there) and keeps the watch history, favourites and unlocked episodes in the app's preferences; its
// player and feed widgets are plain views (see DJXWidgets.kt) that drive the listeners the app hands them.
// Answers reach the callbacks on the main thread, as the SDK's do.
package com.bytedance.sdk.djx

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.bytedance.sdk.djx.model.DJXCoverImage
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams
import com.google.gson.JsonParser

class DJXSdkConfig private constructor() {
    class Builder {
        fun build() = DJXSdkConfig()
    }
}

class DJXRewardAdResult(val isVerify: Boolean)

interface IDJXService {
    interface IDJXCallback<in T> {
        fun onSuccess(data: T, others: DJXOthers?)

        fun onError(error: DJXError)
    }

    fun clearDramaHistory(callback: IDJXCallback<List<DJXDrama>>)

    /** All dramas, in catalogue order, or newest first when [order]. */
    fun requestAllDrama(page: Int, count: Int, order: Boolean, callback: IDJXCallback<List<DJXDrama>>)

    /** The dramas of [category]; [order] 1 puts the most followed first. */
    fun requestDramaByCategory(category: String, page: Int, count: Int, order: Int, callback: IDJXCallback<List<DJXDrama>>)

    fun requestDramaCategoryList(callback: IDJXCallback<List<String>>)

    fun getFavorList(page: Int, count: Int, callback: IDJXCallback<List<DJXDrama>>)

    /** Watched dramas, last watched first, each at its last watched episode. */
    fun getDramaHistory(page: Int, count: Int, callback: IDJXCallback<List<DJXDrama>>)

    /** The most followed first; each new first page recommends the next batch, round the catalogue. */
    fun requestAllDramaByRecommend(page: Int, count: Int, callback: IDJXCallback<List<DJXDrama>>)

    /** Titles that hold [query] ([isFuzzy]) or equal it. */
    fun searchDrama(query: String, isFuzzy: Boolean, page: Int, count: Int, callback: IDJXCallback<List<DJXDrama>>)
}

interface IDJXWidget {
    val fragment: Fragment

    fun setCurrentDramaIndex(index: Int)
}

interface IDJXWidgetFactory {
    fun createDraw(params: DJXWidgetDrawParams): IDJXWidget

    fun createDramaDetail(params: DJXWidgetDramaDetailParams): IDJXWidget
}

object DJXSdk {
    private val main = Handler(Looper.getMainLooper())
    private var context: Context? = null
    private var started = false
    internal val catalogue = ArrayList<DJXDrama>()

    /**
     * The setting file and config are ignored here; the SDK reads its app credentials from that
     * setting file.
     */
    fun init(context: Context, settingFile: String, config: DJXSdkConfig) {
        this.context = context.applicationContext
        started = false
        catalogue.clear()
        val json = JsonParser.parseReader(DJXSdk::class.java.getResourceAsStream("djx-catalogue.json")!!.reader()).asJsonArray
        for (item in json.map { it.asJsonObject }) {
            val cover = context.resources.getIdentifier(item.get("cover").asString, "drawable", context.packageName)
                .let { "res:///$it" }
            catalogue.add(
                DJXDrama(
                    item.get("id").asLong, item.get("title").asString, cover, listOf(DJXCoverImage("360", cover)),
                    item.get("category").asString, item.get("total").asInt, item.get("status").asInt,
                    item.get("level").asInt, item.get("potential").asBoolean, item.get("favorite").asInt
                )
            )
        }
    }

    fun start(listener: (Boolean, String?, DJXError?) -> Unit) {
        started = context != null
        main.post { if (started) listener(true, null, null) else listener(false, "not initialised", DJXError(-1, null)) }
    }

    fun isStartSuccess() = started

    fun service(): IDJXService = Service

    fun factory(): IDJXWidgetFactory = Factory

    private fun prefs() = context!!.getSharedPreferences("djx_stand_in", Context.MODE_PRIVATE)

    /** "id:episode" entries of the preference [key], in stored order. */
    internal fun entries(key: String): List<Pair<Long, Int>> =
        (prefs().getString(key, "") ?: "").split(",").filter { it.isNotBlank() }
            .map { it.substringBefore(":").toLong() to it.substringAfter(":", "0").toInt() }

    internal fun store(key: String, entries: List<Pair<Long, Int>>) =
        prefs().edit().putString(key, entries.joinToString(",") { "${it.first}:${it.second}" }).apply()

    internal fun watched(drama: DJXDrama, episode: Int) =
        store("history", listOf(drama.id to episode) + entries("history").filter { it.first != drama.id })

    internal fun isFavor(drama: DJXDrama) = entries("favor").any { it.first == drama.id }

    internal fun setFavor(drama: DJXDrama, favor: Boolean) =
        store("favor", entries("favor").filter { it.first != drama.id } + if (favor) listOf(drama.id to 0) else emptyList())

    internal fun isUnlocked(drama: DJXDrama, episode: Int) = entries("unlocked").contains(drama.id to episode)

    internal fun unlock(drama: DJXDrama, episode: Int) = store("unlocked", entries("unlocked") + (drama.id to episode))

    private fun drama(id: Long, episode: Int) = catalogue.firstOrNull { it.id == id }?.let {
        DJXDrama(it.id, it.title, it.coverImage, it.coverImages2, it.type, it.total, it.status, it.levelLabel,
            it.isPotential, it.favoriteCount, episode)
    }

    private fun <T> answer(callback: IDJXService.IDJXCallback<T>, data: () -> T) {
        main.post { if (started) callback.onSuccess(data(), DJXOthers()) else callback.onError(DJXError(-1, "not started")) }
    }

    private fun page(list: List<DJXDrama>, page: Int, count: Int) = list.drop((page - 1) * count).take(count)

    private object Service : IDJXService {
        override fun clearDramaHistory(callback: IDJXService.IDJXCallback<List<DJXDrama>>) = answer(callback) {
            entries("history").mapNotNull { drama(it.first, it.second) }.also { store("history", emptyList()) }
        }

        override fun requestAllDrama(page: Int, count: Int, order: Boolean, callback: IDJXService.IDJXCallback<List<DJXDrama>>) =
            answer(callback) { page(if (order) catalogue.reversed() else catalogue, page, count) }

        override fun requestDramaByCategory(
            category: String, page: Int, count: Int, order: Int, callback: IDJXService.IDJXCallback<List<DJXDrama>>
        ) = answer(callback) {
            val list = catalogue.filter { it.type == category }
            page(if (order == 1) list.sortedByDescending { it.favoriteCount } else list, page, count)
        }

        override fun requestDramaCategoryList(callback: IDJXService.IDJXCallback<List<String>>) =
            answer(callback) { catalogue.mapNotNull { it.type }.distinct() }

        override fun getFavorList(page: Int, count: Int, callback: IDJXService.IDJXCallback<List<DJXDrama>>) =
            answer(callback) { page(entries("favor").mapNotNull { drama(it.first, 1) }, page, count) }

        override fun getDramaHistory(page: Int, count: Int, callback: IDJXService.IDJXCallback<List<DJXDrama>>) =
            answer(callback) { page(entries("history").mapNotNull { drama(it.first, it.second) }, page, count) }

        /** Where the current recommendation starts in the ranking; each new first page starts a batch further on. */
        private var recommendedFrom = 0
        private var nextRecommendedFrom = 0

        override fun requestAllDramaByRecommend(page: Int, count: Int, callback: IDJXService.IDJXCallback<List<DJXDrama>>) =
            answer(callback) {
                val ranked = catalogue.sortedByDescending { it.favoriteCount }
                if (page == 1) {
                    recommendedFrom = nextRecommendedFrom % maxOf(ranked.size, 1)
                    nextRecommendedFrom = recommendedFrom + count
                }
                page(ranked.drop(recommendedFrom) + ranked.take(recommendedFrom), page, count)
            }

        override fun searchDrama(
            query: String, isFuzzy: Boolean, page: Int, count: Int, callback: IDJXService.IDJXCallback<List<DJXDrama>>
        ) = answer(callback) {
            page(catalogue.filter { if (isFuzzy) it.title!!.contains(query) else it.title == query }, page, count)
        }
    }

    private object Factory : IDJXWidgetFactory {
        override fun createDraw(params: DJXWidgetDrawParams): IDJXWidget = DrawWidget(params)

        override fun createDramaDetail(params: DJXWidgetDramaDetailParams): IDJXWidget =
            PlayerWidget(drama(params.id, params.index)!!, params.config)
    }
}
