/*
 * Checks the live home screen, which polls the server state. The first test reads the initial
 * state, replaces state.json and advances the main looper by ten seconds. The next poll must then
 * show the new load, the alerts and the cleaner estimate. After the server stops, one more tick
 * must show the lost connection while the last saved snapshot stays on screen. The second test
 * marks the vault as paired without any enrollment and expects the prompt to pair in Profile.
 */
package com.selnovik.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveHomeTest {
    @Rule public Live live = new Live();

    /**
     * Advances the main looper's clock by ten seconds, so any task the activity posted with a
     * delay of up to ten seconds runs, including the next state poll.
     */
    static void tenSeconds() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); }

    @Test public void liveHomeRefreshesEveryTenSecondsAndShowsLostConnection() throws Exception {
        MainActivity activity = live.paired();
        Screen.awaitText(activity, "Wszystko pod kontrolą");
        String home = Screen.all(activity);
        for (String part : new String[]{"2 serwery  ·  Pomiar 10:00", "VPS A", "0%", "41%", "57%", "3.2 / 8 GB", "88 / 100 GB", "12 dni", "Online · odczyt co 10 s", "Brak nowych alertów w ostatnim pomiarze.", "Strażnicy VPS", "Cleaner i diagnoza miejsca"})
            assertTrue(part + " in:\n" + home, home.contains(part));
        // The byte counts give the expected figures: 2147483648 is 2 × 1024³ shown as "2.0 GB",
        // 3221225472 is shown as "3.0 GB" and 1048576 is shown as "1.0 MB". online:false is
        // expected to show "Brak odpowiedzi" and stale:true "Pomiar jest nieaktualny".
        live.write("state.json", new JSONObject("{observed_at:x,observed_label:'Pomiar 10:10',stale:true,servers:[{id:a,name:'VPS A',status:ok,online:true,cpu_percent:97},{id:b,name:'VPS B',status:attention,online:false}],"
            + "alerts:[{kind:disk,severity:high,title:'Dysk VPS B',detail:'88% zajęte',server:b}],"
            + "guardians:{report_date:'2026-12-16',servers:[{server_id:b,name:'VPS B',status:attention,severity:high,guards:[{id:cleaner,label:Cleaner,summary:'2 GB',data:{safe_reclaim_lower_bound_bytes:2147483648,potential_reclaim_bytes:3221225472,cleanup_categories:[{category:logs,label:Logi,bytes:1048576}]}}]}]}}"));
        tenSeconds();
        Screen.awaitText(activity, "Wymaga Twojej uwagi");
        home = Screen.all(activity);
        for (String part : new String[]{"Pomiar 10:10", "97%", "Brak odpowiedzi", "Poważne alerty", "Dysk VPS B", "WYSOKI", "Bezpiecznie wyliczono co najmniej 2.0 GB do przejrzenia.", "Z duplikatami potencjał wynosi do 3.0 GB", "Kategorie: Logi 1.0 MB", "Pomiar jest nieaktualny"})
            assertTrue(part + " in:\n" + home, home.contains(part));
        // Once the server stops, the next poll fails, and the screen keeps the last snapshot while
        // it reports that the refresh failed.
        live.server.stop();
        tenSeconds();
        Screen.awaitText(activity, "Brak połączenia");
        assertTrue(Screen.shows(activity, "Ostatni zapisany pomiar"));
        assertTrue(Screen.shows(activity, "Nie udało się odświeżyć danych."));
    }

    @Test public void unapprovedPhoneIsToldToPairInProfile() {
        // Only the local paired flag is set; the server never approved this device's token.
        new Vault(RuntimeEnvironment.getApplication()).paired(true);
        MainActivity activity = live.start();
        Screen.awaitText(activity, "Telefon wymaga zatwierdzenia w Profilu.");
    }
}
