/*
 * Drives one process-wide MusicPlayer held by MusicPlayerHelper and mirrors its state on screen.
 * The first screen to find no player creates one and fills it with a Sound per file in
 * assets/music, keyed by file name with the asset path as value; later screens reuse it. The
 * activity registers itself as the player's listener. onTrackChanged redraws cover, title and
 * artist from the player's MediaMetadataRetriever, and onStateChanged swaps the play and pause
 * icons. The buttons call the player directly and then refresh the mode labels or the track view.
 */
package com.ixrelor.texturesforminecraftom.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrelor.texturesforminecraftom.R;
import com.ixrelor.texturesforminecraftom.db.tables.items.Sound;
import com.ixrelor.texturesforminecraftom.mediaplayer.MusicPlayer;
import com.ixrelor.texturesforminecraftom.mediaplayer.MusicPlayerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player's screen over the shared MusicPlayer, which plays every file of assets/music.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener {
    private MusicPlayer musicPlayer;
    private ImageView cover;
    private TextView title;
    private TextView artist;
    private ImageButton play;
    private Button shuffle;
    private Button repeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        cover = findViewById(R.id.cover);
        title = findViewById(R.id.title);
        artist = findViewById(R.id.artist);
        play = findViewById(R.id.play);
        shuffle = findViewById(R.id.shuffle);
        repeat = findViewById(R.id.repeat);

        // This check keeps the track list and playback state across reopenings of the screen. If
        // the helper already holds a player, even one with no sounds, no assets are read.
        if (MusicPlayerHelper.getMusicPlayer() == null) {
            MusicPlayerHelper.initMusicPlayer(getApplicationContext());
            List<Sound> sounds = new ArrayList<>();
            try {
                for (String file : getAssets().list("music")) {
                    // The value is the path from the assets root, so a file a.mp3 gives the id
                    // a.mp3 and the value music/a.mp3.
                    sounds.add(new Sound(file, "music/" + file));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            MusicPlayerHelper.getMusicPlayer().setSounds(sounds);
        }
        musicPlayer = MusicPlayerHelper.getMusicPlayer();
        musicPlayer.setMusicPlayerListener(this);

        play.setOnClickListener(v -> {
            // With no sounds a press does nothing: no track is loaded, nothing plays and no
            // notification is posted.
            if (musicPlayer.isEmpty()) {
                return;
            }
            // The code takes a null retriever to mean that no track has been loaded yet. That
            // first press goes through init(null) and then redraws by hand with onTrackChanged;
            // later presses only toggle between stopPlay and startPlay.
            if (musicPlayer.getMediaMetadataRetriever() == null) {
                try {
                    musicPlayer.init(null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                onTrackChanged();
            } else if (musicPlayer.isPlaying()) {
                musicPlayer.stopPlay();
            } else {
                musicPlayer.startPlay();
            }
        });
        // Next and back wait for the first play: startPlay needs the notification it builds.
        findViewById(R.id.next).setOnClickListener(v -> {
            if (musicPlayer.getMediaMetadataRetriever() != null) {
                musicPlayer.next();
            }
        });
        findViewById(R.id.back).setOnClickListener(v -> {
            if (musicPlayer.getMediaMetadataRetriever() != null) {
                musicPlayer.back();
            }
        });
        shuffle.setOnClickListener(v -> {
            musicPlayer.enableShuffleRepeate(!musicPlayer.isShuffleEnabled());
            showModes();
        });
        repeat.setOnClickListener(v -> {
            // NO_REPEATE, SINGLE_TRACK_REPEATE, REPEATE_ALL, then NO_REPEATE again.
            musicPlayer.setRepeateMode((musicPlayer.getRepeateMode() + 1) % 3);
            showModes();
        });
        showModes();
        onTrackChanged();
    }

    private void showModes() {
        shuffle.setText(musicPlayer.isShuffleEnabled() ? R.string.shuffle_on : R.string.shuffle_off);
        // The mode is used as an index into repeat_modes, so that array needs one entry per mode,
        // in the order 0, 1, 2.
        repeat.setText(getResources().getStringArray(R.array.repeat_modes)[musicPlayer.getRepeateMode()]);
    }

    @Override
    public void onTrackChanged() {
        MediaMetadataRetriever mmr = musicPlayer.getMediaMetadataRetriever();
        // Resetting to the disk image first keeps a track without embedded art from showing the
        // previous track's cover.
        cover.setImageResource(R.drawable.music_disk);
        if (musicPlayer.isEmpty()) {
            title.setText(R.string.no_tracks);
        } else if (mmr != null) {
            byte[] art = mmr.getEmbeddedPicture();
            if (art != null) {
                cover.setImageBitmap(BitmapFactory.decodeByteArray(art, 0, art.length));
            }
            String track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String author = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // A missing or empty tag falls back to the unknown_track or unknown_artist string.
            title.setText(TextUtils.isEmpty(track) ? getString(R.string.unknown_track) : track);
            artist.setText(TextUtils.isEmpty(author) ? getString(R.string.unknown_artist) : author);
        }
        // Runs at the end, so the play button also matches the player when the screen first opens,
        // not only on a state change.
        onStateChanged(!musicPlayer.isPlaying());
    }

    @Override
    public void onStateChanged(boolean isPaused) {
        // A paused player shows the play icon and a playing one the pause icon, so the button
        // shows the action a press will take.
        play.setImageResource(isPaused ? R.drawable.play_button_bg : R.drawable.pause_button_bg);
    }
}
