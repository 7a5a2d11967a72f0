// Part of the backend stand-in (see BackendServer): the state that the answers are computed from.
package stub.backend

import com.google.gson.JsonObject

class BackendState(private val data: JsonObject) {
    class User(val uid: String, val deviceId: String) {
        var nickName = "用户$uid"
        var avatar = ""
        var couponsTimes = 0
        var cashCoupons = "0"
        var coins = 0
        var watchedVideos = 0
        val tasksDone = HashSet<Int>()

        /** The steps made towards each counted task, by task id. */
        val taskTimes = HashMap<Int, Int>()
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

        /** The red coupons: the coins at the app's rate ([COUPONS_PER_COIN]). */
        val redCoupons: String
            get() = (coins * COUPONS_PER_COIN).toString()

        fun earn(amount: Int) {
            coins += amount
        }
    }

    companion object {
        /** The app shows 10000 red coupons as 1元 (Utils.formatMoney) and 100 coins withdraw 1元. */
        const val COUPONS_PER_COIN = 100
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
