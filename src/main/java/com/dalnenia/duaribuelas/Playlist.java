package com.dalnenia.duaribuelas;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its ID, its tracks, and the URL base and defaults that its tracks share. A playlist
 * is built by a {@link PlaylistBuilder} or loaded by a {@link PlaylistFile}, and is not changed
 * afterwards.
 */
public class Playlist {

	/**
	 * One track of a playlist.
	 */
	public static class Track {
		public final String url;
		public final String title;
		public final String description;
		public final String type;

		Track(String url, String title, String description, String type) {
			this.url = url;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	public final String id;
	public final List<Track> tracks;
	public final String urlBase;
	public final String defaultAlbumArtUrl;
	public final String defaultIconUrl;
	public final String defaultTrackType;

	private Playlist(String id, List<Track> tracks, String urlBase, String defaultAlbumArtUrl,
			String defaultIconUrl, String defaultTrackType) {
		this.id = id;
		// The list is kept as given; the builder hands over a copy, and the file constructor
		// shares the loaded one.
		this.tracks = tracks;
		this.urlBase = urlBase;
		this.defaultAlbumArtUrl = defaultAlbumArtUrl;
		this.defaultIconUrl = defaultIconUrl;
		this.defaultTrackType = defaultTrackType;
	}

	/**
	 * Creates the playlist that a file has loaded.
	 * @param file The file, after its load() has finished.
	 * @param context Context object, as the caller hands it; the playlist needs none.
	 * @param flags Flags, as the caller hands them; the playlist reads none.
	 */
	Playlist(PlaylistFile file, Context context, byte flags) {
		// The new playlist shares the track list of the file's playlist.
		this(file.playlist.id, file.playlist.tracks, file.playlist.urlBase,
				file.playlist.defaultAlbumArtUrl, file.playlist.defaultIconUrl,
				file.playlist.defaultTrackType);
	}

	/**
	 * A playlist in a file of internal storage: the time it was written, then the playlist.
	 */
	static class PlaylistFile {

		enum PlaylistFileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		// Set to CANCELLED from the main thread while the worker thread loads or writes.
		volatile PlaylistFileState state = PlaylistFileState.PENDING;

		// When the file was written.
		long timestampMillis;

		// The playlist to write, or the one that was loaded.
		private Playlist playlist;

		/**
		 * Creates a file to load.
		 */
		PlaylistFile() {
		}

		/**
		 * Creates a file to save a playlist.
		 * @param playlist The playlist to write.
		 */
		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		/**
		 * Reads the file that write() wrote, stopping when the state turns CANCELLED.
		 * @param context Context object used to open the file.
		 * @param filename Name of the file in internal storage.
		 * @throws java.io.FileNotFoundException If there is no such file.
		 * @throws IOException If the file can't be read.
		 */
		void load(Context context, String filename) throws IOException {
			// A cancel may land at any point from here on, and cancellation stops only the track
			// loop.
			state = PlaylistFileState.RUNNING;
			try (DataInputStream in = new DataInputStream(
					new BufferedInputStream(context.openFileInput(filename)))) {
				timestampMillis = in.readLong();
				String id = readString(in);
				String urlBase = readString(in);
				String defaultAlbumArtUrl = readString(in);
				String defaultIconUrl = readString(in);
				String defaultTrackType = readString(in);
				int count = in.readInt();
				List<Track> tracks = new ArrayList<>();
				// On cancel the loop stops early, and the playlist keeps only the tracks read so
				// far.
				for(int i = 0; i < count && !isCancelled(); i++) {
					tracks.add(new Track(readString(in), readString(in), readString(in), 
							readString(in)));
				}
				// A cancelled load still stores its partial playlist.
				playlist = new Playlist(id, tracks, urlBase, defaultAlbumArtUrl, defaultIconUrl,
						defaultTrackType);
			}
			catch(IOException ioe) {
				// A cancel made during a failing load stays CANCELLED and is not turned into
				// FAILED.
				if(!isCancelled()) {
					state = PlaylistFileState.FAILED;
				}
				throw ioe;
			}
			// FINISHED only if no cancel came, even though the read succeeded.
			if(!isCancelled()) {
				state = PlaylistFileState.FINISHED;
			}
		}

		/**
		 * Writes the time and the playlist.
		 * @param out The stream of the file.
		 * @throws IOException If writing fails.
		 */
		void write(DataOutputStream out) throws IOException {
			// The time written is the time of writing, which load() reads back as timestampMillis.
			out.writeLong(System.currentTimeMillis());
			writeString(out, playlist.id);
			writeString(out, playlist.urlBase);
			writeString(out, playlist.defaultAlbumArtUrl);
			writeString(out, playlist.defaultIconUrl);
			writeString(out, playlist.defaultTrackType);
			// The count comes before the tracks so that load() knows how many to read.
			out.writeInt(playlist.tracks.size());
			for(Track track : playlist.tracks) {
				writeString(out, track.url);
				writeString(out, track.title);
				writeString(out, track.description);
				writeString(out, track.type);
			}
		}

		// A string is written after a flag that tells whether it is null.
		private static void writeString(DataOutputStream out, String value) throws IOException {
			// load() reads the fields in this same order with readString, so both methods must
			// change together.
			out.writeBoolean(value != null);
			if(value != null) {
				out.writeUTF(value);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}
	}

	/**
	 * Builds a new playlist from the tracks of another and the tracks that are added to it. The
	 * tracks it is given are copied, so the playlist they came from is left as it was.
	 */
	static class PlaylistBuilder {

		enum PlaylistExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

		// Set to CANCELLED from the main thread while the worker thread adds tracks.
		volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;

		String urlBase;
		String defaultAlbumArtUrl;
		String defaultIconUrl;
		String defaultTrackType;

		private final String id;
		private final List<Track> tracks;

		PlaylistBuilder(String id, List<Track> tracks) {
			this.id = id;
			// The list is copied, so adding tracks never changes the playlist the tracks came
			// from. A null list gives an empty one.
			this.tracks = tracks == null ? new ArrayList<Track>() : new ArrayList<>(tracks);
		}

		/**
		 * Appends one track for each file, at the URL base. A missing title or description is
		 * null, and a missing track type takes the default track type.
		 * @return This builder.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// A cancel that came before this call is replaced by RUNNING.
			state = PlaylistExpanderState.RUNNING;
			// The files array sets the count; the other arrays may be shorter but not null. For
			// example, with files {"a.mp3","b.mp3"}, titles {"A"} and urlBase "base/", the tracks
			// are "base/a.mp3" titled "A" and "base/b.mp3" with a null title.
			for(int i = 0; i < files.length && !isCancelled(); i++) {
				// urlBase and defaultTrackType are read now, so set them before calling this.
				tracks.add(new Track(urlBase == null ? files[i] : urlBase + files[i],
						i < titles.length ? titles[i] : null,
						i < descriptions.length ? descriptions[i] : null,
						i < trackTypes.length ? trackTypes[i] : defaultTrackType));
			}
			return this;
		}

		/**
		 * @return The new playlist, with this builder's ID, tracks, URL base and defaults.
		 */
		Playlist build() {
			// After a cancel, build still returns a playlist of the tracks added so far.
			if(!isCancelled()) {
				state = PlaylistExpanderState.FINISHED;
			}
			// The tracks are copied again, so later additions to this builder don't change the
			// playlist built.
			return new Playlist(id, new ArrayList<>(tracks), urlBase, defaultAlbumArtUrl,
					defaultIconUrl, defaultTrackType);
		}

		void cancel() {
			state = PlaylistExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistExpanderState.CANCELLED;
		}
	}
}
