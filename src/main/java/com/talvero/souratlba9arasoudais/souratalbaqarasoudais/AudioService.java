package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

/**
 * The app's audio player is not part of this project. This holds only the hooks that the
 * playlist manager calls: each keeps the playlist it is handed as the one the player uses.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
