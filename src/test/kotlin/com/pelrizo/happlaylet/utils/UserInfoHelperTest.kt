package com.pelrizo.happlaylet.utils

import com.pelrizo.happlaylet.model.UserInfo
import com.pelrizo.happlaylet.testing.TestBackend
import com.pelrizo.happlaylet.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserInfoHelperTest {
    @Test
    fun fetchesThenServesTheCacheUntilForced() {
        // The unique device id keeps the request counts clear of other tests.
        val backend = TestBackend.start(deviceId = "device-user-test")
        fun infoRequests() = backend.requests.count { it.path == "/user/info" && it.headers["device-id"] == "device-user-test" }
        // Forcing makes the first fetch go to the server even if a cache remains from before.
        UserInfoHelper.setForceRefresh(true)

        var first: UserInfo? = null
        val listened = ArrayList<UserInfo>()
        val listener = object : UpdateListener {
            override fun update(userInfo: UserInfo) {
                listened.add(userInfo)
            }
        }
        UserInfoHelper.fetchUserInfo { first = it }
        waitUntil { first != null }
        assertEquals(1, infoRequests())
        assertEquals(first!!.uid, UserInfoHelper.getUid())

        // within five minutes the cache answers, without a request
        var second: UserInfo? = null
        UserInfoHelper.fetchUserInfo { second = it }
        // No wait is used here, so the cached answer must reach the callback synchronously.
        assertEquals(first, second)
        assertEquals(1, infoRequests())

        // a forced refresh goes to the server again and tells the listeners
        UserInfoHelper.addUpdateListener(listener)
        UserInfoHelper.refreshUserInfo()
        waitUntil { listened.size >= 2 }
        // There are still only two requests, so the refresh made exactly one.
        assertEquals(2, infoRequests())
        // The listener is removed so it does not outlive this test.
        UserInfoHelper.removeUpdateListener(listener)
    }
}
