/*
 * Runs the whole app once on Robolectric and prints a text trace instead of asserting. It points
 * rss_url at the -Drss_url address when one is given, launches MainActivity, and waits for either
 * the news list or the message. It then prints one line per row, or the message. Next it opens the
 * player from the main screen's button and presses Play, Next, Play. After each press it prints
 * the title, artist, play-button image, shuffle and repeat labels and every posted notification.
 */
package com.ixrelor.texturesforminecraftom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrelor.texturesforminecraftom.activities.MainActivity;
import com.ixrelor.texturesforminecraftom.activities.MediaPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * Starts the app under Robolectric, the host here, as a user would, and prints what it shows:
 * mvn -q test -Dtest=Start -Drss_url=ADDRESS
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Host.setUp();
        Context context = RuntimeEnvironment.getApplication();
        // Without the property nothing is written, so the activity falls back to the rss_url
        // string resource.
        if (System.getProperty("rss_url") != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("rss_url", System.getProperty("rss_url")).commit();
        }
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView news = main.findViewById(R.id.newsList);
        TextView message = main.findViewById(R.id.message);
        // Either outcome ends the wait: an adapter means onLoadFinished ran, and a visible message
        // means onConnectionInternet ran.
        Host.waitUntil(() -> news.getAdapter() != null || message.getVisibility() == View.VISIBLE);
        if (news.getAdapter() == null) {
            System.out.println("News: " + message.getText());
        } else {
            for (int i = 0; i < news.getAdapter().getCount(); i++) {
                // For a SimpleAdapter the item is the row map built in onLoadFinished, so its keys
                // are title and description.
                Map<?, ?> row = (Map<?, ?>) news.getAdapter().getItem(i);
                System.out.println("News: " + row.get("title") + " | " + row.get("description"));
            }
        }

        main.findViewById(R.id.openPlayer).performClick();
        // Robolectric records the intent instead of starting the activity, so the intent is taken
        // from getNextStartedActivity and the screen is built here.
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] names = {"Play", "Next", "Play"};
        int[] buttons = {R.id.play, R.id.next, R.id.play};
        for (int i = 0; i < buttons.length; i++) {
            player.findViewById(buttons[i]).performClick();
            // Idling lets the work a press posted to the main thread run before the screen is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            ImageButton play = player.findViewById(R.id.play);
            System.out.println("Pressed " + names[i] + ". Screen: "
                    + ((TextView) player.findViewById(R.id.title)).getText() + " / "
                    + ((TextView) player.findViewById(R.id.artist)).getText() + ", button "
                    + context.getResources().getResourceEntryName(shadowOf(play.getDrawable()).getCreatedFromResId())
                    + ", " + ((TextView) player.findViewById(R.id.shuffle)).getText() + ", "
                    + ((TextView) player.findViewById(R.id.repeat)).getText());
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                System.out.println("  Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            // Prints an explicit none, so an empty notification list still shows in the trace.
            if (shadowOf(manager).getAllNotifications().isEmpty()) {
                System.out.println("  Notification: none");
            }
        }
    }
}
