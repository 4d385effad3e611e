/*
 * Manual run of the whole app. It starts the replacement server on the port of the configured
 * address and launches the splash screen. It then keeps building whichever activity the current
 * one started, until a screen starts none. After five seconds of looper idling it prints the
 * visible views of the last screen as a flat indented list, and stops the server whether or not
 * anything failed.
 */
package com.dalvolin.blueberry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.utilities.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

import server.ReplacementServer;

/**
 * The start command (README): starts the replacement server at the address of the app's setting
 * (Constants.SERVER) and the app from its launcher under Robolectric, follows the screens it opens
 * to HomeScreen and prints what each one shows. Not part of the normal test run (mvn test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        // Unlike TestBackend.start, this leaves Constants alone, so the server has to listen on
        // the port the app already targets.
        ReplacementServer server = ReplacementServer.start(URI.create(Constants.SERVER).getPort());
        try {
            Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            Intent next;
            // getNextStartedActivity removes the intent it returns, so each iteration follows one
            // new launch; the loop ends on the first screen that starts nothing.
            while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
                System.out.println("== " + screen.getClass().getSimpleName() + " opens " + next.getComponent().getShortClassName());
                screen = Robolectric.buildActivity(screenClass(next), next).setup().get();
            }
            // No single reply marks the end, so the looper is idled every 50 ms for a fixed 5
            // seconds to let the last screen's requests finish.
            long deadline = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("== " + screen.getClass().getSimpleName() + " shows:");
            print(screen.getWindow().getDecorView(), "  ");
        } catch (Exception e) {
            // Wraps checked exceptions such as ClassNotFoundException and InterruptedException.
            throw new RuntimeException(e);
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void print(View view, String indent) {
        // Returning here also skips the whole subtree of a hidden view.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // Each view prints at most one line. Text is checked first, then an ImageView that has
        // both a drawable and an id, then a RecyclerView's item count. Children of a group print
        // at the same indent.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + name + " \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && !name.isEmpty()) {
            System.out.println(indent + name + " [image " + ((ImageView) view).getDrawable().getClass().getSimpleName() + "]");
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            System.out.println(indent + name + " [list of " + ((RecyclerView) view).getAdapter().getItemCount() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
