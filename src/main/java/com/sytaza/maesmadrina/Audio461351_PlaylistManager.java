/*
 * Runs playlist jobs on the IntentService worker thread: loading a serialized playlist from a
 * private file, expanding the current playlist with tracks from string-array resources, and saving
 * it back. Each job moves a status value through setStatus, which keeps it both in a field and in
 * SharedPreferences, so the static isLoading, isSaving and getStatus queries work from any
 * context. Results go out as local broadcasts that carry the filename, playlist id or status name.
 * The loaded or expanded playlist is kept in a static field that expand and save read, so an
 * expand or save depends on an earlier load or on setCurrentPlaylist. A cancel intent is handled
 * at once in onStartCommand on the main thread, and it stops work that is running on the worker
 * thread through volatile fields.
 */
package com.sytaza.maesmadrina;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio461351_PlaylistManager extends IntentService {
	// actions
	private static final String ACTION_LOAD = "com.example.audioapp.Audio461351.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.audioapp.Audio461351.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.audioapp.Audio461351.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.audioapp.Audio461351.PlaylistManager.action.CANCEL";

	// broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.audioapp.Audio461351.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.audioapp.Audio461351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.audioapp.Audio461351.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.audioapp.Audio461351.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.example.audioapp.Audio461351.PlaylistManager.broadcast.ERROR";

	// extras
	private static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the status name in the NOT_LOADED and ERROR broadcasts so receivers can tell the
	 * causes apart.
	 */
	private static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";

	// persisted state
	private static final String STATUS = "STATUS";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, which is why it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever serializer was created last, the loading one or the saving one, so a cancel
	 * or onDestroy acts on the job that is currently running.
	 */
	private volatile Playlist.Serializer loader;
	private volatile Playlist.Expander expander;
	/**
	 * In-memory copy of the persisted status; broadcasts read this field rather than the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance. It is replaced after a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio461351_PlaylistManager() {
		super("Audio461351_PlaylistManager");
	}

    /**
     * This prefix is shared by the ACTION_ and BROADCAST_ constants; the EXTRA_ keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.example.audioapp.Audio461351.PlaylistManager.";
    }

    /**
	 * Creates an intent that makes this service load the playlist stored in
	 * the given file, regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check, because loadPlaylist compares ages only when the
		// limit is above 0; without this extra the default of one day would apply.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio461351_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

    /**
     * Reads the persisted status, so it answers correctly even from a context where this service
     * is not running.
     */
    static boolean isLoading(ContextWrapper context) {
			PlaylistStatus status = getStatus(context);

			return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
			PlaylistStatus status = getStatus(context);

			return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, since an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
				PlaylistStatus status = getStatus(context);

				return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns an enum representing the persisted status of the playlist manager.
     *
     * @return the persisted status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Must be the same preferences file name that setStatus writes to.
        SharedPreferences preferences = context.getSharedPreferences("com.example.audioapp.Audio461351.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        if (preferences != null && preferences.contains(STATUS)) {
            // The stored string has to be a PlaylistStatus constant name, as setStatus writes it;
            // valueOf throws for any other string.
            result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any intent is handled, so broadcaster is set before onHandleIntent
		// can use it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before super queues the intent, so a cancel takes effect while
		// the worker is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					// After load returns, loadPlaylist checks loader.isCancelled and then returns
					// null without a playlist.
					loader.state = Playlist.Serializer.State.STOPPING;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which stops any load or expansion still
				// pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called when the service is destroyed. Stops a pending or running load
	 * and a pending or running expansion.
	 */
	@Override
	public void onDestroy() {
		// A load is stopped only when the status is not SAVING, so a running file write keeps
		// going. Serializers that are already FINISHED or FAILED are left as they are.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.state == Playlist.Serializer.State.NEW || loader.state == Playlist.Serializer.State.RUNNING)) {
			loader.state = Playlist.Serializer.State.STOPPING;
		}

		if (expander != null
				&& (expander.state == Playlist.Expander.State.NEW || expander.state == Playlist.Expander.State.RUNNING)) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles intents passed to startService when they are delivered.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = this;
		Playlist playlist;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It applies only when
                // the intent has no max-age extra.
                long MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000; // default to one day
                long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);

                // A missing or empty filename goes straight to ERROR_LOADING and an error
                // broadcast, without creating a serializer.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeInMilliSecs);

                // Cancellation is checked before the result, so a playlist that finishes loading
                // just as a cancel arrives is dropped with CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcastIntent;

                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast so receivers that call getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This holds the status that loadPlaylist set, for example STALE when the
                    // file's timestamp is older than the max age, or NOT_FOUND when the file is
                    // missing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
			}
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap
                // the playlist partway through the expansion.
                Playlist _playlist = currentPlaylist;
                String playlistId = null;
                playlist = null;

                // Expand the current playlist with the tracks from the given resource arrays.

                if (_playlist != null) {
                    playlistId = _playlist.id;

                    // All four array ids are expected in the intent; 0 is the value used when one
                    // is absent.
                    int filesArrRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsArrRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesArrRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is set and the filename is not empty. A
                    // null filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean overwriteOrAnotherName = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, _playlist.id);
                        return;
                    } else if (_playlist != null) {
                        Resources res = context.getResources();

                        if (res != null) {
                            expander = new Playlist.Expander(_playlist.id, _playlist.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesArrRes);
                                String[] titles = res.getStringArray(titlesArrRes);
                                String[] descriptions = res.getStringArray(descsArrRes);
                                String[] types = res.getStringArray(typesArrRes);

                                // carry the properties of the current playlist over to the expanded one
                                expander.timestamp = _playlist.timestamp;

                                expander.author = _playlist.author;
                                expander.description = _playlist.description;
                                expander.imageUrl = _playlist.imageUrl;
                                expander.ownerClassName = _playlist.ownerClassName;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, types.
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Gets the playlist as it was before expansion; currentPlaylist is
                            // replaced only afterwards.
                            AudioService.onPlaylistExpanded(_playlist);

                            Intent broadcastIntent;

                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before the broadcast for the same reason as in the load
                                // branch.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so the status goes from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (overwriteOrAnotherName) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

                // A null current playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

    /**
     * Loads the playlist stored in the given file if its timestamp
     * is not older than the specified maximum age.
     *
     * @param filename  name of the file containing the serialized playlist
     * @param maxAgeInMilliSecs  specifies the maximum age of the playlist; 0 or less means no limit
     *
     * @return  the loaded playlist, or <code>null</code> if the file could not be loaded, loading was cancelled,
     * or the timestamp is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Context context = this;
        Playlist playlist = null;
        PlaylistStatus status;

        // Stored in the field before load runs, so a cancel arriving during the load can mark this
        // serializer as STOPPING.
        loader = new Playlist.Serializer();

        if (loader != null) {
            try {
                long timeStarted = System.currentTimeMillis();

                loader.load(context, filename);

                if (!loader.isCancelled() && (loader.state != Playlist.Serializer.State.FAILED)) {
                    // Age is the start time minus the saved timestamp. For example, a timestamp
                    // 3,600,000 ms before the start with a limit of 86,400,000 passes. A negative
                    // age, meaning a timestamp in the future, counts as stale.
                    long elapsedTime = timeStarted - loader.timestamp;

                    if (maxAgeInMilliSecs > 0 && (elapsedTime < 0 || elapsedTime > maxAgeInMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);

                        return null;
                    }

                    playlist = new Playlist(loader, context);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.state == Playlist.Serializer.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // A cancelled load returns null without touching the status.
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other I/O failures.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only after an exception; the normal paths return inside the try block.
            setStatus(status);
        }

        return playlist;
    }

    /**
	 * Saves the given playlist.
	 * 
	 * @param filename name of the file to save the playlist to
	 */
    private void savePlaylist(Playlist mediaList, String filename) {
        if (mediaList != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loading serializer, so a later cancel marks the save as STOPPING, while
            // onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.Serializer(mediaList);

            if (loader == null) {
                return;
            }

            try {
                loader.state = Playlist.Serializer.State.RUNNING;
                DataOutputStream out = null;

                try {
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,
                            Context.MODE_PRIVATE)));

                    loader.write(out);

                    loader.state = Playlist.Serializer.State.FINISHED;
                } catch (IOException e) {
                    loader.state = Playlist.Serializer.State.FAILED;
                    // Rethrown so the outer catch prints it and falls through to ERROR_SAVING.
                    throw e;
                } finally {
                    // Flushes and then closes; close still runs if flush throws.
                    if (out != null) {
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(broadcastIntent);

                // Returning here skips the error tail below, which only failures reach.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
	 * Sets the status of the playlist manager and persists it to preferences.
	 * 
	 * @param status  the new status.
	 */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcasts see the new value. commit writes synchronously,
        // which is acceptable because this runs on the worker thread.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.example.audioapp.Audio461351.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
	 * Broadcasts an error together with the current status.
	 *
	 * @param filename  string name of file to broadcast
	 * @param playlistId	id of playlist to broadcast
	 */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status set just before this call, for example CANCELLED_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other code supply the playlist that later expand and save intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
