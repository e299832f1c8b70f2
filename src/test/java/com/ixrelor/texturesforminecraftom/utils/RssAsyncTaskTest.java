/*
 * Runs RssAsyncTask directly with a recording listener and checks which callback fires, how often,
 * and with what data. It covers a good feed, a truncated feed and an address with no server.
 */
package com.ixrelor.texturesforminecraftom.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixrelor.texturesforminecraftom.Host;
import com.ixrelor.texturesforminecraftom.interfaces.IAsyncTask;
import com.ixrelor.texturesforminecraftom.models.rss.RSSEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RssAsyncTaskTest {
    private List<RSSEntry> loaded;
    private int noConnection;

    private void load(String address) throws Exception {
        loaded = null;
        // Both are reset before every load, so a result left from an earlier load cannot satisfy
        // the assertions.
        noConnection = 0;
        RssAsyncTask task = new RssAsyncTask(address, new IAsyncTask() {
            @Override
            public void onLoadFinished(List<RSSEntry> entries) {
                loaded = entries;
            }

            @Override
            public void onConnectionInternet() {
                noConnection++;
            }
        }, RuntimeEnvironment.getApplication());
        // get() blocks until the background work ends. Idling the main looper then delivers the
        // callback, which runs on the main thread.
        task.execute().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedItemsReachOnLoadFinishedInOrder() throws Exception {
        load(Host.serve(Host.FEED));
        assertEquals(0, noConnection);
        assertEquals(2, loaded.size());
        assertEquals("First", loaded.get(0).getTitle());
        assertEquals("One", loaded.get(0).getDescription());
        assertEquals("Second", loaded.get(1).getTitle());
        // CDATA content arrives with its markup kept as literal text.
        assertEquals("Two <b>2</b>", loaded.get(1).getDescription());
    }

    @Test
    public void malformedFeedOrNoServerReportsNoConnection() throws Exception {
        // The item is never closed, so parsing fails. Both a parse failure and a refused
        // connection are expected to end in exactly one onConnectionInternet and no
        // onLoadFinished.
        load(Host.serve("<rss><channel><item><title>Cut</title></channel>"));
        assertEquals(1, noConnection);
        assertNull(loaded);
        load(Host.nothingListens());
        assertEquals(1, noConnection);
        assertNull(loaded);
    }
}
