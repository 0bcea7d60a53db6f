/*
 * Supplies shared playlist and seek logic on top of a few abstract operations. Almost every
 * concrete method casts this to PlayerEngine, so a subclass using them must also be a PlayerEngine
 * or the calls fail with ClassCastException. Item edits become range operations on the engine, and
 * every seek ends in the abstract seekToWindow, with -9223372036854775807L (Long.MIN_VALUE + 1)
 * marking an unset time. Timeline queries pass the target field as the window object. Abstract
 * members for layout axis measurement and for message validation and parsing are also declared
 * here.
 */
package app.util;

import android.content.Context;
import android.view.View;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import androidx.media3.common.MediaItem;
import audio.LoudnessController;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import flags.FlagSet;
import layout.AxisHelper;
import layout.LayoutController;
import media.PlaybackSettings;
import media.PlaybackTimeline;
import media.PlayerControl;
import media.TimelineWindow;
import mediautil.MediaUtil;
import player.PlayerEngine;
import stats.Recorder;

public abstract class BasePlayerController implements ServiceHost, PlayerControl {
    /**
     * Passed as the window to timeline.getWindow in the timeline queries and cast to
     * ServiceContainer in releaseTarget; each use casts it, so its runtime type must suit the role
     * the subclass relies on.
     */
    public Object target;

    public BasePlayerController() {}

    public BasePlayerController(Object target) {
        this.target = target;
    }

    /**
     * Preconditions.checkNotNull rejects a null container before it is stored, so releaseTarget
     * has a target when this constructor was used.
     */
    public BasePlayerController(ServiceContainer paramTarget) {
        Preconditions.checkNotNull(paramTarget);
        target = paramTarget;
    }

    /**
     * Implemented by AxisHelper, the concrete subclass that createOrientationHelper returns as
     * this type.
     */
    public abstract int getCurrentIndex();
    public abstract int getStartIndex();
    public abstract int getEndIndex();
    public abstract int getViewStart(View view);

    public abstract int getViewEnd(View view);

    /**
     * Orientations 0 and 1 each get an AxisHelper for the given layout manager; any other value
     * throws IllegalArgumentException.
     */
    public static BasePlayerController createOrientationHelper(LayoutController layoutmanager, int orientation) {
        switch(orientation) {
            case 0:
                return new AxisHelper(layoutmanager, 0);
            case 1:
                return new AxisHelper(layoutmanager, 1);
            default:
                throw new IllegalArgumentException("invalid orientation");
        }
    }

    public String getNullableTag() {
        return null;
    }

    /**
     * throw null raises NullPointerException, so a subclass acting as ServiceHost must override
     * this; getContext, getLog, getHintSource and getRecorder behave the same way.
     */
    @Override
    public ServiceComponent getComponent() {
        throw null;
    }

    @Override
    public Context getContext() {
        throw null;
    }

    /**
     * Wraps the item in a one-element list and sets it at index 0 with the given start position.
     */
    @Override
    public void setEntryAt(MediaItem mediaItem, long startPositionMs) {
        ((PlayerEngine) this).setItemsAt(ImmutableList.of(mediaItem), 0, startPositionMs);
    }

    /**
     * Replaces the half-open range index to index + 1, the single item at index, with a
     * one-element list.
     */
    @Override
    public void replaceItem(MediaItem mediaItem, int index) {
        ((PlayerEngine) this).replaceItems(index, ImmutableList.of(mediaItem), index + 1);
    }

    @Override
    public void removeItem(int index) {
        ((PlayerEngine) this).removeItems(index, index + 1);
    }

    /**
     * Equal indices return before the engine is touched; otherwise the single item at fromIndex
     * moves to toIndex.
     */
    @Override
    public void moveItem(int fromIndex, int toIndex) {
        if (fromIndex == toIndex) return;
        ((PlayerEngine) this).moveItems(fromIndex, fromIndex + 1, toIndex);
    }

    /**
     * Passes the range 0 to Integer.MAX_VALUE instead of reading the current item count.
     */
    @Override
    public void clearItems() {
        ((PlayerEngine) this).removeItems(0, Integer.MAX_VALUE);
    }

    @Override
    public void setMediaEntry(MediaItem mediaItem) {
        ((PlayerEngine) this).setItems(ImmutableList.of(mediaItem));
    }

    /**
     * Uses Integer.MAX_VALUE as the insertion index instead of reading the item count.
     */
    @Override
    public void appendEntries(List mediaItems) {
        ((PlayerEngine) this).addItems(Integer.MAX_VALUE, mediaItems);
    }

    /**
     * Seeks with the unset-time marker as position and the repeat flag false.
     */
    @Override
    public void seekToItemDefault(int mediaItemIndex) {
        seekToWindow(-9223372036854775807L, mediaItemIndex, false);
    }

    @Override
    public ServiceLog getLog() {
        throw null;
    }

    @Override
    public hints.HintSource getHintSource() {
        throw null;
    }

    @Override
    public void play() {
        ((PlayerEngine) this).setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        ((PlayerEngine) this).setPlayWhenReady(false);
    }

    @Override
    public void resetEntry(MediaItem mediaItem) {
        ((PlayerEngine) this).setItems(ImmutableList.of(mediaItem));
    }

    @Override
    public void seekToPreviousItem() {
        seekToPreviousWindowWithOffset(6);
    }

    /**
     * -1 means no previous window, so only stopPlayback runs. A previous index equal to the
     * current one calls seekToWindow with isRepeatingCurrentItem true. Any other index seeks to
     * that window with the flag false.
     */
    public void seekToPreviousWindowWithOffset(int repositionReason) {
        int previousWindowIndex = getPreviousWindowIndex();
        if (previousWindowIndex == -1) {
            stopPlayback();
        } else if (previousWindowIndex == ((PlayerEngine) this).getCurrentItemIndex()) {
            seekToWindow(-9223372036854775807L, ((PlayerEngine) this).getCurrentItemIndex(), true);
        } else {
            seekToWindow(-9223372036854775807L, previousWindowIndex, false);
        }
    }

    public abstract void seekToWindow(long positionMs, int windowIndex, boolean isRepeatingCurrentItem);

    public int getPreviousWindowIndex() {
        PlayerEngine player = ((PlayerEngine) this);
        PlaybackTimeline timeline = player.getTimeline();
        // An empty timeline returns -1 without asking the timeline.
        if (timeline.isEmpty()) return -1;
        int currentIndex = player.getCurrentItemIndex();
        // verifyThread runs before each read of engine state: repeatMode here and shuffleEnabled
        // below.
        player.verifyThread();
        int repeatMode = player.repeatMode;
        // repeat-one (1) is treated as repeat-off (0) when looking for a neighbouring item
        int effectiveRepeatMode = repeatMode == 1 ? 0 : repeatMode;
        player.verifyThread();
        return timeline.getPreviousWindowIndex(currentIndex, effectiveRepeatMode, player.shuffleEnabled);
    }

    public boolean hasPreviousWindow() {
        return getPreviousWindowIndex() != -1;
    }

    @Override
    public void seekToPrevious() {
        PlayerEngine player = ((PlayerEngine) this);
        if (player.getTimeline().isEmpty() || player.isPlayingAd()) {
            stopPlayback();
            return;
        }

        // repeatOne holds hasPreviousWindow(), that is, whether any previous window exists.
        boolean repeatOne = hasPreviousWindow();

        // A live window that is not seekable never restarts: it jumps to the previous window when
        // one exists and otherwise only runs stopPlayback.
        if (isCurrentLive() && !isCurrentSeekable()) {
            if (repeatOne) {
                seekToPreviousWindowWithOffset(7);
            } else {
                stopPlayback();
            }
        } else {
            // Near the start of the item, with position at most maxSeekToPreviousMs, the seek goes
            // to the previous window; otherwise, or when there is none, the current item restarts
            // at 0. With maxSeekToPreviousMs 3000, position 2000 goes back one item and position
            // 5000 restarts the current one.
            if (repeatOne) {
                long position = player.getCurrentPosition();
                player.verifyThread();
                if (position <= player.maxSeekToPreviousMs) {
                    seekToPreviousWindowWithOffset(7);
                    return;
                }
            }
            seekToWindowWithOffset(0, 7);
        }
    }

    /**
     * Only performs the thread check, so branches that call it leave the engine state unchanged.
     */
    public void stopPlayback() {
        ((PlayerEngine) this).verifyThread();
    }

    /**
     * Always seeks within the current item, at the given position, with the repeat flag false.
     */
    public void seekToWindowWithOffset(long positionMs, int repositionReason) {
        seekToWindow(positionMs, ((PlayerEngine) this).getCurrentItemIndex(),  false);
    }

    @Override
    public boolean isCommandAvailable(int command) {
        ((PlayerEngine) this).verifyThread();
        // Command ids are plain ints, such as 16 checked by getBufferedPercentage.
        return ((PlayerEngine) this).availableCommands.contains(command);
    }

    @Override
    public void setSpeed(float speed) {
        // Only the speed changes; the current pitch is copied into the new PlaybackSettings.
        PlaybackSettings playbackParameters = ((PlayerEngine) this).getPlaybackSettings();
        ((PlayerEngine) this).setPlaybackSettings(new PlaybackSettings(speed, playbackParameters.pitch));
    }

    /**
     * Mirrors seekToPreviousWindowWithOffset in the forward direction, computing the next index
     * inline rather than through a helper.
     */
    @Override
    public void seekToNextItem() {
        PlayerEngine player = ((PlayerEngine) this);
        PlaybackTimeline timeline = player.getTimeline();
        int nextWindowIndex;
        if (timeline.isEmpty()) {
            nextWindowIndex =  -1;
        } else {
            int currentIndex = player.getCurrentItemIndex();
            player.verifyThread();
            int repeatMode = player.repeatMode;
            // As in getPreviousWindowIndex, repeat mode 1 is treated as 0 when looking for a
            // neighbouring window.
            int effectiveRepeatMode = repeatMode == 1 ? 0 : repeatMode;
            player.verifyThread();
            nextWindowIndex = timeline.getNextWindowIndex(currentIndex, effectiveRepeatMode, player.shuffleEnabled);
        }
        if (nextWindowIndex == -1) {
            stopPlayback();
        } else if (nextWindowIndex == player.getCurrentItemIndex()) {
            seekToWindow(-9223372036854775807L, player.getCurrentItemIndex(), true);
        } else {
            seekToWindow(-9223372036854775807L, nextWindowIndex, false);
        }
    }

    /**
     * Runs the same next-index computation as seekToNextItem but only reports whether a window was
     * found.
     */
    public boolean hasNextWindow() {
        PlayerEngine player = ((PlayerEngine) this);
        PlaybackTimeline timeline = player.getTimeline();
        int nextWindowIndex;
        if (timeline.isEmpty()) {
            nextWindowIndex =  -1;
        } else {
            int currentIndex = player.getCurrentItemIndex();
            player.verifyThread();
            int repeatMode = player.repeatMode;
            int effectiveRepeatMode = repeatMode == 1 ? 0 : repeatMode;
            player.verifyThread();
            nextWindowIndex = timeline.getNextWindowIndex(currentIndex, effectiveRepeatMode, player.shuffleEnabled);
        }
        return nextWindowIndex != -1;
    }

    /**
     * An empty timeline or an ad in progress only runs stopPlayback. With a next window it seeks
     * there, or repeats the current item when the next index equals the current one. With no next
     * window, a live dynamic window seeks to the current item at the unset-time position, and
     * anything else stops.
     */
    @Override
    public void seekToNext() {
        PlayerEngine player = ((PlayerEngine) this);
        if (player.getTimeline().isEmpty() || player.isPlayingAd()) {
            stopPlayback();
        } else if (hasNextWindow()) {
            PlaybackTimeline timeline = player.getTimeline();
            int nextWindowIndex;
            if (timeline.isEmpty()) {
                nextWindowIndex =  -1;
            } else {
                int currentIndex = player.getCurrentItemIndex();
                player.verifyThread();
                int repeatMode = player.repeatMode;
                int effectiveRepeatMode = repeatMode == 1 ? 0 : repeatMode;
                player.verifyThread();
                nextWindowIndex = timeline.getNextWindowIndex(currentIndex, effectiveRepeatMode, player.shuffleEnabled);
            }
            if (nextWindowIndex == -1) {
                stopPlayback();
            } else if (nextWindowIndex == player.getCurrentItemIndex()) {
                seekToWindow(-9223372036854775807L, player.getCurrentItemIndex(), true);
            } else {
                seekToWindow(-9223372036854775807L, nextWindowIndex, false);
            }
        } else if (isCurrentLive() && isCurrentDynamic()) {
            seekToWindow(-9223372036854775807L, ((PlayerEngine) this).getCurrentItemIndex(),  false);
        } else {
            stopPlayback();
        }
    }

    @Override
    public void seekToCurrentDefault() {
        seekToWindow(-9223372036854775807L, ((PlayerEngine) this).getCurrentItemIndex(),  false);
    }

    @Override
    public void seekToPosition(long positionMs) {
        seekToWindowWithOffset(positionMs, 5);
    }

    /**
     * Returns the unset marker when the timeline is empty or the current window's start time is
     * unset. Otherwise the result is the time MediaUtil.nowUnixTimeMs gives for the window's epoch
     * offset, minus the window start and the content position: now 100000, start 40000 and content
     * position 50000 give 10000.
     */
    @Override
    public long getLiveOffset() {
        long windowStartTimeMs = 0;
        TimelineWindow window = (TimelineWindow) this.target;

        PlayerEngine player = ((PlayerEngine) this);
        PlaybackTimeline timeline = player.getTimeline();
        if (timeline.isEmpty()) {
            windowStartTimeMs = -9223372036854775807L;
        } else {
            // window.startTimeMs and window.epochOffsetMs below are read from the target window
            // after this getWindow call for the current item.
            long getWindowIndex = timeline.getWindow(player.getCurrentItemIndex(), window).startTimeMs;
            if (getWindowIndex == -9223372036854775807L) {
                windowStartTimeMs = -9223372036854775807L;
            } else {
                windowStartTimeMs = MediaUtil.nowUnixTimeMs(window.epochOffsetMs) - window.startTimeMs - player.getContentPosition();
            }
        }

        return windowStartTimeMs;
    }

    @Override
    public void seekBack() {
        PlayerEngine player = ((PlayerEngine) this);
        player.verifyThread();
        // The back increment is negated so seekRelative moves earlier; reasons 11 here and 12 in
        // seekForward tell the two directions apart.
        seekRelative(-player.seekBackIncrementMs, 11);
    }

    @Override
    public void seekForward() {
        PlayerEngine player = ((PlayerEngine) this);
        player.verifyThread();
        seekRelative(player.seekForwardIncrementMs, 12);
    }

    /**
     * The target is clamped to the duration when it is known, and to 0 from below: position 3000
     * with offset -5000 gives 0, and 58000 plus 15000 with duration 60000 gives 60000. An unset
     * duration leaves no upper bound.
     */
    public void seekRelative(long offset, int repositionReason) {
        PlayerEngine player = ((PlayerEngine) this);
        long defaultPosition = player.getCurrentPosition() + offset;
        long duration = player.getDuration();
        if (duration != -9223372036854775807L) {
            defaultPosition = Math.min(defaultPosition, duration);
        }
        seekToWindowWithOffset(Math.max(defaultPosition, 0), repositionReason);
    }

    public abstract void validateMessage(com.google.crypto.tink.shaded.protobuf.MessageLite message) throws GeneralSecurityException;

    @Override
    public void seekTo(long positionMs, int mediaItemIndex) {
        seekToWindow(positionMs, mediaItemIndex, false);
    }

    public abstract void setPlaybackParameters(LoudnessController playbackParameters);

    public abstract com.google.crypto.tink.shaded.protobuf.MessageLite prepareMessage(com.google.crypto.tink.shaded.protobuf.MessageLite message);

    public abstract com.google.crypto.tink.shaded.protobuf.MessageLite parseMessage(com.google.crypto.tink.shaded.protobuf.ByteString byteString) throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

    public abstract FlagSet getSyncFlags();

    public abstract FlagSet getAsyncFlags();

    @Override
    public Recorder getRecorder() {
        throw null;
    }

    public Map getEmptyMap() {
        return Collections.EMPTY_MAP;
    }

    /**
     * True only when all three hold: playback state 3, playWhenReady set, and suppression reason
     * 0.
     */
    @Override
    public boolean isPlaying() {
        PlayerEngine player = ((PlayerEngine) this);
        return player.getPlaybackState() == 3 && player.getPlayWhenReady() && player.getSuppressionReason() == 0;
    }

    @Override
    public boolean isCurrentLive() {
        PlayerEngine player = ((PlayerEngine) this);
        PlaybackTimeline timeline = player.getTimeline();
        return !timeline.isEmpty() && timeline.getWindow(player.getCurrentItemIndex(), (TimelineWindow) this.target).isLive();
    }

    @Override
    public boolean isCurrentSeekable() {
        PlayerEngine player = ((PlayerEngine) this);
        PlaybackTimeline timeline = player.getTimeline();
        return !timeline.isEmpty() && timeline.getWindow(player.getCurrentItemIndex(), (TimelineWindow) this.target).seekable;
    }

    @Override
    public boolean isCurrentDynamic() {
        PlayerEngine player = ((PlayerEngine) this);
        PlaybackTimeline timeline = player.getTimeline();
        return !timeline.isEmpty() && timeline.getWindow(player.getCurrentItemIndex(), (TimelineWindow) this.target).dynamic;
    }

    @Override
    public int getEntryCount() {
        return ((PlayerEngine) this).getTimeline().getWindowCount();
    }

    @Override
    public int getBufferedPercentage() {
        // Without command 16 the result is 0, whatever the positions are.
        if (!isCommandAvailable(16)) {
            return 0;
        }
        PlayerEngine player = ((PlayerEngine) this);
        long bufferedPosition = player.getBufferedPosition();
        long duration = player.getDuration();
        if (bufferedPosition != -9223372036854775807L && duration != -9223372036854775807L) {
            // If either value is unset the result is 0. A zero duration returns 100 before
            // MediaUtil.percent is called, so percent never gets a zero divisor.
            if (duration == 0L) {
                return 100;
            }
            return MediaUtil.constrain(MediaUtil.percent(bufferedPosition, duration), 0, 100);
        }
        return 0;
    }

    @Override
    public MediaItem getCurrentEntry() {
        PlayerEngine player = ((PlayerEngine) this);
        PlaybackTimeline timeline = player.getTimeline();
        // Null for an empty timeline, otherwise the media entry of the current window.
        return timeline.isEmpty()
            ? null
            : timeline.getWindow(player.getCurrentItemIndex(), (TimelineWindow) this.target).mediaEntry;
    }

    /**
     * target must be a ServiceContainer here; checkInitialized runs on its component before
     * release is called on it.
     */
    public void releaseTarget() {
        ServiceComponent listeners = ((ServiceContainer) this.target).component;
        ServiceContainer.checkInitialized(listeners);
        listeners.release();
    }

    @Override
    public long getItemDuration() {
        PlayerEngine player = ((PlayerEngine) this);
        PlaybackTimeline timeline = player.getTimeline();
        // The window duration is held in microseconds and converted with MediaUtil.usToMs; an
        // empty timeline returns the unset marker instead.
        return timeline.isEmpty()
            ? -9223372036854775807L
            : MediaUtil.usToMs(timeline.getWindow(player.getCurrentItemIndex(), (TimelineWindow) target).durationUs);
    }
}
