/*
 * Starts the app for tests: launch looks up the launcher intent that the manifest declares for
 * io.telletor.embara, loads the named activity class and drives it through Robolectric's setup, so
 * tests get whichever activity the app really opens first.
 */
package io.telletor.embara

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as Android does: resolves the package's launcher intent from the manifest and starts that activity. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() = println("Started " + launch().javaClass.name)

    companion object {
        fun launch(): Activity {
            // The !! fails the test when no launcher activity is declared.
            val intent = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("io.telletor.embara")!!
            @Suppress("UNCHECKED_CAST")
            return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        }
    }
}
