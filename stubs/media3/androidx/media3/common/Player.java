/* Stand-in for media3's Player: the members the app calls, its listener and its constants. */
package androidx.media3.common;

import android.util.SparseBooleanArray;
import android.view.Surface;
import androidx.media3.common.text.CueGroup;
import java.util.List;

/**
 * Declares only some of media3's Player members and listener callbacks, so code written against it
 * may call only these.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
    int PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM = 5;

    int MEDIA_ITEM_TRANSITION_REASON_REPEAT = 0;
    int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    int EVENT_TIMELINE_CHANGED = 0;
    int EVENT_MEDIA_ITEM_TRANSITION = 1;
    int EVENT_PLAYBACK_STATE_CHANGED = 4;
    int EVENT_PLAY_WHEN_READY_CHANGED = 5;
    int EVENT_IS_PLAYING_CHANGED = 7;
    int EVENT_REPEAT_MODE_CHANGED = 8;
    int EVENT_SHUFFLE_MODE_ENABLED_CHANGED = 9;
    int EVENT_PLAYER_ERROR = 10;
    int EVENT_PLAYBACK_PARAMETERS_CHANGED = 12;
    int EVENT_TRACK_SELECTION_PARAMETERS_CHANGED = 19;
    int EVENT_VIDEO_SIZE_CHANGED = 25;

    /** Every callback has an empty default; onEvents follows each batch of them. */
    interface Listener {
        default void onEvents(Player player, Events events) {}
        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlayerError(PlaybackException error) {}
        default void onVideoSizeChanged(VideoSize videoSize) {}
        default void onCues(CueGroup cueGroup) {}
        default void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}
        default void onMetadata(Metadata metadata) {}
        /** The cues as a list (media3's older form). */
        default void onCues(List<?> cues) {}
    }

    /** The set of events reported together in one onEvents. */
    final class Events {
        private final SparseBooleanArray flags;

        /**
         * Events is built from a SparseBooleanArray here; media3's Player.Events wraps a FlagSet.
         */
        public Events(SparseBooleanArray flags) { this.flags = flags; }

        public boolean contains(int event) { return flags.get(event); }
    }

    /** Commands a controller may use (the stand-in session does not restrict them). */
    final class Commands {}

    void addListener(Listener listener);
    void removeListener(Listener listener);
    void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);
    void clearMediaItems();
    int getMediaItemCount();
    MediaItem getMediaItemAt(int index);
    MediaItem getCurrentMediaItem();
    int getCurrentMediaItemIndex();
    int getPreviousMediaItemIndex();
    boolean hasNextMediaItem();
    boolean hasPreviousMediaItem();
    void seekToNextMediaItem();
    void seekToPreviousMediaItem();
    Timeline getCurrentTimeline();
    void prepare();
    void play();
    void pause();
    void stop();
    void release();
    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    int getPlaybackState();
    boolean isPlaying();
    boolean isPlayingAd();
    void seekTo(long positionMs);
    void seekTo(int mediaItemIndex, long positionMs);
    long getCurrentPosition();
    long getDuration();
    long getBufferedPosition();
    void setPlaybackSpeed(float speed);
    PlaybackParameters getPlaybackParameters();
    void setRepeatMode(int repeatMode);
    int getRepeatMode();
    void setShuffleModeEnabled(boolean shuffleModeEnabled);
    boolean getShuffleModeEnabled();
    TrackSelectionParameters getTrackSelectionParameters();
    void setTrackSelectionParameters(TrackSelectionParameters parameters);
    void setVideoSurface(Surface surface);
    void clearVideoSurface();
    VideoSize getVideoSize();
}
