/*
 * Owns one MediaPlayer and moves it through the play-now queue. Start intents and bound screens
 * call the controls, queue lookups and edits are posted to a single worker HandlerThread, and each
 * result is posted back to the main thread before play, stop or a callback runs. The fields state,
 * currentItem, prepared and the player form the shared state, and every state change goes through
 * notifyState, which also fans out to the listeners. play releases the previous player, requests
 * audio focus, picks a local file or a URL and prepares asynchronously; onPrepared then starts the
 * song and the progress ticks, and onCompletion chains into skip. A delayed foregroundCheck,
 * rearmed by the controls and cancelled by binding, drops the notification and ends the service
 * once it is idle and nobody is bound.
 */
package com.bridato.syncdrive.android.ui.musicplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTask;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.musicplayer.MusicPlayerListener;
import com.bridato.syncdrive.android.model.musicplayer.MusicPlayerListener.State;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.PlayNowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Plays the songs of the "play now" queue. Screens start it with one of the ACTION_* intents and
 * bind to it (see {@link LocalBinder}) to drive the controls and to listen to the player.
 * <p>
 * The queue itself lives in {@link PlayNowHandler}'s table; its lookups run on a worker thread,
 * while the MediaPlayer and every listener callback stay on the main thread. A song with a local
 * file plays from it, any other one streams from its download URL. While a song plays the service
 * stays in the foreground with an ongoing notification that opens {@link PlayNowActivity}.
 */
public class MusicService extends InjectedService implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "MusicService";

    /**
     * Actions handled by onStartCommand. An intent with any other action, or with none, only
     * schedules the idle check, and only when nothing plays or prepares.
     */
    public static final String ACTION_PLAY_SONG_BY_HASHCODE = "com.bridato.syncdrive.android.ui.musicplayer.action.PLAY_SONG_BY_HASHCODE";
    public static final String ACTION_STOP = "com.bridato.syncdrive.android.ui.musicplayer.action.STOP";
    public static final String ACTION_REMOVE_SONG_ITEMS = "com.bridato.syncdrive.android.ui.musicplayer.action.REMOVE_SONG_ITEMS";
    public static final String ACTION_PLAY_THIS_SONG_ONLY = "com.bridato.syncdrive.android.ui.musicplayer.action.PLAY_THIS_SONG_ONLY";
    public static final String ACTION_PLAY_QUEUE_FROM_START = "com.bridato.syncdrive.android.ui.musicplayer.action.PLAY_QUEUE_FROM_START";
    public static final String ACTION_ADD_TO_PLAY_NOW_QUEUE = "com.bridato.syncdrive.android.ui.musicplayer.action.ADD_TO_PLAY_NOW_QUEUE";
    /**
     * Sent by {@link MusicIntentReceiver} when the audio output goes away (headphones pulled).
     * Explicit intents only, so the manifest's filter does not list it.
     */
    public static final String ACTION_PAUSE = "com.bridato.syncdrive.android.ui.musicplayer.action.PAUSE";

    /**
     * Extras read by onStartCommand. The play-now hash code travels as a String, the removal list
     * as an ArrayList<Integer> of hash codes, and the song as a Serializable SongDescriptionItem.
     */
    public static final String EXTRA_PLAY_NOW_HASH_CODE = "playNowHashCode";
    public static final String EXTRA_SONG_ITEMS_HASHCODES = "song_items_hashcodes";
    public static final String EXTRA_SONG_DESCRIPTION_ITEM = "songDescriptionItem";

    /**
     * Preference keys for shuffle and loop. They are read once in onCreate and written on every
     * toggle, so both modes carry over to the next start of the service.
     */
    static final String PREF_SHUFFLE = "music_player_shuffle";
    static final String PREF_LOOP = "music_player_loop";

    /**
     * One id serves both startForeground and the plain notify fallback, so the cancel in
     * leaveForeground removes either.
     */
    private static final int NOTIFICATION_ID = 7;
    private static final String CHANNEL_ID = "music_player";
    /** How often listeners hear the position while a song plays. */
    private static final int PROGRESS_INTERVAL_MS = 500;
    /** How long the service waits, once idle and unbound, before it leaves. */
    private static final int FOREGROUND_CHECK_DELAY_MS = 5000;
    /** Rewinding within this much of the start goes to the previous song instead. */
    private static final int RESTART_THRESHOLD_MS = 3000;
    /** Songs kept for {@link #getRecentlyPlayed()}. */
    private static final int RECENTLY_PLAYED_MAX = 20;
    /**
     * Volume for both channels while another app holds focus with ducking allowed. Full volume
     * (1f) comes back on focus gain or on resume.
     */
    private static final float DUCK_VOLUME = 0.2f;

    @Inject
    Log mLog;
    @Inject
    ApiConfigManager mApiConfigManager;
    /**
     * get() is called only inside worker tasks, so each queue query or edit obtains its handler on
     * the worker thread at the moment it runs.
     */
    @Inject
    Provider<PlayNowHandler> mPlayNowHandlerProvider;
    @Inject
    PreferencesEndPoint mPreferences;
    @Inject
    NotificationManager mNotificationManager;

    private final IBinder binder = new LocalBinder();
    /**
     * CopyOnWriteArrayList lets a listener add or remove itself from inside a callback without
     * breaking the loops that iterate this list.
     */
    private final List<MusicPlayerListener> listeners = new CopyOnWriteArrayList<MusicPlayerListener>();
    /**
     * Latest first, no duplicates, at most RECENTLY_PLAYED_MAX entries. Every access synchronizes
     * on the list itself because getRecentlyPlayed is public and copies it.
     */
    private final LinkedList<PlayNowDescriptionItem> recentlyPlayed = new LinkedList<PlayNowDescriptionItem>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The worker thread and its handler exist from onCreate until onDestroy quits the thread.
     */
    private HandlerThread workerThread;
    private Handler worker;

    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Volatile so that reads on other threads, such as bound clients calling getState or
     * getCurrentItem, see the latest value.
     */
    private volatile State state = State.Stopped;
    private volatile PlayNowDescriptionItem currentItem;
    /**
     * True only between onPrepared and the next releasePlayer. Position queries, seeks, pauses and
     * volume changes on the player are made only while it is true.
     */
    private boolean prepared;
    private boolean shuffle;
    private boolean loop;
    /** Playback was paused by a transient loss of audio focus and resumes when focus comes back. */
    private boolean resumeOnFocusGain;
    /**
     * Records that enterForeground ran, so leaveForeground stops the foreground and cancels the
     * notification only once.
     */
    private boolean inForeground;
    /**
     * Grows with each onBind or onRebind and drops to zero in onUnbind. foregroundCheck stops the
     * service only when it is zero.
     */
    private int boundClients;

    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * Reposts itself every PROGRESS_INTERVAL_MS while the state is Playing and the player is
     * prepared. The first tick that finds any other state ends the chain, and releasePlayer and
     * pause also remove a pending tick, so at most one chain runs.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing && mediaPlayer != null && prepared) {
                int position = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                for (MusicPlayerListener listener : listeners) {
                    listener.onPlayProgressChanged(currentItem, position, duration);
                }
                mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    /**
     * Posted by scheduleForegroundCheck(true) after FOREGROUND_CHECK_DELAY_MS. If the state is
     * Playing or Preparing by then, it does nothing. Otherwise the notification goes away, and the
     * service stops itself once no client is bound and no listener is left. Example: a screen
     * pauses and unbinds, and 5000 ms later the service ends.
     */
    private final Runnable foregroundCheck = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing || state == State.Preparing) {
                return;
            }
            leaveForeground();
            // Nobody shows the player and nothing plays: the service is no longer needed.
            if (boundClients == 0 && listeners.isEmpty()) {
                mLog.debug(TAG, "foreground check: idle and unbound, stopping");
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Queue lookups run on this thread. Its looper exists only after start(), so start must
        // precede building the Handler on it.
        workerThread = new HandlerThread(TAG);
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        // Shuffle and loop are restored here, before the first start intent is handled.
        shuffle = mPreferences.getBoolean(PREF_SHUFFLE);
        loop = mPreferences.getBoolean(PREF_LOOP);
        mLog.debug(TAG, "onCreate shuffle=%b loop=%b", shuffle, loop);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action and falls through to the final branch.
        String action = intent != null ? intent.getAction() : null;
        mLog.debug(TAG, "onStartCommand(%s)", action);
        if (ACTION_PLAY_SONG_BY_HASHCODE.equals(action)) {
            final String hashCode = intent.getStringExtra(EXTRA_PLAY_NOW_HASH_CODE);
            // An empty or missing hash code is ignored, and no idle check is armed for it.
            if (!TextUtils.isEmpty(hashCode)) {
                // Passing true means a hash code that matches no queue entry stops the player.
                lookUpAndPlay(new Lookup() {
                    @Override
                    public PlayNowDescriptionItem find(PlayNowHandler handler) {
                        return handler.getPlayNowDescriptionItem(hashCode);
                    }
                }, true);
            }
        } else if (ACTION_PLAY_QUEUE_FROM_START.equals(action)) {
            lookUpAndPlay(new Lookup() {
                @Override
                public PlayNowDescriptionItem find(PlayNowHandler handler) {
                    return handler.getFirstOrLastSong(true);
                }
            }, true);
        } else if (ACTION_PLAY_THIS_SONG_ONLY.equals(action) || ACTION_ADD_TO_PLAY_NOW_QUEUE.equals(action)) {
            // The extra must be a SongDescriptionItem; anything else, or none, is dropped
            // silently. Both actions share this path, and only the flag passed to queueSong tells
            // them apart.
            Object extra = intent.getSerializableExtra(EXTRA_SONG_DESCRIPTION_ITEM);
            if (extra instanceof SongDescriptionItem) {
                queueSong((SongDescriptionItem) extra, ACTION_PLAY_THIS_SONG_ONLY.equals(action));
            }
        } else if (ACTION_REMOVE_SONG_ITEMS.equals(action)) {
            // The codes may belong to queue entries or to their songs, because removeSongs checks
            // both for the current song.
            ArrayList<Integer> hashCodes = intent.getIntegerArrayListExtra(EXTRA_SONG_ITEMS_HASHCODES);
            if (hashCodes != null && !hashCodes.isEmpty()) {
                removeSongs(hashCodes);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a Playing song is paused. In any other state the intent just rearms the idle
            // check, so a service running in the background can still leave.
            if (state == State.Playing) {
                pause(false);
            }
            scheduleForegroundCheck(true);
        } else if (ACTION_STOP.equals(action)) {
            // stopSelf ends the started state at once, but Android keeps the service alive while
            // screens remain bound to it.
            stop();
            stopSelf();
        } else if (state != State.Playing && state != State.Preparing) {
            // Started only to be bound: leaves on its own once nobody uses it.
            scheduleForegroundCheck(true);
        }
        // START_NOT_STICKY means a killed process does not restart the service, so playback never
        // resumes by itself.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind cancels a pending idle check, so a screen that opens the player keeps the
        // service alive even while it is paused.
        boundClients++;
        scheduleForegroundCheck(false);
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        boundClients++;
        scheduleForegroundCheck(false);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Android calls onUnbind only after every client has unbound, so the count is zeroed
        // rather than decremented. Returning true routes later binds through onRebind.
        boundClients = 0;
        scheduleForegroundCheck(true);
        return true;
    }

    @Override
    public void onDestroy() {
        mLog.debug(TAG, "onDestroy");
        // Drops pending progress ticks, idle checks and worker results already posted to the main
        // thread before the player is released.
        mainHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        abandonAudioFocus();
        leaveForeground();
        if (workerThread != null) {
            // quit discards worker tasks that have not started yet.
            workerThread.quit();
        }
        listeners.clear();
        super.onDestroy();
    }

    // ---- listeners ------------------------------------------------------------------------

    public void addListener(MusicPlayerListener listener) {
        // Null and duplicate registrations are ignored, so each listener hears every event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(MusicPlayerListener listener) {
        listeners.remove(listener);
    }

    // ---- state ----------------------------------------------------------------------------

    public State getState() {
        return state;
    }

    public PlayNowDescriptionItem getCurrentItem() {
        return currentItem;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public boolean isLoop() {
        return loop;
    }

    /**
     * The songs played since the service started, the latest first, each once.
     */
    public List<PlayNowDescriptionItem> getRecentlyPlayed() {
        // The copy is taken under the lock and returned unmodifiable, so callers can iterate it
        // while the service keeps updating the live list.
        synchronized (recentlyPlayed) {
            return Collections.unmodifiableList(new ArrayList<PlayNowDescriptionItem>(recentlyPlayed));
        }
    }

    // ---- controls -------------------------------------------------------------------------

    public void toggleShuffle() {
        // The new mode is saved at once and announced as ShuffleStatusChanged. notifyState passes
        // that to listeners without storing it in state.
        shuffle = !shuffle;
        mPreferences.putBoolean(PREF_SHUFFLE, shuffle);
        notifyState(State.ShuffleStatusChanged);
    }

    public void toggleLoop() {
        loop = !loop;
        mPreferences.putBoolean(PREF_LOOP, loop);
        notifyState(State.LoopStatusChanged);
    }

    /**
     * Pauses a playing song, resumes a paused one, or starts the queue when nothing is loaded.
     * A pause the user asked for is not undone when audio focus comes back.
     */
    public void togglePlayback(boolean fromUser) {
        // The order of checks matters. Playing pauses. Paused resumes only if a prepared player
        // still exists; otherwise it falls through and replays currentItem from the start.
        // Preparing cancels. With no current item, the queue is asked for
        // getFirstOrLastSong(true), and the player stops if that returns nothing.
        if (state == State.Playing) {
            pause(fromUser);
        } else if (state == State.Paused && mediaPlayer != null && prepared) {
            resume();
        } else if (state == State.Preparing) {
            // A second press while buffering cancels the start.
            stop();
        } else if (currentItem != null) {
            play(currentItem);
        } else {
            lookUpAndPlay(new Lookup() {
                @Override
                public PlayNowDescriptionItem find(PlayNowHandler handler) {
                    return handler.getFirstOrLastSong(true);
                }
            }, true);
        }
    }

    public void seekTo(int positionMs) {
        // Negative positions are clamped to 0 for the player. Listeners hear the new position
        // right away instead of at the next progress tick.
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(Math.max(0, positionMs));
            if (currentItem != null) {
                for (MusicPlayerListener listener : listeners) {
                    listener.onPlayProgressChanged(currentItem, positionMs, mediaPlayer.getDuration());
                }
            }
        }
    }

    /**
     * Goes to the next song of the queue (in shuffle order when shuffle is on). At the end of the
     * queue it starts over when loop is on, or when the user asked for the skip; a song that ends
     * by itself then stops the player. The callback, if any, hears the song chosen (a list of one
     * item) or an error when the queue has none.
     */
    public void skip(final PlayNowTask.PlayNowTaskCallback callback, final boolean fromUser) {
        // The current item, shuffle and the wrap decision are captured on the calling thread, so
        // the worker uses the values from the moment of the skip.
        final PlayNowDescriptionItem from = currentItem;
        final boolean shuffleOn = shuffle;
        final boolean wrap = loop || fromUser;
        worker.post(new Runnable() {
            @Override
            public void run() {
                PlayNowHandler handler = mPlayNowHandlerProvider.get();
                PlayNowDescriptionItem next = handler.getNextSong(from, shuffleOn);
                // A null result, or the very song the skip started from, is treated as the end of
                // the queue and falls back to getFirstOrLastSong(true) when wrap is set. Example:
                // on the last song with loop off, a song that ends by itself finds null with wrap
                // false, so the player stops; a user skip from the same spot wraps instead.
                if ((next == null || next.equals(from)) && wrap) {
                    next = handler.getFirstOrLastSong(true);
                }
                final PlayNowDescriptionItem chosen = next;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback hears the choice before playback starts. A null choice
                        // reaches it as onError.
                        deliver(callback, chosen);
                        // With a single-song queue and wrap off, chosen equals from, so the player
                        // stops instead of repeating the song. With wrap on, the same song plays
                        // again.
                        if (chosen == null || (chosen.equals(from) && !wrap)) {
                            stop();
                        } else {
                            play(chosen);
                        }
                    }
                });
            }
        });
    }

    /**
     * Back to the start of the song; within the first seconds of it, to the previous song.
     */
    public void rewind(boolean fromUser) {
        // Past RESTART_THRESHOLD_MS the song restarts. Example: at 5000 ms it seeks to 0, while at
        // 2000 ms it asks the queue for the previous song. A user rewind from Paused also resumes
        // playback.
        if (mediaPlayer != null && prepared && mediaPlayer.getCurrentPosition() > RESTART_THRESHOLD_MS) {
            seekTo(0);
            if (fromUser && state == State.Paused) {
                resume();
            }
            return;
        }
        final PlayNowDescriptionItem from = currentItem;
        final boolean shuffleOn = shuffle;
        worker.post(new Runnable() {
            @Override
            public void run() {
                PlayNowHandler handler = mPlayNowHandlerProvider.get();
                PlayNowDescriptionItem previous = handler.getPreviousSong(from, shuffleOn);
                // Without loop, a null result leaves chosen null, and the current song restarts
                // below.
                if (previous == null && loop) {
                    previous = handler.getFirstOrLastSong(false);
                }
                final PlayNowDescriptionItem chosen = previous;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When there is no other song to go to, the current one restarts from 0.
                        // seekTo ignores the call when no prepared player exists.
                        if (chosen != null && !chosen.equals(from)) {
                            play(chosen);
                        } else {
                            seekTo(0);
                        }
                    }
                });
            }
        });
    }

    /**
     * With false, cancels a pending check (a screen shows the player again). With true, checks
     * after a short delay whether anything still plays: if not, the service leaves the foreground,
     * and stops once no screen is bound.
     */
    public void scheduleForegroundCheck(boolean schedule) {
        // Removing the runnable first keeps at most one check pending, and every call restarts the
        // full delay.
        mainHandler.removeCallbacks(foregroundCheck);
        if (schedule) {
            mainHandler.postDelayed(foregroundCheck, FOREGROUND_CHECK_DELAY_MS);
        }
    }

    // ---- queue ----------------------------------------------------------------------------

    private interface Lookup {
        /**
         * Runs on the worker thread with a handler from the provider. The item it returns is
         * played on the main thread.
         */
        PlayNowDescriptionItem find(PlayNowHandler handler);
    }

    /**
     * With stopIfMissing set, a null result stops the player, which also arms the idle check.
     * Every caller here passes true.
     */
    private void lookUpAndPlay(final Lookup lookup, final boolean stopIfMissing) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                final PlayNowDescriptionItem item = lookup.find(mPlayNowHandlerProvider.get());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (item != null) {
                            play(item);
                        } else if (stopIfMissing) {
                            mLog.debug(TAG, "nothing to play");
                            stop();
                        }
                    }
                });
            }
        });
    }

    /**
     * Adds the song to the queue. Playing "this song only" first empties the queue and plays the
     * song; adding to the queue plays it only when the player is idle.
     */
    private void queueSong(final SongDescriptionItem song, final boolean onlyThisSong) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                PlayNowHandler handler = mPlayNowHandlerProvider.get();
                // For play-this-song-only, every queued entry is removed by its hash code before
                // the song is added.
                if (onlyThisSong) {
                    List<PlayNowDescriptionItem> all = handler.getAllPlayNowItems();
                    if (all != null && !all.isEmpty()) {
                        ArrayList<Integer> hashCodes = new ArrayList<Integer>(all.size());
                        for (PlayNowDescriptionItem item : all) {
                            hashCodes.add(item.hashCode());
                        }
                        handler.removeSongsFromPlayNow(hashCodes);
                    }
                }
                // addToPlayNow gives back the queue entry to play, or null when the song was not
                // added. Either result is handled on the main thread.
                final PlayNowDescriptionItem added = handler.addToPlayNow(song);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (added == null) {
                            mLog.warning(TAG, "song not added to play now: %s", song.getTitle());
                        } else if (onlyThisSong || (state != State.Playing && state != State.Preparing)) {
                            play(added);
                        }
                    }
                });
            }
        });
    }

    private void removeSongs(final ArrayList<Integer> hashCodes) {
        // The test uses currentItem at call time. A code matching either the queue entry or its
        // song counts as removing the current song.
        final PlayNowDescriptionItem playing = currentItem;
        final boolean currentRemoved = playing != null
                && (hashCodes.contains(playing.hashCode())
                        || (playing.getSongDescriptionItem() != null
                                && hashCodes.contains(playing.getSongDescriptionItem().hashCode())));
        // The queue edit runs on the worker. The recent list and the current song are updated on
        // the calling thread without waiting for it.
        worker.post(new Runnable() {
            @Override
            public void run() {
                int removed = mPlayNowHandlerProvider.get().removeSongsFromPlayNow(hashCodes);
                mLog.debug(TAG, "removed %d songs from play now", removed);
            }
        });
        synchronized (recentlyPlayed) {
            for (java.util.Iterator<PlayNowDescriptionItem> it = recentlyPlayed.iterator(); it.hasNext();) {
                PlayNowDescriptionItem item = it.next();
                // Recent entries are matched on the queue entry's own hash code.
                if (hashCodes.contains(item.hashCode())) {
                    it.remove();
                }
            }
        }
        // Removing the playing song stops the player and reports Stopped first. currentItem is
        // then cleared, and listeners hear a null item.
        if (currentRemoved) {
            stop();
            currentItem = null;
            for (MusicPlayerListener listener : listeners) {
                listener.onPlayNowItemChanged(null);
            }
        }
    }

    /**
     * An absent or cancelled callback gets nothing. Otherwise success carries a one-item list, and
     * a missing song is reported through onError(null).
     */
    private void deliver(PlayNowTask.PlayNowTaskCallback callback, PlayNowDescriptionItem item) {
        if (callback == null || callback.isCancelled()) {
            return;
        }
        if (item != null) {
            List<PlayNowDescriptionItem> result = new ArrayList<PlayNowDescriptionItem>(1);
            result.add(item);
            callback.onSuccess(result);
        } else {
            callback.onError(null);
        }
    }

    // ---- player ---------------------------------------------------------------------------

    private void play(PlayNowDescriptionItem item) {
        // An entry without a song returns before anything changes, so any song already playing
        // keeps playing.
        SongDescriptionItem song = item.getSongDescriptionItem();
        if (song == null) {
            mLog.warning(TAG, "play: no song in %s", item);
            return;
        }
        // Releasing first cancels pending progress ticks. The item becomes current and joins the
        // recent list even if focus is refused below.
        releasePlayer();
        setCurrentItem(item);
        if (!requestAudioFocus()) {
            mLog.warning(TAG, "audio focus refused");
            notifyState(State.Stopped);
            return;
        }
        // A fresh player is built for every song. The partial wake lock keeps the CPU running
        // during playback with the screen off.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            String localPath = song.getLocalFilePath();
            // A local path is used only when it names an existing regular file. Otherwise the song
            // streams from its download URL, and with neither source the exception below ends the
            // attempt.
            if (!TextUtils.isEmpty(localPath) && new File(localPath).isFile()) {
                mediaPlayer.setDataSource(localPath);
            } else {
                String url = song.getDownloadUrl(mApiConfigManager);
                if (TextUtils.isEmpty(url)) {
                    throw new IllegalStateException("no source for " + song.getTitle());
                }
                mediaPlayer.setDataSource(url);
            }
            // Listeners hear Preparing and the notification goes up before prepareAsync, so a slow
            // stream already shows as loading. onPrepared or onError follows later.
            notifyState(State.Preparing);
            enterForeground(song);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            mLog.error(TAG, "play(%s) failed: %s", song.getTitle(), e);
            releasePlayer();
            notifyState(State.Stopped);
            scheduleForegroundCheck(true);
        }
    }

    private void setCurrentItem(PlayNowDescriptionItem item) {
        currentItem = item;
        // Replaying a song moves it to the front instead of adding a second copy. Example: [B, A]
        // becomes [A, B] when A plays. A 21st distinct song drops the oldest.
        synchronized (recentlyPlayed) {
            recentlyPlayed.remove(item);
            recentlyPlayed.addFirst(item);
            while (recentlyPlayed.size() > RECENTLY_PLAYED_MAX) {
                recentlyPlayed.removeLast();
            }
        }
        for (MusicPlayerListener listener : listeners) {
            listener.onPlayNowItemChanged(item);
        }
    }

    private void pause(boolean fromUser) {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // pause clears this flag, so the transient-loss branch of onAudioFocusChange must set it
        // after calling pause.
        resumeOnFocusGain = false;
        mainHandler.removeCallbacks(progressRunnable);
        notifyState(State.Paused);
        // A user pause gives up audio focus, so no later focus gain restarts the song. A pause on
        // transient loss keeps the focus request registered.
        if (fromUser) {
            abandonAudioFocus();
        }
        // The notification goes away on pause. A binding or the idle check then decides whether
        // the service stays.
        leaveForeground();
        scheduleForegroundCheck(true);
    }

    private void resume() {
        if (mediaPlayer == null || !prepared) {
            return;
        }
        // Without focus, the song stays paused and the state does not change.
        if (!requestAudioFocus()) {
            return;
        }
        // Full volume undoes any ducking left over from before the pause.
        mediaPlayer.setVolume(1f, 1f);
        mediaPlayer.start();
        scheduleForegroundCheck(false);
        if (currentItem != null) {
            enterForeground(currentItem.getSongDescriptionItem());
        }
        notifyState(State.Playing);
        mainHandler.post(progressRunnable);
    }

    private void stop() {
        releasePlayer();
        abandonAudioFocus();
        // Clearing the flag prevents a later focus gain from resuming anything.
        resumeOnFocusGain = false;
        notifyState(State.Stopped);
        leaveForeground();
        scheduleForegroundCheck(true);
    }

    private void releasePlayer() {
        mainHandler.removeCallbacks(progressRunnable);
        prepared = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
            } catch (IllegalStateException e) {
                // released or in error: release anyway
            }
            mediaPlayer.release();
            // A null player is what every guard in this class checks to mean that no player
            // exists.
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has already been replaced are ignored.
        if (mp != mediaPlayer) {
            return;
        }
        prepared = true;
        mp.start();
        notifyState(State.Playing);
        // Starts the progress chain at once; the runnable reposts itself from then on.
        mainHandler.post(progressRunnable);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        mainHandler.removeCallbacks(progressRunnable);
        // A song that ends by itself skips with fromUser false, so the queue wraps only when loop
        // is on. No callback listens.
        skip(null, false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mLog.error(TAG, "MediaPlayer error what=%d extra=%d", what, extra);
        // An error from a replaced player is only logged, and the current one keeps playing.
        if (mp == mediaPlayer) {
            releasePlayer();
            notifyState(State.Stopped);
            leaveForeground();
            scheduleForegroundCheck(true);
        }
        // handled: no completion call follows
        return true;
    }

    // ---- audio focus ----------------------------------------------------------------------

    private boolean requestAudioFocus() {
        // Without an AudioManager, focus counts as granted. Otherwise only
        // AUDIOFOCUS_REQUEST_GRANTED is accepted.
        return audioManager == null || audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // When focus comes back, volume returns to full after any ducking, and a song paused
            // by a transient loss resumes. The flag is cleared either way.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer != null && prepared) {
                    mediaPlayer.setVolume(1f, 1f);
                    if (resumeOnFocusGain && state == State.Paused) {
                        resume();
                    }
                }
                resumeOnFocusGain = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss pauses as if the user had, which also abandons focus, so
                // nothing resumes automatically.
                if (state == State.Playing) {
                    pause(true);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (state == State.Playing) {
                    // The flag is set after pause, because pause clears it. Example: an incoming
                    // call pauses the song, and when the call ends and focus returns the song
                    // continues.
                    pause(false);
                    resumeOnFocusGain = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking only lowers the volume to DUCK_VOLUME; the state stays Playing.
                if (mediaPlayer != null && prepared) {
                    mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                }
                break;
            default:
                break;
        }
    }

    // ---- notification ---------------------------------------------------------------------

    private void enterForeground(SongDescriptionItem song) {
        // Called when preparing and again on resume; each call replaces the notification with the
        // current song's title.
        Notification notification = buildNotification(song);
        try {
            startForeground(NOTIFICATION_ID, notification);
        } catch (RuntimeException e) {
            // Refused (no foreground type granted): the notification is still shown.
            mLog.warning(TAG, "startForeground refused: %s", e);
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
        // Set even after the fallback, so leaveForeground still cancels the plain notification.
        inForeground = true;
    }

    private void leaveForeground() {
        if (inForeground) {
            // stopForeground(true) removes a foreground notification, and the explicit cancel also
            // covers the one posted by the fallback.
            stopForeground(true);
            mNotificationManager.cancel(NOTIFICATION_ID);
            inForeground = false;
        }
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification(SongDescriptionItem song) {
        // A service has no task of its own, so NEW_TASK is needed to start the activity.
        // SINGLE_TOP reuses a PlayNowActivity already on top instead of stacking a copy.
        Intent open = new Intent(this, PlayNowActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Newer Android versions require a mutability flag on a PendingIntent. UPDATE_CURRENT
        // keeps a single PendingIntent for request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later require a channel. It is created once with low importance, so
            // the ongoing notification makes no sound.
            if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.section_title_music), NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // A missing or empty displayed title falls back to the section name.
        String title = song != null ? song.getDisplayedTitle() : null;
        return builder.setSmallIcon(R.drawable.cloud_statusbar_oval)
                .setContentTitle(TextUtils.isEmpty(title) ? getString(R.string.section_title_music) : title)
                .setContentText(getString(R.string.section_title_music))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void notifyState(State newState) {
        // Shuffle and loop changes are events only. They reach listeners but leave state as it
        // was, so the checks for Playing or Paused keep working.
        if (newState != State.ShuffleStatusChanged && newState != State.LoopStatusChanged) {
            state = newState;
        }
        for (MusicPlayerListener listener : listeners) {
            listener.onPlayerStateChanged(newState);
        }
    }
}
