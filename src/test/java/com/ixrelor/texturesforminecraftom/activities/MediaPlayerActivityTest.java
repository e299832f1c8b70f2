/*
 * Drives MediaPlayerActivity and the shared MusicPlayer through the screen and through the
 * notification's own buttons. Host.setUp clears the shared player and gives each track a 1000 ms
 * length, so open() builds a fresh player from assets/music. These tests expect that folder to
 * hold three files, indices 0 to 2. press idles the main looper after each click. playToEnd
 * advances the looper clock past one track so that its completion is handled.
 */
package com.ixrelor.texturesforminecraftom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixrelor.texturesforminecraftom.Host;
import com.ixrelor.texturesforminecraftom.R;
import com.ixrelor.texturesforminecraftom.mediaplayer.MusicPlayer;
import com.ixrelor.texturesforminecraftom.mediaplayer.MusicPlayerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
    private Context context;
    private View screen;
    private MusicPlayer player;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void open() {
        // Keeping the decor view lets the helpers find views by id without holding the activity.
        screen = Robolectric.setupActivity(MediaPlayerActivity.class).getWindow().getDecorView();
        player = MusicPlayerHelper.getMusicPlayer();
    }

    private static void press(View parent, int id) {
        parent.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main thread before the test reads state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int playImage() {
        return shadowOf(((ImageButton) screen.findViewById(R.id.play)).getDrawable()).getCreatedFromResId();
    }

    private void playToEnd() {
        // Advances 1100 ms of looper time, 100 ms past one track's length, so one track end is
        // handled per call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MS + 100));
    }

    @Test
    public void notificationButtonsDriveThePlayer() throws Exception {
        open();
        press(screen, R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.pause_button_bg, playImage());
        // bigContentView is a RemoteViews. Applying it inflates ordinary views whose click
        // handlers the test can fire like screen buttons.
        View view = notifications.getAllNotifications().get(0).bigContentView.apply(context, new FrameLayout(context));
        // The fallback title shows because no title is read from the track here.
        assertEquals("Unknown track", ((TextView) view.findViewById(R.id.notificationTitle)).getText().toString());

        press(view, R.id.notificationPlay);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play_button_bg, playImage());
        press(view, R.id.notificationPlay);
        assertTrue(player.isPlaying());
        press(view, R.id.notificationNext);
        assertEquals(1, Host.track(player));
        press(view, R.id.notificationBack);
        assertEquals(0, Host.track(player));
        press(view, R.id.notificationClose);
        assertFalse(player.isPlaying());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void nextAndBackWrapAround() throws Exception {
        open();
        press(screen, R.id.play);
        press(screen, R.id.back);
        // Back from the first track wraps to the last of the three, index 2, and next from there
        // wraps to 0.
        assertEquals(2, Host.track(player));
        press(screen, R.id.next);
        assertEquals(0, Host.track(player));
        assertTrue(player.isPlaying());
    }

    @Test
    public void trackEndFollowsRepeatMode() throws Exception {
        open();
        press(screen, R.id.play);
        // In the default mode, NO_REPEATE, track 0 ends and track 1 plays. Two more ends move past
        // track 2 back to index 0 and stop playback.
        playToEnd();
        assertEquals(1, Host.track(player));
        assertTrue(player.isPlaying());
        playToEnd();
        playToEnd();
        assertEquals(0, Host.track(player));
        assertFalse(player.isPlaying());

        // One press sets mode 1. Play then resumes the stopped track 0, and its end replays track
        // 0.
        press(screen, R.id.repeat);
        assertEquals("Repeat: one track", text(R.id.repeat));
        press(screen, R.id.play);
        playToEnd();
        assertEquals(0, Host.track(player));
        assertTrue(player.isPlaying());

        press(screen, R.id.repeat);
        assertEquals("Repeat: all", text(R.id.repeat));
        // In mode 2, back jumps from track 0 to track 2, and its end wraps to 0 with playback
        // continuing.
        press(screen, R.id.back);
        playToEnd();
        assertEquals(0, Host.track(player));
        assertTrue(player.isPlaying());
    }

    @Test
    public void shufflePicksWithinTheList() throws Exception {
        open();
        press(screen, R.id.shuffle);
        assertEquals("Shuffle: on", text(R.id.shuffle));
        press(screen, R.id.play);
        Set<Integer> picked = new HashSet<>();
        // Thirty random picks among three tracks are expected to reach every index, and a pick
        // outside 0 to 2 would break the set equality.
        for (int i = 0; i < 30; i++) {
            press(screen, R.id.next);
            picked.add(Host.track(player));
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), picked);
    }

    @Test
    public void noTracksStartsNothing() {
        // Creating the player before the screen opens makes onCreate skip the asset scan, so the
        // player has no sounds.
        MusicPlayerHelper.initMusicPlayer(context);
        open();
        press(screen, R.id.play);
        assertEquals("No tracks", text(R.id.title));
        assertFalse(player.isPlaying());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
