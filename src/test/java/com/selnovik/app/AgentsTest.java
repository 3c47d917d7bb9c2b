/*
 * Robolectric UI tests for the agents map, the inventory listing opened from it, the change
 * history and the scan-status labels. The @Before step writes canned JSON answers and two small
 * files through the Live rule. Each test then either pairs with live.paired and drives the
 * activity with Screen taps and waits, or starts in demo mode with live.start, where the test
 * server's request log must stay empty. Assertions check both the rendered text and the exact
 * request lines the server recorded, so query parameters and their order matter.
 */
package com.selnovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgentsTest {
    /**
     * JUnit requires rule fields to be public; being an instance field, a fresh Live is built for
     * every test.
     */
    @Rule public Live live = new Live();
    MainActivity activity;

    @Before public void map() throws Exception {
        // The map has two sections: "agents" (scan-7, partial with error_count 2, one engine
        // source still running, one agent with core, work and review buckets) and "projects"
        // (scan-8, complete, one project). Keys and many values are unquoted, which org.json's
        // lenient parser accepts.
        live.write("agent-map.json", new JSONObject("{agents:{scan_id:'scan-7',scan:{status:partial,error_count:2,completed_at:'2026-12-16 09:00'},"
            + "engine:{path:'/srv/lumenforge',files:120,links:3,bytes:2048,sources:[{id:src-1,name:'Pamięć',path:'/srv/lumenforge/memory',owner:engine,files:5,links:0,bytes:100,status:running}]},"
            + "agents:[{name:Atlas,owner:atlas,source:canonical,files:40,links:1,bytes:4096,buckets:{core:{files:10,directories:2},work:{files:25,directories:4},review:{files:5,directories:1}}}],"
            + "shared:{roots:[],common_file_total:7}},"
            + "projects:{scan_id:'scan-8',scan:{status:complete},projects:[{name:Sklep,path:'/srv/projects/sklep',owner:sklep,files:300,links:0,bytes:1048576}],agents:[]}}"));
        // Five inventory entries in a fixed order: readme.md, the src directory, bad (carrying an
        // error), notes.txt and zeta.txt. The paging and search assertions below depend on this
        // order.
        live.write("inventory.json", new JSONObject("{status:complete,entries:[{name:'readme.md',path:'/srv/projects/sklep/readme.md',kind:file,bytes:12},"
            + "{name:src,path:'/srv/projects/sklep/src',kind:directory},{name:bad,path:'/srv/projects/sklep/bad',kind:file,error:EACCES},"
            + "{name:'notes.txt',path:'/srv/projects/sklep/notes.txt',kind:file,bytes:3},{name:'zeta.txt',path:'/srv/projects/sklep/zeta.txt',kind:file,bytes:1}]}"));
        // Real file contents, so that opening readme.md shows text and tapping the src directory
        // lists main.c in the file browser.
        FilesTest.put(live.b, "srv/projects/sklep/readme.md", "Sklep: opis");
        FilesTest.put(live.b, "srv/projects/sklep/src/main.c", "int main;");
    }

    /**
     * Pairs, switches to the Agenci tab and waits for the map heading; every test that calls this
     * then works on the activity field.
     */
    MainActivity agents() throws Exception {
        activity = live.paired();
        Screen.tap(activity, "Agenci");
        Screen.awaitText(activity, "Lumenforge");
        return activity;
    }

    /**
     * Counts every map fetch by prefix, so both plain and refresh=1 requests are included; used to
     * prove polling stops once the tab is left.
     */
    long maps() { return live.server.requests.stream().filter(r -> r.startsWith("GET /v1/agent-map")).count(); }

    /**
     * Two restarts are executed directly through Api while history is shown. Leaving for Start and
     * coming back reloads the list, and newest-first puts cron (executed second) above nginx.
     */
    @Test public void historyListsEventsNewestFirst() throws Exception {
        activity = live.paired();
        Screen.tap(activity, "Historia");
        Screen.awaitText(activity, "Brak zarejestrowanych zmian.");
        Api api = new Api(activity.vault);
        for (String service : new String[]{"nginx", "cron"}) {
            // The id returned by prepare is the only link to the execute call, which must send it
            // together with confirmation "yes".
            String id = api.request("/v1/action/prepare", new JSONObject("{kind:service_restart,servers:[a],service:" + service + "}")).getString("id");
            api.request("/v1/action/execute", new JSONObject().put("id", id).put("confirmation", "yes"));
        }
        Screen.tap(activity, "Start");
        Screen.tap(activity, "Historia");
        Screen.awaitText(activity, "service_restart a cron");
        String history = Screen.all(activity);
        assertTrue(history.indexOf("service_restart a cron") < history.indexOf("service_restart a nginx"));
        // The title line must be followed directly by a timestamp of the form yyyy-MM-dd HH:mm:ss.
        assertTrue(history.matches("(?s).*Wykonano: service_restart a cron\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
    }

    /**
     * In demo mode both tabs show only hints, and no request reaches the test server.
     */
    @Test public void demoHistoryAndAgentsOnlyHint() {
        activity = live.start();
        Screen.tap(activity, "Historia");
        assertTrue(Screen.shows(activity, "Historia będzie zapisywana po połączeniu telefonu."));
        Screen.tap(activity, "Agenci");
        assertTrue(Screen.shows(activity, "Przejdź do parowania"));
        assertTrue(live.server.requests.isEmpty());
    }

    @Test public void agentMapCardsRescanAndPolling() throws Exception {
        agents();
        String map = Screen.all(activity);
        // Byte counts are shown with one decimal in KB or MB (2048 gives 2.0 KB, 1048576 gives 1.0
        // MB) and plain bytes below that (100 B). Bucket keys core, work and review appear as
        // Bazowe, Robocze and Nieustalone, and the two scan lines are the scanLabel texts for
        // partial and complete.
        for (String part : new String[]{"Główny silnik agentów · VPS A", "120 plików · 3 dowiązań · 2.0 KB", "Pamięć", "5 plików · 0 dowiązań · 100 B · skan trwa",
                "Skan zakończony · 2 problemów do sprawdzenia", "Ostatni skan: 2026-12-16 09:00", "Pokaż problemy odczytu", "Atlas", "VPS A · agent SpectraHQteam",
                "10 plików · 2 folderów\nBazowe", "25 plików · 4 folderów\nRobocze", "5 plików · 1 folderów\nNieustalone", "Pliki wspólne", "Ten sam plik u wielu agentów · 7",
                "Projekty · VPS B", "Skan zakończony · wszystkie zakresy odczytane", "Sklep", "300 plików · 0 dowiązań · 1.0 MB", "/srv/projects/sklep"})
            assertTrue(part + " in " + map, map.contains(part));
        Screen.tap(activity, "Skanuj wszystkie zakresy ponownie");
        // The rescan sends refresh=1. The test waits for its answer before taking the baseline
        // count, so the in-flight rescan is not counted as a poll.
        Screen.await(() -> live.server.requests.contains("GET /v1/agent-map?refresh=1"), "the rescan");
        Screen.await(() -> !activity.agentMapLoading, "the rescan's answer");
        long before = maps();
        // Advancing the main looper by 30 s must cause exactly one more map fetch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Screen.await(() -> maps() == before + 1, "the 30 s poll");
        Screen.await(() -> !activity.agentMapLoading, "the poll's answer");
        Screen.tap(activity, "Start");
        // After leaving for Start, another 60 s of looper time must add no fetch, so the poll runs
        // only while the agents tab is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Screen.idle();
        assertEquals(before + 1, maps());
    }

    @Test public void failingMapIsShown() throws Exception {
        // With the answer file removed, the screen puts "Nie udało się odczytać skanu: " in front
        // of the decoded ENOENT message.
        new File(live.data, "agent-map.json").delete();
        activity = live.paired();
        Screen.tap(activity, "Agenci");
        Screen.awaitText(activity, "Nie udało się odczytać skanu: Plik lub folder już nie istnieje. Odśwież katalog.");
    }

    @Test public void inventoryListsSearchesPagesAndOpens() throws Exception {
        // With two entries per page the five entries span three pages: readme.md and src, then bad
        // and notes.txt, then zeta.txt.
        live.server.pageSize = 2;
        agents();
        Screen.tap(activity, "Lista plików i treść");
        Screen.awaitText(activity, "readme.md");
        // The project card's listing uses server b, the projects scan id scan-8 and owner sklep,
        // with an empty scope, after=0 and an empty q.
        assertTrue(live.server.requests.contains("GET /v1/inventory?server=b&scan=scan-8&owner=sklep&scope=&after=0&q="));
        assertTrue(Screen.shows(activity, "5 pozycji · wynik zapisanego skanu"));
        assertFalse(Screen.shows(activity, "notes.txt"));
        Screen.tap(activity, "Następne pliki");
        Screen.awaitText(activity, "notes.txt");
        // An entry carrying an error is not opened; tapping it shows a toast with its path and
        // error code.
        Screen.tap(activity, "bad");
        assertEquals("/srv/projects/sklep/bad · EACCES", ShadowToast.getTextOfLatestToast());
        Screen.tap(activity, "Następne pliki");
        Screen.awaitText(activity, "zeta.txt");
        Screen.tap(activity, "Poprzednie");
        Screen.awaitText(activity, "notes.txt");
        // The first Szukaj tap opens the search field and the second submits it. The new request
        // restarts at after=0 and puts the typed text in q.
        Screen.tap(activity, "Szukaj");
        Screen.type(activity, "readme");
        Screen.tap(activity, "Szukaj");
        Screen.awaitText(activity, "Filtr: readme");
        Screen.await(() -> live.server.requests.contains("GET /v1/inventory?server=b&scan=scan-8&owner=sklep&scope=&after=0&q=readme"), "the search");
        Screen.awaitText(activity, "readme.md");
        Screen.tap(activity, "readme.md");
        Screen.awaitText(activity, "Sklep: opis");
        // Going back from the opened file returns to the inventory screen, with the filter still
        // applied.
        activity.onBackPressed();
        Screen.awaitText(activity, "Filtr: readme");
        assertEquals("inventory", activity.screen);
        Screen.tap(activity, "Odśwież wyniki");
        Screen.awaitText(activity, "readme.md");
        long before = maps();
        // Backing out of the inventory must fetch the map again; the count before is the baseline.
        activity.onBackPressed();
        Screen.await(() -> maps() > before, "the map reloaded");
        Screen.awaitText(activity, "Lumenforge");
        Screen.tap(activity, "Lista plików i treść");
        Screen.awaitText(activity, "src");
        // Tapping a directory entry jumps to the file browser at that path, stored without the
        // leading slash.
        Screen.tap(activity, "src");
        Screen.awaitText(activity, "main.c");
        assertEquals("files", activity.screen);
        assertEquals("srv/projects/sklep/src", activity.folder);
    }

    @Test public void bucketAndIssuesButtonsFilterTheInventory() throws Exception {
        agents();
        // A bucket button opens the listing for the agent's owner on the agents scan scan-7, with
        // classification=core for Bazowe.
        Screen.tap(activity, "Bazowe");
        Screen.awaitText(activity, "Pliki bazowe / instalacyjne");
        assertTrue(Screen.shows(activity, "Atlas · Bazowe"));
        Screen.await(() -> live.server.requests.contains("GET /v1/inventory?server=a&scan=scan-7&owner=atlas&scope=&after=0&q=&classification=core"), "the bucket's listing");
        activity.onBackPressed();
        Screen.awaitText(activity, "Pokaż problemy odczytu");
        Screen.tap(activity, "Pokaż problemy odczytu");
        Screen.awaitText(activity, "Problemy skanu · VPS A");
        // The issues listing sends an empty owner and issues=1, and only the entry with an error
        // is expected on the page.
        Screen.await(() -> live.server.requests.contains("GET /v1/inventory?server=a&scan=scan-7&owner=&scope=&after=0&q=&issues=1"), "the issues listing");
        Screen.awaitText(activity, "/srv/projects/sklep/bad");
        assertFalse(Screen.shows(activity, "readme.md"));
    }

    /**
     * running shows scanned_entries and scopes_done/scopes_total; partial shows error_count;
     * failed shows the error text, while interrupted uses a fixed hint; queued waits for data.
     * Both an object without "scan" and null give "Brak odczytu".
     */
    @Test public void scanLabels() throws Exception {
        activity = live.start();
        String[][] cases = {
            {"{scan:{status:running,scanned_entries:120,scopes_done:2,scopes_total:5}}", "Skan trwa · 120 pozycji · 2/5 zakresów"},
            {"{scan:{status:complete}}", "Skan zakończony · wszystkie zakresy odczytane"},
            {"{scan:{status:partial,error_count:3}}", "Skan zakończony · 3 problemów do sprawdzenia"},
            {"{scan:{status:failed,error:'brak dysku'}}", "Skan przerwany · brak dysku"},
            {"{scan:{status:interrupted}}", "Skan przerwany · sprawdź raport"},
            {"{scan:{status:queued}}", "Oczekiwanie na dane"},
            {"{}", "Brak odczytu"},
        };
        for (String[] c : cases) assertEquals(c[1], activity.scanLabel(new JSONObject(c[0])));
        assertEquals("Brak odczytu", activity.scanLabel(null));
    }
}
