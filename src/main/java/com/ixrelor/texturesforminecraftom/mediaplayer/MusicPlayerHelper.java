/*
 * Keeps one MusicPlayer in a static field shared across the app. initMusicPlayer replaces it with
 * a new player, and each new player registers another button receiver. Before the first init,
 * getMusicPlayer returns null and stopMusicPlayer throws NullPointerException.
 */
package com.ixrelor.texturesforminecraftom.mediaplayer;

import android.content.Context;

public class MusicPlayerHelper {
    private static MusicPlayer musicPlayer;

    public static void initMusicPlayer(Context context){
        musicPlayer = new MusicPlayer(context);
    }

    public static MusicPlayer getMusicPlayer() {
        return musicPlayer;
    }

    public static void stopMusicPlayer(){
        musicPlayer.stop();
    }
}
