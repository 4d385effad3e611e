package com.dalvolin.blueberry;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;

/** Test helpers: the replacement server on a free port with the app pointed at it, and waiting for replies. */
public final class TestBackend {

    private TestBackend() {
    }

    /** Starts a fresh server (fresh seed state) and points Constants at it; the app's response store starts empty, as on a new install. */
    public static ReplacementServer start() {
        ((Map<?, ?>) field(GlobalMethods.class, null, "responses")).clear();
        ReplacementServer server = ReplacementServer.start(0);
        ReplacementServer.testPaymentSucceeds = false;
        Constants.SERVER = server.baseUrl();
        Constants.API_DOMAIN = Constants.SERVER + "sapi/";
        Constants.SOLR_DOMAIN = Constants.SERVER + "solr/";
        return server;
    }

    /** The value of a private field declared by type, of the object of (null for a static one). */
    public static Object field(Class<?> type, Object of, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Posts body to the replacement server's API endpoint (Constants.API_DOMAIN + endpoint) and returns its reply. */
    public static JSONObject api(String endpoint, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.API_DOMAIN + endpoint).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Runs the main looper (where Volley delivers) until done holds; fails after 10 s. */
    public static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting", done.getAsBoolean());
    }

    /** Lets pending replies arrive for a while, for checks that something did not happen. */
    public static void idleFor(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /** Starts the activity that the given one started last, as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started by " + from, intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
