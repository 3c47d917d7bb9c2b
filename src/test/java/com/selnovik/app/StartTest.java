/*
 * On a fresh, unpaired start the activity shows the demo home with its sample servers, alerts and
 * the five-tab bar. The demo snapshot holds 2 servers and 3 alerts. Exactly one view carries the
 * chat button's content description. Tapping the "Serwery" tab opens the server list.
 */
package com.selnovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void unpairedStartShowsDemoHomeAndTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String home = Screen.all(activity);
        for (String part : new String[]{"Stan serwerów", "VPS A", "VPS B", "Wszystko pod kontrolą", "Aktualizacje systemu", "Backup", "Duży dysk", "Start", "Serwery", "Agenci", "Historia", "Profil"})
            assertTrue(part + " missing in:\n" + home, home.contains(part));
        assertTrue(activity.demo);
        assertEquals(2, activity.snapshot.optJSONArray("servers").length());
        assertEquals(3, activity.snapshot.optJSONArray("alerts").length());
        ArrayList<View> enzo = new ArrayList<>();
        // The chat button is found by its content description rather than its text.
        activity.getWindow().getDecorView().findViewsWithText(enzo, "Otwórz czat Enzo", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, enzo.size());
        Screen.tap(activity, "Serwery");
        assertTrue(Screen.shows(activity, "Twoje serwery"));
    }
}
