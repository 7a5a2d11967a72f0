package com.pelrizo.happlaylet.model

/**
 * The cached user, with every field nullable. [euid] also serves as the request token
 * (UserHelper.getToken).
 */
data class UserInfo(
    val uid: String?,
    val euid: String?,
    val nickName: String?,
    val avatar: String?,
    val couponsTimes: Int?,
    val cashCoupons: String?,
    val redCoupons: String?
)

/**
 * The user as the login answers it, with the [tips] to show after login.
 */
data class UserInfoSnapshot(
    val uid: String?,
    val euid: String?,
    val nickName: String?,
    val avatar: String?,
    val couponsTimes: Int?,
    val cashCoupons: String?,
    val redCoupons: String?,
    val tips: String?
)
