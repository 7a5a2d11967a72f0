package com.pelrizo.happlaylet.utils

import com.pelrizo.happlaylet.model.UserInfo

/**
 * Told by UserInfoHelper each time fresh user info arrives.
 */
interface UpdateListener {
    /**
     * Receives the whole UserInfo on every call, so repeated calls must be handled.
     */
    fun update(userInfo: UserInfo)
}
