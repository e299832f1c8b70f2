/*
 * Downloads and parses an RSS feed off the main thread, then reports the outcome to a callback on
 * the UI thread. doInBackground opens the URL stream, hands it to RSSParser and stores any failure
 * in a field. onPostExecute reads that field to choose between delivering entries and signalling a
 * connection problem.
 */
package com.ixrelor.texturesforminecraftom.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.ixrelor.texturesforminecraftom.interfaces.IAsyncTask;
import com.ixrelor.texturesforminecraftom.models.rss.RSSEntry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.xml.sax.InputSource;

public class RssAsyncTask extends AsyncTask<Void, Void, List<RSSEntry>> {

    /**
     * Set only by doInBackground; a non-null value sends onPostExecute down the connection-problem
     * branch.
     */
    private Exception exception = null;

    private String urlStr;

    private URL url;
    private RSSParser parser;
    private IAsyncTask asyncTask;
    private Context context;

    public RssAsyncTask() {

    }

    public RssAsyncTask(String urlStr, IAsyncTask asyncTask, Context context) {
        this.urlStr = urlStr;
        this.asyncTask = asyncTask;
        this.context = context;
    }

    @Override
    protected List<RSSEntry> doInBackground(Void... voids) {
        List<RSSEntry> list = null;
        InputStream in = null;
        try {
            parser = new RSSParser();
            url = new URL(urlStr);
            in = url.openStream();
            list = parser.parse(new InputSource(in));
        } catch (Exception e) {
            exception = e;
        } finally {
            // The stream is null if opening failed, so it is closed only when it was opened.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<RSSEntry> rssEntries) {
        if (exception == null) {
            asyncTask.onLoadFinished(rssEntries);
        } else {
            asyncTask.onConnectionInternet();
        }
    }
}
