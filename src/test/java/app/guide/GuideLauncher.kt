package app.guide

import android.widget.Button
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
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
        val player = activity.get().findViewById<PlayerView>(R.id.player_view)!!.player!!
        // Runs the main looper in small steps, giving the playback thread time between them.
        var ms = 0
        while (ms < 6000) {
            if (player.playbackState == Player.STATE_ENDED) ms = maxOf(ms, 4000)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
            ms += 50
        }
        println("Button: " + activity.get().findViewById<Button>(R.id.guide_button)!!.text)
        activity.pause().stop().destroy()
    }
}
