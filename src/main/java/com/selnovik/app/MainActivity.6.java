package com.selnovik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    Api api;
    JSONObject clipboardEntry;
    /**
     * A single thread runs network calls one at a time, in submission order.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    boolean demo = true, operationBusy = false;
    String selected = "a", folder = "", message = "";
    int requestVersion = 0;
    String clipboardServer = "", clipboardPath = "", clipboardName = "", clipboardMode = "";

    int fileColumns() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Widths are compared in dp, e.g. 1080 px at density 3 is 360 dp, which gives 2 columns.
        float width = metrics.widthPixels / metrics.density;
        if (width >= 900) return 4;
        return width >= 600 ? 3 : 2;
    }

    String entryMeta(JSONObject entry, boolean folderEntry) {
        // isNull is true for both a missing key and an explicit null, so only entries with a link
        // value get the arrow.
        String linkMark = entry.isNull("link") ? "" : "↗ ";
        return linkMark + (folderEntry ? "Folder" : bytes(entry.optLong("bytes"))) + " · " + entry.optString("permissions", "");
    }

    void openEntry(JSONObject entry) {
        if (entry == null) return;
        boolean folderEntry = "directory".equals(entry.optString("kind"));
        String path = entry.optString("path");
        if (folderEntry) { folder = path; loadFiles(); }
        else openFile(path);
    }

    String absoluteEntryPath(JSONObject entry) {
        // A null entry or a missing path resolves to "/", which makes the entry non-mutable in the
        // action sheet.
        String path = entry == null ? "" : entry.optString("path", "");
        if (path.startsWith("/")) return path;
        return path.isEmpty() ? "/" : "/" + path;
    }

    String absoluteFolderPath(String path) {
        if (path == null || path.isEmpty()) return "/";
        return path.startsWith("/") ? path : "/" + path;
    }

    String relativePathInput(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return "/";
        if (!value.startsWith("/")) value = "/" + value;
        // Trailing slashes are stripped except on a bare root, e.g. " srv/app/ " becomes
        // "/srv/app" and "" becomes "/".
        if (value.length() > 1) while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    boolean entryIsLink(JSONObject entry) {
        return entry != null && !entry.isNull("link");
    }

    // Paths that file actions from this menu must never change.
    boolean protectedFilePath(String path) {
        // A null path counts as protected, so callers fail closed.
        if (path == null) return true;
        String[] protectedPaths = {
            "/etc/selnovik", "/run/credentials", "/srv/selnovik-agent", "/srv/selnovik-manager",
            "/srv/spectra/projects/SELNOVIK/.runtime", "/srv/spectra/projects/SELNOVIK/.signing",
            "/var/lib/selnovik-inventory", "/root/.ssh", "/root/.gnupg",
            "/boot", "/bin", "/sbin", "/lib", "/lib64", "/usr", "/etc",
            "/var/lib/dpkg", "/var/lib/apt", "/proc", "/sys", "/dev", "/run"
        };
        for (String protectedPath : protectedPaths) {
            // Matching needs an exact hit or a "/" after the prefix, so "/etc/nginx" is protected
            // but "/etcetera" is not. The root itself is not listed; showFileActionSheet handles
            // it separately.
            if (path.equals(protectedPath) || path.startsWith(protectedPath + "/")) return true;
        }
        return false;
    }

    void bindFileEntry(View target, JSONObject entry) {
        target.setOnClickListener(v -> openEntry(entry));
        // Returning true consumes the long press, so the click handler does not also open the
        // entry.
        target.setOnLongClickListener(v -> { showFileActionSheet(entry); return true; });
    }

    void fileActionRow(LinearLayout parent, String ic, String title, String subtitle, int accent, boolean enabled, Runnable action) {
        LinearLayout action_row = row();
        action_row.setGravity(Gravity.CENTER_VERTICAL);
        action_row.setPadding(px(9), px(8), px(9), px(8));
        action_row.setBackground(shape(enabled ? -1 : -920072, -2233615, 12));
        FrameLayout badge = new FrameLayout(this);
        badge.setBackground(shape(enabled ? -1641217 : -1709073, 0, 23));
        badge.addView(new Icons(this, ic, enabled ? accent : -6378569), new FrameLayout.LayoutParams(px(28), px(28), Gravity.CENTER));
        action_row.addView(badge, new LinearLayout.LayoutParams(px(42), px(42)));
        space(action_row, 9);
        LinearLayout labels = column();
        // The title keeps the accent colour only when it matches the colour the delete row passes;
        // other enabled titles use the default title colour.
        labels.addView(text(title, 12.5f, enabled ? (accent == -1553604 ? -1553604 : -15982514) : -7628120, true));
        if (subtitle != null && !subtitle.isEmpty()) {
            gap(labels, 3);
            TextView sub = text(subtitle, 9.5f, -8549475, false);
            sub.setMaxLines(2);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(sub);
        }
        action_row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        icon(action_row, "chevron", enabled ? accent : -6378569, 16);
        action_row.setEnabled(enabled);
        action_row.setAlpha(enabled ? 1f : 0.55f);
        // Disabled rows get no click listener, so their action can never run.
        if (enabled) action_row.setOnClickListener(v -> action.run());
        parent.addView(action_row);
        gap(parent, 6);
    }

    void rememberClipboard(JSONObject entry, String mode) {
        // Records the server so paste can be refused after switching to another VPS.
        clipboardServer = selected;
        clipboardPath = absoluteEntryPath(entry);
        clipboardName = entry.optString("name", new File(clipboardPath).getName());
        clipboardMode = mode;
        // The copy comes from a JSON round trip, so later changes to the original entry do not
        // alter what gets pasted. If that fails, the original object is kept by reference.
        try { clipboardEntry = new JSONObject(entry.toString()); }
        catch (Exception error) { clipboardEntry = entry; }
        message = ("move".equals(mode) ? "Przygotowano do przeniesienia: " : "Skopiowano: ") + clipboardName;
        render();
        Toast.makeText(this, "Schowek SELNOVIK: " + clipboardName, Toast.LENGTH_SHORT).show();
    }

    void showFileProperties(JSONObject entry) {
        Dialog propertyDialog = new Dialog(this);
        propertyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = sheetSurface();
        sheetHandle(panel);
        LinearLayout header = row(); icon(header, "info", -16742913, 29); space(header, 10);
        LinearLayout labels = column(); labels.addView(text("Właściwości", 19, -15982514, true)); gap(labels, 3);
        labels.addView(text(sheetTargetLabel(selected) + " · tylko odczyt", 10.5f, -8549475, false));
        header.addView(labels, new LinearLayout.LayoutParams(0, -2, 1)); panel.addView(header); gap(panel, 12);
        offerFact(panel, "Nazwa", entry.optString("name", "—"));
        offerFact(panel, "Typ", "directory".equals(entry.optString("kind")) ? "Folder" : "Plik");
        offerFact(panel, "Ścieżka", absoluteEntryPath(entry));
        // Zero or missing sizes show a dash instead of "0".
        offerFact(panel, "Rozmiar", entry.optLong("bytes", 0) > 0 ? humanBytes(entry.optLong("bytes")) : "—");
        offerFact(panel, "Uprawnienia", entry.optString("permissions", "—"));
        if (!entry.isNull("modified_at")) offerFact(panel, "Zmodyfikowano", entry.optString("modified_at"));
        if (entryIsLink(entry)) offerFact(panel, "Dowiązanie", entry.optString("link"));
        panel.addView(button("Zamknij", propertyDialog::dismiss)); propertyDialog.setContentView(panel); presentSheet(propertyDialog, false);
    }

    String fileActionTitle(String kind) {
        if ("file_copy".equals(kind)) return "Kopiowanie";
        if ("file_move".equals(kind)) return "Przenoszenie";
        if ("file_rename".equals(kind)) return "Zmiana nazwy";
        // Any kind that is not copy, move or rename falls through to the delete wording.
        return "Usuwanie";
    }

    String fileActionButton(String kind) {
        if ("file_copy".equals(kind)) return "Kopiuj";
        if ("file_move".equals(kind)) return "Przenieś";
        if ("file_rename".equals(kind)) return "Zmień nazwę";
        return "Tak, usuń";
    }

    void showFileActionSheet(JSONObject entry) {
        if (entry == null || (!"file".equals(entry.optString("kind")) && !"directory".equals(entry.optString("kind")))) return;
        boolean linkEntry = entryIsLink(entry);
        boolean directoryEntry = "directory".equals(entry.optString("kind"));
        String entryPath = absoluteEntryPath(entry);
        // For a folder entry the paste target is that folder; for a file it is the folder being
        // browsed.
        String currentFolder = directoryEntry ? entryPath : absoluteFolderPath(folder);
        boolean protectedPath = protectedFilePath(entryPath);
        // Links, protected paths and the root are read-only here. Copy, move, paste, rename and
        // delete are all gated on this flag, while Properties stays enabled.
        boolean mutable = !linkEntry && !protectedPath && !entryPath.equals("/");
        Dialog actionDialog = new Dialog(this);
        actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = sheetSurface();
        sheetHandle(panel);
        LinearLayout header = row();
        icon(header, directoryEntry ? "folder" : "file", -16742913, 30);
        space(header, 10);
        LinearLayout labels = column();
        labels.addView(text(entry.optString("name", entryPath), 18, -15982514, true));
        gap(labels, 3);
        TextView pathLabel = text(sheetTargetLabel(selected) + " · " + (directoryEntry ? "folder" : "plik") + "\n" + entryPath, 10.5f, -8549475, false);
        pathLabel.setMaxLines(3);
        pathLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        labels.addView(pathLabel);
        header.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = text("×", 27, -15982514, false);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> actionDialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(px(34), px(34)));
        panel.addView(header);
        gap(panel, 11);
        fileActionRow(panel, "copy", "Kopiuj", "Zapamiętaj element w schowku SELNOVIK", -16742913, mutable, () -> {
            actionDialog.dismiss();
            rememberClipboard(entry, "copy");
        });
        fileActionRow(panel, "move", "Przenieś", "Wybierz katalog docelowy", -16742913, mutable, () -> {
            actionDialog.dismiss();
            chooseFileDestination(entry, "file_move");
        });
        // Paste is offered only when the clipboard came from the currently selected server and the
        // target itself may be changed.
        boolean pasteReady = !clipboardPath.isEmpty() && selected.equals(clipboardServer) && mutable;
        String pasteHint = pasteReady ? "Schowek: " + clipboardName : "Schowek jest pusty albo dotyczy innego VPS";
        fileActionRow(panel, "paste", "Wklej tutaj", pasteHint, -16742913, pasteReady, () -> {
            actionDialog.dismiss();
            String kind = "move".equals(clipboardMode) ? "file_move" : "file_copy";
            // The clipboard copy is sent as the source. The pressed entry is used only if no copy
            // was stored.
            prepareFileAction(kind, clipboardEntry != null ? clipboardEntry : entry, currentFolder, null);
        });
        fileActionRow(panel, "rename", "Zmień nazwę", "Pozostaw element w tym samym katalogu", -16742913, mutable, () -> {
            actionDialog.dismiss();
            renameFileDialog(entry);
        });
        fileActionRow(panel, "info", "Właściwości", "Rozmiar, uprawnienia i dokładna ścieżka", -16742913, true, () -> {
            actionDialog.dismiss();
            showFileProperties(entry);
        });
        fileActionRow(panel, "trash", "Usuń", "Operacja trwała · wymaga osobnego potwierdzenia", -1553604, mutable, () -> {
            actionDialog.dismiss();
            prepareFileAction("file_delete", entry, null, null);
        });
        TextView safety = text(linkEntry ? "Dowiązania są chronione przed zmianą w tym menu." : protectedPath ? "Ten katalog systemowy jest chroniony przez SELNOVIK." : "Zmiany na serwerze wymagają potwierdzenia dokładnego zakresu.", 10.5f, -12686467, false);
        safety.setPadding(px(11), px(9), px(11), px(9));
        safety.setBackground(shape(-1378308, 0, 11));
        panel.addView(safety);
        gap(panel, 10);
        panel.addView(modeButton("Anuluj", false, actionDialog::dismiss));
        actionDialog.setContentView(panel);
        presentSheet(actionDialog, true);
    }

    void chooseFileDestination(JSONObject entry, String kind) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        // Starts from the folder being browsed so that a move into a nearby folder needs only a
        // small edit.
        input.setText(absoluteFolderPath(folder));
        input.setHint("/srv/spectra/projects/…");
        input.setSelectAllOnFocus(false);
        new AlertDialog.Builder(this)
            .setTitle("Wybierz katalog docelowy")
            .setMessage("Podaj istniejący katalog na " + sheetTargetLabel(selected) + ".")
            .setView(input)
            .setPositiveButton("Dalej", (dialog, which) -> prepareFileAction(kind, entry, relativePathInput(input.getText().toString()), null))
            .setNegativeButton("Anuluj", null)
            .show();
    }

    void renameFileDialog(JSONObject entry) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(entry.optString("name"));
        input.setSelectAllOnFocus(true);
        new AlertDialog.Builder(this)
            .setTitle("Zmień nazwę")
            .setMessage("Nowa nazwa pozostanie w tym samym katalogu.")
            .setView(input)
            .setPositiveButton("Dalej", (dialog, which) -> prepareFileAction("file_rename", entry, null, input.getText().toString().trim()))
            .setNegativeButton("Anuluj", null)
            .show();
    }

    JSONObject fileActionRequest(String kind, JSONObject entry, String destination, String newName) throws Exception {
        JSONObject payload = new JSONObject()
            .put("kind", kind)
            .put("servers", new JSONArray().put(selected))
            .put("source", absoluteEntryPath(entry));
        payload.put("item_name", entry.optString("name"));
        payload.put("item_kind", entry.optString("kind"));
        // Optional metadata is sent only when present and non-null, so the server never receives
        // placeholder values.
        if (entry.has("bytes") && !entry.isNull("bytes")) payload.put("item_bytes", entry.optLong("bytes"));
        if (entry.has("modified_at") && !entry.isNull("modified_at")) payload.put("item_modified_at", entry.optString("modified_at"));
        if (entry.has("permissions") && !entry.isNull("permissions")) payload.put("item_permissions", entry.optString("permissions"));
        // Destination is set only for copy and move, and new_name only for rename; a delete
        // carries neither.
        if (destination != null) payload.put("destination", destination);
        if (newName != null) payload.put("new_name", newName);
        return payload;
    }

    void prepareFileAction(String kind, JSONObject entry, String destination, String newName) {
        // Demo mode only explains the flow and sends no request.
        if (demo) {
            new AlertDialog.Builder(this)
                .setTitle(fileActionTitle(kind))
                .setMessage("Po sparowaniu SELNOVIK pokaże dokładny zakres i poprosi o potwierdzenie przed zmianą.")
                .setPositiveButton("Rozumiem", null)
                .show();
            return;
        }
        // Each prepare call takes a new version, and the callbacks below drop their result if
        // another request started meanwhile, so only the latest request can clear operationBusy or
        // show an offer.
        int version = ++requestVersion;
        operationBusy = true;
        message = "Strażnik sprawdza zakres operacji…";
        render();
        worker.execute(() -> {
            try {
                JSONObject payload = fileActionRequest(kind, entry, destination, newName);
                JSONObject response = api.request("/v1/action/prepare", payload);
                main.post(() -> {
                    if (version != requestVersion) return;
                    operationBusy = false;
                    message = "";
                    showFileActionOffer(response);
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (version != requestVersion) return;
                    operationBusy = false;
                    message = "Nie udało się przygotować operacji: " + error.getMessage();
                    render();
                });
            }
        });
    }

    void showFileActionOffer(JSONObject offer) {
        if (offer == null) { Toast.makeText(this, "Strażnik nie zwrócił planu operacji.", Toast.LENGTH_LONG).show(); return; }
        String kind = offer.optString("kind");
        boolean deletion = "file_delete".equals(kind);
        Dialog modal = new Dialog(this);
        modal.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = sheetSurface();
        sheetHandle(panel);
        LinearLayout header = row();
        icon(header, deletion ? "trash" : "file", deletion ? -1553604 : -16742913, 30);
        space(header, 10);
        LinearLayout labels = column();
        labels.addView(text(fileActionTitle(kind) + " · " + offer.optString("item_name", "element"), 19, -15982514, true));
        gap(labels, 3);
        labels.addView(text("Strażnik SELNOVIK · wymaga Twojej zgody", 10.5f, -8549475, false));
        header.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        panel.addView(header);
        gap(panel, 11);
        offerFact(panel, "Serwer", offerTargetLabel(offer));
        offerFact(panel, "Źródło", offer.optString("source_path", "—"));
        // Destination and new name rows are shown only when the offer carries a non-empty value.
        if (!offer.isNull("destination_path") && offer.optString("destination_path", "").length() > 0) offerFact(panel, "Katalog docelowy", offer.optString("destination_path"));
        if (!offer.isNull("new_name") && offer.optString("new_name", "").length() > 0) offerFact(panel, "Nowa nazwa", offer.optString("new_name"));
        offerFact(panel, "Zakres", offer.optString("scope", "—"));
        offerFact(panel, "Ryzyko", offer.optString("risk", "—"));
        TextView warning = text(deletion ? "Usunięcie jest trwałe. SELNOVIK nie ma kosza dla tej operacji." : "Nic nie zostanie zmienione ani nadpisane bez Twojego potwierdzenia.", 10.5f, deletion ? -7713536 : -12686467, false);
        warning.setPadding(px(12), px(10), px(12), px(10));
        warning.setBackground(shape(deletion ? -3623 : -1378308, 0, 11));
        panel.addView(warning);
        gap(panel, 12);
        LinearLayout actions = row();
        actions.addView(modeButton(deletion ? "Nie, anuluj" : "Anuluj", false, () -> cancelPreparedOffer(offer, modal)), new LinearLayout.LayoutParams(0, -2, 1));
        space(actions, 6);
        TextView approve = modeButton(fileActionButton(kind), true, () -> { modal.dismiss(); executeDirectOffer(offer); });
        // Approval stays disabled unless the server explicitly returns can_execute true; a missing
        // flag counts as false.
        approve.setEnabled(offer.optBoolean("can_execute", false));
        approve.setAlpha(approve.isEnabled() ? 1f : .45f);
        actions.addView(approve, new LinearLayout.LayoutParams(0, -2, 1));
        panel.addView(actions);
        modal.setContentView(panel);
        presentSheet(modal, true);
    }

    void cancelPreparedOffer(JSONObject offer, Dialog modal) {
        modal.dismiss();
        if (demo) return;
        // Cancelling is best-effort: the dialog always closes, nothing is sent in demo mode or
        // without an id, and server errors are ignored.
        String id = offer == null ? "" : offer.optString("id", "");
        if (id.isEmpty()) return;
        worker.execute(() -> {
            try { api.request("/v1/action/cancel", new JSONObject().put("id", id)); } catch (Exception ignored) {}
        });
    }

}
