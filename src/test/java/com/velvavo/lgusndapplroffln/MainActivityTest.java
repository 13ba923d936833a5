/*
 * Checks that the launcher lists one entry per class name in the activity_000_classes array, shows
 * each by its screen title, and starts the picked screen by class name.
 */
package com.velvavo.lgusndapplroffln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsTheScreensByTitleAndOpensThePickedOne() {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = launcher.getListView();
        // Each entry is a class name relative to the app package, as the started component's class
        // name below shows.
        final String[] screens = launcher.getResources().getStringArray(R.array.activity_000_classes);
        final int last = screens.length - 1;
        assertEquals(screens.length, list.getCount());
        // The row text is the title that AndromoActivity.getScreenTitle gives for that class name.
        assertEquals(AndromoActivity.getScreenTitle(launcher, screens[last]), list.getItemAtPosition(last));
        // The Audio269470 entry, wherever it sits in the array, shows the
        // Audio269470_activity_title string.
        assertEquals(launcher.getString(R.string.Audio269470_activity_title), list.getItemAtPosition(Arrays.asList(screens).indexOf("Audio269470")));

        list.performItemClick(null, last, last);
        // Clicking the last row starts the activity named by the package name, a dot, and the
        // array entry.
        assertEquals(launcher.getPackageName() + "." + screens[last], shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
