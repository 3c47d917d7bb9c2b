package com.selnovik.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Single thread, so network calls run one at a time in submission order. A slow request delays
     * every later one. Results are handed back through main, and UI fields are only changed there.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());

    Api api;
    boolean demo = true;
    /**
     * Set while a map request is outstanding and cleared only by that request's callback. Calls
     * arriving in the meantime, including refreshes, are dropped rather than queued.
     */
    boolean agentMapLoading = false;

    String screen = "home";
    String selected = "a";
    String rootId = "";
    String folder = "";
    String message = "";
    JSONArray entries = new JSONArray();
    LinearLayout page;
    ScrollView scroll;
    /**
     * Shared staleness token for loadFile and history. Each call takes the next value, and a
     * response is applied only while its value is still current, so a late reply cannot overwrite
     * a newer screen.
     */
    int requestVersion = 0;
    boolean gridFiles = false;
    long nextDirectory = -1;
    long nextFile = -1;
    long fileOffset = 0;
    String filePath = "";
    /**
     * Stack of earlier chunk offsets for backward paging. Reading at 0 and moving to next_offset
     * 4096 pushes 0, and going back pops 0. openFile empties it.
     */
    final ArrayDeque<Long> filePages = new ArrayDeque<>();
    JSONObject file;
    JSONObject agentMap;
    /**
     * Separate counter for agent-map loads, so file and history requests, which bump
     * requestVersion, do not invalidate a scan that is still in flight.
     */
    int mapRequest = 0;

    void renderFileList() {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) continue;
            boolean directory = "directory".equals(entry.optString("kind"));
            LinearLayout row = row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            padded(row, 6);
            row.setBackground(shape(-1, -1905166, 10));
            icon(row, directory ? "folder" : "file", -16742913, 20);
            space(row, 8);
            LinearLayout textGroup = column();
            TextView label = text(entry.optString("name"), 11.5F, -15982514, true);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            textGroup.addView(label);
            gap(textGroup, 2);
            TextView meta = text(entryMeta(entry, directory), 8.2F, -8549475, false);
            meta.setSingleLine(true);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            textGroup.addView(meta);
            row.addView(textGroup, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            icon(row, "chevron", -8549475, 15);
            row.setContentDescription("Otwórz " + entry.optString("name") + " · przytrzymaj, aby zobaczyć operacje");
            bindFileEntry(row, entry);
            add(page, row, ViewGroup.LayoutParams.MATCH_PARENT, 36);
            gap(page, 4);
        }
    }

    void fileGrid() {
        // Must be positive, because it is used as a modulus below.
        int columns = fileColumns();
        LinearLayout currentRow = null;
        int index = 0;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) continue;
            // index counts only non-null entries, so null slots never leave holes in a row. With 3
            // columns, entries 0, 3 and 6 each start a new row, and a gap goes before every row
            // but the first.
            if (index % columns == 0) {
                if (index > 0) gap(page, 5);
                currentRow = row();
                currentRow.setGravity(Gravity.TOP);
                page.addView(currentRow);
            }
            boolean directory = "directory".equals(entry.optString("kind"));
            LinearLayout cell = column();
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(px(7), px(8), px(7), px(8));
            cell.setMinimumHeight(px(100));
            cell.setBackground(shape(-1, -2693652, 12));
            icon(cell, directory ? "folder" : "file", -16742913, 28);
            gap(cell, 5);
            TextView label = text(entry.optString("name"), 10.5F, -15982514, true);
            label.setGravity(Gravity.CENTER);
            // Grid labels wrap to show the whole name, unlike the single-line ellipsized list
            // rows.
            label.setSingleLine(false);
            label.setMaxLines(Integer.MAX_VALUE);
            label.setEllipsize(null);
            label.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            cell.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            gap(cell, 4);
            TextView meta = text(entryMeta(entry, directory), 8.2F, -8549475, false);
            meta.setGravity(Gravity.CENTER);
            meta.setSingleLine(false);
            meta.setMaxLines(2);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            cell.addView(meta, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.setContentDescription("Otwórz " + entry.optString("name") + " · " + entryMeta(entry, directory) + " · przytrzymaj, aby zobaczyć operacje");
            bindFileEntry(cell, entry);
            // Zero width with weight 1 splits the row evenly. A short last row stretches its
            // cells, so 2 cells in a 3-column grid take half each.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Only cells after the first in a row get a left margin, so the outer edges stay
            // flush.
            if (index % columns != 0) params.leftMargin = px(5);
            currentRow.addView(cell, params);
            index++;
        }
    }

    void files() {
        title("Pliki · VPS " + selected.toUpperCase(), true);
        TextView currentPath = text("/" + folder, 12, -12163208, false);
        padded(currentPath, 10);
        currentPath.setBackground(shape(-1641221, 0, 12));
        currentPath.setOnClickListener(value -> jump());
        page.addView(currentPath);
        gap(page, 8);
        LinearLayout navigation = row();
        navigation.addView(button("Ścieżka", this::jump), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        space(navigation, 8);
        navigation.addView(button("Odśwież", () -> loadFiles()), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(navigation);
        gap(page, 7);
        LinearLayout viewMode = row();
        viewMode.addView(modeButton("Lista", !gridFiles, () -> {
            gridFiles = false;
            render();
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        space(viewMode, 6);
        viewMode.addView(modeButton("Kafelki · " + fileColumns(), gridFiles, () -> {
            gridFiles = true;
            render();
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(viewMode);
        gap(page, 8);
        if (!folder.isEmpty()) {
            page.addView(button("↑ Katalog nadrzędny", () -> {
                // folder is held without a leading slash. "a/b/c" becomes "a/b", and "a" becomes
                // "", which is the root.
                int slash = folder.lastIndexOf('/');
                folder = slash < 0 ? "" : folder.substring(0, slash);
                loadFiles();
            }));
            gap(page, 9);
        }
        // The load-more button is added both above and below the entries, so it is reachable from
        // either end of a long list.
        if (nextDirectory >= 0) {
            page.addView(button("Wczytaj kolejne elementy", () -> loadFiles(true)));
            gap(page, 8);
        }
        if (entries != null) {
            if (gridFiles) fileGrid(); else renderFileList();
        }
        if (nextDirectory >= 0) {
            page.addView(button("Wczytaj kolejne elementy", () -> loadFiles(true)));
            gap(page, 8);
        }
        if (!message.isEmpty()) hint(message);
        hint("Na żywo · pełny katalog · tylko odczyt");
    }

    void openFile(String path) { filePages.clear(); loadFile(path, 0); }

    void loadFile(String path, long offset) {
        filePath = path; fileOffset = offset;
        // Incremented before the demo branch too, so any pending server reply for an older file is
        // discarded.
        final int request = ++requestVersion;
        // Clearing file makes reader() show the message and a retry button until content arrives.
        // The retry uses filePath and fileOffset stored just above.
        screen = "reader"; file = null; message = "Otwieram plik…"; render();
        if (demo) {
            try {
                file = new JSONObject().put("path", path).put("content", "# SELNOVIK\n\nTo przykładowy plik z podglądu projektu.\n\nPo połączeniu telefonu zobaczysz tutaj\nprawdziwe pliki swoich VPS-A i VPS-B.\n\n• Foldery i pliki tylko do odczytu\n• Dane prywatne są ukryte\n• Bez edycji i uruchamiania komend\n");
            } catch (Exception ignored) {}
            message = ""; render(); return;
        }
        worker.execute(() -> {
            try {
                JSONObject response = api.request("/v1/file?server=" + Api.q(selected) + "&root=system&path=" + Api.q(path) + "&offset=" + offset, null);
                // Responses from superseded requests are ignored.
                main.post(() -> { if (request == requestVersion && screen.equals("reader")) { file = response; nextFile = response.isNull("next_offset") ? -1 : response.optLong("next_offset", -1); message = ""; render(); } });
            } catch (Exception e) { main.post(() -> { if (request == requestVersion) { message = e.getMessage(); render(); } }); }
        });
    }

    void reader() {
        title("Podgląd pliku", true);
        if (file == null) { hint(message); page.addView(button("Spróbuj ponownie", () -> loadFile(filePath, fileOffset))); return; }
        TextView path = text(file.optString("absolute_path", file.optString("path")), 12, -16742913, true);
        page.addView(path);
        hint(bytes(file.optLong("bytes")) + " · " + ("hex".equals(file.optString("encoding")) ? "Plik binarny · widok HEX" : "Tekst") + " · odczyt od " + bytes(fileOffset));
        readerNavigation();
        gap(page, 12);
        TextView content = text(file.optString("content").isEmpty() ? "(pusty plik)" : file.optString("content"), 12, -15982514, false);
        content.setTypeface(Typeface.MONOSPACE);
        content.setTextIsSelectable(true);
        padded(content, 14);
        content.setBackground(shape(-1, -2627087, 14));
        page.addView(content);
        gap(page, 12);
        readerNavigation();
        hint("Tylko odczyt · zawartość pobrana bezpośrednio z serwera");
    }

    void readerNavigation() {
        LinearLayout row = row();
        if (!filePages.isEmpty()) {
            // pop removes the offset before loading, so repeated presses walk back one chunk at a
            // time.
            row.addView(button("Poprzedni fragment", () -> loadFile(filePath, filePages.pop())), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            space(row, 8);
        }
        if (nextFile >= 0) {
            row.addView(button("Następny fragment", () -> { filePages.push(fileOffset); loadFile(filePath, nextFile); }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else {
            // At the last chunk, refresh restarts from offset 0 and clears the back stack.
            row.addView(button("Odśwież plik", () -> openFile(filePath)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        page.addView(row);
    }

    void history() {
        title("Historia", false);
        if (demo) { hint("Historia będzie zapisywana po połączeniu telefonu. Podgląd projektu nie tworzy zdarzeń serwera."); return; }
        hint("Zmiany stanu serwerów zarejestrowane przez SELNOVIK.");
        final int request = ++requestVersion;
        // Events are appended after render has built the page and are shown in reverse array
        // order. The error branch checks only the screen, not the request token.
        worker.execute(() -> { try { JSONArray events = api.request("/v1/history", null).optJSONArray("events"); main.post(() -> { if (request != requestVersion || !screen.equals("history")) return; if (events == null || events.length() == 0) hint("Brak zarejestrowanych zmian."); else for (int i = events.length() - 1; i >= 0; i--) { JSONObject item = events.optJSONObject(i); if (item != null) { TextView event = text(item.optString("title") + "\n" + item.optString("at"), 14, -15982514, false); padded(event, 16); event.setBackground(shape(-1, -2037008, 14)); page.addView(event); gap(page, 10); } } }); } catch (Exception e) { main.post(() -> { if (screen.equals("history")) hint(e.getMessage()); }); } });
    }

    String inventoryRelative(String absolutePath) {
        // Strips every leading slash: "//srv/data" becomes "srv/data", and null becomes "". This
        // matches the slash-free form that folder uses.
        return absolutePath == null ? "" : absolutePath.replaceFirst("^/+", "");
    }

    void openInventoryDirectory(String server, String absolutePath) {
        if (absolutePath == null || absolutePath.isEmpty()) return;
        selected = server;
        // "system" matches the root=system that loadFile sends.
        rootId = "system";
        folder = inventoryRelative(absolutePath);
        screen = "files";
        loadFiles();
    }

    void loadAgentMap() { loadAgentMap(false); }

    void loadAgentMap(final boolean refresh) {
        if (demo || agentMapLoading) return;
        agentMapLoading = true;
        final int request = ++mapRequest;
        if (refresh) { message = "Uruchamiam pełny skan…"; render(); }
        worker.execute(() -> {
            try {
                JSONObject response = api.request("/v1/agent-map" + (refresh ? "?refresh=1" : ""), null);
                main.post(() -> {
                    if (request != mapRequest) return;
                    agentMapLoading = false;
                    // Stored even when another screen is showing, so the agents screen can use it
                    // later. Only the redraw depends on the current screen.
                    agentMap = response;
                    if (!screen.equals("agents")) return;
                    message = "";
                    // render rebuilds the page. The offset is read first and reapplied after
                    // layout through scroll.post, so a background refresh does not jump the view
                    // to the top.
                    final int savedScroll = scroll.getScrollY();
                    render();
                    scroll.post(() -> scroll.scrollTo(0, savedScroll));
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (request != mapRequest) return;
                    agentMapLoading = false;
                    if (screen.equals("agents")) {
                        message = "Nie udało się odczytać skanu: " + error.getMessage();
                        render();
                    }
                });
            }
        });
    }

    boolean mapRunning() {
        if (agentMap == null) return false;
        // True when either the agents or the projects scan reports "running". A missing section or
        // scan counts as not running.
        for (String section : new String[]{"agents", "projects"}) {
            JSONObject item = agentMap.optJSONObject(section);
            JSONObject scan = item == null ? null : item.optJSONObject("scan");
            if (scan != null && "running".equals(scan.optString("status"))) return true;
        }
        return false;
    }

    String scanLabel(JSONObject section) {
        JSONObject scan = section == null ? null : section.optJSONObject("scan");
        if (scan == null) return "Brak odczytu";
        String status = scan.optString("status");
        if (status.equals("running")) return "Skan trwa · " + scan.optLong("scanned_entries") + " pozycji · " + scan.optInt("scopes_done") + "/" + scan.optInt("scopes_total") + " zakresów";
        if (status.equals("complete")) return "Skan zakończony · wszystkie zakresy odczytane";
        if (status.equals("partial")) return "Skan zakończony · " + scan.optInt("error_count") + " problemów do sprawdzenia";
        // A missing error text falls back to the generic prompt. Any unlisted or empty status
        // shows the waiting label.
        if (status.equals("failed") || status.equals("interrupted")) return "Skan przerwany · " + scan.optString("error", "sprawdź raport");
        return "Oczekiwanie na dane";
    }

    LinearLayout inventoryCard(String name, String caption, String vectorIcon, int accent) {
        LinearLayout card = column();
        padded(card, 12);
        card.setBackground(gradient(-721921, -1, -2824207, 15));
        LinearLayout top = row();
        icon(top, vectorIcon, accent, 28);
        space(top, 10);
        LinearLayout texts = column();
        texts.addView(text(name, 17, -15982514, true));
        gap(texts, 4);
        texts.addView(text(caption, 10.5F, -8549475, false));
        top.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(top);
        gap(card, 10);
        return card;
    }

    String sourceStats(JSONObject source) {
        return source.optLong("files") + " plików · " + source.optLong("links") + " dowiązań · " + bytes(source.optLong("bytes"));
    }

    void sourceRows(LinearLayout parent, final String server, JSONArray sources) {
        if (sources == null) return;
        for (int i = 0; i < sources.length(); i++) {
            final JSONObject source = sources.optJSONObject(i);
            if (source == null) continue;
            LinearLayout row = column();
            padded(row, 9);
            row.setBackground(shape(-525571, -1970958, 10));
            row.addView(text(source.optString("name"), 11.5F, -15982514, true));
            gap(row, 3);
            TextView path = text(source.optString("path"), 9.4F, -16742913, false);
            path.setTextIsSelectable(true);
            row.addView(path);
            gap(row, 3);
            String status = source.optString("status");
            // Precedence: pending, then running, then an error count above zero. A finished source
            // with no errors gets no note.
            String note = status.equals("pending") ? " · oczekuje" : status.equals("running") ? " · skan trwa" : source.optInt("errors") > 0 ? " · uwaga" : "";
            row.addView(text(sourceStats(source) + note, 9.2F, -8549475, false));
            gap(row, 5);
            row.addView(modeButton("Pokaż pliki i treść", false, () -> openInventory(server, source.optString("owner"), source.optString("id"), source.optString("name"), false, false)));
            parent.addView(row);
            gap(parent, 6);
        }
    }

    void inventoryActions(LinearLayout parent, final String server, final String owner, final String title, String absolutePath) {
        LinearLayout actions = row();
        actions.addView(modeButton("Lista plików i treść", true, () -> openInventory(server, owner, "", title, false, false)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The folder button is shown only when there is a path. openInventoryDirectory also
        // ignores empty paths.
        if (absolutePath != null && !absolutePath.isEmpty()) {
            space(actions, 6);
            actions.addView(modeButton("Otwórz folder", false, () -> openInventoryDirectory(server, absolutePath)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        parent.addView(actions);
    }

    void engineCard(JSONObject section) {
        JSONObject engine = section == null ? null : section.optJSONObject("engine");
        // A section without an engine object renders no card at all.
        if (engine == null) return;
        LinearLayout card = inventoryCard("Lumenforge", "Główny silnik agentów · VPS A", "server", -16742913);
        card.addView(text("Tożsamości, wspólna pamięć, zasady, skrypty i archiwa", 11, -15982514, false));
        gap(card, 7);
        card.addView(text(sourceStats(engine), 10.5F, -8549475, false));
        gap(card, 8);
        sourceRows(card, "a", engine.optJSONArray("sources"));
        inventoryActions(card, "a", "engine", "Lumenforge", engine.optString("path"));
        page.addView(card);
        gap(page, 12);
    }

    String bucketValue(JSONObject agent, String key) {
        JSONObject buckets = agent == null ? null : agent.optJSONObject("buckets");
        JSONObject bucket = buckets == null ? null : buckets.optJSONObject(key);
        if (bucket == null) return "—";
        return bucket.optLong("files") + " plików · " + bucket.optLong("directories") + " folderów";
    }

    void agentBucketButtons(LinearLayout parent, final String server, final JSONObject agent) {
        final String owner = agent.optString("owner");
        final String agentName = agent.optString("name");
        LinearLayout row = row();
        // Keys and labels are parallel arrays. The empty key stands for all of the agent's files,
        // and its button is drawn as the selected one.
        String[] bucketKeys = {"", "core", "work", "review"};
        String[] bucketLabels = {"Pliki agenta", "Bazowe", "Robocze", "Do przeglądu"};
        for (int i = 0; i < bucketKeys.length; i++) {
            if (i > 0) space(row, 4);
            final String bucketKey = bucketKeys[i];
            final String bucketLabel = bucketLabels[i];
            row.addView(modeButton(bucketLabel, i == 0, () -> openInventory(server, owner, "", agentName + " · " + (bucketKey.isEmpty() ? "wszystkie" : bucketLabel), false, false, bucketKey)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        parent.addView(row);
    }
}
