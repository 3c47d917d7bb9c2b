package com.selnovik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * A single worker thread runs requests one at a time in submission order, and their results
     * are posted back through main.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    Api api;
    LinearLayout page;
    ScrollView scroll;
    boolean demo = true;
    String screen = "home", selected = "a", rootId = "", folder = "", message = "";
    JSONObject snapshot, file;
    JSONArray entries = new JSONArray();
    int requestVersion = 0;
    /**
     * A nextDirectory of -1 and an empty nextCursor mean the server reported no further page.
     */
    long nextDirectory = -1; String nextCursor = "";

    /**
     * A null or empty detail is replaced with a fixed placeholder text.
     */
    void showOperationResult(String titleText, String detail, boolean successResult) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = sheetSurface();
        sheetHandle(panel);
        LinearLayout heading = row();
        FrameLayout badge = new FrameLayout(this);
        badge.setBackground(shape(successResult ? -2230036 : -6431, 0, 28));
        badge.addView(new Icons(this, successResult ? "check" : "attention",
                successResult ? -15087993 : -1553604),
                new FrameLayout.LayoutParams(px(30), px(30), Gravity.CENTER));
        add(heading, badge, 52, 52); space(heading, 12);
        LinearLayout labels = column();
        labels.addView(text(titleText, 19, -15982514, true)); gap(labels, 4);
        labels.addView(text(successResult ? "SELNOVIK · wykonanie zakończone" : "SELNOVIK · wymaga ponownej analizy",
                10.5f, -8549475, false));
        // Width 0 with weight 1 lets the labels take the space left beside the badge.
        heading.addView(labels, new LinearLayout.LayoutParams(0, -2, 1)); panel.addView(heading);
        gap(panel, 14);
        TextView info = text(detail == null || detail.isEmpty() ? "Brak dodatkowych informacji." : detail,
                13, -15982514, false);
        info.setPadding(px(13), px(12), px(13), px(12)); info.setBackground(shape(-525314, -2495758, 13));
        panel.addView(info); gap(panel, 14); panel.addView(button("Rozumiem", dialog::dismiss));
        dialog.setContentView(panel); presentSheet(dialog, false);
    }

    void guardianPanel() {
        // snapshot must already be set when this runs. guardians may be absent, and every use
        // below handles null.
        JSONObject guardians = snapshot.optJSONObject("guardians");
        LinearLayout card = column();
        card.setPadding(px(10), px(12), px(10), px(10));
        card.setBackground(gradient(-1378305, -459521, -3151885, 13));
        LinearLayout header = row();
        icon(header, "shield", -16742913, 27);
        space(header, 12);
        LinearLayout heading = column();
        heading.addView(text("Strażnicy VPS", 17, -15982514, true));
        gap(heading, 3);
        heading.addView(text("Raport dobowy · " + (guardians == null ? "Pierwszy raport po połączeniu" : guardians.optString("report_date", "Raport oczekuje")), 10.5f, -8549475, false));
        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1)); icon(header, "chevron", -8549475, 18);
        header.setOnClickListener(x -> guardianDialog(guardians)); add(card, header, -1, 34); gap(card, 9);
        JSONArray servers = guardians == null ? null : guardians.optJSONArray("servers");
        if (servers == null || servers.length() == 0) {
            TextView placeholder = text(demo ? "Podgląd: strażnicy analizują CPU, RAM, dysk, SSH, usługi i duplikaty." : "Strażnicy przygotowują pierwszy raport z VPS A i VPS B.", 11.5f, -8549475, false);
            padded(placeholder, 10); card.addView(placeholder);
        } else for (int i = 0; i < servers.length(); i++) {
            JSONObject serverReport = servers.optJSONObject(i); if (serverReport == null) continue;
            String severity = serverReport.optString("severity", "info");
            // Severity takes precedence over status. "attention" yields UWAGA only when severity
            // is neither critical nor high.
            String label = "critical".equals(severity) ? "KRYTYCZNY" : "high".equals(severity) ? "WYSOKI" : "attention".equals(serverReport.optString("status")) ? "UWAGA" : "OK";
            LinearLayout serverRow = row(); serverRow.setPadding(px(8), px(6), px(8), px(6)); serverRow.setBackground(shape(-1, 0, 10));
            View dot = new View(this); dot.setBackground(shape("critical".equals(severity) ? -1553604 : "high".equals(severity) ? -18944 : -15087993, 0, 8));
            add(serverRow, dot, 12, 12); space(serverRow, 8);
            serverRow.addView(text(serverReport.optString("name", "VPS"), 12.5f, -15982514, true), new LinearLayout.LayoutParams(0, -2, 1));
            serverRow.addView(text(label, 9, "critical".equals(severity) ? -1553604 : "high".equals(severity) ? -7710208 : -14580895, true));
            // Spacing goes only between rows, not after the last one.
            serverRow.setOnClickListener(x -> guardianDialog(serverReport)); add(card, serverRow, -1, 34); if (i < servers.length()-1) gap(card, 5);
        }
        gap(card, 8); card.addView(modeButton("Otwórz raport dobowy", true, () -> guardianDialog(guardians)), new LinearLayout.LayoutParams(-1, -2)); add(page, card, -1, -2);
    }
    /**
     * Returns the first guard whose id is "cleaner". Returns null when the report, its guards
     * array or such a guard is missing.
     */
    JSONObject cleanerGuard(JSONObject serverReport){JSONArray g=serverReport==null?null:serverReport.optJSONArray("guards");if(g==null)return null;for(int i=0;i<g.length();i++){JSONObject o=g.optJSONObject(i);if(o!=null&&"cleaner".equals(o.optString("id")))return o;}return null;}
    /**
     * Reclaim figures prefer the lower-bound and potential keys, fall back to the older keys, and
     * default to 0. Servers without a cleaner guard are skipped. The duplicate line is shown only
     * when the potential exceeds the safe lower bound.
     */
    void cleanerPanel(){JSONObject guardians=snapshot.optJSONObject("guardians");LinearLayout card=column();card.setPadding(px(10),px(12),px(10),px(10));card.setBackground(gradient(-724737,-1,-1976331,13));LinearLayout h=row();icon(h,"disk",-7318805,27);space(h,12);LinearLayout ht=column();ht.addView(text("Cleaner i diagnoza miejsca",17,-15982514,true));gap(ht,3);ht.addView(text("Wartości wyliczone z ostatniego skanu · bez stałego celu",10.5f,-8549475,false));h.addView(ht,new LinearLayout.LayoutParams(0,-2,1));add(card,h,-1,34);gap(card,9);JSONArray servers=guardians==null?null:guardians.optJSONArray("servers");if(servers==null||servers.length()==0){TextView e=text(demo?"Po sparowaniu pokażę realne kategorie, pliki tymczasowe, cache i duplikaty.":"Strażnik cleanera przygotowuje analizę…",11.5f,-8549475,false);padded(e,10);card.addView(e);}else for(int i=0;i<servers.length();i++){JSONObject sr=servers.optJSONObject(i);JSONObject g=cleanerGuard(sr);if(sr==null||g==null)continue;JSONObject d=g.optJSONObject("data");long safe=d==null?0:d.optLong("safe_reclaim_lower_bound_bytes",d.optLong("safe_reclaim_bytes",0));long potential=d==null?0:d.optLong("potential_reclaim_bytes",d.optLong("estimated_reclaim_bytes",0));LinearLayout one=column();one.setPadding(px(9),px(8),px(9),px(8));one.setBackground(shape(-1,0,11));LinearLayout rrow=row();View dot=new View(this);dot.setBackground(shape(safe>0?-7318805:-15087993,0,8));add(rrow,dot,12,12);space(rrow,8);rrow.addView(text(sr.optString("name","VPS"),12.5f,-15982514,true),new LinearLayout.LayoutParams(0,-2,1));one.addView(rrow);gap(one,5);one.addView(text(safe>0?"Bezpiecznie wyliczono co najmniej "+humanBytes(safe)+" do przejrzenia.":"Brak zmierzonych bezpiecznych kandydatów.",10.5f,-15982514,false));if(potential>safe){gap(one,3);one.addView(text("Z duplikatami potencjał wynosi do "+humanBytes(potential)+" · wymaga ręcznego wyboru.",9.5f,-8549475,false));}
        gap(one,7);
        if(d!=null) {
            JSONArray cc=d.optJSONArray("cleanup_categories");
            if(cc!=null&&cc.length()>0) {
                StringBuilder sb=new StringBuilder("Kategorie: ");
                // "Kategorie: " is 11 characters long, so a comma is added only after at least one
                // category has been appended. Example: "Kategorie: logs 2.0 MB, cache 512 B".
                for(int j=0;j<cc.length();j++){JSONObject o=cc.optJSONObject(j);if(o==null)continue;if(sb.length()>11)sb.append(", ");sb.append(o.optString("label",o.optString("category"))).append(" ").append(humanBytes(o.optLong("bytes",0)));}
                one.addView(text(sb.toString(),9.2f,-8549475,false));
                gap(one,6);
            }
        }
        // Actions appear only outside demo mode. sid is captured per server so each button targets
        // its own row.
        if(!demo){LinearLayout actions=row();String sid=sr.optString("server_id");actions.addView(modeButton("Analizuj",false,()->runGuardianScan(sid)),new LinearLayout.LayoutParams(0,-2,1));space(actions,6);actions.addView(modeButton("Wyczyść",true,()->prepareDirectAction("disk_cleanup",sid)),new LinearLayout.LayoutParams(0,-2,1));one.addView(actions);}else one.addView(text("Połącz telefon, aby uruchomić skrypt cleanera.",9.5f,-8549475,false));card.addView(one);if(i<servers.length()-1)gap(card,6);}
        gap(card,8);card.addView(text("Nic nie jest usuwane podczas analizy. Czyszczenie, kwarantanna i naprawa wymagają osobnego planu oraz Twojego potwierdzenia.",9.5f,-8549475,false));add(page,card,-1,-2);}
    /**
     * Accepts either the whole guardians object or a single server report. A report with "guards"
     * but no "servers" is wrapped in a one-element array so both print the same way. Text over
     * 12000 characters is cut off before display.
     */
    void guardianDialog(JSONObject guardians) { if (guardians == null) { new AlertDialog.Builder(this).setTitle("Raport dobowy").setMessage(demo ? "Podgląd projektu: raport pojawi się po sparowaniu VPS A i VPS B." : "Raport jeszcze się nie pojawił. Poczekaj na pierwszy skan.").setPositiveButton("Rozumiem", null).show(); return; } StringBuilder b = new StringBuilder(); b.append("Tylko odczyt · raport ").append(guardians.optString("report_date", guardians.optString("checked_at", "—"))).append("\n\n"); JSONArray servers = guardians.optJSONArray("servers"); if (servers == null && guardians.has("guards")) { servers = new JSONArray(); servers.put(guardians); } if (servers != null) for (int i = 0; i < servers.length(); i++) { JSONObject sr = servers.optJSONObject(i); if (sr == null) continue; b.append(sr.optString("name", "VPS")).append(" · ").append(sr.optString("status", "—")).append("\n"); JSONArray guards = sr.optJSONArray("guards"); if (guards != null) for (int j = 0; j < guards.length(); j++) { JSONObject g = guards.optJSONObject(j); if (g != null) b.append("• ").append(g.optString("label", g.optString("id"))).append(": ").append(g.optString("summary", g.optString("status", "—"))).append("\n"); } b.append("\n"); } if (b.length() > 12000) b.setLength(12000); new AlertDialog.Builder(this).setTitle("Raport dobowy strażników").setMessage(b.toString()).setPositiveButton("Rozumiem", null).show(); }

    /**
     * Opening files always starts at the root of the system tree for the chosen server.
     */
    void servers() { title("Twoje serwery", false); for (String id : new String[]{"a", "b"}) { JSONObject info = server(id); LinearLayout card = column(); card.setBackground(shape(-1, -2627087, 18)); padded(card, 18); card.addView(text(info.optString("name", "VPS " + id.toUpperCase()), 22, -15982514, true)); gap(card, 8); card.addView(text(info.optString("hostname", demo ? "Dane demonstracyjne" : "Czekam na pomiar"), 13, -8549475, false)); gap(card, 14); card.addView(button("Otwórz pliki VPS " + id.toUpperCase(), () -> { selected = id; rootId = "system"; folder = ""; screen = "files"; loadFiles(); })); gap(card, 10); card.addView(button("Parametry VPS " + id.toUpperCase(), () -> { selected = id; screen = "server"; render(); })); page.addView(card); gap(page, 14); } hint(demo ? "Podgląd projektu. Połącz telefon w zakładce Profil." : "Foldery i pliki pobierane bezpośrednio z wybranego serwera."); }

    /**
     * keys and names are parallel arrays and must keep the same length and order.
     */
    void details() { JSONObject info = server(selected); title(info.optString("name", "VPS"), true); LinearLayout card = column(); card.setBackground(shape(-1, -2627087, 16)); padded(card, 18); card.addView(text(info.optString("hostname", "Serwer"), 17, -15982514, true)); gap(card, 14); JSONObject metrics = info.optJSONObject("metrics"); String[] keys = {"cpu", "memory", "disk", "disk_free", "uptime", "cores", "load"}; String[] names = {"CPU", "RAM", "Dysk /", "Wolne miejsce", "Czas działania", "Procesor", "Obciążenie 1/5/15 min"}; for (int i = 0; i < names.length; i++) { card.addView(text(names[i], 12, -8549475, false)); gap(card, 5); card.addView(text(metrics == null ? "—" : metrics.optString(keys[i], "—"), 16, -15982514, true)); gap(card, 14); } page.addView(card); gap(page, 18); page.addView(button("Pliki i foldery", () -> { rootId = "system"; folder = ""; screen = "files"; loadFiles(); })); gap(page, 14); page.addView(button("Odśwież pomiar", () -> { if (demo) Toast.makeText(this, "To dane podglądowe — połącz telefon w Profilu.", Toast.LENGTH_LONG).show(); else refresh(); })); if (!message.isEmpty()) hint(message); hint("Cały system plików · tylko odczyt"); }

    void loadFiles() { loadFiles(false); }
    /**
     * Every call bumps requestVersion, and a reply is applied only if no newer load has started
     * and the files screen is still shown, so a slow response cannot overwrite a newer folder. The
     * error path checks only the version. With more=true the new entries are appended, and the
     * scroll offset read before render() is restored afterwards. Otherwise the list and the paging
     * cursor are reset first.
     */
    void loadFiles(boolean more) { int restoreY=more?scroll.getScrollY():0; file = null; if (!more) { entries = new JSONArray(); nextDirectory=-1; nextCursor=""; } message = "Wczytuję katalog…"; render(); requestVersion++; int version = requestVersion; if (demo) { try { entries = rootId.isEmpty() ? new JSONArray("[{\"id\":\"projects\",\"name\":\"Projekty\",\"kind\":\"root\"},{\"id\":\"team\",\"name\":\"Dokumentacja\",\"kind\":\"root\"}]") : new JSONArray("[{\"name\":\"app\",\"path\":\"app\",\"kind\":\"directory\"},{\"name\":\"docs\",\"path\":\"docs\",\"kind\":\"directory\"},{\"name\":\"README.md\",\"path\":\"README.md\",\"kind\":\"file\"}]"); } catch (Exception ignored) {} message = "Przykładowe pliki — tryb podglądu"; render(); return; } String path = "/v1/tree?server=" + Api.q(selected) + "&root=system&path=" + Api.q(folder) + (more ? "&offset="+nextDirectory+"&cursor="+Api.q(nextCursor) : ""); worker.execute(() -> { try { JSONObject response = api.request(path, null); main.post(() -> { if (version != requestVersion || !screen.equals("files")) return; JSONArray show = response.optJSONArray("entries"); if(!more) entries=new JSONArray(); if (show != null) for (int i=0;i<show.length();i++) entries.put(show.opt(i)); nextDirectory=response.isNull("next_offset")?-1:response.optLong("next_offset",-1); nextCursor=response.optString("next_cursor",""); message = "Odczytano z serwera · " + entries.length() + " elementów"; render(); if (more) scroll.post(() -> scroll.scrollTo(0, restoreY)); }); } catch (Exception error) { main.post(() -> { if (version == requestVersion) { message = error.getMessage(); render(); } }); } }); }
    /**
     * Units are powers of 1024 shown with one decimal, and Locale.US keeps the dot separator.
     * Example: 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
     */
    String bytes(long value) { return humanBytes(value); } String humanBytes(long value) { if (value < 1024) return value + " B"; if (value < 1048576) return String.format(Locale.US, "%.1f KB", value / 1024D); if (value < 1073741824) return String.format(Locale.US, "%.1f MB", value / 1048576D); return String.format(Locale.US, "%.1f GB", value / 1073741824D); }

    /**
     * Leading and trailing slashes are stripped, so paths are relative to the system root:
     * "/var/log/" becomes "var/log". For a file, the parent becomes the folder, so
     * "/etc/os-release" opens "etc/os-release" with folder "etc". A bare name leaves the folder
     * empty.
     */
    void jump() { EditText input = new EditText(this); input.setSingleLine(true); input.setText("/" + folder); input.setHint("/var/log lub /etc/os-release"); new AlertDialog.Builder(this).setTitle("Przejdź do ścieżki").setView(input).setPositiveButton("Katalog", (d, w) -> { folder = input.getText().toString().trim().replaceAll("^/+|/+$", ""); rootId = "system"; loadFiles(); }).setNeutralButton("Plik", (d, w) -> { String p = input.getText().toString().trim().replaceAll("^/+|/+$", ""); int s = p.lastIndexOf('/'); folder = s >= 0 ? p.substring(0,s) : ""; rootId = "system"; openFile(p); }).setNegativeButton("Anuluj", null).show(); }

}
