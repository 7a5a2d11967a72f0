// Stand-in for the app's backend (the app server, the ad server and the stats server, which cannot be had here).
// A small HTTP server on 127.0.0.1 that answers every endpoint of the app's Retrofit interfaces from the request
// and its own state (users, reports, ...), starting from backend-data.json beside this file.
// The launcher and the tests start it and point the app's API hosts at it with DataManager's domain mappings.
package stub.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelrizo.support.data.DomainMapping
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class BackendServer private constructor() {
    /** One request as it arrived: header names are lower case. */
    class Request(
        val method: String, val path: String, val headers: Map<String, String>, val params: Map<String, String>,
        val body: ByteArray = ByteArray(0)
    ) {
        fun param(name: String): String? = params[name]
    }

    private class Answer(val status: Int, val body: String, val headers: Map<String, String> = emptyMap())

    private val gson = Gson()
    /** The data file's entries that the answers are made from (a test may change one). */
    val data: JsonObject = BackendServer::class.java.getResourceAsStream("backend-data.json")!!
        .use { JsonParser.parseReader(InputStreamReader(it, Charsets.UTF_8)).asJsonObject }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = HashMap<String, (Request) -> Answer>()
    val state = BackendState(data)

    /** The objects stored through the OSS replacement, by their path ("/oss/<bucket>/<key>"). */
    val objects: MutableMap<String, ByteArray> = java.util.concurrent.ConcurrentHashMap()

    /** Paths (as "/config/ext") that answer a server error for now, as a server that is down does. */
    val failing: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Every request received, oldest first. */
    val requests: MutableList<Request> = CopyOnWriteArrayList()

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        registerRoutes()
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = null
        server.start()
    }

    /**
     * Maps every host that the app names to this server.
     */
    fun domainMappings(): List<DomainMapping> = data.getAsJsonArray("hosts").map { DomainMapping(it.asString, baseUrl) }

    private fun ok(data: Any?): Answer = Answer(200, gson.toJson(mapOf("code" to 0, "msg" to "ok", "data" to data)))

    private fun fail(code: Int, msg: String): Answer = Answer(200, gson.toJson(mapOf("code" to code, "msg" to msg, "data" to null)))

    private fun route(method: String, path: String, handler: (Request) -> Answer) {
        routes["$method /$path"] = handler
    }

    private fun registerRoutes() {
        // configs handed out at start (the Vlog stand-in passes their text on unchanged)
        route("GET", "config/rpt") { ok(mapOf("scalar" to data.get("rptConfig").toString())) }
        route("GET", "config/ext") { ok(mapOf("scalar" to data.get("extConfig").toString())) }
        route("GET", "config/supervisor") { ok(mapOf("config" to data.get("supervisorConfig").asString)) }
        route("POST", "app/config") { req ->
            Answer(200, data.getAsJsonObject("appConfig").get(req.param("key") ?: "")?.asString ?: "")
        }
        route("POST", "report") { req ->
            state.reports.add((req.param("type") ?: "") to (req.param("message") ?: ""))
            ok(null)
        }
        route("POST", "user/info") { req -> ok(state.user(req).info()) }

        // rewards: a claim needs the data of the ad that was watched; coins by the place's base amount
        route("POST", "reward/claim") { req -> claim(req, "rewards", req.param("type")) }
        // a task claimed per watched ad: until it reaches its target
        route("POST", "task/claim-ad") { req ->
            val task = task(req) ?: return@route fail(1, "no task")
            if (progress(state.user(req), task) >= task.get("times").asInt) fail(2, "任务已完成") else claim(req, "rewards", "task")
        }
        route("POST", "task/claim") { req ->
            val user = state.user(req)
            val task = task(req) ?: return@route fail(1, "no task")
            val id = task.get("task_id").asInt
            if (task.has("counts") && progress(user, task) < task.get("times").asInt) return@route fail(3, "任务未完成")
            if (!user.tasksDone.add(id)) return@route fail(2, "already claimed")
            val amount = task.get("coins").asInt
            user.earn(amount)
            ok(mapOf("coupons" to amount.toString()))
        }
        // the tasks tab: the tasks with this user's steps and claims (a counted task at its target is done, or
        // claimable when it is not claimed per step), the week's sign-in (one day a day), the order card
        route("GET", "task/list") { req ->
            val user = state.user(req)
            ok(mapOf("taskList" to tasks().map { it.deepCopy() }.onEach {
                if (it.has("counts")) {
                    val done = progress(user, it)
                    it.addProperty("userTimes", done)
                    it.addProperty("status", if (done < it.get("times").asInt) 1 else if (it.get("counts").asString == "task") 3 else 2)
                }
                if (it.get("task_id").asInt in user.tasksDone) it.addProperty("status", 3)
            }))
        }
        route("GET", "sign/info") { req ->
            val user = state.user(req)
            val today = user.signedDays.size - if (user.signedToday) 1 else 0
            ok(mapOf("title" to "已连续签到<font color='#FF4D4F'>${user.signedDays.size}</font>天", "isSignIn" to if (user.signedToday) 1 else 0,
                "list" to data.getAsJsonArray("signDays").mapIndexed { day, coins ->
                    mapOf("awardType" to 1, "awardNum" to coins.asInt, "status" to if (day in user.signedDays) 1 else 0,
                        "days" to if (day == today) "今天" else "第${day + 1}天")
                }))
        }
        route("POST", "sign/reward") { req ->
            val user = state.user(req)
            if (user.signedToday) return@route fail(1, "今天已签到")
            val day = user.signedDays.size
            val coins = data.getAsJsonArray("signDays")[day % data.getAsJsonArray("signDays").size()].asInt
            user.signedDays.add(day)
            user.signedToday = true
            user.earn(coins)
            ok(mapOf("awardType" to 1, "awardNum" to coins))
        }
        route("GET", "order/card") { req ->
            ok(mapOf("title" to "下单返金币", "desc" to "下单后可领<img src='coin'/>奖励", "rewardTxt" to if (state.user(req).orderClaimed) "" else "+50"))
        }
        route("POST", "order/receive") { req ->
            val user = state.user(req)
            if (user.orderClaimed) return@route fail(1, "已领取")
            user.orderClaimed = true
            user.earn(50)
            ok(null)
        }
        // the raffle of the cash icon: every "raffleVideos" reward videos earn one draw
        route("GET", "cash/info") { req ->
            val user = state.user(req)
            val need = data.get("raffleVideos").asInt
            ok(mapOf("enable" to 1, "status" to if (user.watchedVideos >= need) 2 else 1,
                "currentIndex" to minOf(user.watchedVideos, need), "currentCount" to need, "raffles" to data.get("raffles")))
        }
        route("POST", "cash/report") { req ->
            if (req.param("adSlot").isNullOrBlank()) return@route fail(1, "no ad")
            state.user(req).watchedVideos++
            ok(null)
        }
        route("POST", "cash/raffle") { req ->
            val user = state.user(req)
            if (user.watchedVideos < data.get("raffleVideos").asInt) return@route fail(1, "no draw yet")
            user.watchedVideos = 0
            val prize = data.getAsJsonArray("raffles").map { it.asJsonObject }.random()
            val amount = prize.get("coins").asInt
            user.earn(amount)
            reward(amount)
        }
        route("POST", "user/verify") { req ->
            val name = req.param("name").orEmpty()
            val card = req.param("cardId").orEmpty()
            val phone = req.param("phone").orEmpty()
            when {
                name.isBlank() -> fail(1, "name missing")
                !Regex("\\d{17}[\\dXx]").matches(card) -> fail(2, "bad id card number")
                !Regex("1\\d{10}").matches(phone) -> fail(3, "bad phone number")
                else -> ok(null).also { state.user(req).verified = true }
            }
        }
        // withdrawals: an amount costs its coins, is limited in times, and needs the real name first
        route("GET", "cash/withdraw/info") { req ->
            val user = state.user(req)
            ok(mapOf("coins" to user.coins, "options" to withdrawOptions().map {
                val cash = it.get("cash").asString
                mapOf("cash" to cash, "remainTimes" to it.get("times").asInt - user.withdrawals.count { w -> w["amount"] == cash },
                    "needVideoNum" to it.get("needVideoNum").asInt, "needZaCc" to it.get("needZaCc").asInt, "withdrawAll" to false)
            }))
        }
        route("POST", "cash/withdraw") { req ->
            val user = state.user(req)
            val cash = req.param("cash")
            val option = withdrawOptions().firstOrNull { it.get("cash").asString == cash } ?: return@route fail(1, "no such amount")
            when {
                !user.verified -> fail(2, "请先完成实名认证")
                user.withdrawals.count { it["amount"] == cash } >= option.get("times").asInt -> fail(3, "次数已用完")
                user.coins < option.get("coins").asInt -> fail(4, "金币不足")
                else -> {
                    user.coins -= option.get("coins").asInt
                    user.withdrawals.add(0, mapOf("amount" to cash!!, "channel" to (req.param("channel") ?: "0"),
                        "status" to "审核中", "applyTime" to java.time.LocalDateTime.now().withNano(0).toString()))
                    ok(null)
                }
            }
        }
        route("GET", "cash/withdraw/history") { req ->
            val type = req.param("type") ?: "0"
            val list = state.user(req).withdrawals.filter { type == "0" || it["channel"] == type }
            ok(mapOf("list" to list, "totalAmount" to list.sumOf { (it["amount"] as String).toBigDecimal() }.toPlainString(),
                "totalTimes" to list.size))
        }
        route("POST", "reward/sync") { ok(null) }
        // login: how this device logs in, then the login itself (a sign-in code is needed where forceBind asks for one)
        route("POST", "user/login-info") { ok(data.get("loginInfo")) }
        route("POST", "user/login") { req ->
            val forceBind = data.getAsJsonObject("loginInfo").get("forceBind").asInt
            if ((forceBind == 1 || forceBind == 2) && req.param("token").isNullOrBlank()) return@route fail(10021, "请先授权登录")
            val user = state.user(req)
            ok(user.info() + ("tips" to null))
        }
        route("POST", "user/bind") { req ->
            if (req.param("code").isNullOrBlank()) fail(1, req.param("error") ?: "no code") else ok(null)
        }
        route("POST", "user/settings") { req ->
            state.reports.add((req.param("type") ?: "") to (req.param("value") ?: ""))
            ok(null)
        }
        route("POST", "user/device") { ok(null) }
        route("POST", "user/apps") { ok(null) }
        // versions: the newest one (its file served here, with its md5), and the stop notice
        route("GET", "app/update") {
            val file = data.get("updateFile").asString
            ok(data.getAsJsonObject("update").deepCopy().apply {
                addProperty("url", baseUrl + get("url").asString)
                addProperty("md5", java.security.MessageDigest.getInstance("MD5").digest(file.toByteArray()).joinToString("") { "%02x".format(it) })
            })
        }
        route("GET", "download/app.apk") { Answer(200, data.get("updateFile").asString) }
        route("GET", "app/stop") { ok(data.get("stop")) }
        // the alert webhook
        route("POST", "cgi-bin/webhook/send") { req ->
            state.reports.add("webhook" to req.body.toString(Charsets.UTF_8))
            Answer(200, gson.toJson(mapOf("errcode" to 0)))
        }
        // the promotion: the first offered download ad becomes the task, claimed at most "dayTimes" a day
        route("POST", "prom/task") { req ->
            val user = state.user(req)
            val promotion = data.getAsJsonObject("promotion")
            val dayTimes = promotion.get("dayTimes").asInt
            val ads = JsonParser.parseString(req.param("adParam") ?: "[]").asJsonArray
            val ad = ads.map { it.asJsonObject }.firstOrNull { !it.get("packageName")?.asString.isNullOrBlank() }
            val info = ad?.takeIf { user.promClaims < dayTimes }?.let {
                mapOf("packageName" to it.get("packageName").asString, "gid" to it.get("gid")?.asString, "actUrl" to it.get("actUrl")?.asString)
            }
            ok(mapOf("packageInfo" to info, "zgCpc" to promotion.get("zgCpc").asString, "userDayTimes" to user.promClaims,
                "dayTimes" to dayTimes, "cashNum" to promotion.get("cashNum").asString))
        }
        route("POST", "prom/claim") { req ->
            val user = state.user(req)
            val promotion = data.getAsJsonObject("promotion")
            when {
                req.param("pkgName").isNullOrBlank() || req.param("adSlot").isNullOrBlank() -> fail(1, "no promoted app")
                user.promClaims >= promotion.get("dayTimes").asInt -> fail(2, "今日次数已用完")
                else -> {
                    user.promClaims++
                    user.earn(promotion.get("coins").asInt)
                    ok(mapOf("coupons" to promotion.get("coins").asString))
                }
            }
        }
        route("POST", "prom/step") { ok(null) }
        route("POST", "prom/report") { ok(null) }
        route("GET", "invite/friends") { ok(mapOf("list" to data.get("friends"), "validFriend" to data.get("validFriend"))) }

        // the ad server
        route("GET", "ad/config") { ok(mapOf("dcne" to served("adConfig"))) }
        route("GET", "ad/app-config") { ok(mapOf("dcne" to served("appConfig"))) }
        route("POST", "ad/load") { req ->
            val slots = data.getAsJsonObject("adSlots")
            val ads = (req.param("ids") ?: "").split(',').filter { slots.has(it) }.map { key ->
                mapOf("adKey" to key, "dataList" to mapOf("list" to JsonParser.parseString(served(slots.get(key)))))
            }
            Answer(200, gson.toJson(mapOf("ads" to ads)))
        }
        route("GET", "ad/bid") { req ->
            val type = req.param("type") ?: ""
            val bids = data.getAsJsonObject("adBids").get(type)?.let { JsonParser.parseString(served(it)) }
            Answer(200, gson.toJson(mapOf("ads" to listOfNotNull(bids?.let { mapOf("adKey" to type, "dataList" to mapOf("list" to it)) }))))
        }
        route("GET", "ad/ks/bid") { req -> ksBid(req) }
        route("GET", "ad/mantle") { ok(data.get("mantle")) }
        route("POST", "ad/prompt") { ok(data.get("mantle")) }
        // the ad server's filters: each is served as text (for Vlog.d); a device listed in "blockedDevices" is refused
        route("POST", "filter/diadal") { ok(served("riskFilter")) }
        route("POST", "filter/bdnaa") { ok(served("adnPmt")) }
        route("POST", "filter/addks") { req ->
            if (data.getAsJsonArray("blockedDevices").any { it.asString == req.param("smdid") }) {
                Answer(200, gson.toJson(mapOf("code" to 1, "data" to "device refused")))
            } else {
                ok(served("filterScope"))
            }
        }
        // reports, kept in the request log
        for (path in listOf("report/ad", "report/req-log", "report/cache", "report/value", "app/vstr")) {
            route("POST", path) { ok(null) }
        }
        route("POST", "app/start") { ok(data.get("appStart")) }
        route("GET", "track") { req ->
            state.tracks.add(req.params)
            ok(null)
        }
    }

    /**
     * A data-file entry as served: its JSON text.
     */
    private fun served(name: String): String = served(data.get(name))

    private fun served(element: com.google.gson.JsonElement): String = element.toString()

    /**
     * A Kuaishou bid: the token must be the SHA-256 of "<gid>:<price>". The bid's price wins at that price over
     * the competitor's ([lwp]); when it loses, the competitor's price is the winning one, and the competitor is
     * the one in the data file ("ksBidCompetitor").
     */
    private fun ksBid(req: Request): Answer {
        val price = req.param("sp")?.toLongOrNull() ?: return fail(1, "no price")
        val expected = java.security.MessageDigest.getInstance("SHA-256")
            .digest("${req.param("gid")}:$price".toByteArray()).joinToString("") { "%02x".format(it) }
        if (expected != req.param("token")) return fail(2, "bad token")
        val competitor = req.param("lwp")?.toDoubleOrNull()?.toLong() ?: 0L
        return ok(data.getAsJsonObject("ksBidCompetitor").deepCopy().apply {
            addProperty("wp", price)
            addProperty("wsp", competitor)
            addProperty("fp", maxOf(competitor, price + 1))
        })
    }

    private fun withdrawOptions() = data.getAsJsonArray("withdrawOptions").map { it.asJsonObject }

    private fun tasks() = data.getAsJsonArray("tasks").map { it.asJsonObject }

    private fun task(req: Request) = tasks().firstOrNull { it.get("task_id").asString == req.param("taskId") }

    /** A granted reward as the app reads it: the coins and the red coupons that came with them. */
    private fun reward(amount: Int) =
        ok(mapOf("amount" to amount.toString(), "zgCoupons" to (amount * BackendState.COUPONS_PER_COIN).toString()))

    /** The user's steps towards a counted task, at most its target. */
    private fun progress(user: BackendState.User, task: JsonObject) =
        minOf(user.taskTimes[task.get("task_id").asInt] ?: 0, task.get("times").asInt)

    /**
     * A reward claim: refused without the watched ad's data ("adSlot"); else the place's base coins
     * ([table] by [place]) are added to the user, with their coupons, and the tasks that count the place's claims
     * ("counts") make a step.
     */
    private fun claim(req: Request, table: String, place: String?): Answer {
        if (req.param("adSlot").isNullOrBlank()) return fail(1, "no ad watched")
        val amount = data.getAsJsonObject(table).get(place ?: "")?.asInt ?: data.getAsJsonObject(table).get("default").asInt
        val user = state.user(req)
        user.earn(amount)
        tasks().filter { it.get("counts")?.asString == place }.forEach { user.taskTimes.merge(it.get("task_id").asInt, 1, Int::plus) }
        return reward(amount)
    }

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            val request = parse(exchange)
            requests.add(request)
            if (request.path in failing) {
                Answer(500, gson.toJson(mapOf("code" to 500, "msg" to "server error")))
            } else if (request.path.startsWith("/oss/") && request.method == "PUT") {
                objects[request.path] = request.body
                Answer(200, gson.toJson(mapOf("url" to baseUrl + request.path)))
            } else routes["${request.method} ${request.path}"]?.invoke(request)
                ?: Answer(404, gson.toJson(mapOf("code" to 404, "msg" to "no endpoint ${request.path}")))
        } catch (t: Throwable) {
            Answer(500, gson.toJson(mapOf("code" to 500, "msg" to t.toString())))
        }
        val bytes = answer.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        answer.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parse(exchange: HttpExchange): Request {
        val params = LinkedHashMap<String, String>()
        fun parseForm(text: String?) {
            text?.split('&')?.filter { it.isNotEmpty() }?.forEach { pair ->
                val i = pair.indexOf('=')
                val key = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
                params[key] = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8")
            }
        }
        parseForm(exchange.requestURI.rawQuery)
        val bytes = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        if (type.startsWith("application/x-www-form-urlencoded")) parseForm(bytes.toString(Charsets.UTF_8))
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        return Request(exchange.requestMethod, exchange.requestURI.path, headers, params, bytes)
    }

    companion object {
        private var running: BackendServer? = null

        /**
         * Starts the server once per process and returns it.
         */
        @JvmStatic
        @Synchronized
        fun start(): BackendServer = running ?: BackendServer().also { running = it }
    }
}
