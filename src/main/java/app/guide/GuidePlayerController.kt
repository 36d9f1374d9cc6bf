/*
 * Plays a fixed list of video files bundled in the app's assets inside an optional PlayerView, and
 * reports to a callback, as a small JSON object, which label a guide button should show and
 * whether the last video has finished. Construction builds one ExoPlayer and attaches it to the
 * view. start() then fills the playlist, seeks to the tracked video and registers the listener;
 * stop(), resume() and release() pause, restart and free that same player. The listener mostly
 * logs, but its batch and playing-state callbacks, like playNext(), feed buildVideoState, which
 * turns an index and a playing flag into the JSON. setButtonTextHandler must be called before
 * start(), since buildVideoState invokes the callback as soon as listener events arrive.
 */
package app.guide

import android.content.Context
import android.net.Uri

import com.google.android.exoplayer2.DeviceInfo
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.video.VideoSize

import org.json.JSONObject

import util.Logger

/**
 * The constructor parameters are used only by the init block, which passes them to bindView; the
 * copies kept for later use are the context and playerView fields.
 */
class GuidePlayerController(context: Context, view: PlayerView?) {

    /**
     * Assigned only in initializePlayer, which runs once from the init block; no other method
     * replaces it, so every public method acts on the player built at construction.
     */
    private lateinit var guidePlayer: ExoPlayer
    /**
     * This initializer runs before the init block further down, so the null default is set before
     * bindView stores the real view; placing the init block above this line would let the
     * initializer reset the view to null.
     */
    private var playerView: PlayerView? = null
    private lateinit var context: Context
    private lateinit var dataSourceFactory: DataSource.Factory
    //The guide video count
    private val videoCount = 1
    /**
     * Index of the video the caller has moved to. playNext raises it by one but never past
     * videoCount, so it stays within 0..videoCount, and a value equal to videoCount means the list
     * is finished.
     */
    private var mediaId = 0
    /**
     * Start offset in milliseconds passed to every seek in loadVideoAt.
     */
    private var seekPosition = 0L
    /**
     * Receives each in-range state JSON. buildVideoState calls it without a check, so using it
     * before setButtonTextHandler throws UninitializedPropertyAccessException.
     */
    private lateinit var handleBtnTxt: (JSONObject) -> Unit

    /**
     * Registered in start(). Almost every callback only logs the current window index,
     * playWhenReady and the event value; onEvents and onIsPlayingChanged also drive the button
     * state.
     */
    private val playerListener: Player.Listener = object : Player.Listener {

        override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {
            Logger.log("onDeviceInfoChanged: ", " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + deviceInfo);
        }

        override fun onPlaybackStateChanged(state: Int) {
            Logger.log("onPlaybackStateChanged: ", " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + state);
        }

        override fun onLoadingChanged(isLoading: Boolean) {
            Logger.log("onLoadingChanged: ", " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + isLoading);
        }

        // Runs once per batch of player changes. With videoCount 1, each batch while the video is
        // running sends {"text":"Start Now","isEnd":false,"index":0} to the handler, and each
        // batch after the end sends isEnd true.
        override fun onEvents(player: Player, events: Player.Events) {
            // events[0] is only the first event flag in the batch; the whole batch is then
            // summarized by one buildVideoState call.
            Logger.log("onEvents: ", " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + events[0]);
            // Only the ended state counts as stopped here, so this batch keeps the end state that
            // onIsPlayingChanged has just reported.
            buildVideoState(getCurrentWindowIndex(), guidePlayer.playbackState != Player.STATE_ENDED, "auto");
        }

        // Logs mediaId beside the player's window index, so the log shows when playNext's count
        // and the player's position differ.
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            Logger.log(
                "onTimelineChanged: ",
                "${describeTimelineReason(reason)} ${getCurrentWindowIndex()} ---${getPlayWhenReady()}--${mediaId}"
            );

        }

        override fun onRepeatModeChanged(repeatMode: Int) {
            Logger.log("onRepeatModeChanged: ", " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + repeatMode);
        }

        override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
            Logger.log(
                "onTrackSelectionParametersChanged: ",
                " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + parameters
            );
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            Logger.log("onVideoSizeChanged: ", " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + videoSize);
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            Logger.log(
                "onMediaItemTransition: ",
                " ${getCurrentWindowIndex()} ---${getPlayWhenReady()}--${reason}"
            );

        }

        override fun onCues(cues: MutableList<Cue>) {
            Logger.log("onCues: ", " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + cues);
        }

        // For a null error the let block is skipped and the template writes null into the log.
        override fun onPlayerErrorChanged(error: PlaybackException?) {
            Logger.log(
                "onPlayerErrorChanged: ",
                " ${getCurrentWindowIndex()} ---${getPlayWhenReady()}--${error?.let { describePlayerError(it.errorCode) }}"
            );
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            Logger.log(
                "onPlaybackParametersChanged: ",
                " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + playbackParameters
            );
        }

        override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
            Logger.log(
                "onPlaybackSuppressionReasonChanged: ",
                " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + playbackSuppressionReason
            );
        }

        override fun onMetadata(metadata: Metadata) {
            Logger.log("onMetadata: ", " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + metadata);
        }

        override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {
            Logger.log(
                "onSkipSilenceEnabledChanged: ",
                " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + skipSilenceEnabled
            );
        }

        // Uses the same log tag as onPlayWhenReadyChanged, so the two lines differ only in the
        // state or reason text.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            Logger.log(
                "playerStateChanged:",
                " ${describePlayerState(playbackState)}, $playWhenReady"
            );
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            Logger.log(
                "playerStateChanged:",
                " ${describePlayWhenReadyReason(reason)}, $playWhenReady"
            );

        }

        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
            Logger.log(
                "onAvailableCommandsChanged: ",
                " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + describeCommands(availableCommands)
            );
        }

        override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {
            Logger.log(
                "onDeviceVolumeChanged: ",
                " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + volume + " " + muted
            );
        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
            Logger.log(
                "onShuffleModeEnabledChanged: ",
                " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + shuffleModeEnabled
            );
        }

        override fun onTracksChanged(tracks: Tracks) {
            Logger.log(
                "onTracksInfoChanged: ",
                " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + tracks
            );
        }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            Logger.log(
                "onMediaMetadataChanged: ",
                " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + mediaMetadata
            );
        }

        override fun onIsLoadingChanged(isLoading: Boolean) {
            Logger.log(
                "onIsLoadingChanged: ",
                " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + isLoading
            );
        }

        // Checks the player's state rather than isPlaying, because isPlaying also turns false on
        // pause or buffering, and only the ended case may push isEnd true.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            Logger.log(
                "onIsPlayingChanged: ",
                " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + isPlaying
            );

            // Refresh the button state only once playback has ended
            if (guidePlayer.playbackState == Player.STATE_ENDED) {
                buildVideoState(getCurrentWindowIndex(), false, "auto");
            }

        }

        override fun onRenderedFirstFrame() {
            Logger.log(
                "onRenderedFirstFrame: ",
                " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady()
            );
        }

        override fun onSurfaceSizeChanged(width: Int, height: Int) {
            Logger.log(
                "onSurfaceSizeChanged: ",
                " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + width + "--" + height
            );
        }

        // Both position-discontinuity overloads are overridden; this three-argument one also logs
        // the old and new positions.
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            Logger.log(
                "onPositionDiscontinuity: ",
                " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + oldPosition + " " + newPosition + " " + describeDiscontinuity(
                    reason
                )
            );
        }

        override fun onPlayerError(error: PlaybackException) {
            Logger.log("playerError:", " $error");
        }

        override fun onPositionDiscontinuity(reason: Int) {
            Logger.log(
                "onPositionDiscontinuity: ",
                " " + getCurrentWindowIndex() + " ---" + getPlayWhenReady() + "--" + describeDiscontinuity(
                    reason
                )
            );
        }

        // Joins the label of each available command, ending every label with a comma. For example,
        // two commands give "1 COMMAND_PLAY_PAUSE,2 COMMAND_PREPARE,", and an empty set gives an
        // empty string.
        private fun describeCommands(commands: Player.Commands): String {
            var description = ""
            repeat(commands.size()) {
                description += describeCommand(commands[it]) + ","
            }
            return description
        }

        // Each describe helper maps a library constant to a label holding its number and name, and
        // returns "?" for any value without a branch, so an unlisted value still logs instead of
        // failing.
        private fun describePlayWhenReadyReason(reason: Int) = when (reason) {
            Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> "1 PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST"
            Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> "2 PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS"
            Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> "3 PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY"
            Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> "4 PLAY_WHEN_READY_CHANGE_REASON_REMOTE"
            Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> "5 PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM"
            else -> "?"
        }

        private fun describePlayerState(state: Int) = when (state) {
            Player.STATE_IDLE -> "1 STATE_IDLE"
            Player.STATE_BUFFERING -> "2 STATE_BUFFERING"
            Player.STATE_READY -> "3 STATE_READY"
            Player.STATE_ENDED -> "4 STATE_ENDED"
            else -> "?"
        }

        // Only the commands listed here get a label; any other available command appears as ? in
        // the joined list.
        private fun describeCommand(command: Int) = when (command) {
            Player.COMMAND_INVALID -> "-1 COMMAND_INVALID"
            Player.COMMAND_PLAY_PAUSE -> "1 COMMAND_PLAY_PAUSE"
            Player.COMMAND_PREPARE -> "2 COMMAND_PREPARE"
            Player.COMMAND_STOP -> "3 COMMAND_STOP"
            Player.COMMAND_SEEK_TO_DEFAULT_POSITION -> "4 COMMAND_SEEK_TO_DEFAULT_POSITION"
            Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM -> "5 COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM"
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM -> "8 COMMAND_SEEK_TO_NEXT_MEDIA_ITEM"
            Player.COMMAND_SEEK_BACK -> "11 COMMAND_SEEK_BACK"
            Player.COMMAND_SEEK_FORWARD -> "12 COMMAND_SEEK_FORWARD"
            Player.COMMAND_SET_SPEED_AND_PITCH -> "13 COMMAND_SET_SPEED_AND_PITCH"
            Player.COMMAND_SET_SHUFFLE_MODE -> "14 COMMAND_SET_SHUFFLE_MODE"
            Player.COMMAND_SET_REPEAT_MODE -> "15 COMMAND_SET_REPEAT_MODE"
            Player.COMMAND_GET_CURRENT_MEDIA_ITEM -> "16 COMMAND_GET_CURRENT_MEDIA_ITEM"
            Player.COMMAND_GET_TIMELINE -> "17 COMMAND_GET_TIMELINE"
            Player.COMMAND_GET_MEDIA_ITEMS_METADATA -> "18 COMMAND_GET_MEDIA_ITEMS_METADATA"
            Player.COMMAND_SET_MEDIA_ITEMS_METADATA -> "19 COMMAND_SET_MEDIA_ITEMS_METADATA"
            Player.COMMAND_CHANGE_MEDIA_ITEMS -> "20 COMMAND_CHANGE_MEDIA_ITEMS"
            Player.COMMAND_GET_AUDIO_ATTRIBUTES -> "21 COMMAND_GET_AUDIO_ATTRIBUTES"
            Player.COMMAND_GET_VOLUME -> "22 COMMAND_GET_VOLUME"
            Player.COMMAND_GET_DEVICE_VOLUME -> "23 COMMAND_GET_DEVICE_VOLUME"
            Player.COMMAND_SET_VOLUME -> "24 COMMAND_SET_VOLUME"
            Player.COMMAND_SET_DEVICE_VOLUME -> "25 COMMAND_SET_DEVICE_VOLUME"
            Player.COMMAND_ADJUST_DEVICE_VOLUME -> "26 COMMAND_ADJUST_DEVICE_VOLUME"
            Player.COMMAND_SET_VIDEO_SURFACE -> "27 COMMAND_SET_VIDEO_SURFACE"
            Player.COMMAND_GET_TEXT -> "28 COMMAND_GET_TEXT"
            Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS -> "29 COMMAND_SET_TRACK_SELECTION_PARAMETERS"
            Player.COMMAND_GET_TRACKS -> "30 COMMAND_GET_TRACK_INFOS"
            else -> "?"
        }

        private fun describeDiscontinuity(reason: Int) = when (reason) {

            Player.DISCONTINUITY_REASON_AUTO_TRANSITION -> "0 DISCONTINUITY_REASON_AUTO_TRANSITION"
            Player.DISCONTINUITY_REASON_SEEK -> "1 DISCONTINUITY_REASON_SEEK"
            Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT -> "2 DISCONTINUITY_REASON_SEEK_ADJUSTMENT"
            Player.DISCONTINUITY_REASON_SKIP -> "3 DISCONTINUITY_REASON_SKIP"
            Player.DISCONTINUITY_REASON_REMOVE -> "4 DISCONTINUITY_REASON_REMOVE"
            Player.DISCONTINUITY_REASON_INTERNAL -> "5 DISCONTINUITY_REASON_INTERNAL"
            else -> "?"
        }

        private fun describeTimelineReason(reason: Int) = when (reason) {
            Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED -> "0 TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED"
            Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE -> "1 TIMELINE_CHANGE_REASON_SOURCE_UPDATE"
            else -> "?"
        }

        // Matches exact codes only, so an app-defined code above CUSTOM_ERROR_CODE_BASE, such as
        // the base plus one, logs as ?.
        private fun describePlayerError(errorCode: Int) = when (errorCode) {
            PlaybackException.ERROR_CODE_UNSPECIFIED -> "1000 ERROR_CODE_UNSPECIFIED"
            PlaybackException.ERROR_CODE_REMOTE_ERROR -> "1001 ERROR_CODE_REMOTE_ERROR"
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> "1002 ERROR_CODE_BEHIND_LIVE_WINDOW"
            PlaybackException.ERROR_CODE_TIMEOUT -> "1003 ERROR_CODE_TIMEOUT"
            PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK -> "1004 ERROR_CODE_FAILED_RUNTIME_CHECK"
            PlaybackException.CUSTOM_ERROR_CODE_BASE -> "1000000 CUSTOM_ERROR_CODE_BASE"
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED -> "2000 ERROR_CODE_IO_UNSPECIFIED"
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "2001 ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "2002 ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
            PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE -> "2003 ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "2004 ERROR_CODE_IO_BAD_HTTP_STATUS"
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "2005 ERROR_CODE_IO_FILE_NOT_FOUND"
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> "2006 ERROR_CODE_IO_NO_PERMISSION"
            PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED -> "2007 ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"
            PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE -> "2008 ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> "3001 ERROR_CODE_PARSING_CONTAINER_MALFORMED"
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "3002 ERROR_CODE_PARSING_MANIFEST_MALFORMED"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "3003 ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> "3004 ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> "4001 ERROR_CODE_DECODER_INIT_FAILED"
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED -> "4002 ERROR_CODE_DECODER_QUERY_FAILED"
            PlaybackException.ERROR_CODE_DECODING_FAILED -> "4003 ERROR_CODE_DECODING_FAILED"
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES -> "4004 ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "4005 ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED -> "5001 ERROR_CODE_AUDIO_TRACK_INIT_FAILED"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED -> "5002 ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"
            PlaybackException.ERROR_CODE_DRM_UNSPECIFIED -> "6000 ERROR_CODE_DRM_UNSPECIFIED"
            PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED -> "6001 ERROR_CODE_DRM_SCHEME_UNSUPPORTED"
            PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED -> "6002 ERROR_CODE_DRM_PROVISIONING_FAILED"
            PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR -> "6003 ERROR_CODE_DRM_CONTENT_ERROR"
            PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED -> "6004 ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"
            PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION -> "6005 ERROR_CODE_DRM_DISALLOWED_OPERATION"
            PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR -> "6006 ERROR_CODE_DRM_SYSTEM_ERROR"
            PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED -> "6007 ERROR_CODE_DRM_DEVICE_REVOKED"
            PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED -> "6008 ERROR_CODE_DRM_LICENSE_EXPIRED"
            else -> "?"
        }
    }

    /**
     * Must run before start(), because once the listener is added, onEvents calls buildVideoState,
     * which invokes this callback.
     */
    fun setButtonTextHandler(callback: (JSONObject) -> Unit) {
        handleBtnTxt = callback
    }

    /**
     * Runs after the field initializers declared above it, so the values bindView writes are not
     * reset by those defaults.
     */
    init {
        bindView(context, view)
    }

    /**
     * Pauses without clearing the playlist or releasing the player, so resume() and playNext() can
     * keep using the same player afterwards.
     */
    fun stop() {
        guidePlayer.pause()
        Logger.log("stopPlayer", "TradeExoPlayer is stopped")
    }

    /**
     * Seeks to the tracked video first. play() then sets playWhenReady back to true, which pause()
     * in stop() had cleared.
     */
    fun resume() {
        loadVideoAt(mediaId)
        guidePlayer.play()
        Logger.log("resumePlayer", "TradeExoPlayer is resumed")
    }

    /**
     * Frees the player's resources. guidePlayer is not rebuilt afterwards, because only the init
     * block creates one.
     */
    fun release() {
        guidePlayer.release()
        Logger.log("releasePlayer", "TradeExoPlayer is released")
    }

    /**
     * Clears first so that a second start() does not append the same assets again; without the
     * clear, two starts with videoCount 1 would leave two copies of joy_0000.mp4 in the playlist.
     */
    private fun prepareSources() {
        guidePlayer.clearMediaItems()
        repeat(videoCount) {
            guidePlayer.addMediaItem(buildMediaItem(it))
        }
        // prepare() begins loading, and playback then starts without a play() call because
        // initializePlayer set playWhenReady to true.
        guidePlayer.prepare()
        // Repeat off lets the last video reach STATE_ENDED. With REPEAT_MODE_ONE it would loop
        // instead, and the listener would never report isEnd true.
        setRepeat(false)
        Logger.log("buildMediaSource", "prepare")
    }

    private fun buildMediaItem(index: Int): MediaItem {
        val path = "file:///android_asset/rbeb/joy_000$index.mp4"
        Logger.log("buildMediaSource", path)
        return MediaItem.fromUri(Uri.parse(path))
    }

    /**
     * Wires DefaultMediaSourceFactory to the asset-capable data source, so MediaItems built from
     * plain URIs can be added without building media sources by hand.
     */
    private fun initializePlayer() {
        Logger.log("initializePlayer")
        dataSourceFactory = DefaultDataSource.Factory(context)
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
        this.guidePlayer = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        Logger.log("guidePlayer", guidePlayer)
        this.guidePlayer.playWhenReady = true
    }

    /**
     * Builds the player before handing it to the view. The view may be null; the player then still
     * runs, but nothing is shown.
     */
    private fun attachPlayerView() {
        initializePlayer()
        playerView?.player = guidePlayer
        playerView?.requestFocus()
    }

    /**
     * prepareSources must run first, because loadVideoAt seeks by index into the playlist it has
     * just built.
     */
    fun start() {
        prepareSources()
        loadVideoAt(mediaId)
        guidePlayer.addListener(playerListener)
    }

    /**
     * Advances mediaId but never past videoCount, then calls buildVideoState with isPlaying true,
     * so an in-range index always yields isEnd false and that video is loaded. With videoCount 1,
     * mediaId 0 becomes 1, and buildVideoState returns {"isEnd":true} without calling the handler,
     * so nothing is loaded. Later calls keep mediaId at 1 and return the same JSON.
     */
    fun playNext(): JSONObject {
        Logger.log("manual loadVideo", "mMediaId: ${mediaId} ---windowCount: ${guidePlayer.currentTimeline.windowCount} ")
        if (mediaId < videoCount) {
            mediaId++
        }
        val json = buildVideoState(mediaId, true, "manual")
        if (json.optBoolean("isEnd").not()) {
            loadVideoAt(mediaId)
        } else {
            Logger.log("loadVideo end", "已经是第 ${mediaId} 集啦～～")
        }
        return json
    }

    /**
     * Stores the context and view before attachPlayerView, which reads both.
     */
    private fun bindView(context: Context, view: PlayerView?) {
        this.context = context
        this.playerView = view
        attachPlayerView()
    }

    private fun loadVideoAt(index: Int) {
        Logger.log("loadVideoByPosition", "${guidePlayer.duration} ${index}")
        // seekPosition is never changed in this class, so every load starts the item at 0 ms.
        // resume() therefore restarts the current video instead of continuing from where stop()
        // paused it. After playNext() has passed the last video, index is one past it and the last
        // video is loaded again.
        guidePlayer.seekTo(minOf(index, videoCount - 1), seekPosition)
    }

    /**
     * Turns an index into the button state. An index at or past videoCount returns only
     * {"isEnd":true} and skips the handler. Otherwise the JSON carries text, isEnd and index, and
     * it is passed to handleBtnTxt before being returned.
     */
    private fun buildVideoState(index: Int, isPlaying: Boolean, type: String): JSONObject {
        Logger.log(
            "media checkAutoVideoState $type",
            "index: $index , isPlaying: $isPlaying"
        )
        val json = JSONObject()
        if (index >= videoCount) {
            json.put("isEnd", true)
            return json
        }
        val isEnd = isLastItem(index, isPlaying)
        // The last-index test comes first, so with videoCount 1, index 0 is labelled Start Now,
        // not Begin. With three videos, indexes 0, 1 and 2 would give Begin, Next and Start Now.
        val stateTxt =
            if (index == videoCount - 1) "Start Now" else if (index == 0) "Begin" else "Next"
        Logger.log(
            "loadVideo $type",
            "stateTxt: isNext : ${index} ---${videoCount}---${stateTxt} --- ${isEnd}"
        )
        json.put("text", stateTxt)
        json.put("isEnd", isEnd)
        json.put("index", index)
        handleBtnTxt.invoke(json)
        return json
    }

    /**
     * True only for the last index while not playing. Callers pass isPlaying false only once the
     * player has reached STATE_ENDED; playNext always passes true.
     */
    private fun isLastItem(index: Int, isPlaying: Boolean): Boolean {
        return index == videoCount - 1 && !isPlaying
    }

    /**
     * The state-building listener callbacks take their index from here, so the index sent to the
     * handler follows the player rather than mediaId.
     */
    private fun getCurrentWindowIndex(): Int {
        return guidePlayer.currentWindowIndex
    }

    private fun getPlayWhenReady(): Boolean {
        return guidePlayer.playWhenReady
    }

    /**
     * Called only from prepareSources, and only with false.
     */
    private fun setRepeat(needRepeat: Boolean) {
        guidePlayer.repeatMode =
            if (needRepeat) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        Logger.log("setRepeatMode", "needRepeat: ${needRepeat}")
    }
}
