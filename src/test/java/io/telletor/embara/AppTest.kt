/*
 * Robolectric tests of the setup and main screens against a real local HTTP server. Most tests
 * launch the setup activity through AppStart, type a URL, click Connect and pump the main looper
 * until loading ends, then check the error text, the saved server_url preference and the started
 * activity. The server is stopped after each test, and preferences come from the same embara_prefs
 * file that the app reads.
 */
package io.telletor.embara

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.job

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Mode 0 is MODE_PRIVATE, which matches how MainActivity opens the file.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("embara_prefs", 0)
    /**
     * Posts to the main looper run only when the test idles it, which is how results sent back to
     * the UI get delivered.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        // Tests that never call serve leave server null, so nothing is stopped.
        server?.stop(0)
    }

    /** Starts a server on 127.0.0.1 that answers each request with status; returns its host:port. */
    private fun serve(status: Int): String {
        // Port 0 lets the system choose a free port, which is read back below.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of -1 sends no body, and every path gets the same status.
        server!!.createContext("/") { it.sendResponseHeaders(status, -1); it.close() }
        server!!.start()
        return "127.0.0.1:" + server!!.address.port
    }

    private fun waitFor(done: () -> Boolean) {
        // The loop polls up to 1500 times with a 10 ms sleep, about 15 s, because the network
        // check takes real time and its result reaches the UI only when the looper is idled.
        repeat(1500) {
            // Idling first runs any pending UI post before the condition is tested.
            looper.idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Types url into the launcher activity, taps Connect and waits until loading has ended. */
    private fun connect(url: String): SetupActivity {
        // The cast holds only while the launcher activity is SetupActivity.
        val activity = AppStart.launch() as SetupActivity
        activity.urlInput.setText(url)
        activity.connectButton.performClick()
        // A hidden progress bar marks the end of an attempt, whether it succeeded or failed.
        waitFor { activity.progressBar.visibility == View.GONE }
        assertTrue(activity.connectButton.isEnabled && activity.urlInput.isEnabled)
        return activity
    }

    /** The error text starts with message; nothing was saved or started. */
    private fun assertFailed(activity: SetupActivity, message: String) {
        assertEquals(View.VISIBLE, activity.errorText.visibility)
        assertTrue(activity.errorText.text.startsWith(message))
        // With a null default, any saved value fails this check, even an empty one.
        assertNull(prefs.getString("server_url", null))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun startShowsTheSavedUrl() {
        prefs.edit().putString("server_url", "https://saved.example").commit()
        assertEquals("https://saved.example", (AppStart.launch() as SetupActivity).urlInput.text.toString())
    }

    @Test
    fun blankUrlFromTheGoKeyShowsTheEmptyUrlError() {
        val activity = AppStart.launch() as SetupActivity
        // Spaces around a no-break space, so the blank check must treat U+00A0 as blank as well.
        activity.urlInput.setText(" \u00a0 ")
        activity.urlInput.onEditorAction(EditorInfo.IME_ACTION_GO)
        // The bar is already GONE without any looper idling, so blank input is rejected before any
        // request.
        assertEquals(View.GONE, activity.progressBar.visibility)
        assertFailed(activity, activity.getString(R.string.setup_error_empty_url))
        // On this error the field keeps the input as typed; it is not trimmed.
        assertEquals(" \u00a0 ", activity.urlInput.text.toString())
    }

    @Test
    fun connectToAServerAnswering200SavesTheUrlAndOpensTheMainScreen() {
        val url = "http://" + serve(200)
        // The URL is padded and has a trailing slash, and the assertions below expect both
        // stripped from the field and from the saved value.
        val activity = connect("  $url/ ")
        assertEquals(url, activity.urlInput.text.toString())
        assertEquals(url, prefs.getString("server_url", null))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The main screen starts in a new task that clears the setup screen's task, and the setup
        // activity finishes.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aBareHostGetsHttpsWhichThePlainServerFails() {
        val host = serve(200)
        val activity = connect(host)
        assertEquals("https://$host", activity.urlInput.text.toString())
        assertFailed(activity, activity.getString(R.string.setup_error_unreachable, ""))
    }

    @Test
    fun errorStatusAndClosedPortShowTheirMessages() {
        var activity = connect("http://" + serve(404))
        assertFailed(activity, activity.getString(R.string.setup_error_status, 404))
        // Binding port 0 and closing the socket at once gives a port that is most likely unused,
        // so connecting to it is refused.
        val port = ServerSocket(0).use { it.localPort }
        activity = connect("http://127.0.0.1:$port")
        assertFailed(activity, activity.getString(R.string.setup_error_unreachable, "Connection refused"))
    }

    @Test
    fun mainScreenShowsTheServerAndRunsItsLoopUntilDestroyed() {
        prefs.edit().putString("server_url", "https://saved.example").commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // single() also asserts that the lifecycle scope has exactly one child job, the one
        // launched in onCreate.
        val loop = controller.get().lifecycleScope.coroutineContext.job.children.single()
        // lastLoadedUrl is the URL that the shadow WebView recorded from loadUrl.
        assertEquals("https://saved.example", shadowOf(controller.get().findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // The first round waits for its resume; once the clock passes it, the round runs and the next one waits.
        val resume = looper.nextScheduledTaskTime
        assertTrue(resume.toMillis() > SystemClock.uptimeMillis())
        // Advancing the clock exactly to the scheduled time runs that task.
        looper.idleFor(resume.minusMillis(SystemClock.uptimeMillis()))
        // A later scheduled time than the first resume shows that the loop went around once.
        waitFor { looper.nextScheduledTaskTime > resume }
        // Destroying the activity cancels its lifecycle scope, so after idling nothing stays
        // scheduled (a zero time means an empty queue) and the loop job is both cancelled and
        // completed.
        controller.pause().stop().destroy()
        looper.idle()
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
        assertTrue(loop.isCancelled && loop.isCompleted)
    }
}
