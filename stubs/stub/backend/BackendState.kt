// Part of the backend stand-in (see BackendServer): the state that the answers are computed from.
package stub.backend

import com.google.gson.JsonObject

class BackendState(private val data: JsonObject) {
    class User(val uid: String, val deviceId: String) {
        var nickName = "用户$uid"
        var avatar = ""
        var couponsTimes = 0
        var cashCoupons = "0"
        var redCoupons = "0"
        var coins = 0
        var watchedVideos = 0
        val tasksDone = HashSet<Int>()
        var verified = false
        var promClaims = 0
        var orderClaimed = false
        var signedToday = false

        /** The days signed in, by the day of the week's sign-in run (0 = its first day). */
        val signedDays = HashSet<Int>()

        /** Each withdrawal: amount (yuan), channel, status, time. */
        val withdrawals = ArrayList<Map<String, Any>>()

        fun info() = mapOf(
            "uid" to uid, "euid" to "E$uid", "nickName" to nickName, "avatar" to avatar,
            "couponsTimes" to couponsTimes, "cashCoupons" to cashCoupons, "redCoupons" to redCoupons
        )

        /** Adds [amount] coins; the red coupons follow the coins (100 coins a coupon). */
        fun earn(amount: Int) {
            coins += amount
            redCoupons = (coins / 100).toString()
        }
    }

    private var nextUid = data.get("firstUid").asInt
    private val users = LinkedHashMap<String, User>()

    /** (type, message) of each report received. */
    val reports: MutableList<Pair<String, String>> = ArrayList()

    /** The parameters of each tracking request received. */
    val tracks: MutableList<Map<String, String>> = java.util.Collections.synchronizedList(ArrayList())

    /**
     * The user of this device: made on its first request.
     */
    @Synchronized
    fun user(request: BackendServer.Request): User {
        val device = request.headers["device-id"] ?: ""
        return users.getOrPut(device) { User((nextUid++).toString(), device) }
    }
}
