/*
 * Plays a list of Sound entries from the app's assets through this MediaPlayer subclass and shows
 * an ongoing notification while playing. It keeps the current index, the repeat mode and a shuffle
 * flag. The constructor registers a SwitchButtonListener for the four button actions, and the
 * receiver routes each broadcast through a static listener back to the player built most recently.
 * The static started flag is shared with that receiver and decides whether loading a track also
 * starts it. Call setSounds before init, and setMusicPlayerListener before next, back, pause,
 * startPlay, stopPlay or any track completion, because those call the listener without a null
 * check.
 */
package com.ixrelor.texturesforminecraftom.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixrelor.texturesforminecraftom.R;
import com.ixrelor.texturesforminecraftom.activities.MediaPlayerActivity;
import com.ixrelor.texturesforminecraftom.db.tables.items.Sound;
import com.ixrelor.texturesforminecraftom.interfaces.OnButtonsClickListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener,
        OnButtonsClickListener {

    /**
     * Repeat modes stored by setRepeateMode; any other value is stored as well but makes
     * onCompletion do nothing.
     */
    public static final int NO_REPEATE = 0;
    public static final int SINGLE_TRACK_REPEATE = 1;
    public static final int REPEATE_ALL = 2;
    /**
     * Broadcast actions sent by the notification buttons; the constructor's filter and onReceive
     * match exactly these strings.
     */
    public static final String WIDGET_BUTTON = "com.ixrelor.texturesforminecraftom.WIDGET_BUTTON";
    public static final String WIDGET_BUTTON_NEXT = "com.ixrelor.texturesforminecraftom.WIDGET_BUTTON_NEXT";
    public static final String WIDGET_BUTTON_CLOSE = "com.ixrelor.texturesforminecraftom.WIDGET_BUTTON_CLOSE";
    public static final String WIDGET_BUTTON_BACK = "com.ixrelor.texturesforminecraftom.WIDGET_BUTTON_BACK";
    /**
     * Static so the receiver can read it. start and startPlay set it true; stop, pause, stopPlay
     * and reaching the list's end under NO_REPEATE set it false. loadTrack starts the new track
     * only while it is true.
     */
    private static boolean started;
    private final Context context;
    private Notification musicNotification;
    private NotificationManager mNotificationManager;
    public boolean shuffleEnabled = false;
    /**
     * Index into sounds; next, back and onCompletion only move it within 0..size-1.
     */
    private int currentSound = 0;
    private List<Sound> sounds;
    private int repeateMode = NO_REPEATE;
    private PendingIntent resultPendingIntent;
    private String name;
    private String artist;
    private String track;
    /**
     * Replaced on each load after the old one is released, so getMediaMetadataRetriever returns
     * the current track's retriever.
     */
    private MediaMetadataRetriever mmr;
    /**
     * One RemoteViews reused for every notification: each load rewrites the cover, title and
     * artist, and play-state changes swap the play icon in place.
     */
    private RemoteViews view;
    private MusicPlayerListener musicPlayerListener;
    private Random r = new Random();

    public MusicPlayer(Context context) {
        this.context = context;

        mNotificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        sounds = new ArrayList<>();
        // Matches the NO_REPEATE default of repeateMode.
        setLooping(false);
        setOnCompletionListener(this);

        // Each player registers a new receiver instance, but the listener is static, so button
        // presses reach whichever MusicPlayer was constructed last.
        SwitchButtonListener switchButtonListener = new SwitchButtonListener();
        SwitchButtonListener.setListener(this);
        IntentFilter filter = new IntentFilter(WIDGET_BUTTON);
        filter.addAction(WIDGET_BUTTON_NEXT);
        filter.addAction(WIDGET_BUTTON_BACK);
        filter.addAction(WIDGET_BUTTON_CLOSE);
        context.registerReceiver(switchButtonListener, filter);

        // Tapping the notification opens MediaPlayerActivity with its parent activities behind it;
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with request code 0 instead of
        // creating another.
        Intent resultIntent = new Intent(context, MediaPlayerActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MediaPlayerActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        this.resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        view = new RemoteViews(context.getPackageName(), R.layout.player_notification);
    }

    public static class SwitchButtonListener extends BroadcastReceiver {
        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener listener) {
            clickListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The play button toggles: while started it pauses through stopPlay, which keeps the
            // notification, and otherwise it resumes through startPlay.
            if (intent.getAction().equals(WIDGET_BUTTON)) {
                if (started) {
                    if (clickListener != null) {
                        clickListener.stopPlay();
                    }
                } else {
                    if (clickListener != null) {
                        clickListener.startPlay();
                    }
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_NEXT)) {
                if (clickListener != null) {
                    clickListener.next();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_BACK)) {
                if (clickListener != null) {
                    clickListener.back();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
                // The close button calls pause, which also removes every notification, rather than
                // stop.
                if (clickListener != null) {
                    clickListener.pause();
                }
            }
            Log.d("BUTTON_INTENT", intent.getAction());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Looping is on in this mode, so the player repeats the track itself and there is no index
        // to advance.
        if (repeateMode == SINGLE_TRACK_REPEATE) {
            return;
        }

        // Shuffle takes precedence over the repeat mode: it draws a uniform index in 0..size-1,
        // which may be the track that just ended. On an empty list nextInt throws
        // IllegalArgumentException.
        if (shuffleEnabled) {
            currentSound = r.nextInt(sounds.size());
            try {
                loadTrack();
                musicPlayerListener.onTrackChanged();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {

            // The switch has no default, so an unknown repeat mode leaves the finished track where
            // it is.
            switch (repeateMode) {
                case NO_REPEATE:
                    // Example with three sounds: index 1 moves to 2 and keeps playing; at index 2
                    // the else branch runs instead.
                    if (currentSound < sounds.size() - 1) {
                        ++currentSound;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Clearing started before loadTrack makes it prepare the first track
                        // without starting it, so playback ends after the last sound.
                        currentSound = 0;
                        started = false;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case REPEATE_ALL:
                    if (currentSound < sounds.size() - 1) {
                        ++currentSound;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Unlike NO_REPEATE, started stays true here, so the list plays again from
                        // the first sound.
                        currentSound = 0;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Keeps the given list reference and leaves currentSound unchanged, even if the new list is
     * shorter than the old index.
     */
    public void setSounds(List<Sound> sounds) {
        this.sounds = sounds;
    }

    public boolean isEmpty() {
        return sounds.size() == 0;
    }

    /**
     * Linear search for the first sound whose id equals the given one; with no match, currentSound
     * keeps its previous value.
     */
    private void selectSound(String id) {
        for (int i = 0; i < sounds.size(); i++) {
            if (sounds.get(i).getSoundId().equals(id)) {
                currentSound = i;
                break;
            }
        }
    }

    /**
     * Switches the player to sounds[currentSound]. The asset path comes from the sound's value;
     * the code reads the metadata first, then resets, reloads and synchronously prepares the
     * player. The notification view is updated but not reposted here; start reposts it when
     * started is true. An IOException from openFd or prepare propagates to the caller.
     */
    private void loadTrack() throws IOException {
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null) {
            mmr.release();
        }
        mmr = new MediaMetadataRetriever();
        // The retriever reads the same offset and length inside the asset file, which is how a
        // track packed in the APK is addressed.
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // reset() returns the player to idle, which setDataSource needs when a source is already
        // set. It also turns looping off, so single-track repeat sets it again.
        reset();
        setLooping(repeateMode == SINGLE_TRACK_REPEATE);
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The descriptor can be closed once setDataSource returns; prepare then blocks until the
        // track is ready.
        afd.close();
        prepare();
        // Runs after the metadata read, so a missing title or artist is replaced before it reaches
        // the view.
        setName();
        byte[] artBytes = mmr.getEmbeddedPicture();
        // Tracks without embedded art fall back to the bundled disk drawable.
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(artBytes);
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        // Only a player that is already playing starts the new track, so next or back while paused
        // just switch the loaded track. start also rebuilds and reposts the notification.
        if (started) {
            start();
        }
    }

    /**
     * Loads and plays the sound with the given id, or the current index when id is null or empty.
     * Unlike loadTrack it does not call reset, so the player must be idle, either new or reset. It
     * always starts playback at full volume on both channels.
     */
    public void init(String id) throws IOException {
        if (!TextUtils.isEmpty(id)) {
            selectSound(id);
        }
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null) {
            mmr.release();
        }
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        setName();
        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(artBytes);
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        prepare();
        setVolume(1.0f, 1.0f);
        start();
    }

    public MediaMetadataRetriever getMediaMetadataRetriever() {
        return mmr;
    }

    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    /**
     * Writes the fallbacks back into artist and track, so the notification text shows them too.
     * Example: a null artist and the track Intro give the name Unknown artist - Intro.
     */
    public void setName() {
        if (TextUtils.isEmpty(artist)) {
            artist = "Unknown artist";
        }
        if (TextUtils.isEmpty(track)) {
            track = "Unknown track";
        }
        this.name = artist + " - " + track;
    }

    /**
     * Looping is on only for SINGLE_TRACK_REPEATE; every other value, valid or not, turns it off.
     */
    public void setRepeateMode(int repeateMode) {
        this.repeateMode = repeateMode;
        switch (repeateMode) {
            case SINGLE_TRACK_REPEATE:
                setLooping(true);
                break;
            default:
                setLooping(false);
                break;
        }
    }

    /**
     * Only sets the flag; it affects the next choice made by next, back or onCompletion.
     */
    public void enableShuffleRepeate(boolean enabled) {
        this.shuffleEnabled = enabled;
    }

    public boolean isShuffleEnabled() {
        return this.shuffleEnabled;
    }

    public int getRepeateMode() {
        return repeateMode;
    }

    /**
     * Starts playback, then posts notification id 0: a plain text notification before Jelly Bean,
     * and the custom view with buttons from Jelly Bean on. started becomes true afterwards.
     */
    @Override
    public void start() {
        super.start();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addNotification();
        } else {
            addNotification16();
        }

        started = true;
    }

    /**
     * Builds the expanded notification from the shared view and keeps it in musicNotification, so
     * startPlay and stopPlay can repost it with only the icon changed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16() {

        Intent intent = new Intent(WIDGET_BUTTON);
        // All four PendingIntents use request code 0 but carry different actions, so each one is
        // distinct.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationPlay, pendingIntent);

        intent = new Intent(WIDGET_BUTTON_NEXT);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationNext, pendingIntent);

        intent = new Intent(WIDGET_BUTTON_CLOSE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationClose, pendingIntent);

        intent = new Intent(WIDGET_BUTTON_BACK);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationBack, pendingIntent);

        musicNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(name)
                .setContentText(name)
                .setContentIntent(this.resultPendingIntent)
                .setOngoing(true)
                .build();
        // The play button shows the pause icon because this runs only from start, while playing.
        view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
        musicNotification.bigContentView = view;
        // Id 0 replaces any earlier notification from this player.
        mNotificationManager.notify(0, musicNotification);
    }

    /**
     * Pre-Jelly Bean variant: no buttons, only the text and the tap intent.
     */
    private void addNotification() {
        mNotificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.player)
                        .setContentTitle("Now playing:")
                        .setContentText(name)
                        .setOngoing(true);
        mBuilder.setContentIntent(this.resultPendingIntent);
        mNotificationManager.notify(0, mBuilder.build());
    }

    @Override
    public void stop() {
        // cancelAll removes every notification this app has posted, not only id 0.
        mNotificationManager.cancelAll();
        super.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        started = false;
    }

    /**
     * Reached from the close button. Unlike stopPlay it removes the notification; a later
     * startPlay reposts the stored musicNotification.
     */
    @Override
    public void pause() {
        mNotificationManager.cancelAll();
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * Ignores the repeat mode and always wraps: with three sounds, index 2 moves to 0. A failed
     * load is only printed, and the listener is still told the track changed.
     */
    @Override
    public void next() {
        if (shuffleEnabled) {
            currentSound = r.nextInt(sounds.size());
        } else {
            if (currentSound < sounds.size() - 1) {
                ++currentSound;
            } else {
                currentSound = 0;
            }
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    @Override
    public void back() {
        if (shuffleEnabled) {
            currentSound = r.nextInt(sounds.size());
        } else {
            // Wraps backward: index 0 moves to size-1, for example 2 with three sounds.
            if (currentSound > 0) {
                --currentSound;
            } else {
                currentSound = sounds.size() - 1;
            }
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Resumes through super.start, bypassing the overridden start, so the stored notification is
     * reposted with the pause icon instead of being rebuilt. Before Jelly Bean no notification is
     * touched.
     */
    @Override
    public void startPlay() {
        super.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(false);
        started = true;
    }

    /**
     * Pauses through super.pause, bypassing the overridden pause, so the notification stays and
     * shows the play icon.
     */
    @Override
    public void stopPlay() {
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * onTrackChanged follows each automatic or button-driven track move; onStateChanged receives
     * true on pausing and false on resuming.
     */
    public interface MusicPlayerListener {
        void onTrackChanged();

        void onStateChanged(boolean isPaused);
    }
}
