/*
 * Tests of the chat agent screen, the floating chat panel, back-button navigation across screens,
 * and MainActivity.agentTarget. Chat tests type a question, tap send and wait for agentBusy to
 * clear before checking the reply, the offer sheet or the requests sent. The back test walks from
 * a file reader through folders and screens and checks the screen, folder and tab fields at each
 * step.
 */
package com.selnovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnzoTest {
    @Rule public Live live = new Live();
    MainActivity activity;

    MainActivity chat() throws Exception {
        // The single update option has no server field, and it is written before pairing so the
        // first state already includes it.
        live.write("update-options.json", new org.json.JSONArray("[{name:openssl,current:'3.0.1',candidate:'3.0.2'}]"));
        activity = live.paired();
        Screen.tap(activity, "Profil");
        Screen.tap(activity, "Otwórz agenta Enzo");
        assertEquals("agent", activity.screen);
        return activity;
    }

    /**
     * Shared by every chat step: type, send, then wait until agentBusy is false, so the next
     * assertion sees the finished reply.
     */
    void ask(String question) {
        Screen.type(activity, question);
        Screen.tap(activity, "Wyślij do Enzo");
        Screen.await(() -> !activity.agentBusy, "Enzo's reply");
    }

    @Test public void chatRepliesAndRunsAnApprovedOffer() throws Exception {
        chat();
        // A blank question is rejected with a toast instead of a request.
        ask("  ");
        assertEquals("Napisz pytanie do Enzo.", ShadowToast.getTextOfLatestToast());
        ask("Jak się mają serwery?");
        // Opened from Profil, the question is sent for target both.
        assertTrue(Screen.shows(activity, "Enzo\nEnzo (both): Jak się mają serwery?"));
        ask("restart nginx");
        assertTrue(Screen.shows(activity, "Czy wykonać dokładnie tę operację?"));
        // The restart offer's plan covers both servers; approving it runs to GOTOWE, and closing
        // the sheet adds a done line to the chat.
        assertTrue(Screen.shows(activity, "Plan:\nservice_restart a+b"));
        Screen.tap(activity, "Tak, wykonaj");
        Screen.awaitText(activity, "GOTOWE");
        Screen.tap(activity, "Zamknij");
        Screen.awaitText(activity, "✓ Wykonano: service_restart a+b");
        ask("restart cron");
        // Declining shows the rejection line and sends a cancel with confirmation "no".
        Screen.tap(activity, "Nie");
        assertTrue(Screen.shows(activity, "Operacja odrzucona. Nic nie zmieniono."));
        Screen.await(() -> live.server.requests.stream().anyMatch(r -> r.startsWith("POST /v1/action/cancel") && r.contains("\"confirmation\":\"no\"")), "the cancel");
        ask("aktualizuj VPS");
        // An update request is not run directly; the user is asked to pick items, and the picker
        // opened here is cancelled.
        assertTrue(Screen.shows(activity, "Najpierw wybierz konkretne elementy w raporcie."));
        Screen.tap(activity, "Wybierz zakres");
        assertTrue(Screen.shows(activity, "Zaznacz dokładnie to, co ma zostać wykonane."));
        Screen.tap(activity, "Anuluj");
        live.server.stop();
        // With the server stopped, the reply is a connection error line.
        ask("hej");
        assertTrue(Screen.shows(activity, "Nie udało się połączyć z Enzo. "));
    }

    @Test public void floatingPanelAsksAboutTheScreensServer() throws Exception {
        activity = live.paired();
        Screen.tap(activity, "Serwery");
        Screen.tap(activity, "Parametry VPS B");
        Screen.tapDescribed(activity, "Otwórz czat Enzo");
        // Opened from VPS B's screen, the panel targets b.
        assertTrue(Screen.shows(activity, "Agent SELNOVIK · B"));
        android.view.View banner = Screen.find(activity, "Rozmowa pozostaje nad aktualną stroną.");
        int[] at = new int[2]; banner.getLocationInWindow(at);
        // Raw down and up events at the banner's centre must leave the panel open.
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP})
            activity.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, at[0] + banner.getWidth() / 2f, at[1] + banner.getHeight() / 2f, 0));
        Screen.idle();
        assertTrue(activity.agentOpen);
        ask("Co z dyskiem?");
        assertTrue(Screen.shows(activity, "Enzo (b): Co z dyskiem?"));
        // Back closes the panel first and stays on the server screen.
        activity.onBackPressed();
        assertFalse(activity.agentOpen);
        assertEquals("server", activity.screen);
    }

    @Test public void backWalksTheScreensInOrder() throws Exception {
        FilesTest.put(live.a, "docs/sub/deep.txt", "x");
        activity = live.paired();
        Screen.tap(activity, "Serwery");
        Screen.tap(activity, "Parametry VPS A");
        Screen.tapDescribed(activity, "Wstecz");
        assertEquals("servers", activity.screen);
        Screen.tap(activity, "Otwórz pliki VPS A");
        Screen.awaitText(activity, "docs");
        Screen.tap(activity, "docs");
        Screen.awaitText(activity, "sub");
        Screen.tap(activity, "sub");
        Screen.awaitText(activity, "deep.txt");
        Screen.tap(activity, "deep.txt");
        Screen.awaitText(activity, "/docs/sub/deep.txt");
        // From the reader, each Wstecz goes up one folder level: docs/sub, then docs, then the
        // root "". Folders are stored without the leading slash that the reader shows.
        String[] folders = {"docs/sub", "docs", ""};
        for (String folder : folders) {
            Screen.tapDescribed(activity, "Wstecz");
            assertEquals("files", activity.screen);
            assertEquals(folder, activity.folder);
        }
        activity.onBackPressed();
        assertEquals("servers", activity.screen);
        activity.onBackPressed();
        assertEquals("home", activity.screen);
        Screen.tap(activity, "Profil");
        Screen.tap(activity, "Otwórz agenta Enzo");
        // Back from the agent screen returns to the profile screen and keeps the Profil tab.
        activity.onBackPressed();
        assertEquals("profile", activity.screen);
        assertEquals("Profil", activity.tab);
        // An open panel is closed by the first back press before the screen changes.
        activity.agentOpen = true;
        activity.render();
        activity.onBackPressed();
        assertFalse(activity.agentOpen);
        assertEquals("profile", activity.screen);
        activity.onBackPressed();
        assertEquals("home", activity.screen);
        assertEquals("Start", activity.tab);
    }

    @Test public void agentTargetFollowsTheScreen() throws Exception {
        activity = live.start();
        activity.selected = "b";
        // The target follows the selected server, b, on the server, files and reader screens, and
        // is both on each of the other screens listed.
        for (String screen : new String[]{"server", "files", "reader"}) { activity.screen = screen; assertEquals("b", activity.agentTarget()); }
        for (String screen : new String[]{"home", "servers", "agents", "inventory", "profile"}) { activity.screen = screen; assertEquals("both", activity.agentTarget()); }
    }
}
