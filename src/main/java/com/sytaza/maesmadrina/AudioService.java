/*
 * Plays one Playlist at a time. Start intents arrive in onStartCommand, and onPlay and startTrack
 * pick a source and create a fresh MediaPlayer for each track. The source is an asset, a file
 * cached in the "audio_cache.dat" map, or the URL itself. The player's prepared, completion and
 * error callbacks move the state on, and every change of state, text, position or track goes out
 * as a local broadcast. A static instance lets the playlist manager hand over lists it loaded or
 * expanded on its worker thread; those hand-overs are posted to the main-thread handler.
 */
package com.sytaza.maesmadrina;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Activities bind it for its getters and
 * send it the play, pause, stop, prev and next actions as start intents. Every change goes out as a
 * local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    // actions
    public static final String ACTION_START = "com.example.audioapp.audio.action.START";
    public static final String ACTION_PLAY = "com.example.audioapp.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.example.audioapp.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.example.audioapp.audio.action.STOP";
    public static final String ACTION_PREV = "com.example.audioapp.audio.action.PREV";
    public static final String ACTION_NEXT = "com.example.audioapp.audio.action.NEXT";

    // broadcasts
    public static final String BROADCAST_STATE_CHANGED = "com.example.audioapp.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.example.audioapp.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.example.audioapp.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.example.audioapp.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.example.audioapp.broadcast.ERROR";

    // extras
    public static final String EXTRA_TRACK_INDEX = "com.example.audioapp.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.audioapp.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.example.audioapp.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.example.audioapp.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.example.audioapp.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.audioapp.extra.ERROR_MESSAGE";

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * The running service, for the playlist manager's static calls; null while none runs.
     */
    private static volatile AudioService instance;

    /**
     * Where the next track starts, in milliseconds; used once, then reset to 0.
     */
    public int startPosition;
    /**
     * Set by a pause: a later PLAY of the paused track resumes it instead of starting it again.
     */
    private boolean continuePlayback;
    /**
     * The list being played; startTrack sets its current index, and setState copies the service's
     * state into it.
     */
    private Playlist playlist;
    /**
     * A new MediaPlayer for each track; callbacks from a replaced player are ignored by comparing
     * them with this field.
     */
    private MediaPlayer player;
    /**
     * Set in onPrepared and cleared by releasePlayer; together with player it makes up hasTrack,
     * which guards the calls that need a prepared player.
     */
    private boolean prepared;
    /**
     * True only while the current track comes from its URL rather than an asset or a cached file.
     */
    private boolean streaming;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private String nowPlayingText = "";
    /**
     * A PLAY request for a list this service does not hold waits here until the list is loaded.
     */
    private String pendingPlaylistId;
    /**
     * -1 means the list's current track, or the first, as in onPlay.
     */
    private int pendingTrackIndex = -1;
    /**
     * Bound to the main looper, so work posted from the manager's thread runs on the thread that
     * handles start intents.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        this.handler = new Handler(Looper.getMainLooper());
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        // Set here and cleared in onDestroy only by this same instance, so an older service being
        // destroyed does not clear a newer one.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                this.onPlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                this.pause();
            } else if (ACTION_STOP.equals(action)) {
                this.stop();
            } else if (ACTION_PREV.equals(action)) {
                if (this.playlist != null) {
                    // previous answers -1 when there is no track to go to, and then nothing
                    // changes.
                    int index = this.playlist.previous();
                    if (index != -1) {
                        this.startTrack(index);
                    }
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (this.playlist != null) {
                    int index = this.playlist.next(Playlist.ChangeReason.MANUAL);
                    if (index != -1) {
                        this.startTrack(index);
                    }
                }
            }
        }
        // The system does not recreate the service after killing it, so playback does not start
        // again by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        this.releasePlayer();
        super.onDestroy();
    }

    /**
     * Called by the playlist manager, on its worker thread, after it loaded a list. A PLAY waiting
     * for this list plays now; a service holding the same list takes the loaded one.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // instance is read once, since the main thread may change it meanwhile.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // Posted to the main looper, so the playlist, the pending fields and the player are
            // touched only on the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Example: a PLAY for list "B" while "A" is held stores "B" and its index;
                    // when "B" arrives, it becomes the playlist and that index starts.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        int index = service.pendingTrackIndex;
                        service.pendingPlaylistId = null;
                        service.pendingTrackIndex = -1;
                        service.playlist = playlist;
                        service.startTrack(index);
                    } else if (playlist.isSame(service.playlist)) {
                        service.takePlaylist(playlist);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist manager, on its worker thread, with the list it expanded, before it
     * publishes the expanded list. A service holding that list takes the new one from the
     * manager's PLAYLIST_EXPANDED broadcast, which follows.
     */
    static void onPlaylistExpanded(Playlist previous) {
        final AudioService service = instance;
        if (service != null && previous != null && previous.isSame(service.playlist)) {
            final LocalBroadcastManager broadcastManager = service.broadcaster;
            IntentFilter filter = new IntentFilter(
                    Audio461351_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregistered on the first broadcast, so each expansion adds a receiver that
                    // fires once.
                    broadcastManager.unregisterReceiver(this);
                    Playlist expanded = Audio461351_PlaylistManager.getCurrentPlaylist();
                    // By now the service may have been destroyed or may hold another list, so both
                    // conditions are checked again.
                    if (instance == service && expanded != null && expanded.isSame(service.playlist)) {
                        service.takePlaylist(expanded);
                    }
                }
            }, filter);
        }
    }

    /**
     * Replaces the playlist by a new version of it, keeping the current item: found by equality,
     * then by URL. The new list takes the service's state.
     */
    private void takePlaylist(Playlist newPlaylist) {
        AudioItem item = this.currentItem;
        if (item != null && newPlaylist.items != null) {
            // indexOf uses AudioItem.equals on URL, title, description and type. The second pass
            // matches the URL alone, ignoring case, so an item whose title changed is still found.
            int found = newPlaylist.items.indexOf(item);
            if (found == -1 && item.url != null) {
                for (int i = 0; i < newPlaylist.items.size(); i++) {
                    if (item.url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                        found = i;
                        break;
                    }
                }
            }
            // When the item is not found, the new list keeps its own current index.
            if (found != -1) {
                newPlaylist.setCurrentIndex(found);
            }
        }
        newPlaylist.state = this.state;
        this.playlist = newPlaylist;
    }

    /**
     * PLAY names a track of the held list by TRACK_INDEX (-1: the list's current track, or the
     * first). A PLAYLIST_ID naming another list sends PLAYLIST_LOAD_INTENT and waits for it.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null id, or the id of the held list, skips loading and plays from the held list.
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request is dropped, as is a PLAY while no list is held.
            if (loadIntent != null) {
                this.pendingPlaylistId = playlistId;
                this.pendingTrackIndex = index;
                try {
                    // The loaded list comes back through onPlaylistLoaded, which starts the stored
                    // index.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    this.pendingPlaylistId = null;
                    this.pendingTrackIndex = -1;
                    this.broadcastError(e.toString());
                }
            }
            return;
        }
        if (this.playlist == null) {
            return;
        }
        if (index == -1) {
            // For example, a current index of -1, when nothing has played yet, gives 0.
            index = Math.max(this.playlist.getCurrentIndex(), 0);
        }
        AudioItem item = this.playlist.getItem(index);
        // Resuming needs an earlier pause, a prepared player and the same URL. While Playing, the
        // request returns without a change, so a repeated PLAY does not restart the track.
        if (this.continuePlayback && this.hasTrack() && AudioItem.isSameItem(item, this.currentItem)) {
            this.playlist.setCurrentIndex(index);
            if (this.state == State.Paused) {
                this.player.start();
                this.setState(State.Playing);
            }
            return;
        }
        this.startTrack(index);
    }

    /**
     * Starts the track at index from startPosition: an asset of the playlist's folder through its
     * file descriptor or a downloaded track from its file in the cache folder, prepared at once,
     * or a URL, prepared asynchronously.
     */
    private void startTrack(int index) {
        AudioItem item = this.playlist.getItem(index);
        // A null item leaves the current player and state as they are.
        if (item == null) {
            return;
        }
        // The old player is released first, so two players never play at once.
        this.releasePlayer();
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        this.continuePlayback = false;
        // TRACK_CHANGED goes out before the new text and the Preparing state, so receivers learn
        // of the new track first.
        this.broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // Shows the title, or the URL when the title is null or empty.
        this.setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        this.setState(State.Preparing);
        MediaPlayer mediaPlayer = new MediaPlayer();
        this.player = mediaPlayer;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // The screen's cache map is registered under "audio_cache.dat".
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        try {
            if (item.isAsset()) {
                this.streaming = false;
                String folder = this.playlist.folder;
                // For example, folder "album1" and URL "a.mp3" give "album1/a.mp3"; a null or
                // empty folder uses the URL as it is.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed in finally, so the descriptor is released even when setDataSource
                    // throws.
                    fd.close();
                }
                // The synchronous prepare blocks this thread while the local file opens.
                // onPrepared is then called directly, because no OnPreparedListener is set on this
                // path.
                mediaPlayer.prepare();
                this.onPrepared(mediaPlayer);
            } else if (cacheMap != null && cacheMap.isCached(item.url) && new File(cacheMap.getFilePath(item.url)).exists()) {
                this.streaming = false;
                mediaPlayer.setDataSource(cacheMap.getFilePath(item.url));
                mediaPlayer.prepare();
                this.onPrepared(mediaPlayer);
            } else {
                this.streaming = true;
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setDataSource(item.url);
                // prepareAsync returns at once, and onPrepared follows through the listener; until
                // then the state stays Preparing and hasTrack is false.
                mediaPlayer.prepareAsync();
            }
        } catch (IOException | RuntimeException e) {
            // Any failure to open or prepare ends in fail, which broadcasts the message with the
            // now-playing text and moves to Stopped.
            this.fail(getString(R.string.error_playing_track, this.nowPlayingText));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores a callback from a player that has been replaced in the meantime.
        if (mediaPlayer != this.player) {
            return;
        }
        this.prepared = true;
        if (this.startPosition > 0) {
            mediaPlayer.seekTo(this.startPosition);
        }
        // startPosition is reset even when it was zero or negative, so it applies to one track
        // only.
        this.startPosition = 0;
        mediaPlayer.start();
        this.setState(State.Playing);
    }

    /**
     * The list's repeat and shuffle modes pick the next track; with none left playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != this.player) {
            return;
        }
        // Without a playlist the index is -1, so playback stops.
        int index = this.playlist != null ? this.playlist.next(Playlist.ChangeReason.TRACK_COMPLETED) : -1;
        if (index != -1) {
            this.startTrack(index);
        } else {
            // stop also ends the service with stopSelf.
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == this.player) {
            this.fail(getString(R.string.error_playing_track, this.nowPlayingText));
        }
        // Returning true tells MediaPlayer the error is handled, so it does not call onCompletion
        // afterwards.
        return true;
    }

    /**
     * Unlike stop, fail does not call stopSelf, so the service keeps its playlist for the next
     * PLAY.
     */
    private void fail(String message) {
        this.releasePlayer();
        this.currentItem = null;
        this.broadcastError(message);
        this.setState(State.Stopped);
    }

    private void pause() {
        // A pause while Preparing is ignored, so the track still starts once it is prepared.
        if (this.state == State.Playing) {
            this.player.pause();
            this.continuePlayback = true;
            this.setState(State.Paused);
        }
    }

    private void stop() {
        this.releasePlayer();
        this.currentItem = null;
        this.setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        // prepared is cleared together with the player, so hasTrack stays false until the next
        // onPrepared.
        this.prepared = false;
    }

    private void setState(State newState) {
        this.state = newState;
        // The playlist's state follows the service's, so the list shows whether it is playing.
        if (this.playlist != null) {
            this.playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        this.broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        this.nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, this.nowPlayingText);
        this.broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        this.broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcaster.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return this.state;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the list without releasing the player or changing the current item.
        this.playlist = playlist;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        // true lets the next PLAY of the current track resume it instead of starting it again.
        this.continuePlayback = continuePlayback;
    }

    /**
     * The position in the current track in milliseconds, or -1 without a prepared track.
     */
    public int getCurrentPosition() {
        return this.hasTrack() ? this.player.getCurrentPosition() : -1;
    }

    /**
     * The length of the current track in milliseconds, or -1 when it is not known.
     */
    public int getDuration() {
        return this.hasTrack() ? this.player.getDuration() : -1;
    }

    /**
     * True while a prepared track is playing or paused.
     */
    public boolean hasTrack() {
        return this.player != null && this.prepared;
    }

    public boolean isPlaying() {
        return this.state == State.Playing;
    }

    public boolean isPaused() {
        return this.state == State.Paused;
    }

    public boolean isStopped() {
        return this.state == State.Stopped;
    }

    /**
     * True when the current track plays from a URL rather than from the app's assets or the cache.
     */
    public boolean isStreaming() {
        return this.streaming;
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public void seekTo(int position) {
        // Only works with a prepared track. POSITION_CHANGED carries the requested position, not
        // the point the player reached.
        if (this.hasTrack()) {
            this.player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            this.broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF while no playlist is held.
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is not stored.
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL while no playlist is held.
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
