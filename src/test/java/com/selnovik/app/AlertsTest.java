/*
 * Robolectric tests of the home-screen alerts, the guardian panel, action offers with package and
 * category pickers, and MainActivity's rule helpers. The @Before step writes a state with two
 * servers, two alerts and a guardians block for four servers, plus lists of update and cleanup
 * options. Tests pair, tap alerts and check both the rendered text and the exact order of recorded
 * requests. Some tests block the activity's worker with a latch to see progress states before the
 * operation finishes. The last test calls the helpers directly and reads metric bar colours and
 * the status line through fixed positions in the view tree.
 */
package com.selnovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    @Rule public Live live = new Live();
    MainActivity activity;

    /**
     * The four servers have critical, high, medium and ok severity, so the home panel shows one
     * label for each. Only a and b carry guard lines, and b's cleaner guard includes a byte count
     * in data.
     */
    static final String GUARDIANS = "guardians:{report_date:'2026-12-16',servers:["
        + "{server_id:a,name:'VPS A',status:attention,severity:critical,guards:[{id:ssh,label:SSH,summary:'Logowanie hasłem włączone'}]},"
        + "{server_id:b,name:'VPS B',status:attention,severity:high,guards:[{id:cleaner,label:Cleaner,summary:'2 GB do odzysku',data:{safe_reclaim_lower_bound_bytes:2147483648}}]},"
        + "{server_id:c,name:'VPS C',status:attention,severity:medium,guards:[]},{server_id:d,name:'VPS D',status:ok,guards:[]}]}";

    @Before public void state() throws Exception {
        // The service alert for a carries action_kind service_restart and action_service nginx,
        // which gives it the restart button; the updates alert for b has no action fields.
        live.write("state.json", new JSONObject("{observed_at:x,observed_label:'Pomiar 10:00',servers:[{id:a,name:'VPS A',status:ok,online:true},{id:b,name:'VPS B',status:attention,online:true}],"
            + "alerts:[{kind:updates,severity:high,title:'Aktualizacje VPS B',detail:'2 pakiety',server:b},"
            + "{kind:service,severity:critical,title:'nginx nie działa',detail:'Usługa zatrzymana',server:a,action_kind:service_restart,action_service:nginx}]," + GUARDIANS + "}"));
        // Two options belong to b and one to a, so the picker for b's alert must list openssl and
        // nginx but not curl.
        live.write("update-options.json", new JSONArray("[{server:b,name:openssl,current:'3.0.1',candidate:'3.0.2'},{server:b,name:nginx,current:'1.22',candidate:'1.24'},{server:a,name:curl,current:'7',candidate:'8'}]"));
        // Both cleanup categories belong to b. 1048576 bytes show as 1.0 MB with a count and a
        // sample path; the cache category has only 2048 bytes (2.0 KB).
        live.write("cleanup-options.json", new JSONArray("[{server:b,category:logs,label:'Stare logi',bytes:1048576,candidate_count:12,sample_paths:['/var/log/old.1']},{server:b,category:cache,label:'Cache apt',bytes:2048}]"));
    }

    /**
     * Waiting for the first alert title ensures the state answer has been rendered before a test
     * taps anything.
     */
    MainActivity home() throws Exception {
        activity = live.paired();
        Screen.awaitText(activity, "Aktualizacje VPS B");
        return activity;
    }

    boolean enabled(String text) { return Screen.find(activity, text).isEnabled(); }

    /**
     * The tail of the request log from index mark onward, so a test sees only the requests caused
     * by its later taps.
     */
    List<String> since(int mark) { return live.server.requests.subList(mark, live.server.requests.size()); }

    /**
     * Submits a task that blocks until the returned latch is counted down. Tests tap Wykonaj
     * meanwhile and check the in-progress text before they release it.
     */
    CountDownLatch holdWorker() {
        CountDownLatch gate = new CountDownLatch(1);
        // If interrupted, the task just ends without rethrowing.
        activity.worker.execute(() -> { try { gate.await(); } catch (InterruptedException ignored) {} });
        return gate;
    }

    @Test public void updatesAlertReportPickerAndExecution() throws Exception {
        home();
        assertTrue(Screen.shows(activity, "Aktualizuj"));
        Screen.tap(activity, "Aktualizacje VPS B");
        assertTrue(Screen.shows(activity, "Strażnik SELNOVIK · VPS B"));
        int mark = live.server.requests.size();
        // Raport sends three requests in order: the guardian run for b, a state refresh, then an
        // updates prepare for b. The picker starts with both of b's packages selected.
        Screen.tap(activity, "Raport");
        Screen.awaitText(activity, "Zaznaczono: 2 pakietów");
        List<String> asked = since(mark);
        assertEquals("POST /v1/guardians/run {\"server\":\"b\"}", asked.get(0));
        assertTrue(asked.get(1).startsWith("GET /v1/state"));
        assertEquals("POST /v1/action/prepare {\"kind\":\"updates\",\"servers\":[\"b\"]}", asked.get(2));
        assertTrue(Screen.shows(activity, "VPS B · openssl\n3.0.1  →  3.0.2"));
        assertFalse(Screen.shows(activity, "curl"));
        // Deselecting nginx and then openssl leaves 0 selected, which disables Wykonaj; selecting
        // openssl again enables it.
        Screen.tap(activity, "VPS B · nginx");
        Screen.awaitText(activity, "Zaznaczono: 1 pakietów");
        Screen.tap(activity, "VPS B · openssl");
        Screen.awaitText(activity, "Zaznaczono: 0 pakietów");
        assertFalse(enabled("Wykonaj"));
        Screen.tap(activity, "VPS B · openssl");
        assertTrue(enabled("Wykonaj"));
        CountDownLatch gate = holdWorker();
        Screen.tap(activity, "Wykonaj");
        // While the worker is held, the progress sheet already shows the scope of one package.
        assertTrue(Screen.shows(activity, "Zakres: 1 pakietów"));
        gate.countDown();
        Screen.awaitText(activity, "GOTOWE");
        // Executing prepares again, with selections listing only openssl for b.
        assertTrue(live.server.requests.stream().anyMatch(r -> r.equals("POST /v1/action/prepare {\"kind\":\"updates\",\"servers\":[\"b\"],\"selections\":{\"b\":{\"packages\":[\"openssl\"]}}}")));
        JSONArray events = new Api(activity.vault).request("/v1/history", null).getJSONArray("events");
        // The newest history title is built from the selected package name.
        assertEquals("Wykonano: Aktualizacja: openssl", events.getJSONObject(0).getString("title"));
    }

    /**
     * The restart button opens a read-only offer sheet. Raport prepares the nginx restart again,
     * so two prepare requests naming nginx are expected in total.
     */
    @Test public void restartGoesToOfferSheetAndHiddenProgressReportsLater() throws Exception {
        home();
        Screen.tap(activity, "Uruchom ponownie");
        Screen.awaitText(activity, "Raport strażnika · tylko odczyt");
        assertTrue(Screen.shows(activity, "CO ZROBI STRAŻNIK\nservice_restart a nginx"));
        Screen.tap(activity, "Raport");
        Screen.await(() -> live.server.requests.stream().filter(r -> r.startsWith("POST /v1/action/prepare") && r.contains("\"service\":\"nginx\"")).count() == 2, "the report prepared again for nginx");
        Screen.awaitText(activity, "Raport strażnika · tylko odczyt");
        CountDownLatch gate = holdWorker();
        Screen.tap(activity, "Wykonaj");
        Screen.awaitText(activity, "W TOKU");
        long polls = live.server.requests.stream().filter(r -> r.startsWith("GET /v1/state")).count();
        // Each pass advances the looper by 3 s; the condition needs more than one new state poll
        // since the baseline, which shows polling continues while the operation runs.
        Screen.await(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); return live.server.requests.stream().filter(r -> r.startsWith("GET /v1/state")).count() > polls + 1; }, "state polled every 3 s while the operation runs");
        Screen.tap(activity, "Ukryj postęp");
        Screen.awaitText(activity, "Operacja nadal trwa w tle. Strażnik pokaże wynik po zakończeniu.");
        // Once the progress sheet is hidden, releasing the worker lets the result arrive later as
        // a completion notice.
        gate.countDown();
        Screen.awaitText(activity, "SELNOVIK · wykonanie zakończone\nservice_restart a nginx");
    }

    @Test public void failedPrepareIsReported() throws Exception {
        home();
        // With the server stopped, prepare fails and the error text is shown instead of an offer.
        live.server.stop();
        Screen.tap(activity, "Aktualizuj");
        Screen.awaitText(activity, "Nie udało się przygotować raportu");
    }

    /**
     * In demo mode each button only opens an explanation dialog that Rozumiem closes, and no
     * request is sent.
     */
    @Test public void demoAlertsOnlyExplain() {
        activity = live.start();
        Screen.tap(activity, "Raport");
        assertTrue(Screen.shows(activity, "Po sparowaniu skrypt pobierze aktualny raport bez wykonywania zmian."));
        Screen.tap(activity, "Rozumiem");
        Screen.tap(activity, "Aktualizuj");
        assertTrue(Screen.shows(activity, "Po sparowaniu SELNOVIK przygotuje konkretny zakres"));
        Screen.tap(activity, "Rozumiem");
        Screen.tap(activity, "Uruchom kontrolę");
        assertTrue(Screen.shows(activity, "Po sparowaniu skrypt uruchomi pełny, tylko-odczytowy raport dla wskazanego VPS."));
        assertTrue(live.server.requests.isEmpty());
    }

    @Test public void guardianPanelReportsAndScans() throws Exception {
        home();
        String home = Screen.all(activity);
        // Each severity label is followed by a newline, meaning it heads its own line of text.
        for (String label : new String[]{"KRYTYCZNY", "WYSOKI", "UWAGA", "OK"}) assertTrue(label, home.contains(label + "\n"));
        Screen.tap(activity, "Otwórz raport dobowy");
        String report = Screen.all(activity);
        for (String part : new String[]{"Tylko odczyt · raport 2026-12-16", "VPS A · attention\n• SSH: Logowanie hasłem włączone", "VPS B · attention\n• Cleaner: 2 GB do odzysku"}) assertTrue(part, report.contains(part));
        Screen.tap(activity, "Rozumiem");
        // Tapping the WYSOKI label filters the report to high severity, which keeps b's Cleaner
        // line and drops a's SSH line.
        Screen.tap(activity, "WYSOKI");
        report = Screen.all(activity);
        assertTrue(report.contains("• Cleaner: 2 GB do odzysku"));
        assertFalse(report.contains("• SSH"));
        Screen.tap(activity, "Rozumiem");
        int mark = live.server.requests.size();
        Screen.click(activity, "Analizuj");
        // The test steps until operationBusy clears. It then expects the result message both in
        // the message field and on a visible view, and expects the run request to target b.
        Screen.step(() -> !activity.operationBusy, "the scan");
        assertEquals("Analiza zakończona — odświeżam raport.", activity.message);
        assertTrue(Screen.views(activity).stream().anyMatch(view -> view.getText().toString().equals(activity.message)));
        assertEquals("POST /v1/guardians/run {\"server\":\"b\"}", live.server.requests.get(mark));
        Screen.await(() -> since(mark).stream().anyMatch(r -> r.startsWith("GET /v1/state")), "the refresh");
        // With the server stopped, the guardian run fails and the message starts with the fixed
        // prefix.
        live.server.stop();
        Screen.tap(activity, "Analizuj");
        Screen.awaitText(activity, "Nie udało się uruchomić strażnika: ");
    }

    @Test public void cleanerPickerSendsCategories() throws Exception {
        home();
        Screen.tap(activity, "Wyczyść");
        // Both categories start selected: 1048576 + 2048 = 1050624 bytes, shown as 1.0 MB.
        Screen.awaitText(activity, "Zaznaczono: 2 kategorii · 1.0 MB");
        String picker = Screen.all(activity);
        for (String part : new String[]{"Cleaner · VPS B", "VPS B · Stare logi\n1.0 MB · 12 plików\n/var/log/old.1", "VPS B · Cache apt\n2.0 KB"}) assertTrue(part + " in " + picker, picker.contains(part));
        Screen.tap(activity, "Wykonaj");
        Screen.awaitText(activity, "GOTOWE");
        // The execute step prepares disk_cleanup with the categories in option order, logs then
        // cache.
        assertTrue(live.server.requests.stream().anyMatch(r -> r.equals("POST /v1/action/prepare {\"kind\":\"disk_cleanup\",\"servers\":[\"b\"],\"selections\":{\"b\":{\"categories\":[\"logs\",\"cache\"]}}}")));
        assertTrue(live.server.requests.stream().anyMatch(r -> r.startsWith("POST /v1/action/execute")));
    }

    /** The fill colour of a metric bar. */
    int fill(String usage, double score) throws Exception {
        // Builds a CPU metric line from the score, with the usage flag true only when the argument
        // is "usage". It then reads the colour from the FrameLayout that is the third child of the
        // line's third child, whose first child carries the GradientDrawable.
        LinearLayout line = (LinearLayout) activity.metric("cpu", "CPU", new JSONObject().put("score", score).put("usage", usage.equals("usage")));
        View bar = ((LinearLayout) line.getChildAt(2)).getChildAt(2);
        return ((GradientDrawable) ((android.widget.FrameLayout) bar).getChildAt(0).getBackground()).getColor().getDefaultColor();
    }

    /**
     * Reads the status line at a fixed position: page child 1, its child 2, then that view's first
     * child. Any change to the home layout moves it.
     */
    String status() { return ((TextView) ((LinearLayout) ((LinearLayout) activity.page.getChildAt(1)).getChildAt(2)).getChildAt(0)).getText().toString(); }

    @Test public void alertAndOfferRules() throws Exception {
        activity = live.start();
        // An explicit action_kind wins over kind. A guard of updates gives updates, cleaner and
        // resources guards give disk_cleanup, and anything else falls back to guardian_check.
        String[][] kinds = {{"{action_kind:service_restart,kind:updates}", "service_restart"}, {"{kind:disk,guard:updates}", "updates"}, {"{kind:x,guard:cleaner}", "disk_cleanup"}, {"{guard:resources}", "disk_cleanup"}, {"{kind:backup}", "guardian_check"}};
        for (String[] c : kinds) assertEquals(c[0], c[1], activity.alertActionKind(new JSONObject(c[0])));
        // An explicit server a wins over the title. "both" is resolved from the text
        // case-insensitively, so "vps b" gives b. A title naming both VPS A and VPS B gives a,
        // "VPS  B" with two spaces still gives b, and no match gives both.
        String[][] servers = {{"{server:a,title:'VPS B'}", "a"}, {"{server:both,title:'vps b disk'}", "b"}, {"{title:'VPS A and VPS B'}", "a"}, {"{detail:'VPS  B'}", "b"}, {"{title:'serwery'}", "both"}};
        for (String[] c : servers) assertEquals(c[0], c[1], activity.alertServer(new JSONObject(c[0])));
        JSONObject offer = new JSONObject("{kind:updates,servers:[b]}");
        JSONArray options = new JSONArray("[{name:x},{name:y,server:a},null,{name:x}]");
        // An option without a server takes the offer's first server, b. The null entry is skipped
        // and the duplicate x is kept. Keys follow first appearance, b then a, and unchecked
        // options are left out.
        assertEquals("{\"b\":{\"packages\":[\"x\",\"x\"]},\"a\":{\"packages\":[\"y\"]}}", activity.selectionPayload(offer, options, new boolean[]{true, true, true, true}).toString());
        assertEquals("{\"a\":{\"packages\":[\"y\"]}}", activity.selectionPayload(offer, options, new boolean[]{false, true, true, false}).toString());
        // A kind without a picker counts as 1. updates counts selected_updates or
        // cleanup_categories, and disk_cleanup with neither counts 0.
        assertEquals(1, activity.offerSelectionCount(new JSONObject("{kind:file_delete}")));
        assertEquals(2, activity.offerSelectionCount(new JSONObject("{kind:updates,selected_updates:[a,b]}")));
        assertEquals(3, activity.offerSelectionCount(new JSONObject("{kind:updates,cleanup_categories:[a,b,c]}")));
        assertEquals(0, activity.offerSelectionCount(new JSONObject("{kind:disk_cleanup}")));
        // Usage 95 gives 0xffff6a50, 80 gives AMBER and 79 gives GREEN; by score, 98 is AMBER and
        // 99 is GREEN.
        assertEquals(0xffff6a50, fill("usage", 95));
        assertEquals(MainActivity.AMBER, fill("usage", 80));
        assertEquals(MainActivity.GREEN, fill("usage", 79));
        assertEquals(MainActivity.AMBER, fill("score", 98));
        assertEquals(MainActivity.GREEN, fill("score", 99));
        // Disconnected shows "Brak połączenia"; connected but without observed_at shows the
        // connecting text. When both a and b are ok it shows all clear, but when b is missing it
        // needs attention even though a is ok.
        activity.demo = false; activity.snapshot = new JSONObject(); activity.disconnected = true; activity.render();
        assertEquals("Brak połączenia", status());
        activity.disconnected = false; activity.render();
        assertEquals("Łączę z serwerami…", status());
        activity.snapshot = new JSONObject("{observed_at:x,servers:[{id:a,status:ok},{id:b,status:ok}]}"); activity.render();
        assertEquals("Wszystko pod kontrolą", status());
        activity.snapshot = new JSONObject("{observed_at:x,servers:[{id:a,status:ok}]}"); activity.render();
        assertEquals("Wymaga Twojej uwagi", status());
    }
}
