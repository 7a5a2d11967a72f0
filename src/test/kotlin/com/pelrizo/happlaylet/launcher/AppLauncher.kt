package com.pelrizo.happlaylet.launcher

import org.junit.runner.JUnitCore
import org.junit.runner.Result
import kotlin.system.exitProcess

/**
 * Starts the app under Robolectric outside surefire: hands [LaunchSession] to JUnitCore on a daemon thread
 * (Robolectric's main-looper thread inherits that flag, so the JVM can exit afterwards).
 *
 *   mvn -q test-compile exec:exec@launch [-Dlauncher.activity=<activity class>]
 */
object AppLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        // Only a default; a value given with -D is kept.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
        }
        // A first argument overrides -Dlauncher.activity.
        if (args.isNotEmpty()) System.setProperty("launcher.activity", args[0])

        var result: Result? = null
        val runner = Thread({ result = JUnitCore().run(LaunchSession::class.java) }, "robolectric-launcher")
        runner.isDaemon = true
        runner.start()
        runner.join()

        // Null only when the runner thread ended without JUnit returning.
        val r = result ?: throw IllegalStateException("JUnit did not run")
        r.failures.forEach { System.err.println("FAILED: ${it.testHeader}\n${it.trace}") }
        println("AppLauncher: ${if (r.wasSuccessful()) "OK" else "FAILED"} in ${r.runTime} ms")
        // the app's own thread pools are not daemons: end the JVM here
        exitProcess(if (r.wasSuccessful()) 0 else 1)
    }
}
