/*
 * Runs the whole program once as a test: the launcher is built and its entries printed, one is
 * clicked, and the started screen is built from that intent. ServiceHost is set up first so that
 * when the screen binds or starts services they answer, and its deliver runs any started service
 * work before the screen's text is printed. The printout is the non-empty text of every visible
 * TextView, in tree order.
 */
package com.velvavo.lgusndapplroffln;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

// Starts the program under Robolectric: the launcher, then the screen picked from its list
// (-Dpick=N, the first by default), printing what each shows. README: how to run it.
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws ClassNotFoundException {
        // Created before any activity, so its service bindings are registered before a screen
        // tries to bind.
        final ServiceHost services = new ServiceHost();
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = launcher.getListView();
        System.out.println("== Launcher: " + launcher.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  [" + i + "] " + list.getItemAtPosition(i));
        }
        // With no entries there is nothing to click, so only the launcher is printed.
        if (list.getCount() == 0) {
            return;
        }
        // The pick property must be an integer; without it the first entry, index 0, is used.
        final int pick = Integer.parseInt(System.getProperty("pick", "0"));
        list.performItemClick(null, pick, pick);
        // The click only records the start request, so the screen is built from that recorded
        // intent.
        final Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
        final Class<? extends Activity> screenClass =
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        // Built with the started intent, so any extras the launcher put there reach the screen.
        final Activity screen = Robolectric.buildActivity(screenClass, started).setup().get();
        // Runs the service intents the screen started during setup, which can change what it
        // shows.
        services.deliver();
        System.out.println("== Screen: " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "  ");
    }

    /**
     * Depth first; a view that is not VISIBLE is skipped along with all its children. The indent
     * never grows, so the output is flat.
     */
    private static void print(final View view, final String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
