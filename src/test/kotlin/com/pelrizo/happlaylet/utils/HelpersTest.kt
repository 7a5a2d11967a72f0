package com.pelrizo.happlaylet.utils

import com.bytedance.sdk.djx.model.DJXDrama
import com.pelrizo.happlaylet.testing.TestAds
import com.pelrizo.happlaylet.testing.waitUntil
import com.pelrizo.happlaylet.utils.upload.OssUploader
import com.pelrizo.happlaylet.utils.upload.UploadResultCallback
import com.pelrizo.happlaylet.utils.urlprobe.UrlProbe
import com.pelrizo.support.adp.reward.RewardAdManager
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import online.params.config.store.ConfigStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aDownloadFromALoopbackServerReportsProgressAndEndsInTheApk() {
        // The pattern repeats every 251 bytes, which does not divide power-of-two buffer sizes. A
        // shifted or repeated chunk therefore fails the array comparison.
        val bytes = ByteArray(200_000) { (it % 251).toByte() }
        // Port 0 takes a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A known length lets the downloader report a percentage that reaches 100.
            createContext("/app.apk") { it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.use { out -> out.write(bytes) } }
            start()
        }
        try {
            val url = "http://127.0.0.1:${server.address.port}/app.apk"
            val progress = ArrayList<Int>()
            var apk: File? = null
            assertTrue(DownloadManager.startDownload(app, url, object : DownloadManager.DownloadCallback {
                override fun onSuccess(apkFile: File) { apk = apkFile }
                override fun onProgress(value: Int) { progress.add(value) }
                override fun onComplete() {}
                override fun cancel() {}
            }))
            assertTrue(DownloadManager.isDownloading(url))
            // a second download at the same time leaves the first one its callback
            var second: File? = null
            // The query makes a different url, so this is a separate download with its own
            // callback.
            assertTrue(DownloadManager.startDownload(app, "$url?second", object : DownloadManager.DownloadCallback {
                override fun onSuccess(apkFile: File) { second = apkFile }
                override fun onProgress(progress: Int) {}
                override fun onComplete() {}
                override fun cancel() {}
            }))
            waitUntil(10_000) { apk != null && second != null }
            assertArrayEquals(bytes, apk!!.readBytes())
            assertEquals(DownloadManager.getApkFile(url), apk)
            // Progress must end at 100 and never go down.
            assertTrue(progress.isNotEmpty() && progress.last() == 100 && progress == progress.sorted())
            assertFalse(DownloadManager.isDownloading(url))
        } finally {
            // stop(0) closes at once without waiting for exchanges.
            server.stop(0)
        }
    }

    @Test
    fun anUploadReachesTheBackendStandIn() {
        val backend = TestAds.start()
        // This system property stays set for the rest of the process.
        System.setProperty("oss.endpoint", backend.baseUrl)
        val file = File(app.cacheDir, "sample.apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        var key: String? = null
        OssUploader().uploadApk("sample.apk", file.path, object : UploadResultCallback {
            override fun onSuccess(objectKey: String) { key = objectKey }
            override fun fail() { key = "failed" }
        })
        waitUntil { key != null }
        assertEquals("internalriskentity/apk/sample.apk", key)
        // The object is stored under its bucket path with the same key.
        assertArrayEquals(file.readBytes(), backend.objects["/oss/demo-bucket/internalriskentity/apk/sample.apk"])
    }

    @Test
    fun theUrlProbeTellsAReachableHostFromAnUnreachableOne() {
        val https = TlsLoopback.start()
        val config = ConfigStore.getInstance()
        try {
            // There are two hosts: the HTTPS server, and port 1 where nothing listens, which gives
            // -1.
            config.put("shijie", "app_host_urls", "127.0.0.1:${https.address.port},127.0.0.1:1")
            TestAds.startWithRewards(Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get())
            val probe = UrlProbe()
            probe.start(RewardAdManager.getAllWrapperModel().first())
            // Splitting on status_code gives 3 parts once both hosts have answered.
            waitUntil(10_000) { probe.buildPayload()?.let { java.net.URLDecoder.decode(it, "utf-8").split("status_code").size == 3 } == true }
            val payload = java.net.URLDecoder.decode(probe.buildPayload()!!, "utf-8")
            assertTrue(payload, payload.contains("\"status_code\":\"204\""))
            assertTrue(payload, payload.contains("\"status_code\":\"-1\""))
        } finally {
            // This is reset so later tests read the default hosts.
            config.put("shijie", "app_host_urls", null)
            https.stop(0)
        }
    }

    @Test
    fun theCooldownTheIntervalBucketsAndTheDramaTextsKeepTheirEdges() {
        // cooldown: none before the first show, then for the configured seconds
        val config = ConfigStore.getInstance()
        try {
            // With 0 s a show just marked is already out of cooldown. At 60 s the same show is
            // inside it again, so each check reads the config afresh.
            config.put("shijie", "deblock_feed_show_cooldown", "0")
            DeblockFeedCooldown.markShown()
            assertFalse(DeblockFeedCooldown.isInCooldown())
            config.put("shijie", "deblock_feed_show_cooldown", "60")
            assertTrue(DeblockFeedCooldown.isInCooldown())
        } finally {
            config.put("shijie", "deblock_feed_show_cooldown", null)
        }
        // interval buckets: 0-1 s, 1-2 s, 2-4 s, 4-10 s, then the rest
        val now = System.currentTimeMillis()
        // now - x is a time x ms ago: 0.5 s is bucket 1, 1.5 s is 2, 3 s is 3, 9 s is 4 and 11 s
        // is 5.
        assertEquals(listOf(1, 2, 3, 4, 5), listOf(500L, 1500L, 3000L, 9000L, 11000L).map { RewardIntervalTracker.intervalBucket(now - it) })
        // drama texts: the 360 cover wins, a finished drama shows its total, a running one its newest episode
        val drama = DJXDrama(1, "t", "cover", listOf(com.bytedance.sdk.djx.model.DJXCoverImage("360", "big")), "都市", 30, 0, 2, true, 123)
        assertEquals("big", DramaFormatter.getCoverUrl(drama))
        assertEquals("30集全 都市", DramaFormatter.formatEpisodeStatus(drama, "推荐"))
        assertEquals("潜力 热播", DramaFormatter.buildTagText(drama))
        assertEquals("12.3万热度", DramaFormatter.formatHeat(drama))
        // With no cover list, getCoverUrl falls back to the plain cover.
        val running = DJXDrama(2, "t", "cover", null, "都市", 12, 1, 0, false, 0)
        assertEquals("cover", DramaFormatter.getCoverUrl(running))
        assertEquals("更新至12集", DramaFormatter.formatEpisodeStatus(running, "都市"))
    }
}

/**
 * An HTTPS server on 127.0.0.1 answering 204 to everything, with a certificate made here and trusted by this JVM.
 */
object TlsLoopback {
    fun start(): HttpsServer {
        // There is one directory per process id. Keystores made by one run are reused by later
        // starts in that process.
        val dir = File(System.getProperty("java.io.tmpdir"), "tls-loopback-${ProcessHandle.current().pid()}").apply { mkdirs() }
        val keys = File(dir, "keys.p12")
        val trust = File(dir, "trust.p12")
        if (!trust.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            fun run(vararg args: String) = check(ProcessBuilder(keytool, *args).inheritIO().start().waitFor() == 0)
            run("-genkeypair", "-keystore", keys.path, "-storetype", "PKCS12", "-storepass", "secret", "-alias", "loopback",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
            run("-exportcert", "-keystore", keys.path, "-storepass", "secret", "-alias", "loopback", "-file", File(dir, "cert.der").path)
            run("-importcert", "-noprompt", "-keystore", trust.path, "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "loopback", "-file", File(dir, "cert.der").path)
        }
        // These properties set the JVM-wide default trust store. They take effect only if set
        // before the default SSLContext is first built.
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "secret".toCharArray()) } }
        val context = SSLContext.getInstance("TLS").apply {
            // Only the key manager is supplied. Null trust managers and null random use the
            // defaults.
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "secret".toCharArray()) }.keyManagers, null, null)
        }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            // Status 204 with length -1 sends no body.
            createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
    }
}
