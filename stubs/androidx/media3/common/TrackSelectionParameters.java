// Stand-in for media3's TrackSelectionParameters (no decoding): language preferences only.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT =
            new TrackSelectionParameters(Collections.emptyList(), Collections.emptyList());

    public final List<String> preferredAudioLanguages;
    public final List<String> preferredTextLanguages;

    private TrackSelectionParameters(List<String> audio, List<String> text) {
        this.preferredAudioLanguages = audio;
        this.preferredTextLanguages = text;
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    public static final class Builder {
        private List<String> audio;
        private List<String> text;

        private Builder(TrackSelectionParameters from) {
            audio = from.preferredAudioLanguages;
            text = from.preferredTextLanguages;
        }

        public Builder setPreferredAudioLanguage(String language) {
            audio = asList(language);
            return this;
        }

        public Builder setPreferredTextLanguage(String language) {
            text = asList(language);
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(audio, text);
        }

        /**
         * Keeps the tag as given, whereas media3 normalizes preferred language codes.
         */
        private static List<String> asList(String language) {
            return language == null ? Collections.emptyList() : Collections.singletonList(language);
        }
    }
}
