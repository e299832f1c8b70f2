/*
 * Playback commands that MusicPlayer implements; its broadcast receiver calls them when
 * notification buttons are pressed.
 */
package com.ixrelor.texturesforminecraftom.interfaces;

public interface OnButtonsClickListener {
    void startPlay();
    void stopPlay();
    void next();
    void back();
    void pause();
}
