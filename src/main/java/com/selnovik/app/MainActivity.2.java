package com.selnovik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    Api api;
    /**
     * A single thread runs background requests one at a time, in the order they were submitted.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * This is used to hand results from the worker back to the UI thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    JSONObject snapshot;
    Bitmap serverArt;
    final ArrayList<View> animatedHomeViews = new ArrayList<>();
    /**
     * The app starts in demo mode. Demo mode changes both what the cards show and whether guardian
     * scans reach the API.
     */
    boolean demo = true;
    LinearLayout page;
    String tab = "Start";
    String screen = "home";
    String selected = "a";
    String message = "";
    boolean operationBusy = false;
    boolean disconnected = false;

    View serverCard(JSONObject s) {
        boolean critical = warning(s);
        LinearLayout card = column();
        card.setPadding(px(12), px(9), px(12), px(14));
        card.setBackground(gradient(critical ? 0xfffffced : 0xffedfcf6,
                0xfffdfefe, critical ? 0xfff4e1ac : 0xffbfead6, 12));
        String sid = s.optString("id"), name = s.optString("name", "VPS");
        // sid is captured when the card is built. A later change to s does not change which server
        // opens.
        card.setOnClickListener(v -> {
            selected = sid;
            tab = "Serwery";
            screen = "server";
            render();
        });
        card.setContentDescription(name + ", " + (critical ? "do sprawdzenia" : "porządek") +
                ". Otwórz szczegóły i pliki");
        LinearLayout top = row();
        FrameLayout art = new FrameLayout(this);
        if (serverArt != null) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(serverArt);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            art.addView(image, new FrameLayout.LayoutParams(-1, -1));
        }
        FrameLayout seal = new FrameLayout(this);
        seal.setBackground(shape(critical ? 0xffffffff : 0xff19c687, 0xffffffff, critical ? 7 : 30));
        seal.addView(new Icons(this, critical ? "warning" : "check", critical ? 0xffffb600 : 0xffffffff),
                new FrameLayout.LayoutParams(px(23), px(23), Gravity.CENTER));
        FrameLayout.LayoutParams sealLp = new FrameLayout.LayoutParams(px(29), px(29), Gravity.RIGHT | Gravity.BOTTOM);
        sealLp.bottomMargin = px(4);
        art.addView(seal, sealLp);
        add(top, art, 70, 80);
        space(top, 8);
        LinearLayout copy = column();
        copy.addView(text(name, 16, 0xff0c204e, true));
        gap(copy, 7);
        TextView pill = text(critical ? "DO SPRAWDZENIA" : "PORZĄDEK", critical ? 7.2f : 10.2f,
                critical ? 0xff825000 : 0xff247956, true);
        pill.setSingleLine(true);
        pill.setPadding(px(5), px(7), px(5), px(7));
        pill.setBackground(shape(critical ? 0xffffe7a1 : 0xffbdf4db, 0, 10));
        copy.addView(pill);
        top.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        add(card, top, -1, 80);
        gap(card, 6);

        // Demo cards show the four "checks" scores. Live cards show CPU, RAM and disk percentages
        // with uptime and an online footer.
        if (demo) {
            JSONObject sample = s.optJSONObject("checks");
            String[] keys = {"wifi","shield","database","refresh"};
            String[] labels = {"Dostępność","Bezpieczeństwo","Backup","Aktualizacje"};
            String[] fields = {"availability","security","backup","updates"};
            for (int i = 0; i < keys.length; i++) {
                JSONObject c = sample == null ? null : sample.optJSONObject(fields[i]);
                add(card, metric(keys[i], labels[i], c), -1, 36);
                // There is no gap after the last row, so the card's bottom padding alone ends it.
                if (i < keys.length - 1) gap(card, 1);
            }
        } else {
            JSONObject m = s.optJSONObject("metrics");
            String[] keys = {"cpu","memory","disk"};
            String[] labels = {"CPU","RAM","Dysk /"};
            String[] checks = {"cpu","memory","disk"};
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                JSONObject check = new JSONObject();
                try {
                    // org.json's put rejects NaN, so a missing or null percent throws here after
                    // "label" has already been set to "—". The catch then leaves out "score" and
                    // "usage", and metric draws an empty track with neutral colouring.
                    check.put("label", s.has(key + "_percent") && !s.isNull(key + "_percent")
                            ? s.optInt(key + "_percent") + "%" : "—")
                            .put("score", s.optDouble(key + "_percent", Double.NaN)).put("usage", true);
                } catch (Exception ignored) {}
                add(card, metric(checks[i], labels[i], check), -1, 32);
                // CPU gets no detail line. RAM and disk show their text from "metrics", or a "no
                // measurement" note when "metrics" is absent.
                if (i > 0) {
                    card.addView(text(m == null ? "Brak pomiaru" : m.optString(key, "—"), 8.5f, 0xff7d8b9d, false));
                    gap(card, 5);
                }
            }
            gap(card, 7);
            LinearLayout meta = row();
            icon(meta, "clock", 0xff0085ff, 17);
            space(meta, 7);
            meta.addView(text(m == null ? "—" : m.optString("uptime", "—"), 9, 0xff0c204e, false));
            card.addView(meta);
            gap(card, 6);
            LinearLayout footer = row();
            boolean onlineState = demo || (!disconnected && s.optBoolean("online"));
            View work = new WorkingDot(this, critical ? 0xffffb600 : 0xff19c687, onlineState);
            animatedHomeViews.add(work);
            add(footer, work, 13, 13);
            space(footer, 5);
            // The disconnected state wins over the server's own "online" flag, for both the text
            // and its colour.
            footer.addView(text(disconnected ? "Ostatni zapisany pomiar" :
                            s.optBoolean("online") ? "Online · odczyt co 10 s" : "Brak odpowiedzi",
                    8.5f, s.optBoolean("online") && !disconnected ? 0xff218361 : 0xff7d8b9d, false));
            card.addView(footer);
        }
        return card;
    }

    View metric(String iconName, String title, JSONObject check) {
        LinearLayout line = row();
        icon(line, iconName, 0xff0085ff, 20);
        space(line, 10);
        LinearLayout column = column();
        LinearLayout labels = row();
        labels.addView(text(title, 9.2f, 0xff0c204e, false), new LinearLayout.LayoutParams(0, -2, 1));
        labels.addView(text(check == null ? "—" : check.optString("label", "—"), 9.2f, 0xff364655, false));
        column.addView(labels);
        gap(column, 5);
        FrameLayout bar = new FrameLayout(this);
        bar.setBackground(shape(0xffe3ebea, 0, 5));
        double score = check == null ? Double.NaN : check.optDouble("score", Double.NaN);
        // A NaN score means there is no fill at all. This happens when check is null or has no
        // "score".
        if (!Double.isNaN(score)) {
            View fill = new View(this);
            // Only usage bars can turn red, from 95 up. Non-usage checks are green only at 99 or
            // more.
            boolean usage = check.optBoolean("usage");
            // Usage bars turn amber from 80%, other scores stay amber below 99
            int color = usage && score >= 95 ? 0xffff6a50
                    : (usage ? score >= 80 : score < 99) ? 0xffffb600 : 0xff19c687;
            fill.setBackground(shape(color, 0, 5));
            // The score is clamped to 0..100 and the fill never gets narrower than px(3). If
            // px(119) is 238, a score of 40 gives round(238 × 40 / 100) = 95 pixels, and a score
            // of 0 still shows the px(3) sliver.
            int width = Math.max(px(3), (int) Math.round(px(119) * Math.max(0, Math.min(100, score)) / 100));
            bar.addView(fill, new FrameLayout.LayoutParams(width, px(8)));
        }
        add(column, bar, -1, 8);
        line.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
        return line;
    }

    void attention() {
        LinearLayout panel = column();
        panel.setPadding(px(10), px(12), px(10), px(10));
        panel.setBackground(gradient(0xfffff2f0, 0xfffff9f8, 0xfff2dcdc, 13));
        // snapshot must be non-null here. A missing "alerts" array is treated as empty.
        JSONArray alerts = snapshot.optJSONArray("alerts");
        if (alerts == null) alerts = new JSONArray();
        boolean problem = false;
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject a = alerts.optJSONObject(i);
            String sev = a == null ? "" : a.optString("severity");
            // Any alert with severity "critical" or "high" switches the heading to its serious
            // form. Null entries count as no severity.
            problem |= "critical".equals(sev) || "high".equals(sev);
        }
        LinearLayout heading = row();
        space(heading, 5);
        icon(heading, "attention", problem ? 0xffe84b3c : 0xffff7855, 30);
        space(heading, 13);
        heading.addView(text(problem ? "Poważne alerty" : "Co wymaga uwagi?", 18, 0xff0c204e, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        icon(heading, "chevron", 0xff7d8b9d, 18);
        add(panel, heading, -1, 32);
        gap(panel, 10);
        if (alerts.length() == 0) {
            // Outside demo mode, an empty list is shown as unconfirmed, not all-clear, while the
            // snapshot has no "observed_at" or the connection is lost.
            boolean waiting = !demo && (!snapshot.has("observed_at") || disconnected);
            TextView empty = text(waiting ? "Czekam na aktualne dane. Stan serwerów nie został jeszcze potwierdzony."
                    : "Brak nowych alertów w ostatnim pomiarze.",
                    13, 0xff7d8b9d, false);
            padded(empty, 14);
            panel.addView(empty);
        }
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.optJSONObject(i);
            if (alert == null) continue;
            String kind = alert.optString("kind", "attention");
            String severity = alert.optString("severity");
            String action = alertActionKind(alert);
            // Kinds other than updates, backup and disk fall back to the shield icon.
            String symbol = kind.equals("updates") ? "refresh" : kind.equals("backup") ? "database"
                    : kind.equals("disk") ? "disk" : "shield";
            // Only "critical" gets the red icon; "high" is coloured by its kind.
            int iconColor = "critical".equals(severity) ? 0xffe84b3c : kind.equals("updates")
                    ? 0xffff8d27 : kind.equals("disk") ? 0xff9052eb : 0xff0085ff;
            LinearLayout item = column();
            item.setPadding(px(9), px(8), px(8), px(8));
            item.setBackground(shape(0xddffffff, 0, 11));
            LinearLayout line = row();
            FrameLayout seal = new FrameLayout(this);
            seal.setBackground(shape("critical".equals(severity) ? 0xffffe4e0 :
                    kind.equals("updates") ? 0xffffefe1 : kind.equals("disk") ? 0xfff1e7ff : 0xffe8f4ff,
                    0, 16));
            seal.addView(new Icons(this, symbol, iconColor),
                    new FrameLayout.LayoutParams(px(25), px(25), Gravity.CENTER));
            add(line, seal, 37, 37);
            space(line, 13);
            LinearLayout copy = column();
            copy.addView(text(alert.optString("title"), 14, 0xff0c204e, true));
            gap(copy, 4);
            TextView detail = text(alert.optString("detail"), 10.5f, 0xff7d8b9d, false);
            detail.setMaxLines(2);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            copy.addView(detail);
            line.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            icon(line, "chevron", 0xff7d8b9d, 17);
            line.setContentDescription("Otwórz " + alert.optString("title"));
            line.setOnClickListener(v -> alertDialog(alert));
            item.addView(line);
            gap(item, 6);
            LinearLayout actionRow = row();
            actionRow.addView(modeButton("Raport", false, () -> runAlertReport(alert)),
                    new LinearLayout.LayoutParams(0, -2, 1));
            space(actionRow, 6);
            actionRow.addView(modeButton(alertActionLabel(action), true, () -> runAlertAction(alert, action)),
                    new LinearLayout.LayoutParams(0, -2, 1));
            item.addView(actionRow);
            add(panel, item, -1, -2);
            // The last alert gets no trailing gap, so the panel padding closes it.
            if (i < alerts.length() - 1) gap(panel, 6);
        }
        add(page, panel, -1, -2);
    }

    void alertDialog(JSONObject alert) {
        showAlertSheet(alert);
    }

    LinearLayout sheetSurface() {
        LinearLayout sheet = column();
        sheet.setPadding(px(16), px(10), px(16), px(15));
        sheet.setBackground(shape(0xffffffff, 0xffd6e8f1, 24));
        return sheet;
    }

    void sheetHandle(LinearLayout sheet) {
        View handle = new View(this);
        handle.setBackground(shape(0xffb7c8d6, 0, 5));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(42), px(5));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        sheet.addView(handle, lp);
        gap(sheet, 12);
    }

    void presentSheet(Dialog dialog, boolean expanded) {
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.52f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM);
        }
        dialog.show();
        // Background and gravity are applied again after show(). The size is set only here, so it
        // applies to the window as actually displayed.
        Window shown = dialog.getWindow();
        if (shown != null) {
            shown.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            shown.setGravity(Gravity.BOTTOM);
            // Expanded sheets take 86% of the screen height, capped at px(720). For example, a
            // 2000-pixel screen gives 1720, which is then limited to px(720). Collapsed sheets
            // wrap their content.
            int height = expanded ? Math.min((int) (getResources().getDisplayMetrics().heightPixels * .86f), px(720)) : ViewGroup.LayoutParams.WRAP_CONTENT;
            shown.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
    }

    String alertActionLabel(String action) {
        return "updates".equals(action) ? "Aktualizuj" :
                "disk_cleanup".equals(action) ? "Wyczyść" :
                        "service_restart".equals(action) ? "Uruchom ponownie" : "Uruchom kontrolę";
    }

    String sheetTargetLabel(String target) {
        // Every target other than "a" or "b" is labelled as both servers. That includes "both", an
        // empty string and null.
        if (!"a".equals(target) && !"b".equals(target)) return "VPS A + VPS B";
        return "VPS " + target.toUpperCase();
    }

    String offerTargetLabel(JSONObject item) {
        JSONArray names = item.optJSONArray("server_names");
        // A non-empty "server_names" list takes precedence over the a/b target derived from the
        // item.
        if (names != null && names.length() > 0) return arrayText(names);
        return sheetTargetLabel(offerTarget(item));
    }

    String actionTitle(JSONObject action) {
        String kind = action.optString("kind");
        if ("updates".equals(kind)) return "Aktualizacje · " + offerTargetLabel(action);
        if ("disk_cleanup".equals(kind)) return "Cleaner · " + offerTargetLabel(action);
        return action.optString("title", "Działanie strażnika");
    }

    String actionIcon(JSONObject action) {
        String kind = action.optString("kind");
        return "updates".equals(kind) ? "refresh" : "disk_cleanup".equals(kind) ? "disk" : "shield";
    }

    void showAlertSheet(JSONObject alert) {
        String title = alert.optString("title", "Alert");
        String detail = alert.optString("detail", "");
        String action = alertActionKind(alert);
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout wrapper = sheetSurface();
        sheetHandle(wrapper);

        LinearLayout header = row();
        icon(header, "attention", "critical".equals(alert.optString("severity")) ? 0xffe84b3c : 0xffffb600, 28);
        space(header, 10);
        LinearLayout labels = column();
        labels.addView(text(title, 19, 0xff0c204e, true));
        gap(labels, 3);
        labels.addView(text("Strażnik SELNOVIK · " + sheetTargetLabel(alertServer(alert)), 10.5f, 0xff7d8b9d, false));
        header.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        wrapper.addView(header);

        gap(wrapper, 13);
        TextView explanation = text(detail, 13, 0xff0c204e, false);
        explanation.setPadding(px(13), px(12), px(13), px(12));
        explanation.setBackground(shape(0xfff6fbfe, 0xffd9eaf2, 13));
        wrapper.addView(explanation);
        gap(wrapper, 9);
        TextView info = text("Raport uruchamia analizę bez zmian. Wykonanie zastosuje tylko zakres pokazany przez strażnika.",
                10.5f, 0xff3e6b7d, false);
        info.setPadding(px(12), px(9), px(12), px(9));
        info.setBackground(shape(0xffeaf7fc, 0, 11));
        wrapper.addView(info);
        gap(wrapper, 14);
        LinearLayout choices = row();
        choices.addView(modeButton("Anuluj", false, dialog::dismiss), new LinearLayout.LayoutParams(0, -2, 1));
        space(choices, 5);
        // The sheet is dismissed before the report or action starts, so the following render is
        // not drawn under an open dialog.
        choices.addView(modeButton("Raport", false, () -> { dialog.dismiss(); runAlertReport(alert); }),
                new LinearLayout.LayoutParams(0, -2, 1));
        space(choices, 5);
        choices.addView(modeButton("Wykonaj", true, () -> { dialog.dismiss(); runAlertAction(alert, action); }),
                new LinearLayout.LayoutParams(0, -2, 1));
        wrapper.addView(choices);
        dialog.setContentView(wrapper);
        presentSheet(dialog, false);
    }

    String alertActionKind(JSONObject alert) {
        String direct = alert.optString("action_kind");
        // A non-empty "action_kind" overrides any inference from "kind" or "guard".
        if (!direct.isEmpty()) return direct;
        String kind = alert.optString("kind"), guard = alert.optString("guard");
        // Updates are tested before disk, so kind "disk" with guard "updates" still yields
        // "updates". Anything unmatched becomes "guardian_check".
        if ("updates".equals(kind) || "updates".equals(guard)) return "updates";
        if ("disk".equals(kind) || "resources".equals(guard) || "cleaner".equals(guard)) return "disk_cleanup";
        return "guardian_check";
    }

    String alertServer(JSONObject alert) {
        String explicit = alert.optString("server");
        if ("a".equals(explicit) || "b".equals(explicit)) return explicit;
        String text = alert.optString("title") + " " + alert.optString("detail");
        // This is the fallback when "server" is neither "a" nor "b". The first "VPS A" or "VPS B"
        // in the title, then the detail, decides, in any letter case. For example, "vps b disk"
        // gives "b", and "VPS A and VPS B" gives "a". With no match the result is "both".
        Matcher match = Pattern.compile("VPS\\s+([AB])", Pattern.CASE_INSENSITIVE).matcher(text);
        return match.find() ? match.group(1).toLowerCase() : "both";
    }

    JSONObject guardianReport(String server) {
        JSONObject report = snapshot.optJSONObject("guardians");
        // Targets other than "a" or "b" get the whole guardians object. A server with no matching
        // "server_id" entry also gets the whole object. The result is null when the snapshot has
        // no "guardians".
        if (report == null || (!"a".equals(server) && !"b".equals(server))) return report;
        JSONArray servers = report.optJSONArray("servers");
        if (servers == null) return report;
        for (int i = 0; i < servers.length(); i++) {
            JSONObject item = servers.optJSONObject(i);
            if (item != null && server.equals(item.optString("server_id"))) return item;
        }
        return report;
    }

    void showAlertReport(JSONObject alert) {
        runAlertReport(alert);
    }

    void runAlertReport(JSONObject alert) {
        String action = alertActionKind(alert);
        String target = alertServer(alert);
        // Only updates and disk cleanup get a live report. "service_restart" and "guardian_check"
        // fall through to a guardian scan. A missing "action_service" is passed on as null.
        if ("updates".equals(action) || "disk_cleanup".equals(action)) {
            runLiveActionReport(action, target, alert.optString("action_service", null));
        } else {
            runGuardianScan(target);
        }
    }

    void runAlertAction(JSONObject alert, String action) {
        // In the action path only "guardian_check" scans. "service_restart" goes to the direct
        // action like updates and cleanup.
        if ("guardian_check".equals(action)) {
            runGuardianScan(alertServer(alert));
        } else {
            prepareDirectAction(action, alertServer(alert), alert.optString("action_service", null));
        }
    }

    void runGuardianScan(String target) {
        // In demo mode no request is sent. An explanation dialog is shown and the busy state stays
        // untouched.
        if (demo) {
            new AlertDialog.Builder(this)
                    .setTitle("Analiza strażników")
                    .setMessage("Po sparowaniu skrypt uruchomi pełny, tylko-odczytowy raport dla wskazanego VPS.")
                    .setPositiveButton("Rozumiem", null).show();
            return;
        }
        // The busy flag and message are rendered before the request is queued, so the screen shows
        // progress while the worker runs.
        operationBusy = true;
        message = "Strażnik analizuje serwery…";
        render();
        worker.execute(() -> {
            try {
                api.request("/v1/guardians/run", new JSONObject().put("server", target));
                // Results are posted back to the main thread because the state fields and views
                // are only touched there. refresh runs after the busy flag is cleared and the
                // screen is re-rendered.
                main.post(() -> {
                    operationBusy = false;
                    message = "Analiza zakończona — odświeżam raport.";
                    render();
                    refresh();
                });
            } catch (Exception error) {
                main.post(() -> {
                    operationBusy = false;
                    message = "Nie udało się uruchomić strażnika: " + error.getMessage();
                    render();
                });
            }
        });
    }

    void prepareDirectAction(String action, String target) {
        prepareDirectAction(action, target, null, null);
    }

    void prepareDirectAction(String action, String target, String service) {
        prepareDirectAction(action, target, service, null);
    }

}
