/*
 * Plays the intent's URI with ExoPlayer and draws JSON lines over it. A 100 ms loop on the
 * activity's scope calls refreshLines, which picks the lines whose time window holds the position,
 * and spokenNow, which picks the token being spoken in each of them; both move unmatched lines by
 * shiftMs. showLines installs a list, fetchMissingLines requests the shown languages that the
 * lines lack, and showSubtitles merges the fetched texts into copies by nearest start time before
 * calling showLines again. Touch and the D-pad select words: a selection pauses playback, holds
 * the shown set through loopIndex and looks the word up, and selecting the same word again toggles
 * it known. finish returns the exit reason and position and stores a moment in the "last"
 * preferences.
 */
package com.privivex.tv

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.lines.ApiClient
import app.lines.AppLog
import app.lines.AppPrefs
import app.lines.CaptureFinished
import app.lines.DelayedUpdate
import app.lines.DisplaySettings
import app.lines.FrameCapture
import app.lines.HideBubble
import app.lines.InteractionMode
import app.lines.MultiCallback
import app.lines.PixelCopyListener
import app.lines.PlaybackResumeAction
import app.lines.PlayerClickListener
import app.lines.PlayerGestureListener
import app.lines.PlayerListener
import app.lines.PlayerThunk
import app.lines.ShareCallback
import app.lines.SpokenToken
import app.lines.SubtitleLine
import app.lines.SubtitleSettingsDialog
import app.lines.SubtitleUtils
import app.lines.ValueFormatter
import app.lines.fadeOutViewCoroutine
import app.lines.hideUnlockButtonCoroutine
import app.lines.loadAndShowSubtitlesCoroutine
import app.lines.saveWords
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * The video player that another app opens (ACTION_VIEW): plays the video and draws the account's
 * study lines over it, timed to the video.
 */
class PlayerActivity : Activity() {
    companion object {
        /** Line language code -> name, as the settings dialog shows it. */
        @Suppress("UNCHECKED_CAST")
        @JvmField val displayNames = SubtitleSettingsDialog.languageNames as Map<String, String>

        /** Audio track language (two- or three-letter) -> line language code. */
        @JvmField val languageNames = mapOf(
            "ja" to "ja", "jpn" to "ja", "es" to "es", "spa" to "es",
            "de" to "de", "deu" to "de", "ger" to "de", "en" to "en", "eng" to "en",
        )

        /** A bin's votes, 0 when absent. */
        @JvmStatic fun countOf(map: Map<*, *>, key: Any?): Int = map[key] as Int? ?: 0

        @JvmStatic fun seekTo(player: ExoPlayer, ms: Long) = player.seekTo(ms)

        /** After every tracks change: once lines are loaded, their own text track is looked up again. */
        @JvmStatic fun onTracksUpdated(activity: PlayerActivity) {
            // Runs only when lines are loaded and a player exists; loadSubtitleTracks also returns
            // early when there is no lineLanguage.
            if (activity.lines.isNotEmpty()) activity.player?.let { activity.loadSubtitleTracks(it.currentTracks) }
        }

        /**
         * Entries that are not objects are dropped, because optJSONObject gives null for them. For
         * example, [{"a":1}, 5] gives one object, and a null array gives an empty list.
         */
        @JvmStatic fun parseLines(array: JSONArray?): List<JSONObject> =
            if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    @JvmField var player: ExoPlayer? = null
    lateinit var view: PlayerView
    lateinit var linesView: LinesView
    lateinit var bubble: TextView
    @JvmField var bubbleVisible = false
    @JvmField var bubbleHeld = false
    lateinit var status: TextView
    lateinit var toolbar: View
    lateinit var unlockButton: View
    @JvmField var unlockHideJob: Job? = null
    @JvmField var locked = false
    @JvmField var tvMode = false
    /** -1, or the index of the line held paused while a word is selected. */
    @JvmField var loopIndex = -1
    @JvmField val scope = MainScope()
    @JvmField var loadJob: Job? = null
    @JvmField var wordBoxJob: Job? = null
    @JvmField var lines: List<JSONObject> = emptyList()
    /**
     * Parallel to lines, index for index; showLines rebuilds this array and lineMatched together.
     */
    @JvmField var lineStartMs = LongArray(0)
    @JvmField var lineMatched = BooleanArray(0)
    /**
     * Added to the start and end times of unmatched lines and their tokens. A positive value shows
     * them later.
     */
    @JvmField var shiftMs = 0L
    @JvmField val cueTimes = ArrayList<Long>()
    @JvmField var lastCueText: String? = null
    @JvmField var lastSeekUptimeMs = 0L
    /** The video's own text track in the lines' language, or null. */
    @JvmField var linesTrack: Tracks.Group? = null
    @JvmField var linesRequested = false
    var currentVideo: String? = null
    var languages: List<String> = listOf("ja")
    var lineLanguage: String? = null
    var trackUrl: String? = null
    /**
     * Holds normalized word forms. toggleKnown changes it, and linesDisplay passes a copy of it to
     * the view.
     */
    val knownWords = HashSet<String>()
    @JvmField var playbackSpeed = 1f
    @JvmField var mode = InteractionMode.GESTURE
    @JvmField var exitReason = "user"
    @JvmField var useAltLabel = false
    /** The translation requests made (language, aux language), and the index of the latest. */
    val translationRequests = ArrayList<Pair<String, String?>>()
    /**
     * -1 means no request yet. getOrNull(-1) is null, so the first selection is never taken for a
     * repeat.
     */
    var latestRequest = -1
    var subtitlesEnabled = true

    private var englishAbove = false
    private var furiganaScope = "all"
    private var romajiStyle = "macron"
    private var rareBelowZipf = 4.0
    /**
     * The lines on screen now. A word reference's first number, and each key of the spokenNow map,
     * index into this list, not into lines.
     */
    private var shown: List<JSONObject> = emptyList()
    private var resumeAfterWord = false
    private var messageJob: Job? = null
    private var bubbleJob: Job? = null
    private var lookupJob: Job? = null
    private lateinit var gestures: GestureDetector

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        tvMode = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        view = requireViewById(R.id.player_view)
        linesView = requireViewById(R.id.lines)
        bubble = requireViewById(R.id.bubble)
        status = requireViewById(R.id.status)
        toolbar = requireViewById(R.id.toolbar)
        unlockButton = requireViewById(R.id.unlock)
        // Actions follow list order: settings 0, help 1, report 2, lock 3, picture-in-picture 4;
        // the unlock button below uses 5.
        listOf(R.id.btn_settings, R.id.btn_help, R.id.btn_report, R.id.btn_lock, R.id.btn_pip).forEachIndexed { action, id ->
            requireViewById<View>(id).setOnClickListener(PlayerClickListener(this, action))
        }
        unlockButton.setOnClickListener(PlayerClickListener(this, 5))
        // dispatchTouchEvent feeds this detector only for touches outside WORDS mode.
        gestures = GestureDetector(this, PlayerGestureListener(this))
        // The toolbar shows and hides with the player's controller.
        view.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            toolbar.visibility = if (visibility == View.VISIBLE && !locked) View.VISIBLE else View.GONE
        })
        view.showController()
        val uri = intent.data
        // True for both http and https schemes, since only the prefix is tested.
        useAltLabel = uri?.scheme?.startsWith("http") == true
        intent.extras?.let { extras ->
            AppLog.log("opened with " + extras.keySet().joinToString(", ") { MultiCallback(2, intent).invoke(it) as String })
        }
        linesView.setDisplay(linesDisplay())
        val p = ExoPlayer.Builder(this).build()
        player = p
        view.setPlayer(p)
        p.addListener(PlayerListener(this))
        // Without a URI the player is still prepared and started, with no item.
        if (uri != null) p.setMediaItem(MediaItem.fromUri(uri))
        p.prepare()
        p.play()
        // While playing, and after a seek made while paused, the shown lines and the spoken words follow the position.
        scope.launch {
            // Example: while paused at 5000 ms, a seek to 8000 ms makes one tick see 8000 ≠ 5000,
            // refresh and store 8000; the later paused ticks do nothing until the position changes
            // again.
            var tickedAt = -1L
            while (true) {
                delay(100)
                val position = player?.currentPosition ?: continue
                if (player?.isPlaying == true || position != tickedAt) {
                    tickedAt = position
                    refreshLines()
                    linesView.setSpoken(spokenNow())
                }
            }
        }
    }

    /**
     * The scope is cancelled before the player is released, so the ticking loop stops first.
     */
    override fun onDestroy() {
        scope.cancel()
        player?.release()
        player = null
        super.onDestroy()
    }

    /** Hands the exit reason and the position back to the calling app, and keeps the moment. */
    override fun finish() {
        val position = player?.currentPosition ?: 0L
        // The position goes out as an Int extra under "position", next to "end_by".
        setResult(RESULT_OK, Intent().putExtra("end_by", exitReason).putExtra("position", position.toInt()))
        // The moment is kept only when lines are loaded; MainActivity shows its moment button from
        // this entry.
        if (lines.isNotEmpty())
            getSharedPreferences("last", MODE_PRIVATE).edit().putString("moment", moment().toString()).apply()
        super.finish()
    }

    /**
     * Cancelling the earlier job and fade and resetting alpha keeps an older timer from fading a
     * newer message. Null or empty text hides the status; a fade is scheduled only for non-null
     * text with ms > 0.
     */
    fun showMessage(text: String?, ms: Long) {
        messageJob?.cancel()
        status.animate().cancel()
        status.alpha = 1f
        status.text = text
        status.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (text != null && ms > 0) messageJob = scope.launch { fadeOutViewCoroutine(ms) }
    }

    /** Shows the bubble, above the anchor's middle when one is given. */
    fun showBubble(text: String, anchor: View?) {
        bubbleJob?.cancel()
        bubble.animate().cancel()
        bubble.text = text
        bubble.alpha = 1f
        // Lifts the bubble by a quarter of the anchor's height, for example -100 px for a 400 px
        // tall lines view.
        bubble.translationY = if (anchor != null) -anchor.height / 4f else 0f
        bubble.visibility = View.VISIBLE
        bubbleVisible = true
    }

    fun hideBubbleDelayed(ms: Long) {
        bubbleJob?.cancel()
        // Cancels any pending hide first, so only the latest delay applies; showBubble also
        // cancels it.
        bubbleJob = scope.launch { HideBubble(ms, this@PlayerActivity)() }
    }

    fun showUnlockButton() {
        unlockButton.visibility = View.VISIBLE
        // On TV the button takes focus so the D-pad can reach it; each call restarts the hide
        // timer.
        if (tvMode) unlockButton.requestFocus()
        unlockHideJob?.cancel()
        unlockHideJob = scope.launch { hideUnlockButtonCoroutine() }
    }

    fun restoreTvFocus() {
        (if (locked) unlockButton else requireViewById(R.id.btn_settings)).requestFocus()
    }

    fun openSettings() {
        // The playing state is read before the pause, so it reflects what the user was doing.
        val wasPlaying = player?.isPlaying == true
        player?.pause()
        val report = Ref.BooleanRef()
        // Lines count as timed if any token carries "startMs"; without such a token the dialog
        // gets the karaoke_no_timing text, otherwise null.
        val timed = lines.any { line ->
            val tokens = line.optJSONArray("tokens") ?: JSONArray()
            (0 until tokens.length()).any { tokens.optJSONObject(it)?.has("startMs") == true }
        }
        SubtitleSettingsDialog(this, lineLanguage, languages, englishAbove, !tvMode, playbackSpeed,
            if (timed) null else getString(R.string.karaoke_no_timing),
            MultiCallback(1, this), PlayerThunk(0, report), PlayerThunk(1, this))
            .show(PlaybackResumeAction(this, report, wasPlaying))
    }

    /** Pauses, copies the video's frame and opens the report dialog with it. */
    fun startReport(resume: Boolean?) {
        // A null resume means the current playing state decides, read before the pause below.
        val wasPlaying = resume ?: (player?.isPlaying == true)
        player?.pause()
        val surface = view.videoSurfaceView as SurfaceView
        // A surface with no size gives no bitmap, and the report then goes on at once without a
        // frame.
        val frame = if (surface.width > 0 && surface.height > 0)
            Bitmap.createBitmap(surface.width, surface.height, Bitmap.Config.ARGB_8888) else null
        // The timeout, the copy listener and the exception path below all call this same finished
        // object.
        val finished = CaptureFinished(Ref.BooleanRef(),
            FrameCapture(this, ShareCallback(this, moment(), wasPlaying), linesView.width, linesView.height, frame, surface))
        if (frame == null) {
            finished.invoke(false)
            return
        }
        val main = Handler(Looper.getMainLooper())
        // Without an answer from the copy, the report goes on without the frame.
        main.postDelayed({ finished.invoke(false) }, 2000)
        try {
            // PixelCopy.request throws IllegalArgumentException when the surface is not valid;
            // that path also reports without the frame.
            PixelCopy.request(surface, frame, PixelCopyListener(finished), main)
        } catch (e: IllegalArgumentException) {
            finished.invoke(false)
        }
    }

    /**
     * A snapshot for reports and the saved moment: position, language, shown texts, shift, the app
     * log joined under AppLog's lock, video and track.
     */
    private fun moment(): JSONObject = JSONObject()
        .put("positionMs", player?.currentPosition ?: 0L)
        .put("lang", lineLanguage)
        .put("shown", JSONArray(shown.map { it.optString("text") }))
        .put("shiftMs", shiftMs)
        .put("log", synchronized(AppLog.INSTANCE) { AppLog.logLines.joinToString("\n") })
        .put("video", currentVideo)
        .put("track", trackUrl)

    fun canEnterPip() = packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /**
     * Null without a player. The aspect ratio is set only between 1:2.39 and 2.39:1: 1920x1080
     * (1.78) is set, while 3000x1000 (3.0) keeps the default. From SDK 31 on, auto-enter is
     * enabled only while playing.
     */
    fun buildPipParams(): PictureInPictureParams? {
        val p = player ?: return null
        val builder = PictureInPictureParams.Builder()
        val video = p.currentTracks.groups.firstOrNull { it.type == C.TRACK_TYPE_VIDEO }?.getTrackFormat(0)
        if (video != null && video.width > 0 && video.height > 0) {
            val ratio = video.width.toFloat() / video.height
            if (ratio in 1 / 2.39f..2.39f) builder.setAspectRatio(Rational(video.width, video.height))
        }
        if (Build.VERSION.SDK_INT >= 31) builder.setAutoEnterEnabled(p.isPlaying)
        return builder.build()
    }

    /** The display settings: the "display" preferences, the server's settings and the known words. */
    fun linesDisplay(): DisplaySettings {
        // Rebuilt from the preferences on each call. knownWords is copied, so later toggles do not
        // change settings already handed out. The other languages are those with "other_<code>"
        // true; for example languages [ja, es] with other_es on give [es].
        val display = AppPrefs(this)
        val p = display.prefs
        @Suppress("UNCHECKED_CAST")
        return DisplaySettings(
            p.getBoolean("furigana", true), p.getBoolean("romaji", true), p.getBoolean("english", true),
            p.getBoolean("genders", true), englishAbove, furiganaScope, rareBelowZipf, romajiStyle,
            knownWords.toSet(), languages.filter { p.getBoolean("other_$it", false) },
            p.getBoolean("highlightRare", false), p.getBoolean("karaoke", true), p.getBoolean("speakerNames", true),
            p.getBoolean("boxes", true), p.getInt("background", 85), p.getFloat("textScale", 1f),
            p.getFloat("rubyScale", 1f), display.getOrder() as List<String>,
        )
    }

    fun relayoutLines() {
        // The view's own queue runs the update after its current work; the fetch runs now.
        linesView.post(DelayedUpdate(this, 0))
        fetchMissingLines()
    }

    fun applySettings(json: JSONObject) {
        // Only "above" sets englishAbove. furigana values other than all, unknown and rare fall
        // back to "all", an empty romaji to "macron", and a missing rareBelowZipf to 4.0.
        englishAbove = json.optString("english") == "above"
        furiganaScope = json.optString("furigana").takeIf { it in listOf("all", "unknown", "rare") } ?: "all"
        romajiStyle = SubtitleUtils.optNonEmpty(json, "romaji") ?: "macron"
        rareBelowZipf = json.optDouble("rareBelowZipf", 4.0)
    }

    /**
     * Languages of every audio format, with nulls dropped and duplicates removed, in track order.
     */
    fun audioLanguages(tracks: Tracks): List<String> = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        .flatMap { g -> (0 until g.length).mapNotNull { g.getTrackFormat(it).language } }.distinct()

    /** Finds the video's own text track in the lines' language and has the player select it. */
    fun loadSubtitleTracks(tracks: Tracks) {
        // A group matches when any of its formats maps to the lines' code; for example "jpn" maps
        // to "ja". linesTrack is set even when the result is null.
        val lang = lineLanguage ?: return
        val group = tracks.groups.firstOrNull { g ->
            g.type == C.TRACK_TYPE_TEXT && (0 until g.length).any { languageNames[g.getTrackFormat(it).language] == lang }
        }
        linesTrack = group
        val p = player ?: return
        // When the group is not selected, the preference is set to its first format's language and
        // the player's selector picks the track.
        if (group != null && !group.isSelected)
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                .setPreferredTextLanguage(group.getTrackFormat(0).language).build()
    }

    fun showLines(list: List<JSONObject>) {
        lines = list
        lineStartMs = LongArray(list.size) { list[it].optLong("startMs") }
        lineMatched = BooleanArray(list.size) { list[it].optBoolean("matched") }
        refreshLines()
        fetchMissingLines()
    }

    /** Hands the lines whose time, moved by shiftMs unless already matched, holds the position to the view. */
    fun refreshLines() {
        // Example: startMs 1000, endMs 3000, shiftMs 500 on an unmatched line shows it for 1500 ≤
        // position < 3500; a matched line shows for 1000 to 3000. Because the end is exclusive,
        // back-to-back lines do not both show. While loopIndex ≥ 0 the set stays frozen, but it is
        // still sent again.
        val position = player?.currentPosition ?: return
        if (loopIndex < 0) shown = lines.filter { line ->
            val shift = shiftOf(line)
            position >= line.optLong("startMs") + shift && position < line.optLong("endMs") + shift
        }
        // The view gets its own copy of the list and keeps the current selection.
        linesView.updateSentences(ArrayList(shown), linesView.selectedToken)
    }

    /** Lines already matched to the video keep their own times; the others move by shiftMs. */
    private fun shiftOf(line: JSONObject) = if (line.optBoolean("matched")) 0L else shiftMs

    /**
     * Called after shiftMs changes, so the lines move at once rather than at the next tick.
     */
    fun applyShift() {
        refreshLines()
        linesView.setSpoken(spokenNow())
    }

    /** The word now spoken in each shown line, by the tokens' own times. */
    private fun spokenNow(): Map<Int, SpokenToken> {
        // Only tokens with "startMs" count, and the first token whose shifted window holds the
        // position wins. Lines with no match get no entry.
        val position = player?.currentPosition ?: return emptyMap()
        val spoken = HashMap<Int, SpokenToken>()
        shown.forEachIndexed { index, line ->
            val shift = shiftOf(line)
            val tokens = line.optJSONArray("tokens") ?: return@forEachIndexed
            val token = (0 until tokens.length()).firstOrNull {
                val t = tokens.getJSONObject(it)
                t.has("startMs") && position >= t.optLong("startMs") + shift && position < t.optLong("endMs") + shift
            }
            if (token != null) spoken[index] = SpokenToken(token)
        }
        return spoken
    }

    /** Fetches the first (and a second, as aux) shown language that the loaded lines lack. */
    private fun fetchMissingLines() {
        // Example: English on, others [es], lineLanguage ja, and no line having en or es gives the
        // selection (en, es). A language is missing only if no line has it, and nothing is fetched
        // while lines is empty.
        val video = currentVideo ?: return
        val display = linesDisplay()
        val missing = ((if (display.english) listOf("en") else emptyList()) + display.others).filter { lang ->
            lang != lineLanguage && lines.isNotEmpty() && lines.none { SubtitleUtils.getTranslation(it, lang) != null }
        }
        val selection = Pair(missing.firstOrNull() ?: return, missing.getOrNull(1))
        // Skips only a repeat of the latest selection, so repeated relayouts do not request it
        // again; an older, different selection can be requested again.
        if (translationRequests.getOrNull(latestRequest) == selection) return
        translationRequests.add(selection)
        latestRequest = translationRequests.size - 1
        val timed = lines.mapIndexed { index, line -> SubtitleLine(line, index, line.optLong("startMs")) }
        scope.launch { loadAndShowSubtitlesCoroutine(selection.second, selection, timed, video, selection.first, null, null) }
    }

    /**
     * A cancellation is thrown on so the coroutine ends; any other failure is logged and gives
     * null.
     */
    suspend fun loadSubtitles(client: ApiClient, video: String, lang: String, file: String?, title: String?): JSONObject? =
        try {
            client.fetchLines(video, lang, file)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.log("no $lang lines for ${title ?: video}: ${e.message}")
            null
        }

    /** Puts the fetched lines' texts into the loaded lines, matched by start time, and shows them. */
    fun showSubtitles(timed: List<SubtitleLine>, videoId: String, translation: JSONObject, aux: Pair<String, JSONObject?>?) {
        // A reply for a video other than the current one is dropped. A "failed" reply is only
        // logged and still merged.
        if (videoId != currentVideo) return
        if (translation.optBoolean("failed")) AppLog.log("translation lines failed for $videoId")
        // Each line is parsed again from its text, so the merge edits copies and the loaded
        // objects stay untouched.
        val merged = timed.map { JSONObject(it.line.toString()) }
        for (source in listOfNotNull(translation, aux?.second)) for (other in parseLines(source.optJSONArray("lines"))) {
            val start = other.optLong("startMs")
            // Picks the loaded line with the nearest start within 1500 ms. For example, a fetched
            // line at 10400 with loaded starts 9000 and 10000 lands on 10000; one at 20000 whose
            // nearest is 17000 is dropped. When two fetched lines land on one target, the later
            // one's text wins.
            val target = timed.minByOrNull { abs(it.startTime - start) }?.takeIf { abs(it.startTime - start) <= 1500 } ?: continue
            val line = merged[target.index]
            val lang = other.optString("lang")
            // English goes to "translation"; any other language goes into an "also" object keyed
            // by language, created on first use.
            if (lang == "en") line.put("translation", other.optString("text"))
            else (line.optJSONObject("also") ?: JSONObject().also { line.put("also", it) }).put(lang, other.optString("text"))
        }
        showLines(merged)
    }

    /** Per touch: a word box goes to the words, the shown controller to the player, else the gestures. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The offset turns the event's window coordinates into the lines view's own, where the hit
        // boxes live. A locked screen hits no word.
        val at = IntArray(2).also { linesView.getLocationInWindow(it) }
        val hit = if (locked) null
        else linesView.hitBoxes.firstOrNull { it.first.contains(ev.x - at[0], ev.y - at[1]) }?.second
        // The mode is decided on DOWN and kept for the rest of the gesture. A selected word also
        // forces WORDS, so a tap anywhere clears it.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) mode = when {
            hit != null || linesView.selectedToken != null -> InteractionMode.WORDS
            view.isControllerFullyVisible -> InteractionMode.PLAYER
            else -> InteractionMode.GESTURE
        }
        if (mode != InteractionMode.WORDS) {
            gestures.onTouchEvent(ev)
            return super.dispatchTouchEvent(ev)
        }
        // In WORDS mode every event is consumed and only UP acts.
        if (ev.actionMasked == MotionEvent.ACTION_UP) if (hit != null) selectWord(hit) else clearSelection()
        return true
    }

    /** On TV the D-pad moves through the words in display order; OK on the selected word marks it. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val step = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> -1
            KeyEvent.KEYCODE_DPAD_RIGHT -> 1
            KeyEvent.KEYCODE_DPAD_CENTER -> 0
            else -> return super.onKeyDown(keyCode, event)
        }
        val keys = linesView.collectWordKeys()
        // The default handling applies when not on TV, when locked, when the toolbar holds focus,
        // or when no words are shown.
        if (!tvMode || locked || toolbar.hasFocus() || keys.isEmpty()) return super.onKeyDown(keyCode, event)
        val selected = keys.indexOf(linesView.selectedToken)
        if (step == 0 && selected < 0) return super.onKeyDown(keyCode, event)
        // Example with 5 words: RIGHT with none selected gives 0 and LEFT gives 4; RIGHT on word 4
        // stays at 4, selects nothing and still consumes the key. OK passes the selected word
        // itself, which toggles it known.
        val next = if (selected < 0) (if (step > 0) 0 else keys.size - 1) else (selected + step).coerceIn(0, keys.size - 1)
        if (step == 0 || next != selected) selectWord(keys[next])
        return true
    }

    @Deprecated("Back clears a selected word before it leaves the player")
    override fun onBackPressed() {
        if (linesView.selectedToken != null) clearSelection() else super.onBackPressed()
    }

    /** Selects a word: holds the line paused and looks the word up; the selected word again toggles known. */
    private fun selectWord(ref: Pair<Int, Int>) {
        if (ref == linesView.selectedToken) {
            toggleKnown(ref)
            return
        }
        // Only the first selection records whether to resume, so moving from word to word keeps
        // the original state.
        if (loopIndex < 0) resumeAfterWord = player?.isPlaying == true
        player?.pause()
        // If the reference's line is not in shown, getOrNull gives null, indexOf gives -1, and the
        // shown set is not held.
        loopIndex = lines.indexOf(shown.getOrNull(ref.first))
        linesView.updateSentences(ArrayList(shown), ref)
        val group = linesView.getTokenGroup(ref)
        // The group's token texts are joined with no separator.
        val word = group.joinToString("") { ValueFormatter(1).invoke(it) as String }
        bubbleHeld = true
        showBubble(word, linesView)
        val token = group.firstOrNull() ?: return
        val lang = lineLanguage ?: return
        val furigana = token.optJSONArray("furigana")
        // Each furigana part gives its reading, or its text when the reading is empty; for example
        // parts 雨/あめ and が give "あめが".
        val reading = furigana?.let { f -> (0 until f.length()).joinToString("") { i ->
            f.getJSONObject(i).let { SubtitleUtils.optNonEmpty(it, "reading") ?: it.optString("text") } } }
        // The earlier lookup is cancelled so a late reply cannot replace the bubble for a newer
        // word. A failed lookup leaves the bubble showing only the word.
        lookupJob?.cancel()
        lookupJob = scope.launch {
            val entry = runCatching {
                AppPrefs(this@PlayerActivity as Context).apiClient().fetchLookup(lang,
                    token.optString("lemma").ifEmpty { word }, SubtitleUtils.optNonEmpty(token, "pos"), reading)
            }.getOrNull() ?: return@launch
            val senses = entry.optJSONArray("senses") ?: JSONArray()
            // Senses are joined with "; "; an empty result is left out of the bubble.
            val meaning = (0 until senses.length()).joinToString("; ") { senses.optString(it) }
            showBubble(listOfNotNull(word, SubtitleUtils.optNonEmpty(entry, "reading"), meaning.ifEmpty { null })
                .joinToString("\n"), linesView)
        }
    }

    private fun clearSelection() {
        lookupJob?.cancel()
        linesView.updateSentences(ArrayList(shown), null)
        bubbleHeld = false
        hideBubbleDelayed(0)
        // Playback resumes only if a line was held and it was playing at the first selection.
        // refreshLines then lets the shown set follow the position again.
        val held = loopIndex >= 0
        loopIndex = -1
        if (held && resumeAfterWord) player?.play()
        refreshLines()
    }

    /** Marks the word known, or unknown with its surface form, at once and then on the server. */
    private fun toggleKnown(ref: Pair<Int, Int>) {
        val token = linesView.getTokenObject(ref) ?: return
        val lang = lineLanguage ?: return
        val word = token.optString("lemma").ifEmpty { token.optString("surface") }
        val add = !SubtitleUtils.isKnownWord(token, lang, knownWords)
        // Unmarking removes both the normalized lemma and the surface form when stored, so
        // whichever form was saved goes. Marking adds only the normalized lemma, or the surface
        // when there is no lemma.
        val removed = if (add) emptySet() else listOf(word, token.optString("surface"))
            .map { SubtitleUtils.normalizeWord(lang, it) }.filter { it in knownWords }.toSet()
        if (add) knownWords.add(SubtitleUtils.normalizeWord(lang, word)) else knownWords.removeAll(removed)
        // The view gets fresh settings holding the new copy of knownWords, so highlighting changes
        // before the server call ends.
        linesView.setDisplay(linesDisplay())
        scope.launch { saveWords(add, lang, word, token, removed) }
    }
}
