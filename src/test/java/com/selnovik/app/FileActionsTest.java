/*
 * Drives the file browser's long-press actions against the live test server, which serves the
 * temporary folder live.a as VPS A and live.b as VPS B, then checks the real files on disk and the
 * server's request log. Setup writes the files, pairs the phone and opens the VPS A listing. Each
 * changing action then runs the same way: hold a row, pick the action, approve it on the offer
 * sheet, wait for the progress sheet to show "GOTOWE", and close that sheet. The approve and close
 * helpers must run in that order before the next row is held, because both wait for a listing
 * reload.
 */
package com.selnovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
    /**
     * The rule gives each test fresh folders, a fresh server and fresh app data, so files changed
     * by one test never reach another.
     */
    @Rule public Live live = new Live();
    MainActivity activity;

    @Before public void files() throws Exception {
        FilesTest.put(live.a, "docs/readme.txt", "Witaj");
        FilesTest.put(live.a, "etc/hosts.conf", "x");
        FilesTest.put(live.a, "notes.txt", "notatki");
        FilesTest.put(live.b, "backup.txt", "b");
        // put only makes the parent folders of a file, so the empty "target" folder that the paste
        // and move tests use as a destination is made here.
        new File(live.a, "target").mkdirs();
        activity = live.paired();
        Screen.tap(activity, "Serwery");
        Screen.tap(activity, "Otwórz pliki VPS A");
        // Waiting for the server's listing message makes sure the rows written above are on screen
        // before any test holds one.
        Screen.awaitText(activity, "Odczytano z serwera");
    }

    /** Runs the offer sheet's approve button and waits for the progress sheet to finish and the listing to reload. */
    void approve(String button) {
        // Waiting for the guard header first proves that the offer arrived. Because Screen
        // searches the newest window first, the sheet's button wins over a listing or menu row
        // with the same label.
        Screen.awaitText(activity, "Strażnik SELNOVIK · wymaga Twojej zgody");
        Screen.tap(activity, button);
        Screen.awaitText(activity, "GOTOWE");
        // GOTOWE appears before the reload ends, so this second wait keeps the next assertion from
        // reading the old listing.
        Screen.await(() -> activity.message.startsWith("Odczytano z serwera"), "the listing reloaded");
    }

    /** Whether the text's view and every view around it take input. */
    boolean enabled(String text) {
        // The check climbs parents for as long as they are Views, so a disabled row or sheet
        // disables every label inside it. If no view shows the text, find returns null, the loop
        // never runs and the result is true.
        for (Object view = Screen.find(activity, text); view instanceof View; view = ((View) view).getParent())
            if (!((View) view).isEnabled()) return false;
        return true;
    }

    /** Closes the finished progress sheet, which reloads the listing once more. */
    void close() {
        Screen.tap(activity, "Zamknij");
        Screen.await(() -> activity.message.startsWith("Odczytano z serwera"), "the listing reloaded");
    }

    @Test public void copyPasteIntoAFolderRunsWithProgressAndReloads() throws Exception {
        Screen.hold(activity, "notes.txt");
        Screen.tap(activity, "Kopiuj");
        Screen.hold(activity, "target");
        Screen.tap(activity, "Wklej tutaj");
        Screen.awaitText(activity, "Kopiowanie · notes.txt");
        // The offer names the destination as a path from the served root, here "/target".
        assertTrue(Screen.shows(activity, "/target"));
        approve("Kopiuj");
        // The copy has the source's exact bytes, and the next line shows that the source stays in
        // place.
        assertEquals("notatki", new String(Files.readAllBytes(new File(live.a, "target/notes.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(live.a, "notes.txt").exists());
        close();
        // Copying the folder "target" into itself is refused with an invalid path error and no
        // offer, so no "target/target" is created.
        Screen.hold(activity, "target");
        Screen.tap(activity, "Kopiuj");
        Screen.hold(activity, "target");
        Screen.tap(activity, "Wklej tutaj");
        Screen.awaitText(activity, "Nieprawidłowa ścieżka lub nazwa elementu.");
        assertFalse(new File(live.a, "target/target").exists());
        Screen.tap(activity, "target");
        Screen.awaitText(activity, "notes.txt");
    }

    /**
     * The move takes the destination as typed text, and "target/" with a trailing slash is
     * accepted. Rename and delete then reuse the same offer, progress and reload flow.
     */
    @Test public void moveRenameAndDeleteChangeTheServedFolder() throws Exception {
        Screen.hold(activity, "notes.txt");
        Screen.tap(activity, "Przenieś");
        Screen.type(activity, "target/");
        Screen.tap(activity, "Dalej");
        approve("Przenieś");
        assertTrue(new File(live.a, "target/notes.txt").exists());
        assertFalse(new File(live.a, "notes.txt").exists());
        assertFalse(Screen.shows(activity, "notes.txt"));
        close();
        Screen.hold(activity, "docs");
        Screen.tap(activity, "Zmień nazwę");
        Screen.type(activity, "manuals");
        Screen.tap(activity, "Dalej");
        approve("Zmień nazwę");
        assertTrue(new File(live.a, "manuals/readme.txt").exists());
        assertTrue(Screen.shows(activity, "manuals"));
        close();
        Screen.hold(activity, "manuals");
        Screen.tap(activity, "Usuń");
        approve("Tak, usuń");
        assertFalse(new File(live.a, "manuals").exists());
        // Each of the three approved actions posts exactly one execute request; the listing
        // reloads post none.
        assertEquals(3, live.server.requests.stream().filter(r -> r.startsWith("POST /v1/action/execute")).count());
    }

    /**
     * Declining the offer posts a cancel request and never an execute request, so the file stays
     * on disk.
     */
    @Test public void cancelSendsCancelAndChangesNothing() throws Exception {
        Screen.hold(activity, "notes.txt");
        Screen.tap(activity, "Usuń");
        Screen.awaitText(activity, "Usuwanie · notes.txt");
        Screen.tap(activity, "Nie, anuluj");
        Screen.await(() -> live.server.requests.stream().anyMatch(r -> r.startsWith("POST /v1/action/cancel")), "the cancel");
        assertTrue(new File(live.a, "notes.txt").exists());
        assertFalse(live.server.requests.stream().anyMatch(r -> r.startsWith("POST /v1/action/execute")));
    }

    @Test public void propertiesProtectedPathsAndClipboardPerServer() throws Exception {
        Screen.hold(activity, "notes.txt");
        Screen.tap(activity, "Właściwości");
        String properties = Screen.all(activity);
        // The "ROZMIAR" value is 7 B because "notatki" is seven ASCII bytes in UTF-8.
        for (String part : new String[]{"NAZWA\nnotes.txt", "TYP\nPlik", "ŚCIEŻKA\n/notes.txt", "ROZMIAR\n7 B", "UPRAWNIENIA\nrw-r--r--"}) assertTrue(part + " in " + properties, properties.contains(part));
        Screen.tap(activity, "Zamknij");
        Screen.hold(activity, "etc");
        assertTrue(Screen.shows(activity, "Ten katalog systemowy jest chroniony przez SELNOVIK."));
        // On a protected folder every changing action is disabled and only Properties stays
        // usable.
        for (String row : new String[]{"Kopiuj", "Przenieś", "Wklej tutaj", "Zmień nazwę", "Usuń"}) assertFalse(row, enabled(row));
        assertTrue(enabled("Właściwości"));
        Screen.tap(activity, "×");
        Screen.hold(activity, "notes.txt");
        Screen.tap(activity, "Kopiuj");
        Screen.hold(activity, "target");
        assertTrue(enabled("Wklej tutaj"));
        Screen.tap(activity, "×");
        // The clipboard belongs to the server it was filled on. A copy made on VPS A enables paste
        // there, but on VPS B paste is disabled and the empty-or-other-VPS notice is shown.
        activity.onBackPressed();
        Screen.awaitText(activity, "Twoje serwery");
        Screen.tap(activity, "Otwórz pliki VPS B");
        Screen.awaitText(activity, "backup.txt");
        Screen.hold(activity, "backup.txt");
        assertFalse(enabled("Wklej tutaj"));
        assertTrue(Screen.shows(activity, "Schowek jest pusty albo dotyczy innego VPS"));
    }

    @Test public void fileRulesAndOfferState() throws Exception {
        // A null path counts as protected. "/etcetera" is allowed while "/etc" and "/etc/nginx"
        // are not, so the rule matches whole path segments rather than a plain text prefix.
        for (String path : new String[]{"/etc", "/etc/nginx", "/usr/bin/x", "/root/.ssh/id", "/proc", "/srv/selnovik-agent/a", null})
            assertTrue(path, activity.protectedFilePath(path));
        for (String path : new String[]{"/etcetera", "/srv/app", "/home/user/.ssh", "/var/log"})
            assertFalse(path, activity.protectedFilePath(path));
        // Surrounding spaces and slashes are dropped and one leading slash is added, so " srv/app/
        // " becomes "/srv/app" and empty input becomes the root "/".
        assertEquals("/srv/app", activity.relativePathInput(" srv/app/ "));
        assertEquals("/", activity.relativePathInput(""));
        // The JSON here is written in the lenient unquoted form that org.json accepts. An offer
        // without can_execute leaves its approve button disabled, and can_execute:true enables it.
        activity.showFileActionOffer(new JSONObject("{kind:file_copy,item_name:x,id:act-1}"));
        assertFalse(enabled("Kopiuj"));
        activity.showFileActionOffer(new JSONObject("{kind:file_copy,item_name:x,id:act-1,can_execute:true}"));
        assertTrue(enabled("Kopiuj"));
    }
}
