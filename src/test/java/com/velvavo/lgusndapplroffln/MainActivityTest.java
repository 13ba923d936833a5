package com.velvavo.lgusndapplroffln;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsTheScreens() {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(launcher.getResources().getStringArray(R.array.activity_000_classes).length,
                launcher.getListView().getCount());
    }
}
