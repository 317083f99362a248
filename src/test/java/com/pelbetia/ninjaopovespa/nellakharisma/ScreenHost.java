package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The host's part when a screen runs under Robolectric: the web server that the screens' data
 * names at http://localhost:8642 (a podcast feed, a live stream's status page, audio files), the
 * media info Robolectric's MediaPlayer plays, the AudioService a bind reaches, and running the
 * services a screen starts, which Android would run and Robolectric only records.
 */
final class ScreenHost {

    static final String BASE = "http://localhost:8642";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final HttpServer server;
    /** When set, the feed lists a third, newer episode first. */
    volatile boolean newEpisode;

    ScreenHost() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if (path.equals("/feed.xml")) {
                body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Weekly Podcast</title>"
                        + (newEpisode ? episode(3) : "") + episode(1) + episode(2) + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/7.html")) {
                body = "<html><body>12,1,40,100,9,128,Morning Show</body></html>".getBytes(StandardCharsets.UTF_8);
            } else {
                try (InputStream in = app.getAssets().open("Audio218401/morning.wav")) {
                    body = in.readAllBytes();
                }
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audio218401_PlaylistManager.setCurrentPlaylist(null);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    private static String episode(int n) {
        return "<item><title>Episode " + n + "</title><description>Part " + n + " of the show</description>"
                + "<enclosure url=\"" + BASE + "/audio/episode" + n + ".wav\" type=\"audio/wav\"/></item>";
    }

    void stop() {
        server.stop(0);
        ShadowMediaPlayer.resetStaticState();
        Audio218401_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Runs the services started so far, and those they start in turn, delivering their broadcasts.
     */
    void runServices() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
            } else {
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
