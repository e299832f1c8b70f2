/*
 * Shows the items of an RSS feed as a two-line list and opens the player screen. onCreate reads
 * the feed address from the default shared preferences under rss_url, falling back to the rss_url
 * string resource. It then starts an RssAsyncTask with this activity as both listener and context.
 * The task answers through onLoadFinished with the parsed entries or through onConnectionInternet.
 * onDestroy stops the player shared through MusicPlayerHelper only when this screen is finishing.
 */
package com.ixrelor.texturesforminecraftom.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixrelor.texturesforminecraftom.R;
import com.ixrelor.texturesforminecraftom.interfaces.IAsyncTask;
import com.ixrelor.texturesforminecraftom.mediaplayer.MusicPlayer;
import com.ixrelor.texturesforminecraftom.mediaplayer.MusicPlayerHelper;
import com.ixrelor.texturesforminecraftom.models.rss.RSSEntry;
import com.ixrelor.texturesforminecraftom.utils.RssAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: the news of the feed set under rss_url, and the way to the player.
 */
public class MainActivity extends Activity implements IAsyncTask {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.openPlayer).setOnClickListener(
                v -> startActivity(new Intent(this, MediaPlayerActivity.class)));
        // A stored rss_url wins over the resource default, so the tests write one with commit
        // before the activity is created.
        String address = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("rss_url", getString(R.string.rss_url));
        new RssAsyncTask(address, this, this).execute();
    }

    @Override
    public void onLoadFinished(List<RSSEntry> entries) {
        List<Map<String, String>> rows = new ArrayList<>();
        // Each entry becomes one row, in feed order; its title and description keys are bound
        // below to text1 and text2 of simple_list_item_2.
        for (RSSEntry entry : entries) {
            Map<String, String> row = new HashMap<>();
            row.put("title", entry.getTitle());
            row.put("description", entry.getDescription());
            rows.add(row);
        }
        ((ListView) findViewById(R.id.newsList)).setAdapter(new SimpleAdapter(this, rows,
                android.R.layout.simple_list_item_2, new String[]{"title", "description"},
                new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public void onConnectionInternet() {
        TextView message = findViewById(R.id.message);
        message.setText(R.string.no_internet);
        message.setVisibility(TextView.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MusicPlayer musicPlayer = MusicPlayerHelper.getMusicPlayer();
        // isFinishing() is false when the activity is only being recreated, as on rotation, so the
        // music keeps playing then. The null check covers runs where the player screen never
        // opened and no shared player exists.
        if (isFinishing() && musicPlayer != null && musicPlayer.isPlaying()) {
            MusicPlayerHelper.stopMusicPlayer();
        }
    }
}
