package com.dalnenia.duaribuelas;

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

/**
 * An {@link IntentService} subclass for managing playlists in a background thread. Users send 
 * intents to invoke the actions :
 * <ol>
 * 	<li>{@link #ACTION_LOAD} to load a playlist from a file in internal storage,</li>
 * 	<li>{@link #ACTION_SAVE} to save a playlist to a file in internal storage,</li>
 * 	<li>{@link #ACTION_EXPAND} to expand a playlist by adding tracks, or</li>
 * 	<li>{@link #ACTION_CANCEL} to cancel any current load/save/expand operation.</li>
 * </ol>
 * 
 * <p>
 * <ol>
 * 	<li>{@link #ACTION_PLAYLIST_LOADED} is sent after {@link #ACTION_LOAD} has loaded a 
 * playlist successfully.</li>
 * 	<li>{@link #ACTION_PLAYLIST_NOT_LOADED} is sent after {@link #ACTION_LOAD} has tried to 
 * load a playlist but failed.</li>
 * 	<li>{@link #ACTION_PLAYLIST_SAVED} is sent after a successful {@link #ACTION_SAVE} has 
 * saved a playlist.</li>
 * 	<li>{@link #ACTION_PLAYLIST_EXPANDED} is sent after {@link #ACTION_EXPAND} has expanded a 
 * playlist successfully.</li>
 * 	<li>{@link #ACTION_ERROR} is sent after any error occurs, including {@link #ACTION_LOAD}, 
 * {@link #ACTION_SAVE}, and {@link #ACTION_EXPAND} detecting the user has cancelled it.</li>
 * </ol>
 * </p>
 */
public class Audio476406_PlaylistManager extends IntentService {

	// Constants that are the actions this service can perform.
	private static final String ACTION_PREFIX = "com.dalnenia.duaribuelas.Audio476406.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	
	// Broadcast messages that can be sent from this service to inform listeners of various events.
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager" 
			+ ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX 
			+ "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX 
			+ "PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX 
			+ "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";

	// Extra data keys to attach to the intents sent to invoke actions on this service.
	private static final String EXTRA_PREFIX = "com.dalnenia.duaribuelas.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX 
			+ "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX 
			+ "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX 
			+ "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX 
			+ "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX 
			+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX 
			+ "PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX 
			+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

	// Preference names and keys 
	private static final String PREFS_NAME = "com.dalnenia.duaribuelas.Audio476406" 
			+ ".PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Flag to indicated this class was stopped by a user action.
	private volatile boolean cancelled;
	
	// The current playlist file
	private volatile Playlist.PlaylistFile playlistFile;

	// The current playlist expander
	private volatile Playlist.PlaylistBuilder expander;
	
	// The current playlist
	private static Playlist currentPlaylist;

	// Holds the status of this service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Local broadcast manager for sending broadcasts. This service sends only local broadcasts.
    private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Creates the service and names its worker thread.
	 */
	public Audio476406_PlaylistManager() {
		// The name given to the worker thread that runs onHandleIntent().
		super("Audio476406_PlaylistManager");
	}

	/**
	 * Creates an intent to start loading a playlist.
	 * @param context Context object.
	 * @param filename Name of the file that is the playlist.
	 * @return The Intent object without extra data for any other action. Caller can add any extra
	 * data before starting the service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio476406_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}

	/**
	 * Loads a playlist file and creates a new Playlist.
	 * @param filename Name of the file that is the playlist.
	 * @param maxAgeMillis Maximum age of the file that is allowed to load it. A value of zero or
	 * 					   less allows any age.
	 * @return The new playlist, or null if it couldn't be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null) {
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// counted as age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if(!playlistFile.isCancelled() && 
						playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
					long age = now - playlistFile.timestampMillis;
					// With a positive limit, the age must lie between 0 and the limit. For
					// example, with a limit of 86400000 ms, a file 90000000 ms old is STALE and no
					// playlist is returned. A timestamp later than now gives a negative age and is
					// also rejected.
					if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = new Playlist(playlistFile, this, (byte) 0);
						setStatus(PlaylistStatus.FRESH);
						// The playlist is handed to AudioService before onHandleIntent() stores it
						// as the current playlist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status stored in the shared preferences.
	 * @param context Context object used to access the shared preferences.
	 * @return The stored status if it exists, UNKNOWN if it doesn't exist.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf() throws IllegalArgumentException if the stored string is not a
			// PlaylistStatus name.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Gets the prefix used to all actions provided by this class.
	 * @return The prefix.
	 */
	public static String getActionPrefix() {
		// Every action and broadcast name in this class starts with this string.
		return ACTION_PREFIX + "PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist, overwriting any earlier current playlist.
	 * @param playlist Playlist object to save in a static variable.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio476406_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the storage.
	 * @param playlist The playlist to save.
	 * @param filename The filename to save it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if(playlistFile != null) {
				try {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.RUNNING;
					DataOutputStream dataOutputStream = null;
					try {
						dataOutputStream = 
								new DataOutputStream(
										new BufferedOutputStream(
												openFileOutput(filename, Context.MODE_PRIVATE)));
						// The stream is buffered, so data may reach the file only when the finally
						// block flushes and closes it.
						playlistFile.write(dataOutputStream);
						playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FINISHED;
					}
					catch(IOException ioe) {
						// The state is marked FAILED before the exception is rethrown. The outer
						// catch then leads to ERROR_SAVING.
						playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
						throw ioe;
					}
					finally {
						// An IOException from flush() or close() also reaches the outer catch, so
						// the write is reported as failed even though the state may already be
						// FINISHED.
						if(dataOutputStream != null) {
							try {
								dataOutputStream.flush();
							} finally {
								dataOutputStream.close();
							}
						}
					}
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					// Returning here skips the error status and error broadcast below.
					return;
				} catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Reached for rejected arguments and for any IOException while opening, writing, flushing
		// or closing.
		setStatus(PlaylistStatus.ERROR_SAVING);	    			
		broadcastError(filename, null);
	}

	/**
	 * Sets the status in both the member variable and in the shared preferences. The status is
	 * also written in the shared preferences so that it can be read while this service isn't
	 * running.
	 * @param newStatus The new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit() writes synchronously. readStatus() called from elsewhere, even while
				// this service isn't running, then sees the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends an error broadcast.
	 * @param filename The filename, or null if there was no file involved.
	 * @param playlistId The ID, or null if there was no ID involved.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status name, so listeners can tell a cancel
		// from a load, save or expand failure.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}	
	
	/**
	 * Getter for the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	

	/**
	 * Checks whether a playlist is being expanded.
	 * @param context Context to access the shared preferences.
	 * @return True if the status is EXPANDING, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {	
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether a playlist is being loaded or expanded.
	 * @param context Context to access the shared preferences.
	 * @return True if the status is LOADING or EXPANDING, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {	
		PlaylistStatus status = readStatus(context);
		return  (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks whether a playlist is being saved or expanded.
	 * @param context Context to access the shared preferences.
	 * @return True if the status is SAVING or EXPANDING, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {	
		PlaylistStatus status = readStatus(context);
		return  (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Created before any intent is handled, because every result is sent only through this
        // local manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A playlist file that is being saved is left alone, so a write in progress is not marked
		// CANCELLED. Loads and expansions are cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(playlistFile != null && 
					(playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING || 
					playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		if(expander != null && 
				(expander.state == Playlist.PlaylistBuilder.PlaylistExpanderState.PENDING || 
				expander.state == Playlist.PlaylistBuilder.PlaylistExpanderState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles an intent. If the intent is to load a playlist, attempts to load the playlist from 
	 * local storage, refusing a file older than the requested maximum age.
	 * If the intent is to save a playlist, attempts to save the playlist to local storage.
	 * If the intent is to expand the playlist, gets the list of files to add to the playlist from
	 * resources, and adds them to the playlist. It then saves the playlist to local storage, if 
	 * the intent requires that.
	 * @param intent The intent object.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled load reports an error rather
					// than "not loaded", even when a playlist was returned.
					if(cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells listeners why nothing was loaded, for example
						// NOT_FOUND, STALE or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(notLoadedIntent);
					} else {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist() get the new one.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The ID is kept so that the cancel and error broadcasts below can still name
					// the playlist.
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// A resource ID left out of the intent defaults to 0. That is not a valid
					// resource ID, and getStringArray() throws Resources.NotFoundException for it.
					int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A missing filename (null) also passes this check. If saving is then
					// requested, savePlaylist() rejects the null name and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = 
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							expander = 
									new Playlist.PlaylistBuilder(
											playlist.id, playlist.tracks);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The new builder gets the URL base, default art, default icon and
								// default track type from the current playlist, so the added
								// tracks share them.
								expander.urlBase = playlist.urlBase;
								expander.defaultAlbumArtUrl = playlist.defaultAlbumArtUrl;
								expander.defaultIconUrl = playlist.defaultIconUrl;
								expander.defaultTrackType = playlist.defaultTrackType;
								expandedPlaylist = 
										expander.addTracks(files, titles, descriptions, trackTypes).
											build();
							}
						}
					}
					// Checked after building, because a cancel can arrive from the main thread
					// while tracks are being added.
					if((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving happens after the expanded broadcast, so listeners hear about the
						// expansion even if the save then fails.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if(!cancelled) {
						// A cancel seen before building has been reported above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
	        } else if (ACTION_SAVE.equals(action)) {
	        	// SAVING is set before the write starts, so onDestroy() and isSavingOrExpanding()
	        	// can see a save in progress.
	        	setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
							intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
	        }
		}
	}

	/**
	 * Handles a cancel request as soon as it arrives, before it would be queued for
	 * onHandleIntent().
	 * @param intent The Intent from whomever is calling this method.
	 * @param flags Additional data about the start request.
	 * @param startId An identifier of this start request.
	 * @return The value returned by IntentService.onStartCommand().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start request arrives, while onHandleIntent() works
		// through queued intents one at a time on the worker thread. A cancel therefore takes
		// effect at once, rather than after the load, save or expand that is currently running.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set at once so the worker thread sees it when it next checks. It is never cleared,
			// so this service instance treats everything after a cancel as cancelled until it is
			// destroyed.
			cancelled = true;
			if(playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// Stopping the service also leads to onDestroy(), which cancels any file or expander
			// that is still pending or running.
			stopSelf();
		}
		// The cancel intent is still passed on and queued. onHandleIntent() does nothing for
		// ACTION_CANCEL, so it only passes through the queue.
		return super.onStartCommand(intent, flags, startId);
	}

}
