/* Stand-in for media3's DefaultTrackSelector: its Parameters, which switch track types off. */
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.TrackSelectionParameters;
import com.google.common.collect.ImmutableSet;
import java.util.HashSet;
import java.util.Set;

public final class DefaultTrackSelector {
    private DefaultTrackSelector() {}

    public static final class Parameters extends TrackSelectionParameters {
        /**
         * Only disabled track types are held; none of media3's other selection settings exist in
         * this stub.
         */
        public static final Parameters DEFAULT = new Parameters(ImmutableSet.of());

        private Parameters(ImmutableSet<Integer> disabledTrackTypes) {
            super(disabledTrackTypes);
        }

        public Builder buildUpon() {
            return new Builder(disabledTrackTypes);
        }

        public static final class Builder {
            private final Set<Integer> disabled;

            private Builder(Set<Integer> disabled) {
                this.disabled = new HashSet<>(disabled);
            }

            public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
                if (disabled) this.disabled.add(trackType); else this.disabled.remove(trackType);
                return this;
            }

            public Parameters build() {
                return new Parameters(ImmutableSet.copyOf(disabled));
            }
        }
    }
}
