package com.selnovik.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    final Handler main = new Handler(Looper.getMainLooper());
    FrameLayout contentFrame;
    Bitmap serverArt;
    LinearLayout root, nav;
    float unit;
    boolean demo = true, agentOpen = false;
    String tab = "Start", screen = "home", folder = "", message = "";
    int requestVersion = 0;
    boolean inventoryReader = false;
    /**
     * Re-arms itself every 30 seconds only while the agents screen is shown outside demo mode.
     * Once either condition fails, the chain ends on its own at the next tick.
     */
    final Runnable mapPoll = new Runnable() { public void run() {
        if (screen.equals("agents") && !demo) { loadAgentMap(false); main.postDelayed(this, 30000); }
    }};

    void assistantOverlay() {
        if (contentFrame == null) return;
        if (agentOpen) {
            // The scrim is added before the panel so the panel stacks above it. Tapping anywhere
            // outside the panel closes the chat.
            View scrim = new View(this); scrim.setBackgroundColor(0x55061a31); scrim.setOnClickListener(v -> { agentOpen = false; render(); });
            contentFrame.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout panel = column(); panel.setPadding(px(14), px(12), px(14), px(12)); panel.setBackground(shape(Color.WHITE, 0xffd7e9f1, 20)); panel.setElevation(px(18));
            LinearLayout header = row(); add(header, new Icons(this, "shield", 0xff0085ff), 27, 27); space(header, 8);
            LinearLayout ht = column(); ht.addView(text("Enzo", 18, 0xff0c204e, true)); gap(ht, 2);
            // The target "both" is shown as the two server names. Any other target is shown
            // upper-cased.
            ht.addView(text("Agent SELNOVIK · " + (agentTarget().equals("both") ? "VPS A + VPS B" : agentTarget().toUpperCase()), 9.5f, 0xff7d8b9d, false));
            header.addView(ht, new LinearLayout.LayoutParams(0, -2, 1)); TextView x = text("×", 27, 0xff0c204e, false); x.setGravity(Gravity.CENTER); x.setContentDescription("Zamknij czat Enzo"); x.setOnClickListener(v -> { agentOpen = false; render(); }); header.addView(x, new LinearLayout.LayoutParams(px(34), px(34))); panel.addView(header);
            gap(panel, 8); TextView banner = text("Rozmowa pozostaje nad aktualną stroną. Strażnicy mają własne przyciski Raport / Aktualizuj / Wyczyść. Enzo pomaga w diagnozie i niestandardowych planach; wykonanie zawsze wymaga przycisku Tak.", 10.5f, 0xff3e6b7d, false);
            banner.setPadding(px(10), px(8), px(10), px(8)); banner.setBackground(shape(0xffeaf7fc, 0, 10)); panel.addView(banner); gap(panel, 8);
            ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
            LinearLayout transcript = column(); renderTranscript(transcript, true); scroll.addView(transcript, new FrameLayout.LayoutParams(-1, -2)); panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            // Demo mode has no composer, only a route to pairing on the profile screen.
            if (demo) { gap(panel, 8); panel.addView(button("Przejdź do parowania", () -> { agentOpen = false; tab = "Profil"; screen = "profile"; render(); })); } else { gap(panel, 8); addAgentComposer(panel, true); }
            // Width is 354 px-units, capped at screen width minus 22 so the side margins still fit
            // on narrow screens. The panel starts 30 px to the right and slides in over 180 ms.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.min(px(354), getResources().getDisplayMetrics().widthPixels - px(22)), -1, Gravity.RIGHT); lp.setMargins(px(10), px(12), px(10), px(12)); contentFrame.addView(panel, lp); panel.setTranslationX(px(30)); panel.animate().translationX(0).setDuration(180).start();
        } else {
            // Collapsed state is a round button in the bottom-right corner that reopens the chat.
            FrameLayout button = new FrameLayout(this); button.setBackground(shape(0xff0085ff, Color.WHITE, 30)); button.setElevation(px(8)); button.setContentDescription("Otwórz czat Enzo"); button.setOnClickListener(v -> { agentOpen = true; render(); });
            button.addView(new Icons(this, "shield", Color.WHITE), new FrameLayout.LayoutParams(px(25), px(25), Gravity.CENTER));
            View dot = new View(this); dot.setBackground(shape(0xff19c687, Color.WHITE, 6)); FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(px(11), px(11), Gravity.TOP | Gravity.RIGHT); dp.setMargins(0, px(2), px(1), 0); button.addView(dot, dp);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px(56), px(56), Gravity.BOTTOM | Gravity.RIGHT); lp.setMargins(0, 0, px(17), px(13)); contentFrame.addView(button, lp);
        }
    }

    void navigation() {
        nav = row(); nav.setPadding(px(6), px(7), px(6), px(3)); nav.setBackground(shape(0xfffcfdfe, 0xffe5eef3, 23));
        String[] titles = {"Start", "Serwery", "Agenci", "Historia", "Profil"}; String[] icons = {"home", "server", "agents", "clock", "profile"};
        for (int i = 0; i < titles.length; i++) {
            String title = titles[i]; boolean selected = title.equals(tab); LinearLayout item = column(); item.setGravity(Gravity.CENTER); add(item, new Icons(this, icons[i], selected ? 0xff0085ff : 0xff7d8b9d), 21, 21); gap(item, 4); TextView label = text(title, 9.2f, selected ? 0xff0085ff : 0xff7d8b9d, selected); label.setGravity(Gravity.CENTER); item.addView(label); gap(item, 3); View indicator = new View(this); indicator.setBackground(shape(selected ? 0xff0085ff : 0, 0, 3)); add(item, indicator, 5, 5);
            item.setContentDescription(title);
            // Pending polls are removed before a new one is posted, so at most one polling chain
            // runs. Unknown titles fall through to "profile". The message and reader origin are
            // reset so they do not carry over to the new tab.
            item.setOnClickListener(v -> { requestVersion++; tab = title; screen = title.equals("Start") ? "home" : title.equals("Serwery") ? "servers" : title.equals("Agenci") ? "agents" : title.equals("Historia") ? "history" : "profile"; message = ""; inventoryReader = false; main.removeCallbacks(mapPoll); render(); if (title.equals("Agenci") && !demo) { loadAgentMap(); main.post(mapPoll); } });
            nav.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
        }
        // Fixed bar height of 62. Each item takes an equal share of the width through weight 1.
        add(root, nav, -1, 62);
    }

    @Override public void onBackPressed() { goBack(); }
    void goBack() {
        // An open chat is closed first and nothing else changes, including requestVersion.
        if (agentOpen) { agentOpen = false; render(); return; }
        // Bumped before any screen change, so work started for the previous screen carries an
        // older number.
        requestVersion++;
        if (screen.equals("inventory")) { screen = "agents"; render(); loadAgentMap(false); return; }
        // A reader opened from the inventory returns to the inventory rather than to the file
        // list.
        if (screen.equals("reader") && inventoryReader) { inventoryReader = false; screen = "inventory"; render(); return; }
        if (screen.equals("reader")) { screen = "files"; message = ""; loadFiles(); return; }
        // Climbs one folder level per press: "a/b/c" becomes "a/b", and "a" becomes "". Only at
        // the root does it leave for the servers list.
        if (screen.equals("files")) { if (!folder.isEmpty()) { int pos = folder.lastIndexOf('/'); folder = pos >= 0 ? folder.substring(0, pos) : ""; loadFiles(); return; } screen = "servers"; }
        else if (screen.equals("server")) screen = "servers";
        else if (screen.equals("agent")) { screen = "profile"; tab = "Profil"; }
        else { screen = "home"; tab = "Start"; }
        render();
    }
    /**
     * Fixed sample data for demo mode. If building it throws, an empty object is returned instead.
     */
    JSONObject demoState() {
        try {
            JSONObject s = new JSONObject(); s.put("observed_label", "Dane demonstracyjne");
            JSONArray servers = new JSONArray(); servers.put(new JSONObject().put("id", "a").put("name", "VPS A").put("status", "ok").put("hostname", "Przykładowy serwer A").put("checks", new JSONObject().put("availability", new JSONObject().put("score", 100).put("label", "100%")).put("security", new JSONObject().put("score", 100).put("label", "100%")).put("backup", new JSONObject().put("score", 100).put("label", "100%")).put("updates", new JSONObject().put("score", 100).put("label", "100%")))); servers.put(new JSONObject().put("id", "b").put("name", "VPS B").put("status", "attention").put("hostname", "Przykładowy serwer B").put("checks", new JSONObject().put("availability", new JSONObject().put("score", 100).put("label", "100%")).put("security", new JSONObject().put("score", 85).put("label", "85%")).put("backup", new JSONObject().put("score", 100).put("label", "100%")).put("updates", new JSONObject().put("score", 60).put("label", "60%"))));
            s.put("servers", servers); JSONArray alerts = new JSONArray(); alerts.put(new JSONObject().put("kind", "updates").put("title", "Aktualizacje systemu").put("detail", "VPS B ma dostępne aktualizacje")); alerts.put(new JSONObject().put("kind", "backup").put("title", "Backup").put("detail", "Sprawdź konfigurację harmonogramu na VPS B")); alerts.put(new JSONObject().put("kind", "disk").put("title", "Duży dysk").put("detail", "Wykorzystanie miejsca na VPS B jest wysokie")); s.put("alerts", alerts);
            s.put("guardians", new JSONObject().put("report_date", "Podgląd").put("servers", new JSONArray()));
            return s;
        } catch (Exception e) { return new JSONObject(); }
    }
    final class WorkingDot extends View {
        final int color; final boolean active;
        WorkingDot(Context context, int color, boolean active) { super(context); this.color = color; this.active = active; }
        @Override protected void onDraw(Canvas canvas) {
            // Paint(3) turns on anti-aliasing and bitmap filtering. Pulse cycles 0 to 1 every 1.3
            // s, so the halo alpha runs 90 to 190 and its radius 5.5 to 7.5. Inactive dots stay
            // flat at alpha 75.
            canvas.save(); canvas.scale(unit, unit); Paint p = new Paint(3); float pulse = active ? (float) (.5 + .5 * Math.sin((SystemClock.uptimeMillis() % 1300L) / 1300f * Math.PI * 2)) : 0;
            p.setStyle(Paint.Style.FILL); p.setColor(color); p.setAlpha(active ? Math.round(90 + pulse * 100) : 75); canvas.drawCircle(6.5f, 6.5f, 5.5f + pulse * 2f, p); p.setAlpha(255); canvas.drawCircle(6.5f, 6.5f, 2.5f, p); canvas.restore();
        }
    }
    final class HomeMotion extends View {
        HomeMotion(Context context) { super(context); setLayerType(LAYER_TYPE_SOFTWARE, null); }
        @Override protected void onDraw(Canvas canvas) {
            // Time wraps every 60 s so the float stays small.
            float time = (SystemClock.uptimeMillis() % 60000L) / 1000f;
            // Drift swings ±2.2 units. Most layers move at 0.35 of it, so the back circle shifts
            // further than the rest.
            float drift = (float) Math.sin(time * .45f) * 2.2f;
            float pulse = (float) (.5 + .5 * Math.sin(time * 2.2));
            canvas.save(); canvas.scale(unit, unit); Paint p = new Paint(3);
            p.setColor(0x777ecded); canvas.drawCircle(329 + drift, 63, 40, p);
            p.setColor(0xccdef5ff); canvas.drawCircle(280 + drift * .35f, 43, 23, p); canvas.drawCircle(301 + drift * .35f, 42, 17, p); canvas.drawCircle(267 + drift * .35f, 58, 18, p);
            canvas.drawRoundRect(247 + drift * .35f, 51, 350 + drift * .35f, 86, 24, 24, p);
            if (serverArt != null) { p.setAlpha(210); canvas.drawBitmap(serverArt, null, new RectF(280 + drift * .35f, 21, 372 + drift * .35f, 119), p); p.setAlpha(255); }
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.3f); p.setColor(0x5a19c687); canvas.drawCircle(326 + drift * .35f, 54, 33 + pulse * 5, p); p.setColor(0x7a0085ff); canvas.drawCircle(326 + drift * .35f, 54, 25 + pulse * 3, p);
            p.setStyle(Paint.Style.FILL);
            // Each of the three dots uses its own speed and phase so they do not blink together.
            // Alpha spans 110 to 255.
            for (int i = 0; i < 3; i++) { float breathe = (float) (.5 + .5 * Math.sin((2 + i * .35) * time + i * 1.7)); p.setColor(i == 1 ? 0xff19c687 : 0xff5cd9b0); p.setAlpha(110 + Math.round(breathe * 145)); canvas.drawCircle(311 + i * 8 + drift * .35f, 48 + i * 6, 1.8f + breathe * .8f, p); }
            p.setAlpha(228); p.setColor(0xe4edf9ff); canvas.drawCircle(355 + drift * .35f, 89, 22, p); canvas.drawCircle(332 + drift * .35f, 99, 24, p); canvas.drawCircle(378 + drift * .35f, 98, 21, p);
            canvas.restore();
        }
    }
    final class AnimatedConnectors extends View {
        final boolean flowing;
        AnimatedConnectors(Context context, boolean flowing) { super(context); this.flowing = flowing; }
        @Override protected void onDraw(Canvas canvas) {
            // Drawing is in unscaled units; width and height are divided by unit so the path
            // matches the scaled canvas.
            canvas.save(); canvas.scale(unit, unit); float width = getWidth() / unit, height = getHeight() / unit; Paint p = new Paint(3); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.4f); p.setStrokeCap(Paint.Cap.ROUND);
            float phase = (SystemClock.uptimeMillis() % 2600L) / 2600f;
            for (int i = 0; i < 2; i++) {
                // Both branches start just either side of the centre, at 48.5% and 51.5% of the
                // width. They end at 24.5% and 75.5%.
                int color = i == 0 ? 0xff19c687 : 0xffffb600; float sx = width * (i == 0 ? .485f : .515f), ex = width * (i == 0 ? .245f : .755f);
                Path path = new Path(); path.moveTo(sx, 0); path.lineTo(sx, height * .15f); path.quadTo(sx, height * .38f, sx + (ex - sx) * .15f, height * .38f); path.lineTo(ex + (sx - ex) * .13f, height * .38f); path.quadTo(ex, height * .38f, ex, height * .7f); path.lineTo(ex, height * .83f);
                p.setColor(color); p.setAlpha(flowing ? 210 : 110); canvas.drawPath(path, p); p.setStyle(Paint.Style.FILL); p.setColor(0xffffffff); p.setAlpha(230); canvas.drawCircle(ex, height * .85f, 4, p); p.setStyle(Paint.Style.STROKE); p.setColor(color); p.setAlpha(220); canvas.drawCircle(ex, height * .85f, 4, p);
                if (flowing) {
                    PathMeasure measure = new PathMeasure(path, false); float[] point = new float[2];
                    // Two dots per branch sit 0.49 of the path apart. The second branch is offset
                    // by 0.13 so the branches do not move in step.
                    for (int j = 0; j < 2; j++) { measure.getPosTan(measure.getLength() * ((phase + j * .49f + i * .13f) % 1f), point, null); p.setStyle(Paint.Style.FILL); p.setColor(color); p.setAlpha(70); canvas.drawCircle(point[0], point[1], 7, p); p.setAlpha(235); canvas.drawCircle(point[0], point[1], 2.4f, p); }
                    // Style goes back to STROKE because the next branch draws its path with this
                    // same paint.
                    p.setStyle(Paint.Style.STROKE);
                }
            }
            canvas.restore();
        }
    }
    final class LivePulse extends View {
        final int color;
        final boolean active;
        LivePulse(Context context, int color, boolean active) { super(context); this.color = color; this.active = active; }
        @Override protected void onDraw(Canvas canvas) {
            // Inactive pulses draw nothing at all.
            if (!active) return;
            canvas.save(); canvas.scale(unit, unit);
            float phase = (SystemClock.uptimeMillis() % 1800L) / 1800f; Paint p = new Paint(3); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.7f); p.setColor(color);
            // Two rings half a cycle apart grow from radius 18 to 27 while fading from alpha 95 to
            // 0.
            for (int i = 0; i < 2; i++) { float value = (phase + i * .5f) % 1f; p.setAlpha(Math.round(95 * (1f - value))); canvas.drawCircle(25, 25, 18 + value * 9, p); }
            canvas.restore();
        }
    }
    final class OperationRing extends View {
        /**
         * Below 0 the ring spins with no fixed value. 0 shows only the track, and 1 to 100 show
         * percent complete.
         */
        int progress = -1, color;
        OperationRing(Context context, int color) { super(context); this.color = color; setLayerType(LAYER_TYPE_SOFTWARE, null); }
        void setState(int value, int nextColor) { progress = value; color = nextColor; invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            // A margin of 12 leaves room for the 9-wide stroke, half of which lies outside the
            // radius.
            canvas.save(); canvas.scale(unit, unit); float width = getWidth() / unit, height = getHeight() / unit, radius = Math.min(width, height) / 2f - 12f;
            Paint p = new Paint(1); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(9); p.setStrokeCap(Paint.Cap.ROUND); p.setColor(0xffe1eef7); canvas.drawCircle(width / 2f, height / 2f, radius, p); p.setColor(color);
            // The spinner is a fixed 95° arc that turns once every 1.5 s.
            if (progress < 0) { float phase = (SystemClock.uptimeMillis() % 1500L) / 1500f; canvas.drawArc(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius, phase * 360f, 95, false, p); }
            else if (progress > 0) canvas.drawArc(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius, -90, progress * 360f / 100f, false, p);
            canvas.restore();
        }
    }
}
