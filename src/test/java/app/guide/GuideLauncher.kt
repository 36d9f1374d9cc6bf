package app.guide

import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The start command: Robolectric hosts GuideActivity as a device would, and the log goes to standard output. */
@RunWith(RobolectricTestRunner::class)
class GuideLauncher {

    @Test
    fun launch() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(GuideActivity::class.java).setup()
        // Runs the main looper for 6 s in small steps, giving the playback thread time between them.
        repeat(120) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        println("Button: " + activity.get().findViewById<Button>(R.id.guide_button)!!.text)
        activity.pause().stop().destroy()
    }
}
