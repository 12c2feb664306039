/*
 * Reacts to Media3 player events for PlayerActivity, reading and writing the activity's fields
 * directly. Changes in subtitle cues feed cueTimes, and onCues uses them to estimate and apply a
 * timing shift for the loaded lines. onPositionDiscontinuity stamps lastSeekUptimeMs, so samples
 * taken right after a jump are skipped. Track changes trigger a single request for lines once
 * audio is present. Playback state drives finishing, and play/pause drives the picture-in-picture
 * parameters. Player errors are logged and replaced on screen by a message naming the codec or the
 * error.
 */
package app.lines;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlaybackException;

import com.privivex.tv.PlayerActivity;
import com.privivex.tv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import androidx.media3.exoplayer.ExoPlayer;

public final class PlayerListener implements Player.Listener {
    public final PlayerActivity activity;

    public PlayerListener(PlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * Called with the video's own subtitle cues. Each time their text changes during playback,
     * the position is recorded. From 12 samples on, every fifth one compares the recent samples
     * with the start times of the lines not yet matched; if one offset clearly wins, the lines
     * are shifted by the median of the offsets close to it.
     */
    @Override
    public final void onCues(CueGroup cueGroup) {
        PlayerActivity activity = this.activity;
        // Timing is only estimated while lines are loaded and a player exists.
        if (activity.linesTrack != null) {
            ExoPlayer player = activity.player;
            if (player != null) {
                List cues = cueGroup.cues;
                // All cue texts on screen are joined with newlines and trimmed, so a group of
                // several cues counts as one sample.
                String txt = StringsKt.trim(CollectionsKt.joinToString(cues, "\n", "", "", -1, "...", new ValueFormatter(0))).toString();
                // lastCueText is updated even for blank text, so the same line shown again after a
                // gap counts as a new change.
                boolean changed = !txt.isEmpty() && !txt.equals(activity.lastCueText);
                activity.lastCueText = txt;
                if (changed) {
                    // cues shortly after a position jump are not used for timing
                    if (player.isPlaying() && SystemClock.uptimeMillis() - activity.lastSeekUptimeMs >= 800) {
                        ArrayList samples = activity.cueTimes;
                        samples.add(Long.valueOf(player.getCurrentPosition()));
                        int size = samples.size();
                        // Because of the size test, the first analysis runs at 15 samples, then at
                        // 20, 25 and so on. Nothing runs when there are no lines.
                        if (size >= 12 && size % 5 == 0 && !activity.lines.isEmpty()) {
                            List window = CollectionsKt.takeLast(samples, 60); // only keep the most recent 60 samples
                            ArrayList unmatched = new ArrayList();
                            // Lines whose lineMatched flag is set are left out, so only the start
                            // times of unmatched lines are candidates.
                            for (Object o : CollectionsKt.getIndices(activity.lines)) {
                                if (!activity.lineMatched[((Number)o).intValue()]) unmatched.add(o);
                            }
                            // votes per offset, in steps of 100 ms, within 30 s either way
                            final HashMap offsets = new HashMap();
                            Iterator it2 = ((Iterable)window).iterator();
                            while (it2.hasNext()) {
                                long w_ = ((Number)it2.next()).longValue();
                                Iterator it_inner = unmatched.iterator();
                                while (it_inner.hasNext()) {
                                    int idx = ((Number)it_inner.next()).intValue();
                                    // Each pair of sample and unmatched line gives a candidate
                                    // offset. For example, a sample at 61234 ms against a line
                                    // starting at 60000 ms gives 1234 ms, which rounds to bin 12.
                                    long offset = w_ - activity.lineStartMs[idx];
                                    if (offset < -30000 || offset > 30000) continue;
                                    Integer key = (int) Math.round(offset / 100.0);
                                    // A key starts at 1 on first use, and later hits are combined
                                    // with the existing count by IntegerCombiner.
                                    offsets.merge(key, Integer.valueOf(1), new IntegerCombiner());
                                }
                            }
                            // If no pair falls within 30 s, there is no estimate this round.
                            if (offsets.isEmpty()) return;
                            Iterator it_best1 = offsets.keySet().iterator();
                            Integer best1 = null;
                            if (it_best1.hasNext()) {
                                best1 = (Integer) it_best1.next();
                                if (it_best1.hasNext()) {
                                    int v1 = PlayerActivity.countOf(offsets, best1);
                                    do {
                                        Integer e = (Integer) it_best1.next();
                                        int w1 = PlayerActivity.countOf(offsets, e);
                                        // The strict comparison keeps the earlier bin on a tie, in
                                        // the HashMap's iteration order, which is not sorted.
                                        if (v1 < w1) { best1 = e; v1 = w1; }
                                    } while (it_best1.hasNext());
                                }
                            }
                            if (best1 == null) return;
                            int bin = best1;
                            int peak = PlayerActivity.countOf(offsets, bin);
                            // strongest offset more than 600 ms away from the peak
                            ArrayList far = new ArrayList();
                            for (Object o : offsets.keySet()) {
                                // Bins more than 6 away from the peak, which means over 600 ms
                                // apart, are the rival candidates. Neighbours of the peak are not
                                // counted against it.
                                if (Math.abs(((Integer)o).intValue() - bin) > 6) far.add(o);
                            }
                            Integer next = null;
                            Iterator it_best2 = far.iterator();
                            if (it_best2.hasNext()) {
                                next = PlayerActivity.countOf(offsets, (Integer) it_best2.next());
                                while (it_best2.hasNext()) {
                                    Integer e = PlayerActivity.countOf(offsets, (Integer) it_best2.next());
                                    if (next.compareTo(e) < 0) next = e;
                                }
                            }
                            // With no rival bins the runner-up count is 0, so only the absolute
                            // threshold applies.
                            int runnerUp = next != null ? next.intValue() : 0;
                            // The peak needs at least 8 votes, at least 40% of the window size,
                            // and at least twice the votes of the best rival. With 60 samples the
                            // threshold is max(8, 24) = 24 votes, and with 15 samples it is max(8,
                            // 6) = 8.
                            if (peak < Math.max(8, (int)(window.size() * 0.4))
                                    || peak < runnerUp * 2) return;
                            // All offsets are recomputed unrounded and without the 30 s limit, so
                            // the final shift has millisecond precision.
                            List all = new ArrayList();
                            Iterator it_off = window.iterator();
                            while (it_off.hasNext()) {
                                long w_ = ((Number)it_off.next()).longValue();
                                ArrayList row = new ArrayList(CollectionsKt.collectionSizeOrDefault(unmatched, 10));
                                Iterator it_offset = unmatched.iterator();
                                while (it_offset.hasNext()) {
                                    int idx = ((Number)it_offset.next()).intValue();
                                    row.add(Long.valueOf(w_ - activity.lineStartMs[idx]));
                                }
                                CollectionsKt.addAll(all, row);
                            }
                            List strong = new ArrayList();
                            Iterator it_good = all.iterator();
                            while (it_good.hasNext()) {
                                long v = ((Number)it_good.next()).longValue();
                                // Only raw offsets within 200 ms of the bin's centre are kept. For
                                // bin 12 that is 1000 to 1400 ms inclusive.
                                if (Math.abs(v - bin * 100L) <= 200) strong.add(Long.valueOf(v));
                            }
                            List sorted;
                            if (strong.size() <= 1) {
                                sorted = CollectionsKt.toList(strong);
                            } else {
                                Comparable[] values = (Comparable[]) strong.toArray(new Comparable[0]);
                                Arrays.sort(values);
                                sorted = Arrays.asList(values);
                            }
                            if (sorted.isEmpty()) return;
                            // Index size / 2 picks the middle value, or the upper of the two
                            // middle ones for an even count; with 4 values it is index 2.
                            long median = ((Number)sorted.get(sorted.size() / 2)).longValue();
                            // Changes of less than 250 ms from the current shift are ignored, so
                            // small jitter does not reapply the lines.
                            if (Math.abs(median - activity.shiftMs) < 250) return;
                            AppLog.INSTANCE.log(
                                    "timing: lines moved " + median + " ms to the video's own (" + peak + " of " + window.size() + " agree)");
                            // The new shift replaces the previous one instead of adding to it,
                            // because the offsets are measured against the raw lineStartMs.
                            activity.shiftMs = median;
                            activity.applyShift();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        PlayerActivity activity = this.activity;
        // the lines are requested once, as soon as an audio track (type 1) is there
        if (!activity.linesRequested) {
            List xs1 = tracks.getGroups();
            if (!xs1.isEmpty()) {
                boolean hasAudio = false;
                for (Object o : xs1) {
                    if (((Tracks.Group)o).getMediaTrackGroup().type == C.TRACK_TYPE_AUDIO) { hasAudio = true; break; }
                }
                // When there is no audio yet, the activity is still told about the new tracks,
                // just as on the normal path.
                if (!hasAudio) {
                    PlayerActivity.onTracksUpdated(activity);
                    return;
                }
                // This is set before the token check, so a missing token produces its message only
                // once, not on every track change.
                activity.linesRequested = true;
                // The cast to Context selects the constructor that opens the "account" preferences
                // instead of "display".
                AppPrefs account = new AppPrefs((Context) activity);
                if (account.prefs.getString("token", null) == null) {
                    activity.showMessage(activity.getString(2131493021), 8000);
                } else {
                    // The LineLoader job is kept in loadJob, and it receives the account
                    // preferences, the activity and the current tracks.
                    activity.loadJob = BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LineLoader(
                            account, activity, tracks));
                }
            }
        }
        // This runs on every track change, whether or not the lines were requested this time.
        PlayerActivity.onTracksUpdated(activity);
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        PlayerActivity activity = this.activity;
        // Picture-in-picture parameters are refreshed on each play/pause change, but only on API
        // 31 and above and when canEnterPip allows it. A null from buildPipParams leaves the
        // current parameters in place.
        if (activity.canEnterPip() && Build.VERSION.SDK_INT >= 31) {
            PictureInPictureParams params = activity.buildPipParams();
            if (params != null) {
                activity.setPictureInPictureParams(params);
            }
        }
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        // State 4 is Player.STATE_ENDED. The exit reason is recorded before finish() so that it is
        // already set during teardown.
        if (playbackState == 4) {
            PlayerActivity activity = this.activity;
            activity.exitReason = "playback_completion";
            activity.finish();
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        PlayerActivity activity = this.activity;
        // only renderer failures (type 1) carry the format that could not be played
        ExoPlaybackException decoding = (error instanceof ExoPlaybackException ? (ExoPlaybackException) error : null);
        Format vf = decoding != null && decoding.type == ExoPlaybackException.TYPE_RENDERER ? decoding.rendererFormat : null;
        AppLog appLog = AppLog.INSTANCE;
        StringBuilder append = new StringBuilder().append("cannot play: ").append(error.getErrorCodeName());
        String str = "";
        if (vf != null) {
            String str2 = vf.codecs;
            String codecs = str2 == null ? "" : str2;
            str = " (" + vf.sampleMimeType + " " + codecs + ")";
            if (str == null) str = "";
        }
        // Calling write with isError true logs at warning level and adds the line, with its time,
        // to the in-memory log. For example: "cannot play: ERROR_CODE_DECODING_FAILED (video/hevc
        // hvc1.2.4.L150)".
        appLog.write(append.append(str).toString(), true);

        // The label chosen by useAltLabel fills the first placeholder of both the codec message
        // and the generic error message.
        String subtitle = activity.getString(activity.useAltLabel ? 2131493034 : 2131493035);

        String str3 = vf != null ? vf.sampleMimeType : null;
        // Without a format or a MIME type, isAudio is false and the video variant of the message
        // is used.
        boolean isAudio = str3 != null && MimeTypes.isAudio(str3);
        String text;
        int code = error.errorCode;
        // decoder failures name the codec, I/O failures get a message of their own
        if (code == 4003 || code == 4001 || code == 4002 || code == 4004 || code == 4005) {
            int id = isAudio ? R.string.unsupported_audio_codec : R.string.unsupported_video_codec;
            // "?" remains when there is no format or no MIME type.
            String codecs2 = "?";
            if (vf != null) {
                String str4 = vf.codecs;
                String codecs = str4 == null ? "" : str4;
                String str5 = vf.sampleMimeType;
                if (str5 != null) {
                    switch (str5) {
                        case "audio/eac3-joc":
                            codecs2 = "Dolby Digital Plus";
                            break;
                        case "video/dolby-vision":
                            codecs2 = "Dolby Vision";
                            break;
                        case "video/av01":
                            codecs2 = "AV1";
                            break;
                        case "video/hevc":
                            // Codec strings starting with hvc1.2 or hev1.2 denote HEVC profile 2
                            // (Main 10), which is why they get the 10-bit label.
                            if (!codecs.startsWith("hvc1.2") && !codecs.startsWith("hev1.2")) {
                                codecs2 = "HEVC (x265)";
                            } else {
                                codecs2 = "HEVC 10-bit (x265 10bit)";
                            }
                            break;
                        case "audio/vnd.dts.hd;profile=lbr":
                            codecs2 = "DTS";
                            break;
                        case "audio/vnd.dts":
                            codecs2 = "DTS";
                            break;
                        case "audio/ac3":
                            codecs2 = "Dolby Digital";
                            break;
                        case "audio/vnd.dts.uhd;profile=p2":
                            codecs2 = "DTS";
                            break;
                        case "video/avc":
                            codecs2 = "H.264";
                            break;
                        case "audio/eac3":
                            codecs2 = "Dolby Digital Plus";
                            break;
                        case "audio/vnd.dts.hd":
                            codecs2 = "DTS";
                            break;
                        case "audio/true-hd":
                            codecs2 = "Dolby TrueHD";
                            break;
                        case "video/x-vnd.on2.vp9":
                            codecs2 = "VP9";
                            break;
                        default:
                            // unknown type: the part after the slash, upper-cased
                            String str6 = str5;
                            // For example, "video/mp4v-es" becomes "MP4V-ES", and a type without a
                            // slash is upper-cased whole.
                            int slash = StringsKt.indexOf(str6, '/', 0, false);
                            if (slash != -1) {
                                str6 = str6.substring(slash + 1, str6.length());
                            }
                            codecs2 = str6.toUpperCase(Locale.ROOT);
                            break;
                    }
                }
            }
            text = activity.getString(id, subtitle, codecs2);
        } else if (2000 <= code && code < 2008) {
            text = activity.getString(2131492876);
        } else {
            // Any other code shows the label and the code's name, the same name as in the log
            // line.
            text = activity.getString(R.string.playback_error, subtitle, error.getErrorCodeName());
        }
        View view = activity.linesView;
        // 8 is View.GONE and 0 is View.VISIBLE, so the lines view is hidden and the error text is
        // shown.
        view.setVisibility(8);
        TextView textView = activity.findViewById(2131165332);
        textView.setText(text);
        textView.setVisibility(0);
    }

    /** Remembers when the position jumped, so the cues right after it are not used for timing. */
    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition,
            Player.PositionInfo newPosition, int reason) {
        // Uses the uptime clock, matching the 800 ms check in onCues.
        long elapsedMs = SystemClock.uptimeMillis();
        // The reason is ignored, so every discontinuity, whether a seek or automatic, restarts the
        // 800 ms window.
        this.activity.lastSeekUptimeMs = elapsedMs;
    }
}
