package com.dalnenia.duaribuelas;

/**
 * The hand-off of playlists from {@link Audio476406_PlaylistManager} to the player. The player
 * itself is not part of this project: the playlist handed on last is kept here for it.
 */
public class AudioService {

	// The playlist that the player is to play.
	static volatile Playlist playlist;

	/**
	 * Takes a playlist that has just been loaded.
	 * @param loaded The loaded playlist.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		// The field is volatile, so another thread reading it sees the newest playlist.
		playlist = loaded;
	}

	/**
	 * Takes a playlist that has just been expanded.
	 * @param expanded The expanded playlist.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		// Whichever playlist comes last, loaded or expanded, replaces the one before.
		playlist = expanded;
	}
}
