/*
 * Walks through phone enrollment. Profile asks the server for a pairing code and shows it.
 * Checking the status before the owner approves keeps the phone waiting and unpaired. After
 * approval the home turns live, and the demo preview can be opened and left again. A code that the
 * server has expired is cleared so that a new one can be requested.
 */
package com.selnovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @Rule public Live live = new Live();

    MainActivity enroll() {
        MainActivity activity = live.start();
        Screen.tap(activity, "Profil");
        Screen.tap(activity, "Połącz moje serwery");
        Screen.await(() -> !activity.pairCode.isEmpty(), "a pairing code");
        assertEquals(live.server.lastCode(), activity.pairCode);
        // Screen.all ends every view's text with a newline, so this requires the first eight
        // characters of the code to end a shown line.
        assertTrue(Screen.shows(activity, activity.pairCode.substring(0, 8) + "\n"));
        return activity;
    }

    @Test public void approvedCodePairsAndShowsLiveHome() {
        MainActivity activity = enroll();
        String code = activity.pairCode;
        Screen.tap(activity, "Sprawdź zatwierdzenie");
        // Waiting for the status request first makes sure that the waiting message below comes
        // from the server's answer.
        Screen.await(() -> live.server.requests.stream().anyMatch(r -> r.startsWith("GET /v1/enroll/status")), "status check");
        Screen.awaitText(activity, "Czekam na zatwierdzenie tego telefonu przez właściciela.");
        assertFalse(activity.vault.paired());
        live.server.approve(code);
        Screen.tap(activity, "Sprawdź zatwierdzenie");
        Screen.awaitText(activity, "3.2 / 8 GB");
        assertTrue(activity.vault.paired());
        assertFalse(activity.demo);
        assertTrue(Screen.shows(activity, "Wszystko pod kontrolą"));
        Screen.tap(activity, "Profil");
        assertTrue(Screen.shows(activity, "Pokaż moje serwery"));
        assertTrue(Screen.shows(activity, "Sprawdź / odnów parowanie"));
        // Opening the preview switches the app into demo mode. Choosing "Pokaż moje serwery"
        // afterwards loads the live data again.
        Screen.tap(activity, "Zobacz podgląd projektu");
        assertTrue(activity.demo);
        assertTrue(Screen.shows(activity, "PODGLĄD PROJEKTU"));
        Screen.tap(activity, "Profil");
        Screen.tap(activity, "Pokaż moje serwery");
        Screen.awaitText(activity, "3.2 / 8 GB");
    }

    @Test public void expiredCodeAsksForANewOne() {
        MainActivity activity = enroll();
        live.server.expire(activity.pairCode);
        Screen.tap(activity, "Sprawdź zatwierdzenie");
        Screen.awaitText(activity, "Kod wygasł. Wybierz Połącz moje serwery, aby uzyskać nowy kod.");
        // After an expired code the stored code is reset to empty, which also hides the status
        // check until a new code is requested.
        assertEquals("", activity.pairCode);
        assertFalse(activity.vault.paired());
    }
}
