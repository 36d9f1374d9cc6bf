/*
 * Robolectric tests that drive GuideActivity and check its player, button label and logged lines.
 * Each test gets a fresh activity through its full setup. Playback runs off the main thread, so
 * the tests poll with runUntil while idling the looper. Log lines are read back by tag through
 * ShadowLog and matched against the controller's exact message formats.
 */
package app.guide

import android.content.ContextWrapper
import android.content.res.Resources
import android.widget.Button
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GuideActivityTest {

    /**
     * setup() runs create, start and resume, so controller.start() and resume() have run before
     * any test body.
     */
    private val activity: ActivityController<GuideActivity> =
        Robolectric.buildActivity(GuideActivity::class.java).setup()
    /**
     * The controller attaches the player to the view, and the !! fails construction if none is
     * attached.
     */
    private val player = activity.get().findViewById<PlayerView>(R.id.player_view)!!.player!!
    private val button = activity.get().findViewById<Button>(R.id.guide_button)!!

    /** Idles the main looper in small steps, giving the playback thread time, until [done] or 10 s. */
    private fun runUntil(done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        // Checks the condition once more after the last round so a timeout fails with this
        // message.
        assertTrue("not reached in time", done())
    }

    /**
     * Messages come back in logging order, so last() is the newest.
     */
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun launchPlaysTheGuideVideoAndShowsStartNow() {
        assertEquals("file:///android_asset/rbeb/joy_0000.mp4",
            player.currentMediaItem!!.localConfiguration!!.uri.toString())
        runUntil { player.isPlaying }
        assertEquals("Start Now", button.text.toString())
    }

    @Test
    fun endOfVideoReportsTheEndAndLogsEnded() {
        runUntil { player.playbackState == Player.STATE_ENDED }
        assertEquals("stateTxt: isNext : 0 ---1---Start Now --- true", logged("loadVideo auto").last())
        assertTrue(logged("playerStateChanged:").contains(" 4 STATE_ENDED, true"))
        assertEquals("Start Now", button.text.toString())
    }

    @Test
    fun tapPastTheLastVideoLoadsNothingAndFinishes() {
        // Counting loads before the tap shows that the tap started none.
        val loadsBefore = logged("loadVideoByPosition").size
        button.performClick()
        // The tap reports the end at once, because the guide has just the one video.
        assertTrue(activity.get().isFinishing)
        assertTrue(logged("loadVideo end").isNotEmpty())
        assertEquals(loadsBefore, logged("loadVideoByPosition").size)
    }

    @Test
    fun pauseThenResumeRestartsTheVideoAndPlays() {
        // Waiting past 500 ms makes the later "< 500" check prove that resume restarted the video.
        runUntil { player.currentPosition > 500 }
        activity.pause()
        assertFalse(player.playWhenReady)
        activity.resume()
        assertTrue(player.currentPosition < 500)
        runUntil { player.isPlaying }
        // After a tap past the last video, resume restarts that video.
        runUntil { player.currentPosition > 500 }
        button.performClick()
        activity.pause().resume()
        assertTrue(player.currentPosition < 500)
    }

    @Test
    fun destroyReleasesThePlayer() {
        // Stops before destroying so the activity goes through the lifecycle in order up to
        // release().
        activity.pause().stop().destroy()
        assertTrue(logged("ExoPlayerImpl").any { it.startsWith("Release") })
    }

    @Test
    fun playerEventsAreLoggedWithLabels() {
        runUntil { player.isPlaying }
        assertTrue(logged("playerStateChanged:").contains(" 3 STATE_READY, true"))
        assertTrue(logged("onTimelineChanged: ").any { it.startsWith("1 TIMELINE_CHANGE_REASON_SOURCE_UPDATE") })
        assertTrue(logged("onAvailableCommandsChanged: ").any { it.contains("--1 COMMAND_PLAY_PAUSE,2 COMMAND_PREPARE,") })
    }

    @Test
    fun unreadableGuideVideoLogsTheLabelledErrorCode() {
        val noAssets = object : ContextWrapper(activity.get()) {
            // System assets lack the guide video, so loading it fails with file-not-found.
            override fun getAssets() = Resources.getSystem().assets
            // Returns the wrapper itself so code asking for the application context still sees the
            // replaced assets.
            override fun getApplicationContext() = this
        }
        // Built without a view, so playback runs without anything on screen.
        val controller = GuidePlayerController(noAssets, null)
        controller.setButtonTextHandler { }
        controller.start()
        runUntil { logged("onPlayerErrorChanged: ").isNotEmpty() }
        assertTrue(logged("onPlayerErrorChanged: ")[0].endsWith("--2005 ERROR_CODE_IO_FILE_NOT_FOUND"))
        // This controller is outside the activity lifecycle, so the test releases it itself.
        controller.release()
    }
}
