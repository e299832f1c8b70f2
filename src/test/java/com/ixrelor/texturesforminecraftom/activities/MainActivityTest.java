package com.ixrelor.texturesforminecraftom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        context = RuntimeEnvironment.getApplication();
        setFeed(Host.nothingListens());
    }

    private void setFeed(String address) {
        // commit writes at once, so the address is stored before onCreate reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("rss_url", address).commit();
    }

    @Test
    public void feedEntriesShowInTheList() throws Exception {
        setFeed(Host.serve(Host.FEED));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.findViewById(R.id.newsList);
        Host.waitUntil(() -> list.getAdapter() != null);
        // Host.FEED holds two items; the channel's own title and description are not counted as
        // entries.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("First", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("One", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void unreachableFeedShowsTheMessage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView message = activity.findViewById(R.id.message);
        Host.waitUntil(() -> message.getVisibility() == View.VISIBLE);
        // The expected text is the English value of R.string.no_internet.
        assertEquals("No internet connection", message.getText().toString());
    }

    @Test
    public void playerButtonOpensThePlayer() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.openPlayer).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void finishingStopsThePlayingTrack() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Play is pressed on a separately created player screen. The shared player it starts is
        // what MainActivity's onDestroy inspects.
        Robolectric.setupActivity(MediaPlayerActivity.class).findViewById(R.id.play).performClick();
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        assertTrue(player.isPlaying());
        // finish() before destroy() makes isFinishing() true in onDestroy. A bare destroy would
        // take the path that leaves the music playing.
        main.get().finish();
        main.destroy();
        assertFalse(player.isPlaying());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stopping the player is expected to remove its notification as well.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
