package com.selnovik.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    static final int AMBER = 0xFFFFB600;
    static final int BLUE = 0xFF0085FF;
    static final int GREEN = 0xFF19C687;
    static final int INK = 0xFF0C204E;
    static final int MUTED = 0xFF7D8B9D;
    JSONObject agentMap;
    Api api;
    JSONObject clipboardEntry;
    FrameLayout contentFrame;
    JSONObject file;
    AnimatedConnectors homeConnectors;
    HomeMotion homeMotion;
    LivePulse homePulse;
    JSONObject inventoryPage;
    LinearLayout nav;
    TextView operationClose;
    TextView operationCount;
    TextView operationCurrent;
    Dialog operationDialog;
    TextView operationElapsed;
    TextView operationLog;
    TextView operationMetrics;
    TextView operationPercent;
    OperationRing operationRing;
    TextView operationStage;
    LinearLayout page;
    LinearLayout root;
    ScrollView scroll;
    Bitmap serverArt;
    JSONObject snapshot;
    float unit;
    Vault vault;
    final ArrayList<View> animatedHomeViews = new ArrayList<>();
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final ExecutorService monitorWorker = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    final ArrayList<String> agentQuestions = new ArrayList<>();
    final ArrayList<String> agentReplies = new ArrayList<>();
    final ArrayList<JSONObject> agentOffers = new ArrayList<>();
    boolean demo = true;
    boolean refreshing = false;
    boolean agentMapLoading = false;
    boolean operationBusy = false;
    boolean operationHidden = false;
    boolean agentBusy = false;
    boolean agentOpen = false;
    String tab = "Start";
    String screen = "home";
    String selected = "a";
    String rootId = "";
    String folder = "";
    String pairCode = "";
    String message = "";
    String operationKind = "";
    String operationTarget = "both";
    int operationTotal = 0;
    long operationStartedAt = 0L;
    final ArrayList<String> operationEvents = new ArrayList<>();
    JSONArray entries = new JSONArray();
    int requestVersion = 0;
    boolean gridFiles = false;
    long nextDirectory = -1L;
    long nextFile = -1L;
    long fileOffset = 0L;
    String nextCursor = "";
    String filePath = "";
    boolean disconnected = false;
    final ArrayDeque<Long> filePages = new ArrayDeque<>();
    String inventoryServer = "a";
    String inventoryOwner = "";
    String inventoryScope = "";
    String inventoryTitle = "";
    String inventoryScan = "";
    String inventoryQuery = "";
    String inventoryClassification = "";
    boolean inventoryIssues = false;
    boolean inventoryShared = false;
    boolean inventoryLoading = false;
    boolean inventoryReader = false;
    long inventoryCursor = 0L;
    int mapRequest = 0;
    final ArrayDeque<Long> inventoryPages = new ArrayDeque<>();
    String clipboardServer = "";
    String clipboardPath = "";
    String clipboardName = "";
    String clipboardMode = "";

    // Reloads the agent map every 30 s while the agents screen is open.
    final Runnable mapPoll = new Runnable() {
        @Override public void run() {
            // This only reschedules itself while the agents screen is showing and not in demo
            // mode. Once that stops being true the chain ends, and only onResume or a new post
            // starts it again.
            if (screen.equals("agents") && !demo) { loadAgentMap(false); main.postDelayed(this, 30000L); }
        }
    };
    // Refreshes server state every 10 s on the overview screens.
    final Runnable refresher = new Runnable() {
        @Override public void run() {
            // The refresh is skipped on other screens, but the timer still reschedules so polling
            // resumes when an overview screen returns. onPause is what stops it.
            if (!demo && (screen.equals("home") || screen.equals("server") || screen.equals("servers"))) refresh();
            main.postDelayed(this, 10000L);
        }
    };
    // Redraws the home animations at roughly 24 frames per second.
    final Runnable motionTicker = new Runnable() {
        @Override public void run() {
            // Leaving the home screen ends the chain. The 42 ms delay gives about 1000 / 42 ≈ 24
            // frames per second.
            if (screen.equals("home") && !isFinishing()) {
                for (View view : animatedHomeViews) view.invalidate();
                main.postDelayed(this, 42L);
            }
        }
    };
    // Updates the elapsed time and progress ring of the operation dialog.
    final Runnable operationTicker = new Runnable() {
        @Override public void run() {
            // The ticker stops on its own once the dialog reference is cleared. Otherwise it
            // reschedules every 250 ms.
            if (operationDialog == null) return;
            if (operationElapsed != null) {
                // This is clamped at zero in case the start time is later than now. For example,
                // 125 s is shown as "2:05".
                long seconds = Math.max(0L, (SystemClock.elapsedRealtime() - operationStartedAt) / 1000L);
                operationElapsed.setText("Czas trwania: " + seconds / 60L + ":" + String.format(Locale.ROOT, "%02d", seconds % 60L));
            }
            if (operationRing != null) operationRing.invalidate();
            main.postDelayed(this, 250L);
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Layouts are sized against a 390-unit-wide design, so one unit is the screen width
        // divided by 390. For example, a 1080 px wide screen gives about 2.77, and px(14) becomes
        // 39.
        unit = getResources().getDisplayMetrics().widthPixels / 390f;
        getWindow().setStatusBarColor(0xFFB5E5FC);
        getWindow().setNavigationBarColor(0xFFFAFCFD);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Demo mode is on whenever the vault is not paired. Every poller and network refresh
        // checks this flag.
        vault = new Vault(this); api = new Api(vault); demo = !vault.paired();
        // If the asset is missing or cannot be decoded, serverArt stays null, and anything that
        // draws it must cope with that.
        try { serverArt = BitmapFactory.decodeStream(getAssets().open("server.png")); } catch (Exception ignored) {}
        // Outside demo mode the snapshot starts empty. Until a refresh adds "observed_at", home()
        // treats the state as still waiting.
        snapshot = demo ? demoState() : new JSONObject();
        render(); if (!demo) refresh();
    }
    /**
     * onCreate already refreshes right away, so the periodic refresh starts only after a 10 s
     * delay.
     */
    @Override protected void onResume() { super.onResume(); main.postDelayed(refresher, 10_000); startMotion(); if (screen.equals("agents") && !demo) main.post(mapPoll); }
    /**
     * All three pollers are removed so that no timer runs while the activity is in the background.
     */
    @Override protected void onPause() { main.removeCallbacks(refresher); main.removeCallbacks(motionTicker); main.removeCallbacks(mapPoll); super.onPause(); }
    /**
     * shutdownNow interrupts any task still running on the two single-thread executors. Work
     * posted after this point is rejected.
     */
    @Override protected void onDestroy() { main.removeCallbacks(motionTicker); main.removeCallbacks(operationTicker); worker.shutdownNow(); monitorWorker.shutdownNow(); if (operationDialog != null) operationDialog.dismiss(); super.onDestroy(); }

    void gap(LinearLayout parent, int dp) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, px(dp))); }
    int px(float dp) { return Math.round(dp * unit); }
    TextView text(String value, float sp, int color, boolean bold) {
        // Text size is set in raw pixels, scaled by both the design unit and the user's font
        // scale. For example, 14 × 2.77 × 1.0 ≈ 38.8 px.
        TextView view = new TextView(this); view.setText(value); view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * unit * getResources().getConfiguration().fontScale); view.setTextColor(color); view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); view.setIncludeFontPadding(false); return view; }
    LinearLayout column() { LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); return column; }
    LinearLayout row() { LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.HORIZONTAL); value.setGravity(Gravity.CENTER_VERTICAL); return value; }
    GradientDrawable shape(int fill, int stroke, float radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(px(radius)); if (stroke != 0) drawable.setStroke(px(1), stroke); return drawable; }
    GradientDrawable gradient(int first, int second, int stroke, int radius) { GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{first, second}); drawable.setCornerRadius(px(radius)); if (stroke != 0) drawable.setStroke(px(1), stroke); return drawable; }
    void padded(View view, int dp) { view.setPadding(px(dp), px(dp), px(dp), px(dp)); }
    /**
     * Negative sizes such as -1 (match parent) and -2 (wrap content) pass through unchanged.
     * Non-negative sizes are treated as design units and scaled.
     */
    void add(LinearLayout parent, View view, int width, int height) { parent.addView(view, new LinearLayout.LayoutParams(width >= 0 ? px(width) : width, height >= 0 ? px(height) : height)); }
    void icon(LinearLayout parent, String name, int color, int size) { add(parent, new Icons(this, name, color), size, size); }
    void space(LinearLayout parent, int width) { add(parent, new View(this), width, 1); }

    TextView button(String label, Runnable action) {
        TextView view = text(label, 14, Color.WHITE, true); view.setGravity(Gravity.CENTER); view.setBackground(shape(BLUE, 0, 14)); view.setPadding(px(16), px(15), px(16), px(15)); view.setOnClickListener(ignored -> action.run()); return view;
    }
    TextView modeButton(String label, boolean active, Runnable action) {
        TextView view = text(label, 11, active ? Color.WHITE : INK, true); view.setGravity(Gravity.CENTER); view.setPadding(px(8), px(9), px(8), px(9)); view.setBackground(shape(active ? BLUE : 0xFFF2F8FB, active ? BLUE : 0xFFD7E9F1, 10)); view.setOnClickListener(ignored -> action.run()); return view;
    }
    void hint(String value) { TextView view = text(value, 12, MUTED, false); view.setPadding(px(4), px(10), px(4), px(10)); page.addView(view); }
    /**
     * The dot is registered as an animated view, so it only animates while motionTicker runs,
     * which is only on the home screen.
     */
    void operationBanner(String value) { LinearLayout banner = row(); banner.setPadding(px(12), px(10), px(12), px(10)); banner.setBackground(gradient(0xFFEAF7FF, 0xFFF8FCFF, 0xFFCBE6F3, 13)); WorkingDot dot = new WorkingDot(this, BLUE, operationBusy); animatedHomeViews.add(dot); add(banner, dot, 14, 14); space(banner, 9); TextView label = text(value, 11.5f, INK, true); label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END); banner.addView(label, new LinearLayout.LayoutParams(0, -2, 1)); page.addView(banner); gap(page, 9); }

    /**
     * Every render rebuilds the whole view tree. The ticker is stopped and the animated-view list
     * cleared first, so that old, detached views are never invalidated.
     */
    void render() { main.removeCallbacks(motionTicker); animatedHomeViews.clear(); homeMotion = null; homeConnectors = null; homePulse = null; root = column(); root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFB6E6FC, 0xFFF0FBFA, 0xFFFFFBF5, 0xFFFCFBFA})); scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false); page = column(); page.setPadding(px(14), 0, px(14), px(12)); scroll.addView(page, new FrameLayout.LayoutParams(-1, -2)); contentFrame = new FrameLayout(this); contentFrame.addView(scroll, new FrameLayout.LayoutParams(-1, -1)); root.addView(contentFrame, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
        if (screen.equals("home")) home(); else if (screen.equals("servers")) servers(); else if (screen.equals("server")) details(); else if (screen.equals("files")) files(); else if (screen.equals("reader")) reader(); else if (screen.equals("inventory")) inventory(); else if (screen.equals("history")) history(); else if (screen.equals("agents")) agents(); else if (screen.equals("agent")) agent(); else profile();
        // startMotion must run after the screen is built, because the screen builders fill
        // animatedHomeViews.
        navigation(); assistantOverlay(); startMotion(); }
    /**
     * Any pending tick is removed before posting. Without that, repeated calls would run several
     * ticker chains at once.
     */
    void startMotion() { main.removeCallbacks(motionTicker); if (screen.equals("home") && !animatedHomeViews.isEmpty()) main.post(motionTicker); }
    /**
     * When the id is not in the snapshot, a placeholder with status "unknown" is returned. It is
     * not stored back into the snapshot, and warning() reports it as needing attention.
     */
    JSONObject server(String id) { JSONArray servers = snapshot.optJSONArray("servers"); if (servers != null) for (int i = 0; i < servers.length(); i++) { JSONObject server = servers.optJSONObject(i); if (server != null && id.equals(server.optString("id"))) return server; } JSONObject fallback = new JSONObject(); try { fallback.put("id", id).put("name", "VPS " + id.toUpperCase()).put("status", "unknown"); } catch (Exception ignored) {} return fallback; }
    /**
     * Any status other than exactly "ok" counts as a warning, including a missing status.
     */
    boolean warning(JSONObject server) { return !"ok".equals(server.optString("status")); }

    void title(String value, boolean returnButton) { LinearLayout bar = row(); bar.setPadding(px(2), px(24), px(2), px(22)); if (returnButton) { Icons back = new Icons(this, "back", INK); bar.addView(back, new LinearLayout.LayoutParams(px(30), px(30))); back.setContentDescription("Wstecz"); back.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); back.setOnClickListener(ignored -> goBack()); space(bar, 10); } bar.addView(text(value, 26, INK, true), new LinearLayout.LayoutParams(0, -2, 1)); page.addView(bar); }

    void home() { FrameLayout headerArea = new FrameLayout(this); homeMotion = new HomeMotion(this); animatedHomeViews.add(homeMotion); headerArea.addView(homeMotion, new FrameLayout.LayoutParams(-1, -1)); TextView header = text("Stan serwerów", 28, INK, true); FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(-2, -2); headerParams.leftMargin = px(10); headerParams.topMargin = px(37); headerArea.addView(header, headerParams); add(page, headerArea, -1, 76);
        if (demo) { TextView preview = text("PODGLĄD PROJEKTU  ·  Połącz swoje serwery ›", 8f, 0xFF577791, true); preview.setPadding(px(10), 0, px(10), px(4)); preview.setOnClickListener(ignored -> { tab = "Profil"; screen = "profile"; render(); }); page.addView(preview); }

        LinearLayout statusBar = row(); statusBar.setPadding(px(24), px(16), px(12), px(16)); statusBar.setBackground(gradient(0xFFF5FFFF, 0xFFFFFFFF, 0xFFDCECF5, 15)); statusBar.setElevation(px(3));
        // && binds tighter than ||, so demo mode always shows healthy. Otherwise the state must be
        // connected, have a first measurement, and have both servers "ok".
        boolean waiting = !demo && !snapshot.has("observed_at"); boolean healthy = demo || !disconnected && !waiting && !warning(server("a")) && !warning(server("b")); FrameLayout statusPulse = new FrameLayout(this); statusPulse.setBackground(gradient(healthy ? 0xFF67E7AB : 0xFFFFD778, healthy ? 0xFF08BC76 : AMBER, healthy ? 0xFFA9EDCB : 0xFFFFEDBA, 30)); statusPulse.setElevation(px(2)); homePulse = new LivePulse(this, healthy ? GREEN : AMBER, demo || !disconnected && !waiting); animatedHomeViews.add(homePulse); statusPulse.addView(homePulse, new FrameLayout.LayoutParams(-1, -1)); statusPulse.addView(new Icons(this, healthy ? "check" : "attention", Color.WHITE), new FrameLayout.LayoutParams(px(32), px(32), Gravity.CENTER)); add(statusBar, statusPulse, 50, 50); space(statusBar, 18);
        // The order matters: being disconnected overrides waiting, and waiting overrides the
        // health result.
        String overallStatus = disconnected ? "Brak połączenia" : waiting ? "Łączę z serwerami…" : healthy ? "Wszystko pod kontrolą" : "Wymaga Twojej uwagi"; LinearLayout summary = column(); summary.addView(text(overallStatus, 20, INK, true)); gap(summary, 5); summary.addView(text(demo ? "2 serwery  ·  Monitorowane 24/7" : waiting ? "Pobieram pierwszy pomiar" : "2 serwery  ·  " + snapshot.optString("observed_label") + (disconnected ? " · nieaktualne" : ""), 11.5f, MUTED, false)); statusBar.addView(summary, new LinearLayout.LayoutParams(0, -2, 1)); add(page, statusBar, -1, 86);
        // The connectors animate only in demo mode, or once connected with at least one
        // observation.
        if (!message.isEmpty()) operationBanner(message); AnimatedConnectors connectors = new AnimatedConnectors(this, demo || !disconnected && !waiting && snapshot.has("observed_at")); homeConnectors = connectors; animatedHomeViews.add(connectors); add(page, connectors, -1, 30);
        LinearLayout row = row(); row.setGravity(Gravity.TOP); row.addView(serverCard(server("a")), new LinearLayout.LayoutParams(0, -2, 1)); space(row, 10); row.addView(serverCard(server("b")), new LinearLayout.LayoutParams(0, -2, 1)); add(page, row, -1, -2); gap(page, 13); attention(); guardianPanel(); cleanerPanel(); if (!message.isEmpty()) hint(message); }

    final class LivePulse extends View {
        final int color;
        final boolean active;

        LivePulse(Context context, int color, boolean active) { super(context); this.color = color; this.active = active; }

        @Override protected void onDraw(Canvas canvas) {
            if (!active) return;
            canvas.save();
            // Drawing coordinates are in design units. The circles are centred at (25, 25) to fill
            // the 50-unit pulse frame.
            canvas.scale(unit, unit);
            // One pulse cycle lasts 1.8 s. The second ring is offset by half a cycle, so one ring
            // is always growing.
            float phase = (SystemClock.uptimeMillis() % 1800) / 1800f;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f);
            paint.setColor(color);
            for (int index = 0; index < 2; index++) {
                float value = (phase + index * 0.5f) % 1f;
                // Each ring fades from alpha 95 to 0 as its radius grows from 18 to 27 units.
                paint.setAlpha(Math.round((1f - value) * 95));
                canvas.drawCircle(25, 25, 18 + value * 9, paint);
            }
            canvas.restore();
        }
    }

}
