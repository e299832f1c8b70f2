/*
 * Shared helpers for the Robolectric tests and Start. setUp must run before any activity is
 * created: it gives every media source a fixed length and clears MusicPlayerHelper's static player
 * by reflection, so the next player screen builds a new player from assets. serve and
 * nothingListens produce feed addresses for rss_url. waitUntil pumps the main looper while a
 * background load finishes, and track reads the player's private position.
 */
package com.ixrelor.texturesforminecraftom;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixrelor.texturesforminecraftom.mediaplayer.MusicPlayer;
import com.ixrelor.texturesforminecraftom.mediaplayer.MusicPlayerHelper;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: track lengths, a feed on 127.0.0.1, waiting for the main
 * looper.
 */
public class Host {
    public static final int TRACK_MS = 1000;
    /**
     * The channel has its own title and description outside any item, plus two items. The second
     * item's description is CDATA that must come through as literal markup.
     */
    public static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
            + "<title>News</title><description>All</description><item><title>First</title>"
            + "<description>One</description></item><item><title>Second</title>"
            + "<description><![CDATA[Two <b>2</b>]]></description></item></channel></rss>";

    /** Every track lasts TRACK_MS; no player is left over from an earlier test. */
    public static void setUp() throws Exception {
        // MediaInfo(TRACK_MS, 0) makes every data source report a 1000 ms length and prepare with
        // no delay, so idling the looper past that time ends a track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        Field player = MusicPlayerHelper.class.getDeclaredField("musicPlayer");
        player.setAccessible(true);
        player.set(null, null);
    }

    /** Serves body at the returned address until the JVM ends. */
    public static String serve(String body) throws Exception {
        // Port 0 lets the system choose a free port. The context "/" matches any path, so the
        // /rss.xml in the returned address reaches this handler.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/rss.xml";
    }

    /** An address on 127.0.0.1 where nothing listens. */
    public static String nothingListens() throws Exception {
        // The socket only borrows a free port and closes it on return, so a connection to the
        // returned address is normally refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/rss.xml";
        }
    }

    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of 25 ms, about five seconds, and returns quietly on timeout,
        // leaving the caller's assertions to fail. Idling in each round runs the callbacks posted
        // to the main thread.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The index of the loaded track. */
    public static int track(MusicPlayer player) throws Exception {
        // currentSound is read as a zero-based index into the player's sound list.
        Field current = MusicPlayer.class.getDeclaredField("currentSound");
        current.setAccessible(true);
        return current.getInt(player);
    }
}
