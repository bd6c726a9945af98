/*
 * Runs the audio player screen: it builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded copies of the tracks. Taps on the control bar, list rows, context menu and
 * options menu become either direct service calls or intents started at the service. The service
 * reports back through local broadcasts, which AudioServiceReceiver turns into seek bar, time,
 * title and button updates. The activity keeps its own playlist field and pushes it to the service
 * with setPlaylist; isPlaybackActive, which compares the two with isSame, gates the playback UI
 * updates. Expandable playlists are loaded, expanded and saved by Audio461351_PlaylistManager,
 * whose result broadcasts PlaylistManagerReceiver handles, and CacheSyncTask reconciles cache
 * state each time the cache service connects; services and receivers are bound and registered in
 * onStart and released in onStop.
 */
package com.sytaza.maesmadrina;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity passes itself to the PlaylistAdapter as the context, the row click listener and the
 * context menu listener (see refreshPlaylistView). It also serves as the click listener of every
 * control bar button that onCreate finds.
 */
public class Audio461351 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance of this activity in the process: hasContentAds
     * works out its answer on the first call and every later instance reuses the cached value.
     */
    private static AndromoActivity.AdState adState = new AndromoActivity.AdState();
    private int backgroundColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view was missing. It is
     * saved in the instance state and compared with the no_track string to decide whether a title
     * may be overwritten or blanked.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created and started each time the cache service connects, and onStop cancels
     * it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it,
     * onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for each new
     * display.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the sections of info dialog 2. A null or empty value hides that
     * section, together with its heading and divider, in onPrepareDialog, and all six survive
     * recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before progress dialog 3 is shown and
     * cleared when the result is shown, the fetch is cancelled or the activity is destroyed. It is
     * saved in the instance state so that onCreate can tell a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The background fetch started by onPrepareDialog for dialog 3. Cancelling the progress dialog
     * or destroying the activity cancels it and clears this field.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares against this value: a live stream whose URL equals it skips the stream
     * fetch and shows the info dialog with empty stream info. It is saved under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Audio461351_PlaylistManager rather than straight from
     * resources. It decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are available.
     * onServiceConnected and refreshPlaylistView each consume it, whichever sees both first.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation request made before the options menu created refreshItem.
     * onCreateOptionsMenu replays it, and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh entry. It is set for expandable playlists
     * and kept across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheCallbacks cacheCallbacks;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class's name within the activity_000_classes array, worked out once in
     * onCreate; -1 means not found. The share actions use it to look up a title when no track text
     * is available.
     */
    int activityIndex = -1;
    /**
     * -1 means no permission request is pending; the position field holds the track position.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start at the same value until applyColorTheme runs. activeColor ends up as the
     * primary text colour and inactiveColor as the secondary one. The shuffle and repeat
     * indicators use them for on and off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks a bindService call
     * already made, so onStart and playTrack do not bind twice and onStop still unbinds when the
     * connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates both the matching context menu entry in onCreateTrackContextMenu and its
     * handler in onContextItemSelected. shareMenuAllowed does the same for the share item in the
     * options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuAllowed = false;
    private boolean timeBlinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted to it run on the main
     * thread and may touch views and dialogs.
     */
    final Handler handler = new Handler();
    /**
     * Records the display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. It takes
     * priority over autoPlayPending and is consumed by whichever of onServiceConnected and
     * refreshPlaylistView first sees both the playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it keeps a reference to the service, refreshes the
     * controls, and reconciles the service's playlist with the activity's before any pending
     * autoplay runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Casts the binder to LocalBinder and takes the service object from its reference.
            Audio461351.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            Audio461351.this.serviceBound = true;
            // Runs before the playlist work, so the seek bar, times and title first reflect
            // whatever the service is already doing.
            Audio461351.this.refreshPlaybackUi();
            // A service that is paused on this activity's playlist is shown by blinking the
            // current time label.
            if (Audio461351.this.audioService != null && Audio461351.this.isPlaybackActive()
                    && Audio461351.this.audioService.getState() == AudioService.State.Paused) {
                Audio461351.this.startTimeBlink();
            }
            // If the service already holds a non-empty playlist that isSame as the activity's, the
            // service's object replaces the activity's, so both share one instance with its
            // current index and state, and the adapter is pointed at it. A service playlist that
            // is not the same is left alone.
            if (Audio461351.this.playlist != null && Audio461351.this.audioService != null) {
                Playlist playlist = Audio461351.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio461351.this.playlist.isSame(playlist)) {
                        Audio461351.this.playlist = playlist;
                        Audio461351.this.audioService.startPosition = 0;
                        Audio461351.this.audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio461351.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // A missing or empty service playlist is replaced by the activity's, with the
                    // start position reset and continued playback turned off.
                    Audio461351.this.audioService.setPlaylist(Audio461351.this.playlist);
                    Audio461351.this.audioService.startPosition = 0;
                    Audio461351.this.audioService.setContinuePlayback(false);
                }
                // A track index from the launching intent wins over the pending flag. Both markers
                // are cleared so the start happens only once per launch.
                if (Audio461351.this.autoPlayTrack >= 0) {
                    Audio461351.this.playTrack(Audio461351.this.autoPlayTrack);
                    Audio461351.this.autoPlayTrack = -1;
                    Audio461351.this.autoPlayPending = false;
                } else if (Audio461351.this.autoPlayPending) {
                    Audio461351.this.playTrack(0);
                    Audio461351.this.autoPlayPending = false;
                }
            }
            Audio461351.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio461351.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it points the service at the shared cache file,
     * merges this activity's own cache file into it, and starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio461351.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Audio461351.this.cacheBound = true;
            AudioCacheService service = Audio461351.this.cacheService;
            // If the cache map exists and another file is current, that file is saved and
            // unregistered before audio_cache.dat becomes current. setCurrentFile receives true
            // only when a map exists but no file name has been set yet; with no map it receives
            // false.
            if ("audio_cache.dat".length() > 0) {
                if (service.cacheMap != null) {
                    if (!"audio_cache.dat".equals(service.currentFileName)) {
                        if (service.currentFileName == null || service.currentFileName.length() <= 0) {
                            service.setCurrentFile("audio_cache.dat", true);
                        } else {
                            service.saveCache(service.currentFileName);
                            AudioCacheService.registerCacheMap(service.currentFileName, null);
                            service.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    service.setCurrentFile("audio_cache.dat", false);
                }
            }
            // Merge the activity's own cache file into the shared one once.
            if ("Audio461351_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(service, "Audio461351_cache.dat")
                    && !"Audio461351_cache.dat".equals(service.currentFileName)) {
                // AudioCacheLoader is sent this activity's file name together with the
                // MERGE_AND_DELETE flag. The merge is skipped when isMarkedNotFound reports the
                // file missing, or when it is already the current file.
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.example.audioapp.extra.FILENAME", "Audio461351_cache.dat");
                intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }
            // The task reads playlist, audioService and cacheService through its activity field,
            // so the field must be set before execute.
            Audio461351.this.cacheSyncTask = new CacheSyncTask();
            Audio461351.this.cacheSyncTask.activity = Audio461351.this;
            Audio461351.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping cacheCallbacks here means no cache callbacks are kept after the service
            // goes away.
            Audio461351.this.cacheBound = false;
            Audio461351.this.cacheCallbacks = null;
        }
    };
    /**
     * Each tick swaps the current-time text between VISIBLE and INVISIBLE. INVISIBLE keeps
     * its space, so the controls do not shift. timeBlinkVisible holds the visibility to apply on
     * the next tick.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio461351.this.currentTimeView != null) {
                int visibility;
                if (Audio461351.this.timeBlinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                Audio461351.this.currentTimeView.setVisibility(visibility);
                Audio461351.this.timeBlinkVisible = !Audio461351.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. Each run sets the seek bar and the time
     * label, then reposts itself only if isPlaying, so a pause or stop ends the loop;
     * refreshPlaybackUi starts it. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio461351.this.audioService != null) {
                if (Audio461351.this.seekBar != null) {
                    int position = Audio461351.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio461351.this.seekBar.setProgress(position);
                        Audio461351.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio461351.this.seekBar.setProgress(position);
                        Audio461351.this.setCurrentTimeText("0:00");
                    }
                    if (Audio461351.this.audioService.isPlaying()) {
                        Audio461351.this.seekBar.postDelayed(Audio461351.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item, wrapped in the listening_to string. A titled item gets
     * its album, artist and year in brackets, in that order and comma-separated, skipping empty
     * ones: title Song, album A and year Y give "Song (A, Y)". An item without a title uses its
     * url alone, and a null item gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so a shareable url is always joined to it
                // with one space.
                string = audioItem.isShareableUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    string = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, string);
    }

    /**
     * Asks Audio461351_PlaylistManager to load the saved JSON playlist, passing maxAge as
     * MAX_AGE_MILLISECS. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.example.audioapp.Audio461351.PlaylistManager.action.LOAD", null, this,
                Audio461351_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio461351_playlist.json");
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a stream. With real info the title gains a blank line and the
     * current song title (when that is non-empty), and the status section lists online state,
     * listeners, peak, maximum and bitrate, one per line. With null or StreamInfo.empty(),
     * compared by reference, only the item title shows; artist, album and year are always cleared,
     * so those sections stay hidden.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String property = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + property + property + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the in-flight markers at once, then on the main thread swaps progress dialog 3 for
     * info dialog 2. removeDialog discards dialog 3 so the next fetch builds a fresh one.
     * onPrepareDialog(2) reads the fields set by setStreamTrackInfo, so that call must come before
     * showDialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio461351.this.removeDialog(3);
                    Audio461351.this.setStreamTrackInfo(audioItem, info);
                    Audio461351.this.trackInfoScrollY = 0;
                    Audio461351.this.showingTrackInfo = true;
                    Audio461351.this.showDialog(2);
                    Audio461351.this.isNewHtml(audioItem.url);
                }
            });
        }
    }

    // Entry point for the stream info callback.
    static void deliverStreamInfo(Audio461351 audio, AudioItem item, StreamInfo info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * SEQUENTIAL restores the shuffle icon and tints it with the inactive colour; SHUFFLE keeps
     * the current drawable and tints it with the active colour. Any other mode gets the icon and
     * the inactive tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, reshuffling on
     * SHUFFLE, then updates the indicator, stores the mode and shows the optional message. With no
     * playlist at all, only the indicator, the stored preference and the toast change.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the activity's shuffle order when it fits the service playlist.
                boolean copied = false;
                // The service list takes a copy of the activity's shuffle order when it has no
                // items or the same item count, so both lists play in the same order. For example,
                // 10 items on each side share the order, while 10 against 12 makes the service
                // playlist shuffle on its own.
                if (this.playlist != null && this.playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);
        // The mode is saved under PLAYLIST_MODE with commit, which writes synchronously, even when
        // there is no playlist, so getShuffleMode returns it on later launches and in the menus.
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active colour. Any other mode falls back to the
     * plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then the activity's playlist, the indicator and the REPEAT_MODE
     * preference. Each step is skipped independently when its target is missing, and the toast
     * appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. A back
     * press or an outside touch goes to the cancel listener instead, so callers must clear their
     * pending state in both places.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and
     * while the service holds this activity's list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlaybackActive();
        // These two views are looked up lazily and then cached. Unlike the title view and the seek
        // bar, onStop does not clear them.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected and a file exists at the path getCachePath
     * gives for the name. A null or empty name counts as unavailable.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null URL is never treated as new.
     */
    private boolean isNewHtml(String string) {
        return string != null && !string.equals(this.lastBadHtml);
    }

    /**
     * The request code and track position are recorded first. The system permission result, or the
     * rationale dialog, arrives later and uses them to find the track. If the permission is
     * already granted, the action runs at once. Request codes 1, 2 and 3 map to the ringtone,
     * notification and alarm types.
     */
    private void requestStoragePermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has declined before, the rationale dialog comes first. Its positive
            // button makes the system request with the stored pendingPermissionRequest as the
            // request code, and the answer arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button goes on to the system request; every other path clears
                        // the pending values.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio461351.this.pendingPermissionRequest = -1;
                                Audio461351.this.pendingPermissionPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio461351.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio461351.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio461351.this.pendingPermissionRequest = -1;
                                Audio461351.this.pendingPermissionPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio461351.this.pendingPermissionRequest = -1;
                        Audio461351.this.pendingPermissionPosition = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt appears at once. The pending values stay set
            // so that onRequestPermissionsResult can find the track.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the immediate action, so a later permission result cannot repeat it.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionPosition = -1;
    }

    // Points the service at the freshly loaded playlist, keeping the current track if possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist activityPlaylist = this.playlist;
                boolean same = true;
                // same is true when the activity's playlist is the service's own object, or
                // matches it field by field including items and shuffle order. Only when they
                // differ does the method try to keep the playing track in the new list.
                if (activityPlaylist != current) {
                    // This check fails only when the activity has no playlist, which counts as a
                    // difference.
                    if (activityPlaylist instanceof Playlist) {
                        Playlist other = activityPlaylist;
                        if (!ObjectUtils.areEqual(current.title, other.title)
                                || !ObjectUtils.areEqual(current.id, other.id)
                                || !ObjectUtils.areEqual(current.ownerClassName, other.ownerClassName)
                                || !ObjectUtils.areEqual(current.folder, other.folder)
                                || !ObjectUtils.areEqual(current.shuffleMode, other.shuffleMode)
                                || !ObjectUtils.areEqual(current.type, other.type)
                                || !ObjectUtils.areEqual(current.repeatMode, other.repeatMode)
                                || !ObjectUtils.areEqual(current.changeReason, other.changeReason)
                                || !ObjectUtils.areEqual(current.items, other.items)
                                || !ObjectUtils.areEqual(current.shuffleOrder, other.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // A service playlist that is not isSame as the new one is kept, and the method
                // returns without handing anything over. Otherwise the current index is kept if
                // its item is the one the service plays; failing that, the first equal item is
                // used, then the first item whose url matches ignoring case.
                if (!same) {
                    if (!current.isSame(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    found: {
                        // For example, if the service plays a.mp3, which has moved from index 2 to
                        // index 4 in the new list, index 2 no longer holds that item, the search
                        // finds 4, and the new list's current index becomes 4.
                        if (index == -1 || !AudioItem.isSameItem(current.getItem(index), this.audioService.getCurrentItem())) {
                            AudioItem item = this.audioService.getCurrentItem();
                            if (item != null) {
                                byItem: {
                                    if (newPlaylist.items != null && item != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (item.equals(newPlaylist.items.get(index))) {
                                                break byItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    String url = item.url;
                                    if (newPlaylist.items != null && url != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (url.equalsIgnoreCase(newPlaylist.items.get(index).url)) {
                                                break found;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a playlist, the new list takes over its playback state
                // before it replaces the service's playlist.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Keeps a single Toast and changes its text, so quick messages replace each other instead of
     * queuing as separate toasts.
     */
    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(string);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means "take the toolbar theme's primary text colour". If the theme has no toolbar
     * attribute, activeColor keeps its previous value. Because -1 is also opaque white as an ARGB
     * int, white cannot be requested explicitly.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.themedContext(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // The secondary colour falls back to activeColor, so both tints stay equal when the
            // theme provides no secondary colour.
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themedContext(this, themeId), this.activeColor);
        }
        // The play, pause, previous and next buttons, the title and both time labels take
        // activeColor. The shuffle and repeat indicators start with inactiveColor, and
        // updateShuffleIndicator and updateRepeatIndicator retint them by mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Always shows the rationale dialog first. Its positive button opens the system write-settings
     * screen for this package with request code 50, and onActivityResult goes on to
     * requestStoragePermission if the permission was granted there.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionPosition = position;
        this.showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio461351.this.pendingPermissionRequest = -1;
                        Audio461351.this.pendingPermissionPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + Audio461351.this.getPackageName()));
                        Audio461351.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio461351.this.pendingPermissionRequest = -1;
                        Audio461351.this.pendingPermissionPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio461351.this.pendingPermissionRequest = -1;
                Audio461351.this.pendingPermissionPosition = -1;
            }
        });
    }

    /**
     * Looks the view up only once; later calls reuse it.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets the index on the activity's playlist but reads the item through the adapter's playlist,
     * and does nothing unless the adapter has an item there and the service is connected. The
     * service receives this playlist and a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null && adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setContinuePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.example.audioapp.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi, which rewrites the title
            // only when that view is null or shows no_track, replace the old title with the
            // service's now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // When the service is not bound yet, it is bound with the same play intent, and
                // onServiceConnected then refreshes the controls instead of the call below.
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid item, not a live stream,
     * and for ringtones a phone radio. Each failure shows a long toast. The work itself goes to
     * SetRingtoneService.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // pass this check on any device.
                    if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.audioapp.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder is sent along with the item, which is how the service is
                    // told where the item's file lives.
                    intent.putExtra("com.example.audioapp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.example.audioapp.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches
     * onSaveInstanceState and the title checks.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Produces the string audio_event.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores a playlist shell with this activity's id, current modes and owner class in the
     * manager, then passes the resource array ids for files, titles, descriptions and types so
     * that the manager can build the items and save them to the JSON file. The PLAYLIST_EXPANDED
     * broadcast later stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.audioapp.Audio461351.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio461351_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio461351/playlist_888424_612866_461351";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio461351_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461351_track_files);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461351_track_titles);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio461351_track_descriptions);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461351_track_types);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio461351_playlist.json");
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use; later calls only swap its playlist. The list then scrolls
     * to the position saved by savePlaylistState, defaulting to 0.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay runs only when the service is stopped, or paused on a different playlist, so a
        // service paused on this same list keeps its track. Once the playlist and the service are
        // both present, the autoplay markers are cleared whether or not a track started.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean same = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean same = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.example.audioapp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved REPEAT_MODE wins and defaults to OFF when absent, so the playlist and service
     * fallbacks are reached only when no preferences object is returned. valueOf throws if the
     * stored string names no RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        Playlist.RepeatMode mode;
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Follows the same order as getRepeatMode: the stored PLAYLIST_MODE (default SEQUENTIAL), then
     * the playlist, then the service. valueOf throws on a stored name that is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        Playlist.ShuffleMode mode;
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * NO_POSITION means no row is fully visible and is stored as 0. Written on every pause and restored by
     * refreshPlaylistView.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // The playback state and current track are stored next to the scroll
                        // position. playlist.state must be non-null here, since name() is called
                        // on it.
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The running flag stops a second call from starting a second cycle. The first tick comes
     * after intervalMillis.
     */
    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            BlinkTimer blinker = this.timeBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * True only when the service is connected and holds a playlist that isSame as this activity's.
     * The seek bar, the buttons and every service broadcast depend on this check.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime check exists for writing settings, so the permission counts as held
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The phone type is PHONE_TYPE_NONE on devices without a cellular radio, for example
        // tablets that only have Wi-Fi.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise it records
     * the request for onCreateOptionsMenu, which calls this method again once refreshItem is set.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Collapses the refresh item's action view if present and drops any request still waiting for
     * the menu.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Looks up the seek bar again on every call, since onStop clears it. During active playback
     * the bar is enabled, sized to the track duration and filled from the service, the progress
     * loop starts if the service is playing, and user drags seek. Otherwise the controls reset to
     * no_track and 0:00 and the blinking stops.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaybackActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when it is unset or shows no_track, so a title
                    // already set by a broadcast is left as it is.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String text;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    this.setCurrentTimeText(text);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek: setProgress from the updater also calls onProgressChanged,
                // but with fromUser false. The playback check runs again on each drag, because the
                // service may have switched playlists after the listener was set; in that case
                // only the time label moves.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio461351.this.audioService != null) {
                            if (Audio461351.this.isPlaybackActive()) {
                                Audio461351.this.audioService.seekTo(progress);
                            }
                            Audio461351.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(getString(R.string.no_track));
            this.stopTimeBlink();
            // Rebinds every row so the list reflects the inactive state.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static holder and asks it to write the
     * JSON file; a PLAYLIST_SAVED broadcast comes back.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.audioapp.Audio461351.PlaylistManager.action.SAVE", null, this,
                Audio461351_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio461351_playlist.json");
        Audio461351_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Leaves the time label VISIBLE, since stopping midway through a cycle could otherwise leave
     * it hidden. Does nothing if the time view was never looked up.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            BlinkTimer blinker = this.timeBlinker;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventKey();
        getString(R.string.Audio461351_activity_title);
    }

    @Override
    protected final void applyControlColors(int background, int foreground) {
        // A background of -1 leaves the control bar background as it is. The foreground goes
        // straight to applyColorTheme, where -1 means the toolbar theme's colour.
        if (background != -1) {
            this.backgroundColor = background;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        this.applyColorTheme(foreground);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        // Each entry uses its group id as the action code and the track index as its item id,
        // which onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification
        // sound, 3 alarm sound and 4 share. An invalid index adds nothing, so no menu entries
        // appear.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally needs a phone radio, which setAsRingtone checks
            // again.
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio461351_activity_title);
    }

    @Override
    protected final boolean hasContentAds() {
        // Worked out once per process through the static adState: the value ends up true when
        // AdConfig.get returns a configuration.
        AndromoActivity.AdState state = Audio461351.adState;
        if (!state.resolved) {
            state.value = !"none".equals("none") || AdConfig.get(this) != null;
            state.resolved = true;
        }
        return state.value;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        ContentAds.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code that requestSettingsPermission uses for the write-settings
        // screen. If the permission is now held and a request is still pending, the flow continues
        // with the storage permission; otherwise the pending values are dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionPosition != -1) {
                    this.requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionPosition);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play always sends the activity's playlist and its current index (0 without a playlist) to
     * the service, while pause and stop only send intents. All three do nothing before the service
     * connects.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.example.audioapp.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getString(R.string.Audio461351_activity_title);
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // When the service is playing this playlist, prev and next go to the service.
                    // Otherwise they only move the activity playlist's cursor and redraw the list,
                    // and with no playlist an error toast appears.
                    if (this.isPlaybackActive()) {
                        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (this.isPlaybackActive()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.ChangeReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                // toast either way.
                if (id == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the current
                // mode from the preferences.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = this.getRepeatMode();
                    switch (mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id the action. An id of -1 goes straight to the
     * superclass, and any other known group, handled or not, returns true. Groups 1 to 3 need the
     * write-settings permission first and then the storage permission; group 4 shares; 11 to 19
     * act on downloads, playback and stored progress; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                groups: switch (groupId) {
                    case 1:
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(1, itemId);
                                return true;
                            }
                            this.requestSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationSoundAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(2, itemId);
                                return true;
                            }
                            this.requestSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmSoundAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(3, itemId);
                                return true;
                            }
                            this.requestSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = this.buildNowPlayingText(audioItem);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex))
                                            : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // RequestCodes.next. Without that, a new PendingIntent
                                        // with flags 0 could resolve to an existing one for the
                                        // same intent and keep that one's old extras, such as
                                        // another track index.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        // The play intent is built to start playback of this track
                                        // once its download finishes; it carries the playlist id,
                                        // the manager's action prefix, the title and a load intent
                                        // for the saved playlist.
                                        Intent playIntent = new Intent("com.example.audioapp.audio.action.PLAY", null, this,
                                                AudioService.class);
                                        playIntent.putExtra("com.example.audioapp.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.example.audioapp.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.example.audioapp.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio461351_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.example.audioapp.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio461351_PlaylistManager.createLoadIntent(this,
                                                "Audio461351_playlist.json");
                                        playIntent.putExtra("com.example.audioapp.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingIntent != null) {
                                            if (this.cacheService != null) {
                                                // A connected cache service starts the download
                                                // directly; otherwise a DOWNLOAD intent carries the
                                                // same autoplay PendingIntent. Both paths break out
                                                // of the inner switch to the shared return true.
                                                this.cacheService.startDownload(audioItem.url, false, true, pendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.example.audioapp.extra.FROM_URI", audioItem.url);
                                            downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    // Plain download without autoplay. It applies only to
                                    // downloadable items that are not live streams; other items
                                    // fall through to return true with no action.
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(audioItem.url);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.example.audioapp.extra.FROM_URI", audioItem.url);
                                        downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        AudioCacheService service = this.cacheService;
                                        String url = audioItem.url;
                                        if (service.cacheMap != null && url != null && url.length() > 0) {
                                            CacheItem.Status status = service.cacheMap.getStatus(url);
                                            // Only a queued or downloading item can be cancelled.
                                            // FileDownloader receives the url, the current time
                                            // and the cache file name.
                                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                                Intent cancelIntent = new Intent("com.example.audioapp.FileDownloader.action.CANCEL",
                                                        null, service.getApplicationContext(), FileDownloader.class);
                                                cancelIntent.putExtra("com.example.audioapp.extra.FROM_URI", url);
                                                cancelIntent.putExtra("com.example.audioapp.extra.TIMESTAMP",
                                                        System.currentTimeMillis());
                                                cancelIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME",
                                                        service.currentFileName);
                                                service.startService(cancelIntent);
                                                return true;
                                            }
                                        }
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop (groups 16 and 17) act only when the row is the
                                // service's current track within this same playlist; both first
                                // reset the service's start position and turn off continued
                                // playback.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSame(this.audioService.getPlaylist())
                                        && this.playlist.isCurrent(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setContinuePlayback(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                                            this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSame(this.audioService.getPlaylist())
                                        && this.playlist.isCurrent(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setContinuePlayback(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this,
                                            this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // For the service's current track this seeks to 0 and also clears the
                            // stored progress. For any other track only the stored progress is
                            // reset, which needs the cache service. The list is redrawn only when
                            // something changed.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setContinuePlayback(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getItemKey(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getItemKey(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.cacheService != null) {
                                            // Deleting the cached file goes through the connected
                                            // service when there is one, and otherwise through a
                                            // DELETE intent with the item's url.
                                            this.cacheService.deleteCachedFile(audioItem.url);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.example.audioapp.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.example.audioapp.extra.FROM_URI", audioItem.url);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventKey();
                        getString(R.string.Audio461351_activity_title);
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Group 6 records the item and shows progress dialog 3; onPrepareDialog for that
                // dialog starts the fetch.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The superclass sets the content view, so the view lookups below need it to run first.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio461351_activity_title);
        }
        // The controls stub must be inflated before the buttons are looked up, and the
        // RecyclerView and its layout manager must exist before refreshPlaylistView runs in the
        // fixed-playlist branch below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the ids from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Compares this class's full name with the package name plus each array entry. For a
        // package p, an entry Audio461351 at index 3 matches p.Audio461351 and gives activityIndex
        // 3.
        if (this.activityIndex == -1) {
            String[] stringArray = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int n = -1;
            int length = stringArray.length;
            for (int i = 0; i < length; ++i) {
                if (!name.equals(prefix + stringArray[i])) continue;
                n = i;
                break;
            }
            this.activityIndex = n;
        }
        boolean hadTrackInfo;
        // hadTrackInfo is true when the info dialog was open or an info fetch was in progress when
        // the activity was saved. It then makes the load below pass a maximum age of 0.
        if (bundle != null) {
            hadTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = hadTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                hadTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            hadTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is requested from its
        // JSON file with a maximum age of 86400000 ms (24 hours), or 0 after track info was
        // involved. A fixed playlist is built straight from the four resource arrays.
        if (!Audio461351_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !hadTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio461351/playlist_888424_612866_461351";
                builder.itemSource = Playlist.Builder.ItemSource.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio461351_track_files),
                        resources.getStringArray(R.array.Audio461351_track_titles),
                        resources.getStringArray(R.array.Audio461351_track_descriptions),
                        resources.getStringArray(R.array.Audio461351_track_types));
                builder.type = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // During a load already in progress, the flags are recomputed only on a fresh start,
            // since a recreated activity keeps the restored ones. If the manager is expanding, the
            // refresh animation resumes.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio461351_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ContentAds.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the current rotation of the default display.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyColorTheme take both tint colours from the toolbar theme.
        this.applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
        // onSaveInstanceState; closing it by OK or by cancel clears showingTrackInfo. Dialog 3 is
        // an indeterminate progress dialog whose cancel stops the fetch and removes the dialog.
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio461351.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio461351.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio461351.this.infoTask != null) {
                            Audio461351.this.infoTask.cancel(true);
                            Audio461351.this.infoTask = null;
                            Audio461351.this.trackInfoItem = null;
                            Audio461351.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is allowed, the share item is always shown in the bar with the share icon;
        // otherwise it is removed from the menu.
        if (this.shareMenuAllowed) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Keeping its reference lets start
        // and stop of the refresh animation reach it, and a request made before the menu existed
        // is replayed here.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch and dropping the item and service references keeps later callbacks
        // from reaching a destroyed activity through them.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before a refresh so that refreshPlaylistView can
                // restore it after the expansion.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventKey();
                getString(R.string.Audio461351_activity_title);
                handled = true;
                break;
            // The three repeat entries apply only with a playlist; without one they are passed on
            // to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // The share text comes from the service's now-playing text plus any shareable url
                // of its current item, or from the playlist's current item when the service has no
                // track. With no text, it falls back to the activity's title.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries apply their mode, but handled stays false, so the superclass
            // also receives the item.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are written on every pause, so they are in place
        // before onStop or the process ends.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Id 2 fills the info dialog from the trackInfo fields. A section with empty text is hidden
     * with its heading and divider. Id 3 starts the background fetch whose result
     * later replaces this dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable so that it runs after
                        // the dialog's views are laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio461351.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // A live stream fetches stream info unless its url equals lastBadHtml, in which case
            // the info dialog opens at once with empty info. Other items read their tags: assets
            // from an AssetFileDescriptor, everything else from the url.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.url)) {
                        this.trackInfoItem = audioItem;
                        TrackInfoStreamCallback streamCallback = new TrackInfoStreamCallback(this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    this.showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                TrackInfoTagCallback tagCallback = new TrackInfoTagCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetTagTask assetTask = new AssetTagTask(tagCallback);
                    this.infoTask = assetTask;
                    try {
                        String url = audioItem.url;
                        String folder = this.playlist.folder;
                        // Asset paths are relative to the playlist folder: folder music with url
                        // a.mp3 opens music/a.mp3, and a null or empty folder opens a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        // If the asset cannot be opened, the progress dialog is removed on the
                        // main thread, and the title-only info opens only if this item is still
                        // the one requested.
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio461351.this.removeDialog(3);
                                    if (audioItem != Audio461351.this.trackInfoItem) {
                                        return;
                                    }
                                    Audio461351.this.showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlTagTask urlTask = new UrlTagTask(tagCallback);
                this.infoTask = urlTask;
                urlTask.execute(new String[]{audioItem.url});
                return;
            }
            // With no item, the progress dialog is removed later on the handler, after this
            // preparation has finished.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio461351.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries that match the stored shuffle and repeat
        // modes are checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant is grantResults[0] == PERMISSION_GRANTED. An empty result array, as from an
     * interrupted request, is treated as a denial. Request codes 1, 2 and 3 become the ringtone,
     * notification and alarm types, as in requestStoragePermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared for every request code, including codes passed on to the
        // superclass.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the manager's status chooses the action when the activity
        // comes back: an EXPANDED playlist is expanded again, a SAVED one is reloaded with the
        // 24-hour maximum age, and any other status does nothing.
        if (this.playlistExpandable) {
            ContentAds.onActivityRestart();
            PlaylistStatus status = Audio461351_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated by a configuration change; onPause clears the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // trackInfoItem is stored only when it is set, so getParcelable in onCreate returns null
        // otherwise.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog's ScrollView only while the info dialog is
        // showing; otherwise the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service with a START intent unless a bind is already pending, binds the
        // cache service, and registers the three local receivers once each; the null checks
        // prevent a second registration. It finishes by refreshing the controls from whatever the
        // service reports.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.example.audioapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // The audio service broadcasts covered here are state, now-playing text, position,
            // track change and error.
            IntentFilter intentFilter = new IntentFilter("com.example.audioapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.audioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.audioapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.audioapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.audioapp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audioapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.audioapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // The playlist manager broadcasts are namespaced with this activity's name, so only
            // this activity's loads, saves and expansions arrive here.
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.audioapp.Audio461351.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.audioapp.Audio461351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.audioapp.Audio461351.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.audioapp.Audio461351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.audioapp.Audio461351.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving one.
        if (this.playlistExpandable && !Audio461351_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // The bind state is reset so that the next onStart binds again. The same happens for the
        // cache service, and all receivers are dropped so that onStart registers fresh ones.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        unbindService(this.cacheServiceConnection);
        this.cacheBound = false;
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The title view and seek bar are looked up again on the next refresh.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.audioapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.audioapp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
     * into the service and redraw the list and indicators. LOADED also saves the playlist and
     * restarts the blinking for a paused service; EXPANDED stops the refresh animation. NOT_LOADED
     * starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.example.audioapp.Audio461351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // updateService is decided before the playlist is replaced. It stays true when the
                // service has no playlist or one isSame as the old activity playlist; a missing
                // service makes it false, so the later setPlaylist call never meets a null
                // service.
                if (Audio461351.this.audioService == null || Audio461351.this.audioService.getPlaylist() != null
                        && !Audio461351.this.audioService.getPlaylist().isSame(Audio461351.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio461351.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio461351.this.getShuffleMode();
                Playlist playlist = Audio461351_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio461351.this.playlist = playlist;
                    Audio461351.this.playlist.repeatMode = repeatMode;
                    Audio461351.this.playlist.shuffleMode = shuffleMode;
                    Audio461351.this.syncServicePlaylist(Audio461351.this.playlist);
                    Audio461351.this.refreshPlaylistView();
                    Audio461351.this.updateModeIndicators();
                    Audio461351.this.savePlaylist();
                    if (updateService) {
                        Audio461351.this.audioService.setPlaylist(Audio461351.this.playlist);
                        Audio461351.this.audioService.startPosition = 0;
                    }
                    Audio461351.this.refreshPlaybackUi();
                    if (Audio461351.this.audioService != null && Audio461351.this.isPlaybackActive()
                            && Audio461351.this.audioService.getState() == AudioService.State.Paused) {
                        Audio461351.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.example.audioapp.Audio461351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio461351.this.expandPlaylist();
                return;
            }
            if ("com.example.audioapp.Audio461351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio461351.this.audioService == null || Audio461351.this.audioService.getPlaylist() != null
                        && !Audio461351.this.audioService.getPlaylist().isSame(Audio461351.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio461351.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio461351.this.getShuffleMode();
                Playlist playlist = Audio461351_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio461351.this.playlist = playlist;
                    Audio461351.this.playlist.repeatMode = repeatMode;
                    Audio461351.this.playlist.shuffleMode = shuffleMode;
                    Audio461351.this.syncServicePlaylist(Audio461351.this.playlist);
                    Audio461351.this.refreshPlaylistView();
                    Audio461351.this.updateModeIndicators();
                    if (updateService) {
                        Audio461351.this.audioService.setPlaylist(Audio461351.this.playlist);
                        Audio461351.this.audioService.startPosition = 0;
                    }
                }
                Audio461351.this.stopRefreshAnimation();
                return;
            }
            // Of the error statuses, only ERROR_EXPANDING stops the refresh animation. An error
            // without a STATUS extra is ignored, and valueOf throws on a status name it does not
            // know.
            if (!"com.example.audioapp.Audio461351.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.audioapp.Audio461351.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio461351.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio461351.this.isPlaybackActive()) {
                return;
            }
            if ("com.example.audioapp.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.example.audioapp.extra.STATE");
                intent.getIntExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State; valueOf throws otherwise. After
                // any state change, every row is rebound.
                switch (AudioService.State.valueOf(stringExtra)) {
                    case Preparing:
                        if (Audio461351.this.audioService != null) {
                            Audio461351.this.setTrackTitle(Audio461351.this.audioService.getNowPlayingText());
                        }
                        Audio461351.this.updatePlayPauseButtons(true);
                        Audio461351.this.stopTimeBlink();
                        if (Audio461351.this.seekBar != null) {
                            Audio461351.this.seekBar.setProgress(0);
                        }
                        Audio461351.this.setCurrentTimeText("0:00");
                        break;
                    // A stopped service resets the bar and the time label, shows play, and blanks
                    // any title other than no_track.
                    case Stopped:
                        Audio461351.this.resetProgress();
                        Audio461351.this.updatePlayPauseButtons(false);
                        Audio461351.this.stopTimeBlink();
                        if (Audio461351.this.statusText != null
                                && !Audio461351.this.statusText.equals(Audio461351.this.getString(R.string.no_track))) {
                            Audio461351.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio461351.this.refreshPlaybackUi();
                        Audio461351.this.updatePlayPauseButtons(true);
                        Audio461351.this.stopTimeBlink();
                        break;
                    // A paused service shows play and blinks the current time label until it plays
                    // or stops.
                    case Paused:
                        Audio461351.this.updatePlayPauseButtons(false);
                        Audio461351.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio461351.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.example.audioapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio461351.this.seekBar != null) {
                    int position = intent.getIntExtra("com.example.audioapp.extra.SEEK_POSITION", 0);
                    Audio461351.this.seekBar.setProgress(position);
                    Audio461351.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // A missing or empty text becomes no_track. While the service is stopped and the title
            // shows something other than no_track, new text is blanked instead, which matches the
            // Stopped handling above.
            if ("com.example.audioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.example.audioapp.extra.NOW_PLAYING_TEXT");
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Audio461351.this.audioService != null
                            && Audio461351.this.audioService.getState() == AudioService.State.Stopped
                            && Audio461351.this.statusText != null
                            && !Audio461351.this.statusText.equals(Audio461351.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = Audio461351.this.getString(R.string.no_track);
                }
                Audio461351.this.setTrackTitle(stringExtra);
                return;
            }
            // TRACK_CHANGED passes the filter but changes nothing here; ERROR puts its message in
            // the title when the message is present.
            if (!"com.example.audioapp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.audioapp.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Audio461351.this.setTrackTitle(stringExtra);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        Audio461351 activity;

        /**
         * Runs on a worker thread and reads the activity's fields directly. For each playlist item
         * the cache knows: a downloaded item whose file cannot be found is unpinned, and an item
         * with DOWNLOADED status but without the downloaded flag is pinned if its file exists, or
         * else reset to NONE.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageAvailable;
                // Read-only media still counts as available, because only the existence of the
                // cached file is checked.
                if (!Environment.MEDIA_MOUNTED.equals(externalStorageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    storageAvailable = false;
                } else {
                    storageAvailable = true;
                }
                boolean connected = ConnectionCheck.isConnected();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isActive) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent;
                            // URLs are compared ignoring case after both pass through
                            // normalizeUrl. When the service is on another playlist, the current
                            // item is AudioItem.empty(), so the active-track updates below do not
                            // apply.
                            if (currentItem != null && audioItem.url != null && currentItem.url != null) {
                                isCurrent = AudioItem.normalizeUrl(audioItem.url)
                                        .equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // Reads the status captured before the setItemState calls above, so a
                                // change made in this pass is not seen again here.
                                CacheItem.Status status = cacheItem.status;
                                // When online, queued items that are downloadable and not live
                                // streams are sent to download. A PLAYING or STREAMING mark on
                                // anything other than the service's current track becomes STOPPED.
                                if (connected && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isActive || !isCurrent)) {
                                    activity.cacheService.setItemState(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped service leaves the
                            // status untouched through continue.
                            if (isActive && isCurrent) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setItemState(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded-file checks run; no download is
                    // restarted and no playing mark is changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // changed tells onPostExecute whether any cache entry was modified and the list needs
            // redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the main thread and rebinds the rows only when the pass changed something
            // and the task was not cancelled.
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
