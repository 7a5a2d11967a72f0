package com.pelrizo.happlaylet.launcher

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.pelrizo.support.data.DataManager
import com.pelrizo.support.privacy.PrivacyStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stub.backend.BackendServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Not a unit test (no *Test name, so surefire skips it): run by [AppLauncher]. Starts the Application named in
 * the manifest, starts the backend stand-in and points the app's API hosts at it, launches the manifest's LAUNCHER activity (or -Dlauncher.activity), lets the main looper run for
 * a few seconds (-Dlauncher.seconds), prints the view tree of every window on screen (dialogs included) and
 * writes them into one PNG under target/launcher/ (or -Dlauncher.out).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchSession {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        println("Application ${app.javaClass.name} started")
        val backend = BackendServer.start()
        DataManager.updateDomains(backend.domainMappings())
        println("Backend stand-in at ${backend.baseUrl}")
        // A blank property counts as unset.
        val className = System.getProperty("launcher.activity")?.takeIf { it.isNotBlank() } ?: run {
            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val found = app.packageManager.queryIntentActivities(main, 0)
            check(found.isNotEmpty()) { "no LAUNCHER activity in the manifest" }
            // With several launcher activities, the first in the query's order is used.
            found.first().activityInfo.name
        }
        val activityClass = try {
            @Suppress("UNCHECKED_CAST")
            Class.forName(className) as Class<out Activity>
        } catch (e: ClassNotFoundException) {
            println("Activity $className is not in the build yet: only the Application was started")
            // Returns normally, so the run counts as successful.
            return
        }
        // the user allows the permissions the app asks for; -Dlauncher.consent=true: the privacy policy was agreed before
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        // Otherwise the privacy state is whatever the fresh Application has.
        if (System.getProperty("launcher.consent") == "true") PrivacyStore.agree(app)
        // Set after the Application started, so only later reads see it.
        System.setProperty("oss.endpoint", backend.baseUrl)
        println("Launching $className")
        // setup() takes the activity through create, start, resume and visible.
        var controller = Robolectric.buildActivity(activityClass).setup()
        runLooper()
        // an app screen that the launched one opened before finishing is opened in turn, as the system does
        while (controller.get().isFinishing) {
            // Stops when the finished activity started nothing or the intent names no component.
            val next = shadowOf(controller.get()).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val nextClass = Class.forName(next.component?.className ?: break) as Class<out Activity>
            println("Launching ${nextClass.name}")
            controller = Robolectric.buildActivity(nextClass, next).setup()
            runLooper()
        }

        // Hidden windows and windows not yet measured are left out.
        val roots = rootViews().filter { it.isShown && it.width > 0 && it.height > 0 }
        // the activity's window is the largest; a dialog shown before it was added still goes on top
        val screen = roots.maxByOrNull { it.width * it.height } ?: controller.get().window.decorView
        // a first drawing starts the images' fade-ins, which run their course before the PNG is drawn
        for (root in roots) root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        // One second of looper time lets the animations started by that drawing finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The picture has the size of the activity window; larger windows are cut off.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The activity's window goes first, the rest on top in window order.
        for (root in listOf(screen) + (roots - screen)) {
            println("Window ${root.javaClass.name}:")
            dump(root, 1)
            // Save and restore keep each window's translation from adding to the next.
            canvas.save()
            // windows other than the first are drawn centred, as dialogs are
            canvas.translate((screen.width - root.width) / 2f * (if (root === screen) 0 else 1),
                (screen.height - root.height) / 2f * (if (root === screen) 0 else 1))
            root.draw(canvas)
            canvas.restore()
        }
        // Named after the last activity, so a later run overwrites its PNG.
        val out = File(System.getProperty("launcher.out", "target/launcher"), controller.get().javaClass.simpleName + ".png")
        out.parentFile!!.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    /**
     * Runs the main looper for -Dlauncher.seconds in steps of 100 ms, giving network answers time to arrive.
     */
    private fun runLooper() {
        // The default of 3 gives 30 steps; the sleep gives background threads real time between
        // steps.
        repeat(System.getProperty("launcher.seconds", "3").toInt() * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun rootViews(): List<View> {
        // Reads WindowManagerGlobal's private list of window roots by reflection; it holds dialogs
        // too.
        val field = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        // Copied so that windows added or removed later do not change the list in use.
        return ArrayList(field.get(WindowManagerGlobal.getInstance()) as List<View>)
    }

    private fun dump(v: View, depth: Int) {
        // Some ids have no resource entry name; then none is shown.
        val id = if (v.id != View.NO_ID) runCatching { " #" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        val text = (v as? TextView)?.let { " \"${it.text}\"" } ?: ""
        // Any value but VISIBLE or INVISIBLE is shown as GONE.
        val vis = when (v.visibility) { View.VISIBLE -> ""; View.INVISIBLE -> " INVISIBLE"; else -> " GONE" }
        println("  ".repeat(depth) + v.javaClass.name + id + " [${v.left},${v.top} ${v.width}x${v.height}]" + vis + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}
