/*
 * Covers the server list and details, the demo refresh notice, folder navigation, paging of long
 * folders and the file reader, all against the live test server. The put helper seeds the served
 * folders, and FileActionsTest uses it too. files pairs the phone and opens one server's listing.
 * go opens the path dialog and jumps with the "Katalog" button for a folder or "Plik" for a file.
 * stateRequests counts the state polls so that a refresh can be shown to reach the server.
 */
package com.selnovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    @Rule public Live live = new Live();

    @Before public void folders() throws Exception {
        put(live.a, "docs/readme.txt", "Witaj w dokumentacji");
        put(live.a, "docs/sub/deep.txt", "głęboko");
        put(live.a, "etc/hosts.conf", "x");
        put(live.a, "notes.txt", "notatki");
        put(live.b, "backup.txt", "b");
    }

    /**
     * Creates any missing parent folders, then writes the text as UTF-8 and replaces any earlier
     * content.
     */
    static void put(File root, String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    MainActivity files(String server) throws Exception {
        MainActivity activity = live.paired();
        Screen.tap(activity, "Serwery");
        // The server id "a" or "b" is upper-cased to match the button label "Otwórz pliki VPS A"
        // or "VPS B".
        Screen.tap(activity, "Otwórz pliki VPS " + server.toUpperCase());
        Screen.awaitText(activity, "Odczytano z serwera");
        return activity;
    }

    void go(MainActivity activity, String path, String button) {
        Screen.tap(activity, "Ścieżka");
        Screen.type(activity, path);
        Screen.tap(activity, button);
    }

    long stateRequests() { return live.server.requests.stream().filter(r -> r.startsWith("GET /v1/state")).count(); }

    @Test public void serversListAndServerDetails() throws Exception {
        MainActivity activity = live.paired();
        Screen.tap(activity, "Serwery");
        String servers = Screen.all(activity);
        for (String part : new String[]{"Twoje serwery", "VPS A", "alpha.example", "VPS B", "beta.example"}) assertTrue(part, servers.contains(part));
        Screen.tap(activity, "Parametry VPS B");
        String details = Screen.all(activity);
        for (String part : new String[]{"beta.example", "5.0 / 8 GB", "88 / 100 GB", "12 GB", "3 dni", "1.5 1.2 1.0"}) assertTrue(part, details.contains(part));
        // The count is taken before the tap and the wait needs it to grow, so a poll that ran
        // earlier cannot satisfy the check.
        long before = stateRequests();
        Screen.tap(activity, "Odśwież pomiar");
        Screen.await(() -> stateRequests() > before, "a new state request");
    }

    /**
     * An unpaired start shows demo data, and refreshing only shows a toast telling the user to
     * pair in Profile, without contacting the server.
     */
    @Test public void demoDetailsRefreshOnlyExplains() {
        MainActivity activity = live.start();
        Screen.tap(activity, "Serwery");
        Screen.tap(activity, "Parametry VPS A");
        Screen.tap(activity, "Odśwież pomiar");
        assertEquals("To dane podglądowe — połącz telefon w Profilu.", ShadowToast.getTextOfLatestToast());
        assertTrue(live.server.requests.isEmpty());
    }

    /**
     * activity.folder holds the open folder relative to the served root with no leading or
     * trailing slash: "" at the root and "docs/sub" after typing "/docs/sub/". Both the parent row
     * and the back press go up one level.
     */
    @Test public void browseFoldersTilesPathsAndPages() throws Exception {
        MainActivity activity = files("a");
        String root = Screen.all(activity);
        // "7 B" is the size of notes.txt, whose content is seven bytes.
        for (String part : new String[]{"docs", "etc", "notes.txt", "Folder · rwxr-xr-x", "7 B · rw-r--r--"}) assertTrue(part + " in " + root, root.contains(part));
        Screen.tap(activity, "docs");
        Screen.awaitText(activity, "readme.txt");
        assertEquals("docs", activity.folder);
        Screen.tap(activity, "↑ Katalog nadrzędny");
        Screen.awaitText(activity, "notes.txt");
        assertEquals("", activity.folder);
        Screen.tap(activity, "docs");
        Screen.awaitText(activity, "readme.txt");
        activity.onBackPressed();
        Screen.awaitText(activity, "notes.txt");
        assertEquals("", activity.folder);
        Screen.tap(activity, "Kafelki");
        assertTrue(activity.gridFiles);
        assertTrue(Screen.shows(activity, "notes.txt"));
        go(activity, "/docs/sub/", "Katalog");
        Screen.awaitText(activity, "deep.txt");
        assertEquals("docs/sub", activity.folder);
        go(activity, "/nope", "Katalog");
        Screen.awaitText(activity, "Plik lub folder już nie istnieje. Odśwież katalog.");
    }

    /**
     * With a page size of 3 and five files, the first page lists f1 to f3. The load-more request
     * then asks for offset=3 with cursor=f3.txt, the last name already shown. After it the listing
     * holds all 5 entries and the load-more row is gone.
     */
    @Test public void longFolderLoadsTheNextPage() throws Exception {
        for (int i = 1; i <= 5; i++) put(live.a, "many/f" + i + ".txt", "" + i);
        live.server.pageSize = 3;
        MainActivity activity = files("a");
        go(activity, "/many", "Katalog");
        Screen.awaitText(activity, "f3.txt");
        assertFalse(Screen.shows(activity, "f4.txt"));
        Screen.tap(activity, "Wczytaj kolejne elementy");
        Screen.awaitText(activity, "f5.txt");
        assertTrue(Screen.shows(activity, "f1.txt"));
        assertEquals(5, activity.entries.length());
        assertFalse(Screen.shows(activity, "Wczytaj kolejne elementy"));
        assertTrue(live.server.requests.stream().anyMatch(r -> r.contains("path=many&offset=3&cursor=f3.txt")));
    }

    /**
     * With 7-byte chunks, "zażółć gęślą" takes 19 bytes in UTF-8, and a byte boundary falls inside
     * "ł" at bytes 6 and 7. The reader still shows whole characters per page, "zażó", "łć g" and
     * "ęślą", and never shows the replacement character U+FFFD.
     */
    @Test public void readerShowsTextChunksHexAndTypedFiles() throws Exception {
        live.server.chunkSize = 7;
        put(live.a, "long.txt", "zażółć gęślą");
        Files.write(new File(live.a, "blob.bin").toPath(), new byte[]{0, 1, 2, (byte) 0xff});
        MainActivity activity = files("a");
        Screen.tap(activity, "notes.txt");
        Screen.awaitText(activity, "notatki");
        assertTrue(Screen.shows(activity, "/notes.txt"));
        activity.onBackPressed();
        Screen.awaitText(activity, "long.txt");
        Screen.tap(activity, "long.txt");
        Screen.awaitText(activity, "zażó");
        Screen.tap(activity, "Następny fragment");
        Screen.awaitText(activity, "łć g");
        Screen.tap(activity, "Następny fragment");
        Screen.awaitText(activity, "ęślą");
        assertFalse(Screen.shows(activity, "\ufffd"));
        Screen.tap(activity, "Poprzedni fragment");
        Screen.awaitText(activity, "łć g");
        Screen.tap(activity, "Poprzedni fragment");
        Screen.awaitText(activity, "zażó");
        // On the first chunk the previous-chunk button is hidden.
        assertFalse(Screen.shows(activity, "Poprzedni fragment"));
        activity.onBackPressed();
        Screen.awaitText(activity, "blob.bin");
        Screen.tap(activity, "blob.bin");
        // Bytes 0, 1, 2 and 0xff are not shown as text, so the file opens in hex view as "00 01 02
        // ff".
        Screen.awaitText(activity, "Plik binarny · widok HEX");
        assertTrue(Screen.shows(activity, "00 01 02 ff"));
        activity.onBackPressed();
        Screen.awaitText(activity, "notes.txt");
        go(activity, "/docs/sub/deep.txt", "Plik");
        Screen.awaitText(activity, "/docs/sub/deep.txt");
        assertTrue(Screen.shows(activity, "głębo"));
        // Opening a file by path also moves the listing to the file's parent folder, "docs/sub".
        assertEquals("docs/sub", activity.folder);
    }
}
