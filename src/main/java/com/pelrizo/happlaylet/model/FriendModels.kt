package com.pelrizo.happlaylet.model

/**
 * One invited friend; [state] is set once the friend counts towards the invite reward.
 */
class FriendItem(val nickName: String?, val joinTime: String?, val state: Int?)

/**
 * The invited friends, and the thresholds ([validFriend]: "watch_video_times", "withdraw_times") that make a
 * friend count.
 */
class FriendList(val list: List<FriendItem>?, val validFriend: Map<String, Any?>)
