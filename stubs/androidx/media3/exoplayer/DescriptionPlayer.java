// Stand-in for media3's ExoPlayer implementation (no decoding): plays a JSON description on the main looper.
package androidx.media3.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

final class DescriptionPlayer implements ExoPlayer {
    private static final long TICK_MS = 50;

    private record TimedCue(long startMs, long endMs, Cue cue) {}

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable tick = this::check;
    private final Runnable prepared = this::onPrepared;
    private final List<TrackGroup> groups = new ArrayList<>();
    private final Map<TrackGroup, List<TimedCue>> cuesByGroup = new HashMap<>();

    private MediaItem mediaItem;
    private String description;
    private IOException readError;
    private TrackSelectionParameters parameters = TrackSelectionParameters.DEFAULT;
    private Tracks tracks = Tracks.EMPTY;
    private TrackGroup audio;
    private TrackGroup text;
    private List<Cue> shownCues = Collections.emptyList();
    private ExoPlaybackException pendingError;
    private long errorAtMs;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean reportedPlaying;
    private boolean released;
    private float speed = 1f;
    private long durationMs = C.TIME_UNSET;
    // While playing, the position is basePositionMs plus the uptime since baseUptimeMs times the speed.
    private long basePositionMs;
    private long baseUptimeMs;

    DescriptionPlayer(Context context) {
        this.context = context;
    }

    @Override
    public void addListener(Listener listener) {
        if (!released) listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        handler.removeCallbacks(prepared);
        boolean reprepare = state != STATE_IDLE;
        freeze();
        state = STATE_IDLE;
        basePositionMs = 0;
        durationMs = C.TIME_UNSET;
        pendingError = null;
        groups.clear();
        audio = text = null;
        if (!tracks.getGroups().isEmpty()) {
            tracks = Tracks.EMPTY;
            for (Listener l : listeners) l.onTracksChanged(tracks);
        }
        if (reprepare) prepare();
    }

    @Override
    public void prepare() {
        // With no media item this returns and stays idle, whereas ExoPlayer moves to the ended
        // state when prepared with an empty playlist.
        if (released || mediaItem == null || state != STATE_IDLE) return;
        description = null;
        readError = null;
        try {
            // The file is read here on the calling thread, whereas ExoPlayer loads media on its
            // own background threads.
            description = read(mediaItem.uri);
        } catch (IOException e) {
            readError = e;
        }
        setState(STATE_BUFFERING);
        handler.post(prepared);
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    private void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady == this.playWhenReady) return;
        freeze();
        this.playWhenReady = playWhenReady;
        syncPlaying();
    }

    @Override
    public boolean isPlaying() {
        return playWhenReady && state == STATE_READY;
    }

    @Override
    public void seekTo(long positionMs) {
        long old = getCurrentPosition();
        long pos = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
        basePositionMs = pos;
        baseUptimeMs = SystemClock.uptimeMillis();
        for (Listener l : listeners) {
            l.onPositionDiscontinuity(new PositionInfo(old), new PositionInfo(pos), DISCONTINUITY_REASON_SEEK);
        }
        // Goes straight back to ready, whereas ExoPlayer normally reports buffering after a seek.
        if (state == STATE_ENDED && pos < durationMs) setState(STATE_READY);
        check();
    }

    @Override
    public long getCurrentPosition() {
        if (!isPlaying()) return basePositionMs;
        // The position comes from the uptime clock, not from rendered media. Under Robolectric's
        // paused looper it therefore moves only when the looper clock is advanced, as
        // StandIns.advance does.
        long pos = basePositionMs + (long) ((SystemClock.uptimeMillis() - baseUptimeMs) * (double) speed);
        return Math.min(pos, durationMs);
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        freeze();
        // The value is not checked, whereas media3 rejects a speed that is not above zero with an
        // IllegalArgumentException.
        this.speed = speed;
        syncPlaying();
    }

    @Override
    public Tracks getCurrentTracks() {
        return tracks;
    }

    @Override
    public TrackSelectionParameters getTrackSelectionParameters() {
        return parameters;
    }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        this.parameters = parameters;
        if (groups.isEmpty() || !select()) return;
        for (Listener l : listeners) l.onTracksChanged(tracks);
        check();
    }

    @Override
    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        freeze();
        state = STATE_IDLE;
        reportedPlaying = false;
    }

    private String read(Uri uri) throws IOException {
        try (InputStream in = "content".equals(uri.getScheme())
                ? context.getContentResolver().openInputStream(uri)
                : new FileInputStream(uri.getScheme() == null ? uri.toString() : uri.getPath())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void onPrepared() {
        groups.clear();
        cuesByGroup.clear();
        pendingError = null;
        try {
            if (readError != null) throw readError;
            parse(new JSONObject(description));
        } catch (IOException | JSONException e) {
            int code = e instanceof FileNotFoundException ? PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                    : e instanceof IOException ? PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                    : PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED;
            groups.clear();
            durationMs = C.TIME_UNSET;
            fail(new ExoPlaybackException("Source error", e, code, ExoPlaybackException.TYPE_SOURCE, null));
            return;
        }
        basePositionMs = Math.min(basePositionMs, durationMs);
        select();
        for (Listener l : listeners) l.onTracksChanged(tracks);
        if (pendingError != null && errorAtMs <= basePositionMs) {
            fail(pendingError);
            return;
        }
        setState(STATE_READY);
        check();
    }

    private void parse(JSONObject d) throws JSONException {
        durationMs = d.getLong("durationMs");
        JSONArray list = d.getJSONArray("tracks");
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            int type = switch (t.optString("type")) {
                case "video" -> C.TRACK_TYPE_VIDEO;
                case "audio" -> C.TRACK_TYPE_AUDIO;
                case "text" -> C.TRACK_TYPE_TEXT;
                default -> -1;
            };
            boolean video = type == C.TRACK_TYPE_VIDEO;
            TrackGroup group = new TrackGroup(type, new Format(String.valueOf(i), t.optString("mime", null),
                    t.optString("codecs", null), t.optString("language", null),
                    video ? d.optInt("width", -1) : -1, video ? d.optInt("height", -1) : -1));
            groups.add(group);
            if (type != C.TRACK_TYPE_TEXT) continue;
            List<TimedCue> cues = new ArrayList<>();
            JSONArray cueList = t.optJSONArray("cues");
            for (int j = 0; cueList != null && j < cueList.length(); j++) {
                JSONObject c = cueList.getJSONObject(j);
                cues.add(new TimedCue(c.getLong("startMs"), c.getLong("endMs"), new Cue(c.getString("text"))));
            }
            cuesByGroup.put(group, cues);
        }
        JSONObject e = d.optJSONObject("error");
        if (e == null) return;
        int type = e.optInt("type", ExoPlaybackException.TYPE_SOURCE);
        boolean renderer = type == ExoPlaybackException.TYPE_RENDERER;
        String mime = e.optString("mime", null);
        String codecs = e.optString("codecs", null);
        errorAtMs = e.optLong("atMs");
        pendingError = new ExoPlaybackException(
                renderer ? "Renderer error, format=" + mime + ", codecs=" + codecs : "Source error", null,
                e.optInt("code", PlaybackException.ERROR_CODE_UNSPECIFIED), type,
                renderer ? new Format(null, mime, codecs, null, -1, -1) : null);
    }

    // Picks audio and text by preferred language, else the first of each type; returns whether that changed.
    private boolean select() {
        TrackGroup video = pick(C.TRACK_TYPE_VIDEO, Collections.emptyList());
        TrackGroup a = pick(C.TRACK_TYPE_AUDIO, parameters.preferredAudioLanguages);
        // The first text track is chosen even with no preferred language. media3's default track
        // selector leaves text off unless a track matches a preferred language or is flagged
        // default or forced, flags these formats lack.
        TrackGroup t = pick(C.TRACK_TYPE_TEXT, parameters.preferredTextLanguages);
        boolean changed = a != audio || t != text;
        audio = a;
        text = t;
        List<Tracks.Group> list = new ArrayList<>();
        for (TrackGroup g : groups) list.add(new Tracks.Group(g, g == video || g == a || g == t));
        tracks = new Tracks(list);
        return changed;
    }

    private TrackGroup pick(int type, List<String> languages) {
        for (String language : languages) {
            for (TrackGroup g : groups) {
                String own = g.getFormat(0).language;
                if (g.type == type && own != null
                        && own.split("[-_]")[0].equalsIgnoreCase(language.split("[-_]")[0])) return g;
            }
        }
        for (TrackGroup g : groups) if (g.type == type) return g;
        return null;
    }

    // Brings cues, errors and the end up to the current position; the ticker runs this while playing.
    private void check() {
        if (state != STATE_READY) return;
        long pos = getCurrentPosition();
        if (pendingError != null && pos >= errorAtMs) {
            fail(pendingError);
            return;
        }
        List<Cue> cues = new ArrayList<>();
        if (text != null) {
            for (TimedCue c : cuesByGroup.get(text)) if (c.startMs() <= pos && pos < c.endMs()) cues.add(c.cue());
        }
        if (!cues.equals(shownCues)) {
            shownCues = cues;
            CueGroup group = cues.isEmpty() ? CueGroup.EMPTY : new CueGroup(cues);
            for (Listener l : listeners) l.onCues(group);
        }
        if (state == STATE_READY && getCurrentPosition() >= durationMs) setState(STATE_ENDED);
        else syncPlaying();
    }

    private void fail(ExoPlaybackException error) {
        freeze();
        state = STATE_IDLE;
        pendingError = null;
        for (Listener l : listeners) l.onPlayerError(error);
        for (Listener l : listeners) l.onPlaybackStateChanged(STATE_IDLE);
        syncPlaying();
    }

    private void setState(int newState) {
        freeze();
        state = newState;
        for (Listener l : listeners) l.onPlaybackStateChanged(newState);
        syncPlaying();
    }

    // Reports a change of isPlaying and keeps the ticker running exactly while playing.
    private void syncPlaying() {
        boolean playing = isPlaying();
        if (playing != reportedPlaying) {
            reportedPlaying = playing;
            for (Listener l : listeners) l.onIsPlayingChanged(playing);
        }
        handler.removeCallbacks(tick);
        if (isPlaying()) handler.postDelayed(tick, nextDelay());
    }

    // Up to TICK_MS, shortened so the next tick lands on the next cue edge, error point or end.
    private long nextDelay() {
        long pos = getCurrentPosition();
        long next = durationMs;
        if (pendingError != null && errorAtMs > pos) next = Math.min(next, errorAtMs);
        if (text != null) {
            for (TimedCue c : cuesByGroup.get(text)) {
                if (c.startMs() > pos) next = Math.min(next, c.startMs());
                if (c.endMs() > pos) next = Math.min(next, c.endMs());
            }
        }
        return Math.max(1, Math.min(TICK_MS, (long) Math.ceil((next - pos) / (double) speed)));
    }

    private void freeze() {
        basePositionMs = getCurrentPosition();
        baseUptimeMs = SystemClock.uptimeMillis();
    }
}
