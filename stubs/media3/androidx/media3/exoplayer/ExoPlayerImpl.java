/*
 * Stand-in for media3's ExoPlayerImpl: a plain player. It keeps the queue (one media source per
 * item, from the MediaSource.Factory it was built with), the state, repeat and shuffle, and a
 * position that follows the clock at the playback speed while playing. prepare prepares every
 * item's source; the current item's period is created once its timeline arrives, and its loading
 * (the renderer stand-in) decides BUFFERING and READY. An item whose duration is known ends
 * there. Listeners are told like the real player: single callbacks, then one onEvents per batch.
 * Everything runs on the application looper; a 10 ms work loop runs while buffering or playing.
 */
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseBooleanArray;
import android.view.Surface;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.Allocator;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

final class ExoPlayerImpl implements ExoPlayer, MediaPeriod.Callback {
    private final MediaSource.Factory factory;
    private final Looper looper;
    private final Handler handler;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Object[]> queued = new ArrayDeque<>();
    private final Allocator allocator = new Allocator() {};
    private final Runnable work = this::doSomeWork;
    private boolean flushing;
    private int depth;

    private final ArrayList<Holder> playlist = new ArrayList<>();
    private final ArrayList<Integer> shuffleOrder = new ArrayList<>();
    private final ArrayList<PlayerMessage> messages = new ArrayList<>();
    private int index;
    private MediaPeriod period;
    private Holder periodHolder;
    private boolean periodPrepared;

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean reportedPlaying;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean shuffle;
    private boolean pauseAtEnd;
    private int pausedAtEndOf = C.INDEX_UNSET;
    private boolean released;
    private PlaybackParameters parameters = PlaybackParameters.DEFAULT;
    private TrackSelectionParameters trackSelection = DefaultTrackSelector.Parameters.DEFAULT;
    private Surface surface;
    private Format videoFormat;
    private VideoSize videoSize = VideoSize.UNKNOWN;

    /** Position at baseRealtime; it advances from there while clockRunning. */
    private long basePosition;
    private long baseRealtime;
    private boolean clockRunning;
    /** Where the last work step left off, so messages fire once when playback passes them. */
    private long lastWorkPosition;

    ExoPlayerImpl(Builder builder) {
        factory = builder.mediaSourceFactory;
        looper = builder.looper;
        handler = new Handler(looper);
    }

    /** One queue entry: its item, its source and the source's latest timeline. */
    private final class Holder implements MediaSource.MediaSourceCaller {
        final MediaItem item;
        final MediaSource source;
        Timeline timeline;
        boolean prepared;

        Holder(MediaItem item) {
            this.item = item;
            this.source = factory.createMediaSource(item);
        }

        @Override public void onSourceInfoRefreshed(MediaSource source, Timeline timeline) {
            if (!prepared) return;
            begin();
            this.timeline = timeline;
            queue(EVENT_TIMELINE_CHANGED, null);
            if (this == current()) {
                maybeCreatePeriod();
                updateReady();
            }
            end();
        }

        long durationMs() {
            return timeline == null || timeline.isEmpty() ? C.TIME_UNSET
                    : timeline.getWindow(0, new Timeline.Window()).getDurationMs();
        }
    }

    // --- events and changes ------------------------------------------------------

    /** A null call only marks the event for onEvents. */
    private void queue(int event, Consumer<Listener> call) {
        queued.add(new Object[] {event, call});
    }

    @SuppressWarnings("unchecked")
    private void flush() {
        if (flushing) return;
        flushing = true;
        try {
            while (!queued.isEmpty()) {
                SparseBooleanArray flags = new SparseBooleanArray();
                while (!queued.isEmpty()) {
                    Object[] event = queued.poll();
                    flags.put((Integer) event[0], true);
                    if (event[1] != null) for (Listener l : listeners) ((Consumer<Listener>) event[1]).accept(l);
                }
                Events events = new Events(flags);
                for (Listener l : listeners) l.onEvents(this, events);
            }
        } finally {
            flushing = false;
        }
    }

    /** Starts a change (changes may nest): fixes the position reached so far. */
    private void begin() {
        basePosition = getCurrentPosition();
        baseRealtime = SystemClock.elapsedRealtime();
        depth++;
    }

    /** Ends the outermost change: the clock runs only while playing; listeners are told. */
    private void end() {
        if (--depth > 0) return;
        boolean playing = isPlaying();
        clockRunning = playing;
        if (playing != reportedPlaying) {
            reportedPlaying = playing;
            queue(EVENT_IS_PLAYING_CHANGED, l -> l.onIsPlayingChanged(playing));
        }
        handler.removeCallbacks(work);
        if (!released && (state == STATE_BUFFERING || playing)) handler.postDelayed(work, 10);
        flush();
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        queue(EVENT_PLAYBACK_STATE_CHANGED, l -> l.onPlaybackStateChanged(newState));
    }

    private void setPlayWhenReady(boolean value, int reason) {
        if (playWhenReady == value) return;
        playWhenReady = value;
        queue(EVENT_PLAY_WHEN_READY_CHANGED, l -> l.onPlayWhenReadyChanged(value, reason));
    }

    // --- queue -------------------------------------------------------------------

    private Holder current() {
        return index < playlist.size() ? playlist.get(index) : null;
    }

    private int step(int from, int mode, int direction) {
        int n = playlist.size();
        if (n == 0) return C.INDEX_UNSET;
        if (mode == REPEAT_MODE_ONE) return from;
        int at = (shuffle ? shuffleOrder.indexOf(from) : from) + direction;
        if (at < 0 || at >= n) {
            if (mode != REPEAT_MODE_ALL) return C.INDEX_UNSET;
            at = (at + n) % n;
        }
        return shuffle ? shuffleOrder.get(at) : at;
    }

    /** Navigation treats REPEAT_MODE_ONE as off. */
    private int step(int direction) {
        return step(index, repeatMode == REPEAT_MODE_ONE ? REPEAT_MODE_OFF : repeatMode, direction);
    }

    @Override public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        begin();
        MediaItem before = getCurrentMediaItem();
        releasePeriod();
        releaseSources();
        playlist.clear();
        shuffleOrder.clear();
        for (MediaItem item : mediaItems) {
            shuffleOrder.add(playlist.size());
            playlist.add(new Holder(item));
        }
        Collections.shuffle(shuffleOrder);
        // C.TIME_UNSET starts the item at 0, where media3 uses the window's default position.
        index = mediaItems.isEmpty() ? 0 : startIndex;
        seekState(startPositionMs == C.TIME_UNSET ? 0 : startPositionMs);
        // Only the onEvents flag is set: onTimelineChanged is never called, unlike media3.
        queue(EVENT_TIMELINE_CHANGED, null);
        MediaItem now = getCurrentMediaItem();
        if (before != null || now != null) {
            queue(EVENT_MEDIA_ITEM_TRANSITION, l -> l.onMediaItemTransition(now, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED));
        }
        if (state != STATE_IDLE) startPlaylist();
        end();
    }

    @Override public void clearMediaItems() { setMediaItems(Collections.emptyList(), 0, 0); }

    @Override public int getMediaItemCount() { return playlist.size(); }

    @Override public MediaItem getMediaItemAt(int index) { return playlist.get(index).item; }

    @Override public MediaItem getCurrentMediaItem() {
        Holder holder = current();
        return holder == null ? null : holder.item;
    }

    @Override public int getCurrentMediaItemIndex() { return index; }

    @Override public int getPreviousMediaItemIndex() { return step(-1); }

    @Override public boolean hasNextMediaItem() { return step(1) != C.INDEX_UNSET; }

    @Override public boolean hasPreviousMediaItem() { return step(-1) != C.INDEX_UNSET; }

    @Override public void seekToNextMediaItem() { if (hasNextMediaItem()) seekTo(step(1), 0); }

    @Override public void seekToPreviousMediaItem() { if (hasPreviousMediaItem()) seekTo(step(-1), 0); }

    /** The queue as windows: each source's window once known, else a placeholder for its item. */
    @Override public Timeline getCurrentTimeline() {
        List<Holder> holders = new ArrayList<>(playlist);
        return new Timeline() {
            @Override public int getWindowCount() { return holders.size(); }

            @Override public Window getWindow(int i, Window window, long projectionUs) {
                Holder h = holders.get(i);
                if (h.timeline != null && !h.timeline.isEmpty()) return h.timeline.getWindow(0, window, projectionUs);
                return window.set(h.item, C.TIME_UNSET);
            }
        };
    }

    // --- preparation and loading -----------------------------------------------------

    @Override public void prepare() {
        if (state != STATE_IDLE) return;
        begin();
        setState(STATE_BUFFERING);
        startPlaylist();
        end();
    }

    /** Prepares every source and the current item's period; an empty queue has ended. */
    private void startPlaylist() {
        setState(playlist.isEmpty() ? STATE_ENDED : STATE_BUFFERING);
        for (Holder holder : new ArrayList<>(playlist)) {
            if (holder.prepared) continue;
            holder.prepared = true;
            holder.source.prepareSource(holder, null);
        }
        maybeCreatePeriod();
        updateReady();
    }

    private void maybeCreatePeriod() {
        Holder holder = current();
        if (period != null || holder == null || holder.timeline == null) return;
        if (state != STATE_BUFFERING && state != STATE_READY) return;
        periodHolder = holder;
        periodPrepared = false;
        period = holder.source.createPeriod(new MediaPeriod.Id(holder), allocator, C.msToUs(basePosition));
        period.prepare(this, C.msToUs(basePosition));
    }

    private void releasePeriod() {
        if (period != null) periodHolder.source.releasePeriod(period);
        period = null;
        periodHolder = null;
        periodPrepared = false;
        updateVideo();
    }

    private void releaseSources() {
        for (Holder holder : playlist) {
            if (!holder.prepared) continue;
            holder.prepared = false;
            holder.timeline = null;
            holder.source.releaseSource(holder);
        }
    }

    private void updateReady() {
        if (state != STATE_BUFFERING && state != STATE_READY) return;
        Holder holder = current();
        setState(holder != null && holder.timeline != null && periodPrepared ? STATE_READY : STATE_BUFFERING);
    }

    private void updateVideo() {
        videoFormat = period == null ? null : period.getVideoFormat();
        // The size is taken straight from the format's width and height; media3 reports the size
        // its video renderer outputs, with the pixel ratio applied.
        VideoSize size = videoFormat == null ? VideoSize.UNKNOWN : new VideoSize(videoFormat.width, videoFormat.height);
        if (size.width == videoSize.width && size.height == videoSize.height) return;
        videoSize = size;
        queue(EVENT_VIDEO_SIZE_CHANGED, l -> l.onVideoSizeChanged(size));
    }

    @Override public void onPrepared(MediaPeriod mediaPeriod) {
        if (mediaPeriod != period) return;
        begin();
        periodPrepared = true;
        updateVideo();
        updateReady();
        end();
    }

    @Override public void onContinueLoadingRequested(MediaPeriod source) {
        if (source != period) return;
        begin();
        updateVideo();
        try {
            source.maybeThrowPrepareError();
        } catch (IOException e) {
            fail(e);
        }
        end();
    }

    /** A failure stops playback: the sources are released and the player goes idle. */
    private void fail(IOException e) {
        int code = e instanceof DataSourceException ? ((DataSourceException) e).reason
                : PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
        // Source errors arrive as a plain PlaybackException rather than media3's
        // ExoPlaybackException, and only onPlayerError is called, not onPlayerErrorChanged.
        PlaybackException failure = new PlaybackException("Source error", e, code);
        releasePeriod();
        releaseSources();
        setState(STATE_IDLE);
        queue(EVENT_PLAYER_ERROR, l -> l.onPlayerError(failure));
    }

    private void doSomeWork() {
        if (state != STATE_BUFFERING && state != STATE_READY) return;
        begin();
        try {
            Holder holder = current();
            if (holder != null) holder.source.maybeThrowSourceInfoRefreshError();
            if (period != null) period.maybeThrowPrepareError();
        } catch (IOException e) {
            fail(e);
        }
        if (isPlaying()) advance();
        end();
    }

    /** Delivers the messages playback passed and ends the item at its known duration. */
    private void advance() {
        long position = basePosition;
        for (PlayerMessage m : new ArrayList<>(messages)) {
            if (m.isCanceled()) {
                messages.remove(m);
            } else if (m.getMediaItemIndex() == index && lastWorkPosition < m.getPositionMs()
                    && m.getPositionMs() <= position) {
                if (m.getDeleteAfterDelivery()) messages.remove(m);
                m.deliver();
            }
        }
        lastWorkPosition = position;
        long duration = getDuration();
        if (duration == C.TIME_UNSET || position < duration) return;
        if (pauseAtEnd && pausedAtEndOf != index) {
            pausedAtEndOf = index;
            setPlayWhenReady(false, PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM);
            return;
        }
        int next = step(index, repeatMode, 1);
        if (next == C.INDEX_UNSET) {
            setState(STATE_ENDED);
        } else {
            // No onPositionDiscontinuity goes out here; media3 reports
            // DISCONTINUITY_REASON_AUTO_TRANSITION when playback moves on by itself.
            moveTo(next, 0, next == index ? MEDIA_ITEM_TRANSITION_REASON_REPEAT : MEDIA_ITEM_TRANSITION_REASON_AUTO);
        }
    }

    private void seekState(long positionMs) {
        basePosition = positionMs;
        lastWorkPosition = positionMs;
        pausedAtEndOf = C.INDEX_UNSET;
    }

    private void moveTo(int newIndex, long positionMs, int reason) {
        releasePeriod();
        index = newIndex;
        seekState(positionMs);
        MediaItem item = getCurrentMediaItem();
        queue(EVENT_MEDIA_ITEM_TRANSITION, l -> l.onMediaItemTransition(item, reason));
        restart();
    }

    /** An ended player that seeks buffers again. */
    private void restart() {
        if (state == STATE_ENDED) setState(STATE_BUFFERING);
        maybeCreatePeriod();
        updateReady();
    }

    // --- playback controls -----------------------------------------------------------

    @Override public void seekTo(long positionMs) { seekTo(index, positionMs); }

    @Override public void seekTo(int mediaItemIndex, long positionMs) {
        if (mediaItemIndex < 0 || (mediaItemIndex >= playlist.size() && !playlist.isEmpty())) return;
        begin();
        // C.TIME_UNSET seeks to 0 here, where media3 seeks to the window's default position.
        long position = positionMs == C.TIME_UNSET ? 0 : Math.max(0, positionMs);
        // Neither branch calls onPositionDiscontinuity, which media3 reports with
        // DISCONTINUITY_REASON_SEEK on a seek.
        if (mediaItemIndex != index) {
            moveTo(mediaItemIndex, position, MEDIA_ITEM_TRANSITION_REASON_SEEK);
        } else {
            seekState(position);
            restart();
        }
        end();
    }

    @Override public void play() { setPlayWhenReady(true); }

    @Override public void pause() { setPlayWhenReady(false); }

    @Override public void setPlayWhenReady(boolean playWhenReady) {
        begin();
        setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        end();
    }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override public void stop() {
        begin();
        releasePeriod();
        releaseSources();
        setState(STATE_IDLE);
        end();
    }

    @Override public void release() {
        releasePeriod();
        releaseSources();
        released = true;
        handler.removeCallbacks(work);
        queued.clear();
        listeners.clear();
        messages.clear();
    }

    @Override public int getPlaybackState() { return state; }

    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    @Override public boolean isPlayingAd() { return false; }

    @Override public long getCurrentPosition() {
        long position = basePosition;
        if (clockRunning) position += (long) ((SystemClock.elapsedRealtime() - baseRealtime) * parameters.speed);
        long duration = getDuration();
        return duration == C.TIME_UNSET ? position : Math.min(position, duration);
    }

    @Override public long getDuration() {
        Holder holder = current();
        return holder == null ? C.TIME_UNSET : holder.durationMs();
    }

    /** The duration once the period read everything, else the position. */
    @Override public long getBufferedPosition() {
        long position = getCurrentPosition();
        long duration = getDuration();
        boolean loaded = period != null && period.getBufferedPositionUs() == C.TIME_END_OF_SOURCE;
        // media3 reports how far data has actually loaded; here the result jumps from the current
        // position to the duration only once the period has read to the end.
        return loaded && duration != C.TIME_UNSET ? duration : position;
    }

    @Override public void setPlaybackSpeed(float speed) {
        begin();
        parameters = new PlaybackParameters(speed);
        // Only the onEvents flag is set, and even an unchanged speed sets it; media3 calls
        // onPlaybackParametersChanged and reports only real changes, and the same differences hold
        // for repeat mode, shuffle and track selection below.
        queue(EVENT_PLAYBACK_PARAMETERS_CHANGED, null);
        end();
    }

    @Override public PlaybackParameters getPlaybackParameters() { return parameters; }

    @Override public void setRepeatMode(int repeatMode) {
        begin();
        this.repeatMode = repeatMode;
        queue(EVENT_REPEAT_MODE_CHANGED, null);
        end();
    }

    @Override public int getRepeatMode() { return repeatMode; }

    @Override public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        begin();
        // Enabling shuffle draws a new order here; media3 keeps its shuffle order when shuffle is
        // toggled.
        if (shuffleModeEnabled && !shuffle) Collections.shuffle(shuffleOrder);
        shuffle = shuffleModeEnabled;
        queue(EVENT_SHUFFLE_MODE_ENABLED_CHANGED, null);
        end();
    }

    @Override public boolean getShuffleModeEnabled() { return shuffle; }

    @Override public TrackSelectionParameters getTrackSelectionParameters() { return trackSelection; }

    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        begin();
        // The parameters are only stored; no track selection uses them, whereas media3 hands them
        // to its track selector.
        trackSelection = parameters;
        queue(EVENT_TRACK_SELECTION_PARAMETERS_CHANGED, null);
        end();
    }

    /**
     * The surface is only stored and nothing renders to it, whereas media3 hands it to its video
     * renderer.
     */
    @Override public void setVideoSurface(Surface surface) { this.surface = surface; }

    @Override public void clearVideoSurface() { surface = null; }

    @Override public VideoSize getVideoSize() { return videoSize; }

    @Override public Format getVideoFormat() { return videoFormat; }

    @Override public void addListener(Listener listener) { listeners.addIfAbsent(listener); }

    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    @Override public PlayerMessage createMessage(PlayerMessage.Target target) {
        return new PlayerMessage(this::sendMessage, target, index, looper);
    }

    /** Without a position a message is delivered at once; otherwise when playback passes it. */
    private void sendMessage(PlayerMessage message) {
        if (message.getPositionMs() == C.TIME_UNSET) message.deliver(); else messages.add(message);
    }

    @Override public void setPauseAtEndOfMediaItems(boolean pauseAtEnd) { this.pauseAtEnd = pauseAtEnd; }

    @Override public boolean getPauseAtEndOfMediaItems() { return pauseAtEnd; }
}
