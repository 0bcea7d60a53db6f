/* Stand-in for media3's TrackSelectionParameters: the track types that are switched off. */
package androidx.media3.common;

import com.google.common.collect.ImmutableSet;

public class TrackSelectionParameters {
    public final ImmutableSet<Integer> disabledTrackTypes;

    protected TrackSelectionParameters(ImmutableSet<Integer> disabledTrackTypes) {
        this.disabledTrackTypes = disabledTrackTypes;
    }
}
