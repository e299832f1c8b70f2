/*
 * Two callbacks: one receives the loaded list of RSS entries, and the other, onConnectionInternet,
 * takes no arguments.
 */
package com.ixrelor.texturesforminecraftom.interfaces;

import com.ixrelor.texturesforminecraftom.models.rss.RSSEntry;

import java.util.List;

public interface IAsyncTask {
    void onLoadFinished(List<RSSEntry> entries);

    void onConnectionInternet();
}
