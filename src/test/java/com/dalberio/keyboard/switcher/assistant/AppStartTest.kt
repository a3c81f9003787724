/*
 * Checks, under Robolectric, that the package's launch intent resolves to MainActivity and that
 * the running application is App, the same object held in App.INSTANCE. The launcher class is
 * loaded by the name the intent carries, so the test follows the manifest rather than naming
 * MainActivity up front.
 */
package com.dalberio.keyboard.switcher.assistant

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as Android would: the launcher activity that the manifest names, under App.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherActivityStartsUnderApp() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test at once if the manifest declares no launcher activity, since
        // getLaunchIntentForPackage then returns null.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() takes the activity through create, start and resume, so MainActivity's onCreate,
        // with its notification call, runs here.
        val controller = Robolectric.buildActivity(Class.forName(launch.component!!.className)
                .asSubclass(Activity::class.java), launch).setup()
        assertTrue(controller.get() is MainActivity)
        assertTrue(controller.get().application is App)
        assertEquals(app, App.INSTANCE)
        println("Started ${launch.component!!.flattenToShortString()} under ${App.INSTANCE.javaClass.name}")
    }
}
