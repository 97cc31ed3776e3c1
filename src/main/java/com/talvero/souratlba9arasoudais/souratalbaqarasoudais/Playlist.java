/*
 * Holds a playlist's id, title, tracks and playback settings, along with two helpers that build
 * one. PlaylistLoader parses a JSON file from the app's files dir, or writes its playlist to one
 * together with the save time. PlaylistExpander builds a playlist from four parallel string arrays
 * plus copied settings. Each helper keeps a volatile state that another thread may set to
 * CANCELLED, and the work loops test it between chunks or tracks so a cancel stops them early.
 */
package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and the player's place in them. PlaylistLoader reads and writes it as a
 * JSON file in the app's files dir; PlaylistExpander builds it from track arrays.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    String id;
    String title;
    int currentTrack;
    boolean shuffle;
    long position;
    boolean repeat;
    /**
     * The list reference is final but its contents are not; the Playlist(PlaylistLoader)
     * constructor copies the loader's Track references into a new list.
     */
    final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader whose playlist is set, either one built with a playlist or one whose load
        // finished; otherwise loader.playlist is null and this throws a NullPointerException.
        this(loader.playlist.id, loader.playlist.title);
        currentTrack = loader.playlist.currentTrack;
        shuffle = loader.playlist.shuffle;
        position = loader.playlist.position;
        repeat = loader.playlist.repeat;
        tracks.addAll(loader.playlist.tracks);
    }

    static class PlaylistLoader {
        enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        volatile LoadState state = LoadState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * FileNotFoundException when there is no such file; state FAILED when its content does
         * not parse.
         */
        void load(Context context, String filename) throws IOException {
            // Only PENDING becomes RUNNING, so a loader cancelled beforehand stays CANCELLED.
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                byte[] buffer = new byte[8192];
                // read runs before the cancel test, so one chunk is read even when the loader is
                // already cancelled.
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    text.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                // A cancelled load returns without throwing and leaves playlist and timestamp as
                // they were.
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                Playlist loaded = new Playlist(json.getString("id"), json.getString("title"));
                loaded.currentTrack = json.getInt("currentTrack");
                loaded.shuffle = json.getBoolean("shuffle");
                loaded.position = json.getLong("position");
                loaded.repeat = json.getBoolean("repeat");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("trackType")));
                }
                timestamp = json.getLong("timestamp");
                // playlist is replaced only after every field has parsed, so a FAILED load keeps
                // the previous one.
                playlist = loaded;
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                // A parse error sets FAILED instead of throwing, unlike a read error, which
                // propagates as an IOException.
                state = LoadState.FAILED;
            }
        }

        /**
         * Writes the playlist with the time of saving.
         */
        void save(Context context, String filename) throws IOException {
            // Set unconditionally, so a cancel made before saving is overwritten. playlist must be
            // non-null, as the PlaylistLoader(Playlist) constructor provides.
            state = LoadState.RUNNING;
            JSONObject json = new JSONObject();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // timestamp is the save time, which load reads back so a caller can judge the
                // file's age.
                json.put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
                        .put("title", playlist.title).put("currentTrack", playlist.currentTrack)
                        .put("shuffle", playlist.shuffle).put("position", playlist.position)
                        .put("repeat", playlist.repeat).put("tracks", tracks);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // openFileOutput writes to the same files dir that load reads through
            // getFileStreamPath.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
            // Reached only when the write succeeded; an IOException leaves the state RUNNING.
            state = LoadState.FINISHED;
        }
    }

    static class PlaylistExpander {
        enum ExpandState { PENDING, RUNNING, CANCELLED, FINISHED }

        volatile ExpandState state = ExpandState.PENDING;
        int currentTrack;
        boolean shuffle;
        long position;
        boolean repeat;
        private final String id;
        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays are kept by reference. titles, descriptions and trackTypes must be at least
         * as long as files, and all four must be set before expand. Example: three files and two
         * titles throw ArrayIndexOutOfBoundsException at i = 2.
         */
        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * The playlist of the given tracks and settings, or null once cancelled.
         */
        Playlist expand() {
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            Playlist expanded = new Playlist(id, title);
            expanded.currentTrack = currentTrack;
            expanded.shuffle = shuffle;
            expanded.position = position;
            expanded.repeat = repeat;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                expanded.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Tested again after the loop, so a cancel after the last track still yields null and
            // the state stays CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.FINISHED;
            return expanded;
        }

        /**
         * May be called from another thread; the volatile state lets the loop in expand see it.
         */
        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
