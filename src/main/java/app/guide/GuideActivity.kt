/*
 * Runs the guide screen by handing a GuidePlayerController the layout's PlayerView and letting it
 * set the button label from the "text" field of what it reports. Each tap asks the controller for
 * the next video and finishes the activity when the reply's "isEnd" is true. The lifecycle
 * callbacks forward to the controller: start after wiring, resume, stop on pause, and release on
 * destroy.
 */
package app.guide

import android.app.Activity
import android.os.Bundle
import android.widget.Button

import com.google.android.exoplayer2.ui.PlayerView

class GuideActivity : Activity() {

    private lateinit var controller: GuidePlayerController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        val button = findViewById<Button>(R.id.guide_button)!!
        controller = GuidePlayerController(this, findViewById<PlayerView>(R.id.player_view))
        // The handler is registered before start(), so labels reported once playback starts reach
        // the button.
        controller.setButtonTextHandler { button.text = it.optString("text") }
        button.setOnClickListener {
            if (controller.playNext().optBoolean("isEnd")) {
                finish()
            }
        }
        controller.start()
    }

    override fun onResume() {
        super.onResume()
        controller.resume()
    }

    override fun onPause() {
        super.onPause()
        controller.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        controller.release()
    }
}
