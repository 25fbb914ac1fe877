/*
 * Test harness shared by the Robolectric tests. start goes through LandingActivity as a real
 * launch would, and js imitates the WebView's bridge thread. published parses the last page load,
 * and waitFor polls while running main-thread work. serve starts one loopback HTTP server that
 * lives across tests; its received log and reply are static, and each call to serve resets them.
 */
package com.elveren.rentr;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user does and stands in for the page and the Rentr server in the tests. */
public class App {

    /** Launches LandingActivity, as the launcher or a tapped notification does, and the screen it opens. */
    public static RentrActivity start(Intent launch) {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, launch).setup().get();
        // Robolectric records the started activity instead of launching it, so the recorded intent
        // is built into the next screen here.
        Intent next = shadowOf(landing).getNextStartedActivity();
        return Robolectric.buildActivity(RentrActivity.class, next).setup().get();
    }

    public static RentrActivity start(String url) {
        // A null url leaves the extra null, which opens the home page.
        return start(new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class).putExtra("url", url));
    }

    public static ShadowWebView web(RentrActivity activity) {
        return shadowOf(activity.mWebView);
    }

    /** Calls the bridge on a thread of its own with a looper, as the WebView does, then lets the UI thread run. */
    public static void js(Runnable call) throws InterruptedException {
        HandlerThread bridge = new HandlerThread("JavaBridge");
        bridge.start();
        CountDownLatch done = new CountDownLatch(1);
        new Handler(bridge.getLooper()).post(() -> {
            try {
                call.run();
            } finally {
                done.countDown();
            }
        });
        // Waits for the call to finish before idling, so everything it posted with runOnUiThread
        // is already queued.
        done.await();
        bridge.quitSafely();
        // Runs the UI work that the call posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value that the last publish.js handed to the page. */
    public static JSONObject published(RentrActivity activity) throws Exception {
        String url = web(activity).getLastLoadedUrl();
        // Takes the text between the first '[' and the last ']' of that URL as one JSON object; a
        // URL carrying [{"publish":"/x"}] gives {"publish":"/x"}.
        return new JSONObject(url.substring(url.indexOf('[') + 1, url.lastIndexOf(']')));
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds, running main-thread work before each
        // check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The Rentr server on loopback port 80: records each request as "path body", answers reply(body). */
    public static final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * A body of abc comes back as [{"received":"abc"}], so tests can read what the server got from
     * the reply that reaches the page.
     */
    public static final UnaryOperator<String> JSON_ECHO = body -> "[{\"received\":" + JSONObject.quote(body) + "}]";
    public static UnaryOperator<String> reply = JSON_ECHO;
    private static HttpServer server;

    public static void serve() throws IOException {
        received.clear();
        reply = JSON_ECHO;
        // Only the first call binds the port; later calls reuse the running server.
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            // ISO-8859-1 maps each byte to one char, so binary file parts survive and the string
            // length equals the byte count.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            received.add(exchange.getRequestURI().getPath() + " " + body);
            byte[] answer = reply.apply(body).getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.start();
    }
}
