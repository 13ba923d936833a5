package com.velvavo.lgusndapplroffln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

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
        assertEquals(launcher.getResources().getStringArray(R.array.activity_000_classes).length, list.getCount());
        assertEquals(launcher.getString(R.string.Audio269470_activity_title), list.getItemAtPosition(0));

        list.performItemClick(null, 0, 0);
        assertEquals(Audio269470.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
