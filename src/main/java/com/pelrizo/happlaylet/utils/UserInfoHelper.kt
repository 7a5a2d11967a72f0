/*
 * Caches the user's profile in a private SharedPreferences file and refreshes it from the server
 * at most once every five minutes, unless a force flag is set. fetchUserInfo answers either from
 * the cache or through UserInfoCallback. On success, UserInfoCallback writes the cache, stamps
 * lastFetchTime, clears the flag, answers the caller and then notifies each registered listener
 * except the one already served. The timestamp, the flag and the listener list are plain object
 * fields with no synchronization.
 */
package com.pelrizo.happlaylet.utils

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.happlaylet.drama.ApiService
import com.pelrizo.happlaylet.model.ApiResponse
import com.pelrizo.happlaylet.model.UserInfo
import com.pelrizo.happlaylet.model.UserInfoSnapshot
import com.pelrizo.support.data.ServiceFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object UserInfoHelper {
    private const val KEY_SKIE = "skie_pref"
    /**
     * It starts at zero, so the first fetchUserInfo call always goes to the network.
     */
    private var lastFetchTime: Long = 0 // 上次更新用户信息的时间戳
    private val updateListeners = mutableListOf<UpdateListener>()
    /**
     * refreshUserInfo sets the flag, and only a successful response clears it. After a failed
     * request the next fetch goes to the network again.
     */
    private var forceRefresh = false

    private fun getPrefs() =
        CustomApplication.getApplication().getSharedPreferences(KEY_SKIE, Context.MODE_PRIVATE)

    // 获取用户 ID
    fun getUid(): String? {
        return getPrefs().getString("a2", null)
    }

    // 获取用户优惠券次数
    fun getCouponsTimes(): Int {
        return getPrefs().getInt("d22", 0)
    }

    /**
     * Reads the same keys that saveCachedUserInfo and saveUserInfo write. Missing keys give null
     * strings and zero coupons.
     */
    fun getCachedUserInfo(): UserInfo = UserInfo(
            uid = getPrefs().getString("a2", null),
            euid = getPrefs().getString("c1", null),
            nickName = getPrefs().getString("b2", null),
            avatar = getPrefs().getString("d9", null),
            couponsTimes = getPrefs().getInt("d22", 0),
            cashCoupons = getPrefs().getString("c2", null),
            redCoupons = getPrefs().getString("c3", null)
    )

    // 非强制刷新且缓存未超过 5 分钟时直接返回本地缓存
    fun fetchUserInfo(served: UpdateListener? = null, callback: (UserInfo) -> Unit) {
        Log.i(
                "UserInfoHelper",
                "updateUserInfo: $forceRefresh, ${System.currentTimeMillis() - lastFetchTime}"
        )
        // If the last fetch was two minutes ago and no force is set, the cache is returned. At
        // 300000 ms or more, a request is enqueued.
        if (forceRefresh || System.currentTimeMillis() - lastFetchTime >= 5.toDuration(DurationUnit.MINUTES).inWholeMilliseconds) {
            ServiceFactory.create(ApiService::class.java)
                    .getUserInfo("dj")
                    .enqueue(UserInfoCallback(callback, served))
        } else {
            callback(getCachedUserInfo())
        }
    }

    class UserInfoCallback(val callback: (UserInfo) -> Unit, private val served: UpdateListener? = null) : Callback<ApiResponse<UserInfo>> {
        override fun onResponse(call: Call<ApiResponse<UserInfo>>, response: Response<ApiResponse<UserInfo>>) {
            val data = response.body()?.data
            // A response with a non-zero code or null data changes nothing and invokes neither the
            // callback nor any listener.
            if (response.body()?.code == 0 && data != null) {
                saveCachedUserInfo(data)
                lastFetchTime = System.currentTimeMillis()
                setForceRefresh(false)
                callback(data)
                // A listener must not add or remove listeners inside update, because changing the
                // list while iterating it throws ConcurrentModificationException. The listener that
                // the callback already served is skipped.
                for (listener in updateListeners) {
                    if (listener !== served) listener.update(data)
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
            // A network failure falls back to the cache without notifying listeners or touching
            // lastFetchTime and forceRefresh.
            callback(getCachedUserInfo())
        }
    }

    fun saveCachedUserInfo(value: UserInfo) {
        // With commit = false the edit is applied asynchronously, but the in-memory preferences
        // change at once, so an immediate getCachedUserInfo already sees the new values. A null
        // couponsTimes is stored as 0.
        getPrefs().edit(commit = false) {
            putString("a2", value.uid)
            putString("c1", value.euid)
            putString("b2", value.nickName)
            putString("d9", value.avatar)
            putInt("d22", value.couponsTimes ?: 0)
            putString("c2", value.cashCoupons)
            putString("c3", value.redCoupons)
        }
    }

    fun isCheckedIn(): Boolean {
        return getPrefs().getBoolean("a6", false)
    }

    fun setCheckedIn(checkedIn: Boolean) {
        getPrefs().edit().putBoolean("a6", checkedIn).apply()
    }

    // 添加用户更新监听器
    fun addUpdateListener(update: UpdateListener) {
        updateListeners.add(update)
        // Passing the listener as served means a network result reaches it once, through this
        // callback. When the cache is fresh, it receives the cached data instead. Adding the same
        // listener twice stores it twice.
        fetchUserInfo(update) { user -> update.update(user) }
    }


    // 移除用户更新监听器
    fun removeUpdateListener(update: UpdateListener) {
        // remove drops only the first occurrence, so a listener added twice needs two removals.
        if (updateListeners.contains(update)) {
            updateListeners.remove(update)
        }
    }

    // 保存用户信息
    fun saveUserInfo(info: UserInfoSnapshot?) {
        // A null snapshot is ignored. Otherwise the same keys are written, and lastFetchTime is
        // stamped, so fetches within five minutes use this data. forceRefresh is left unchanged.
        if (info != null) {
            getPrefs().edit().apply {
                putString("a2", info.uid)
                putString("c1", info.euid)
                putString("b2", info.nickName)
                putString("d9", info.avatar)
                putInt("d22", info.couponsTimes ?: 0)
                putString("c2", info.cashCoupons)
                putString("c3", info.redCoupons)
                apply()
            }
            lastFetchTime = System.currentTimeMillis()
        }
    }

    fun refreshUserInfo() {
        setForceRefresh(true)
        // The empty callback is enough, because with no served listener the network result reaches
        // every registered listener.
        fetchUserInfo { }
    }

    fun setForceRefresh(force: Boolean) {
        forceRefresh = force
    }
}
