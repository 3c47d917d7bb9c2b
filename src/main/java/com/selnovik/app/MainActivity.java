/*
 * Builds an Android client for two monitored servers entirely in code: a health overview, alerts
 * and maintenance reports, a remote file browser, an inventory of scanned files, device pairing
 * and a chat with a server-side agent. render() discards the view tree and rebuilds the screen
 * named by the screen field from the activity's other fields. Requests go through Api on a single
 * worker thread and post their results to the main looper, which updates fields and renders again.
 * Maintenance and file changes go prepare, review, execute, with a progress sheet that polls
 * server state on a second thread. Until the device is paired, demo mode replaces requests with
 * canned data or explanatory dialogs.
 */
package com.selnovik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All screen state lives in plain fields changed on the main thread. Views are throwaway, so a
 * field change only becomes visible after the next render(). Background lambdas work on captured
 * locals and hand their results back through main.post, where fields are updated and the screen is
 * rebuilt.
 */
public final class MainActivity extends Activity {
    /**
     * ARGB colours shared by the screens and the custom views; the 0xFF top byte makes each one
     * fully opaque.
     */
    static final int AMBER = 0xFFFFB600;
    static final int BLUE = 0xFF0085FF;
    static final int GREEN = 0xFF19C687;
    static final int INK = 0xFF0C204E;
    static final int MUTED = 0xFF7D8B9D;
    /**
     * Last agent-map response. It stays null until the first successful load, which agents() shows
     * as a prompt with a load button, and it supplies the scan id that openInventory sends with
     * every inventory query.
     */
    JSONObject agentMap;
    Api api;
    /**
     * Copy of the entry last placed on the in-app clipboard; when present it is sent as the paste
     * source instead of the entry that was long-pressed.
     */
    JSONObject clipboardEntry;
    /**
     * Frame that holds the scrolling page and, drawn above it, either the chat panel or its
     * floating button; a new one is created on every render().
     */
    FrameLayout contentFrame;
    /**
     * Current reader response. It is set to null whenever a file load starts, and reader() then
     * shows the status message with a retry button instead of content.
     */
    JSONObject file;
    /**
     * Handles to the home animations; render() clears them and only home() assigns them again
     * while it builds its views.
     */
    AnimatedConnectors homeConnectors;
    HomeMotion homeMotion;
    LivePulse homePulse;
    /**
     * Last inventory page; null while a page is loading or after an error, which inventory()
     * reports through a hint.
     */
    JSONObject inventoryPage;
    LinearLayout nav;
    /**
     * Views of the operation progress sheet, assigned in showOperationProgress and reset to null
     * by closeOperationProgress. The update methods check each one for null, so progress calls
     * that arrive after closing change nothing.
     */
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
    /**
     * Decoded once in onCreate from the bundled asset; it stays null when decoding fails, and both
     * the server cards and HomeMotion skip the picture then.
     */
    Bitmap serverArt;
    /**
     * Latest server state: demo data, a /v1/state response, or an empty object right after
     * switching to live mode. Readers use the opt accessors, so absent keys fall back to dashes
     * and placeholder texts instead of throwing.
     */
    JSONObject snapshot;
    /**
     * Pixels per design point. The layout is designed for a 390-point-wide screen and every size
     * is multiplied by this factor, so proportions stay the same on any screen width.
     */
    float unit;
    Vault vault;
    /**
     * Views that motionTicker invalidates each frame. render() clears the list before building, so
     * the ticker only invalidates views of the tree currently on screen.
     */
    final ArrayList<View> animatedHomeViews = new ArrayList<>();
    /**
     * A single worker thread runs every API call one at a time, off the main thread, in the order
     * submitted. A slow request delays every later one, so an agent request can wait behind a
     * refresh or a pairing call. Results are posted back through the main-looper handler, because
     * the views may only be touched on the main thread, and UI fields are only changed there.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Second single thread used only by operation telemetry, so its three-second state polls are
     * not queued behind a long execute request waiting on worker.
     */
    final ExecutorService monitorWorker = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The question, reply and offer lists are parallel: sendAgent appends one element to each, and
     * index i of all three belongs to the same exchange.
     */
    final ArrayList<String> agentQuestions = new ArrayList<>();
    final ArrayList<String> agentReplies = new ArrayList<>();
    final ArrayList<JSONObject> agentOffers = new ArrayList<>();
    /**
     * Starts true and is set from the vault in onCreate; profile() can switch it back on to show
     * the preview even after pairing.
     */
    boolean demo = true;
    /**
     * Keeps refresh() to one state request at a time; both the success and the failure path clear
     * it.
     */
    boolean refreshing = false;
    /**
     * Set while an agent-map request is in flight; loadAgentMap returns at once while it is true.
     */
    boolean agentMapLoading = false;
    /**
     * True while a guardian scan, a report, an offer preparation or an executed operation is
     * running. refresh() does nothing meanwhile, and the dot in the home banner animates.
     */
    boolean operationBusy = false;
    /**
     * Set when the user hides the progress sheet, so finishOperationProgress reports the result in
     * a separate dialog instead of the sheet.
     */
    boolean operationHidden = false;
    boolean agentBusy = false;
    boolean agentOpen = false;
    /**
     * tab is the highlighted bottom-bar item, screen the builder that render() calls; opening a
     * server card, for example, sets screen "server" with tab "Serwery".
     */
    String tab = "Start";
    String screen = "home";
    /**
     * Server id, "a" or "b", used by the details screen, the file browser, the reader and the file
     * actions.
     */
    String selected = "a";
    /**
     * Read only by the demo branch of loadFiles, which shows its list of roots while this is
     * empty.
     */
    String rootId = "";
    /**
     * Current directory relative to the filesystem root, without a leading slash; an empty string
     * is the root itself, displayed as "/".
     */
    String folder = "";
    /**
     * Code returned by /v1/enroll while approval is pending; empty when no pairing is waiting.
     */
    String pairCode = "";
    /**
     * Status line shared by all screens; each screen shows it as a hint or banner, and switching
     * tabs clears it.
     */
    String message = "";
    /**
     * Kind, target and item count of the running operation, read by the progress sheet labels and
     * by finishOperationProgress to decide whether to clear the clipboard and what to reload.
     */
    String operationKind = "";
    String operationTarget = "both";
    int operationTotal = 0;
    /**
     * elapsedRealtime at the start of the operation, the base of the elapsed-time label.
     */
    long operationStartedAt = 0L;
    final ArrayList<String> operationEvents = new ArrayList<>();
    /**
     * Directory listing accumulated across pages; loadFiles(true) appends to it, any other load
     * starts it over.
     */
    JSONArray entries = new JSONArray();
    /**
     * Shared staleness token for loadFile, history and loadInventory. Each call takes the next
     * value, and a response is applied only while its value is still current, so a late reply
     * cannot overwrite a newer screen.
     */
    int requestVersion = 0;
    boolean gridFiles = false;
    /**
     * Offset of the next directory page, or -1 when the server sent no next_offset; files() shows
     * the load-more buttons only when it is 0 or more.
     */
    long nextDirectory = -1L;
    /**
     * Offset of the next file chunk, -1 at the end of the file; it decides between the next-chunk
     * and reload buttons in readerNavigation.
     */
    long nextFile = -1L;
    /**
     * Offset of the chunk on screen; it is pushed onto filePages when moving forward and reused by
     * the retry button.
     */
    long fileOffset = 0L;
    /**
     * Cursor returned with a directory page and sent back together with nextDirectory for the
     * following page.
     */
    String nextCursor = "";
    String filePath = "";
    /**
     * Set when a state refresh fails and cleared by the next success; home then marks the data as
     * outdated and stops the connection animations.
     */
    boolean disconnected = false;
    /**
     * Stack of offsets of earlier file chunks; Previous pops the newest one, and openFile empties
     * it.
     */
    final ArrayDeque<Long> filePages = new ArrayDeque<>();
    /**
     * Parameters of the inventory query on screen; openInventory sets them together, and
     * loadInventory turns them into the query string.
     */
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
    /**
     * Marks a reader opened from the inventory, so going back returns to the inventory list
     * instead of the file browser.
     */
    boolean inventoryReader = false;
    /**
     * Cursor of the inventory page on screen; pushed onto inventoryPages when moving forward.
     */
    long inventoryCursor = 0L;
    /**
     * Separate counter for agent-map requests. Navigation bumps requestVersion, which therefore
     * does not discard a map response; only a newer map request does.
     */
    int mapRequest = 0;
    final ArrayDeque<Long> inventoryPages = new ArrayDeque<>();
    /**
     * Clipboard source: server, absolute path, display name and mode "copy" or "move". An empty
     * path means nothing is stored, and a successful move clears all four.
     */
    String clipboardServer = "";
    String clipboardPath = "";
    String clipboardName = "";
    String clipboardMode = "";

    /**
     * Reloads the agent map and re-arms itself every 30 seconds, only while the agents screen is
     * shown outside demo mode. Once either condition fails, the chain ends on its own at the next
     * tick.
     */
    final Runnable mapPoll = new Runnable() {
        @Override public void run() {
            if (screen.equals("agents") && !demo) { loadAgentMap(false); main.postDelayed(this, 30000L); }
        }
    };
    // Refreshes server state every 10 s on the overview screens.
    final Runnable refresher = new Runnable() {
        @Override public void run() {
            // Reposts itself even when it skips the refresh, so the 10-second loop keeps ticking
            // through other screens until onPause removes it.
            if (!demo && (screen.equals("home") || screen.equals("server") || screen.equals("servers"))) refresh();
            main.postDelayed(this, 10000L);
        }
    };
    // Redraws the home animations at roughly 24 frames per second.
    final Runnable motionTicker = new Runnable() {
        @Override public void run() {
            // The chain ends once home is left or the activity is finishing; startMotion starts it
            // again.
            if (screen.equals("home") && !isFinishing()) {
                for (View view : animatedHomeViews) view.invalidate();
                main.postDelayed(this, 42L);
            }
        }
    };
    // Updates the elapsed time and progress ring of the operation dialog.
    final Runnable operationTicker = new Runnable() {
        @Override public void run() {
            // Stops once the sheet is gone; hiding and closing the sheet also remove pending
            // posts.
            if (operationDialog == null) return;
            if (operationElapsed != null) {
                // Whole seconds since the start, printed as minutes and two-digit seconds: 75
                // seconds shows as 1:15, 9 seconds as 0:09.
                long seconds = Math.max(0L, (SystemClock.elapsedRealtime() - operationStartedAt) / 1000L);
                operationElapsed.setText("Czas trwania: " + seconds / 60L + ":" + String.format(Locale.ROOT, "%02d", seconds % 60L));
            }
            if (operationRing != null) operationRing.invalidate();
            main.postDelayed(this, 250L);
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Must be set before any view is built, because px() and text() multiply by it; a
        // 1080-pixel-wide display gives about 2.77 pixels per point.
        unit = getResources().getDisplayMetrics().widthPixels / 390f;
        getWindow().setStatusBarColor(0xFFB5E5FC);
        getWindow().setNavigationBarColor(0xFFFAFCFD);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // An unpaired vault starts the app in demo mode.
        vault = new Vault(this); api = new Api(vault); demo = !vault.paired();
        // A missing or unreadable asset leaves serverArt null; the drawing code checks for that.
        try (java.io.InputStream art = getAssets().open("server.png")) { serverArt = BitmapFactory.decodeStream(art); } catch (Exception ignored) {}
        snapshot = demo ? demoState() : new JSONObject();
        // The first state request is made at once in live mode; the periodic refresher only starts
        // from onResume, ten seconds later.
        render(); if (!demo) refresh();
    }
    /**
     * Delays the first periodic refresh by ten seconds, restarts the home animation, and starts
     * the map poll at once when returning to the agents screen in live mode.
     */
    @Override protected void onResume() { super.onResume(); main.postDelayed(refresher, 10_000); startMotion(); if (screen.equals("agents") && !demo) main.post(mapPoll); }
    /**
     * Stops the refresher, the home animation and the map poll; operationTicker is not removed
     * here.
     */
    @Override protected void onPause() { main.removeCallbacks(refresher); main.removeCallbacks(motionTicker); main.removeCallbacks(mapPoll); super.onPause(); }
    /**
     * shutdownNow interrupts both worker threads and discards queued tasks; the progress sheet is
     * dismissed together with the activity.
     */
    @Override protected void onDestroy() { main.removeCallbacks(motionTicker); main.removeCallbacks(operationTicker); worker.shutdownNow(); monitorWorker.shutdownNow(); if (operationDialog != null) operationDialog.dismiss(); super.onDestroy(); }

    /**
     * Vertical spacer: an empty view one pixel wide and dp design points tall.
     */
    void gap(LinearLayout parent, int dp) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, px(dp))); }
    /**
     * Rounds design points to pixels; with unit 2.77, px(14) is 38.78, rounded to 39.
     */
    int px(float dp) { return Math.round(dp * unit); }
    TextView text(String value, float sp, int color, boolean bold) {
        // Text size is applied in raw pixels as design points times unit times the system font
        // scale, so the numbers passed as sp follow the screen width and still respect the user's
        // font setting. Font padding is switched off, so gap() values match the visible spacing.
        TextView view = new TextView(this); view.setText(value); view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * unit * getResources().getConfiguration().fontScale); view.setTextColor(color); view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); view.setIncludeFontPadding(false); return view; }
    LinearLayout column() { LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); return column; }
    LinearLayout row() { LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.HORIZONTAL); value.setGravity(Gravity.CENTER_VERTICAL); return value; }
    /**
     * Rounded rectangle background; a stroke of 0 means no border, any other value draws a 1-point
     * border in that colour.
     */
    GradientDrawable shape(int fill, int stroke, float radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(px(radius)); if (stroke != 0) drawable.setStroke(px(1), stroke); return drawable; }
    /**
     * Two-colour diagonal gradient from top left to bottom right, with the same border rule as
     * shape().
     */
    GradientDrawable gradient(int first, int second, int stroke, int radius) { GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{first, second}); drawable.setCornerRadius(px(radius)); if (stroke != 0) drawable.setStroke(px(1), stroke); return drawable; }
    void padded(View view, int dp) { view.setPadding(px(dp), px(dp), px(dp), px(dp)); }
    /**
     * Negative sizes pass through unchanged as the platform's MATCH_PARENT (-1) and WRAP_CONTENT
     * (-2); zero and positive sizes are taken as design points.
     */
    void add(LinearLayout parent, View view, int width, int height) { parent.addView(view, new LinearLayout.LayoutParams(width >= 0 ? px(width) : width, height >= 0 ? px(height) : height)); }
    void icon(LinearLayout parent, String name, int color, int size) { add(parent, new Icons(this, name, color), size, size); }
    void space(LinearLayout parent, int width) { add(parent, new View(this), width, 1); }

    /**
     * Primary filled button; the click listener ignores the view and just runs the action.
     */
    TextView button(String label, Runnable action) {
        TextView view = text(label, 14, Color.WHITE, true); view.setGravity(Gravity.CENTER); view.setBackground(shape(BLUE, 0, 14)); view.setPadding(px(16), px(15), px(16), px(15)); view.setOnClickListener(ignored -> action.run()); return view;
    }
    /**
     * Toggle-style button: active is filled blue with white text, inactive is pale with a thin
     * border.
     */
    TextView modeButton(String label, boolean active, Runnable action) {
        TextView view = text(label, 11, active ? Color.WHITE : INK, true); view.setGravity(Gravity.CENTER); view.setPadding(px(8), px(9), px(8), px(9)); view.setBackground(shape(active ? BLUE : 0xFFF2F8FB, active ? BLUE : 0xFFD7E9F1, 10)); view.setOnClickListener(ignored -> action.run()); return view;
    }
    /**
     * Appends a muted paragraph to the current page; used for status messages and explanations.
     */
    void hint(String value) { TextView view = text(value, 12, MUTED, false); view.setPadding(px(4), px(10), px(4), px(10)); page.addView(view); }
    /**
     * Home banner for the status message. Its dot is registered in animatedHomeViews, so it pulses
     * only while operationBusy is true and the home ticker is running.
     */
    void operationBanner(String value) { LinearLayout banner = row(); banner.setPadding(px(12), px(10), px(12), px(10)); banner.setBackground(gradient(0xFFEAF7FF, 0xFFF8FCFF, 0xFFCBE6F3, 13)); WorkingDot dot = new WorkingDot(this, BLUE, operationBusy); animatedHomeViews.add(dot); add(banner, dot, 14, 14); space(banner, 9); TextView label = text(value, 11.5f, INK, true); label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END); banner.addView(label, new LinearLayout.LayoutParams(0, -2, 1)); page.addView(banner); gap(page, 9); }

    /**
     * Rebuilds the whole window. The ticker and the animated-view list are cleared first, so no
     * old view is invalidated. The hierarchy is root column, contentFrame filling everything above
     * the bottom bar, a scroll view, then page, to which the screen builder appends. Each call
     * creates a new scroll view, so callers that keep position read scrollY before render() and
     * restore it with scroll.post afterwards.
     */
    void render() { main.removeCallbacks(motionTicker); animatedHomeViews.clear(); homeMotion = null; homeConnectors = null; homePulse = null; root = column(); root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFB6E6FC, 0xFFF0FBFA, 0xFFFFFBF5, 0xFFFCFBFA})); scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false); page = column(); page.setPadding(px(14), 0, px(14), px(12)); scroll.addView(page, new FrameLayout.LayoutParams(-1, -2)); contentFrame = new FrameLayout(this); contentFrame.addView(scroll, new FrameLayout.LayoutParams(-1, -1)); root.addView(contentFrame, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
        // Any screen name not listed, "profile" included, falls through to profile().
        if (screen.equals("home")) home(); else if (screen.equals("servers")) servers(); else if (screen.equals("server")) details(); else if (screen.equals("files")) files(); else if (screen.equals("reader")) reader(); else if (screen.equals("inventory")) inventory(); else if (screen.equals("history")) history(); else if (screen.equals("agents")) agents(); else if (screen.equals("agent")) agent(); else profile();
        // The bottom bar is appended after contentFrame so it sits at the bottom; the overlay is
        // added into contentFrame after the scroll view so it draws on top; motion starts last,
        // once home has registered its views.
        navigation(); assistantOverlay(); startMotion(); }
    /**
     * Runs the ticker only on home and only when home registered animated views; removing it first
     * keeps two chains from running at once.
     */
    void startMotion() { main.removeCallbacks(motionTicker); if (screen.equals("home") && !animatedHomeViews.isEmpty()) main.post(motionTicker); }
    /**
     * Looks a server up by id in snapshot.servers. When none matches, it returns a new fallback
     * object named from the id, "VPS A" for "a", with status "unknown", which warning() treats as
     * needing attention.
     */
    JSONObject server(String id) { JSONArray servers = snapshot.optJSONArray("servers"); if (servers != null) for (int i = 0; i < servers.length(); i++) { JSONObject server = servers.optJSONObject(i); if (server != null && id.equals(server.optString("id"))) return server; } JSONObject fallback = new JSONObject(); try { fallback.put("id", id).put("name", "VPS " + id.toUpperCase()).put("status", "unknown"); } catch (Exception ignored) {} return fallback; }
    /**
     * Any status other than exactly "ok", a missing one included, counts as a warning.
     */
    boolean warning(JSONObject server) { return !"ok".equals(server.optString("status")); }

    /**
     * Screen header; with returnButton it adds an accessible back icon that calls goBack().
     */
    void title(String value, boolean returnButton) { LinearLayout bar = row(); bar.setPadding(px(2), px(24), px(2), px(22)); if (returnButton) { Icons back = new Icons(this, "back", INK); bar.addView(back, new LinearLayout.LayoutParams(px(30), px(30))); back.setContentDescription("Wstecz"); back.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); back.setOnClickListener(ignored -> goBack()); space(bar, 10); } bar.addView(text(value, 26, INK, true), new LinearLayout.LayoutParams(0, -2, 1)); page.addView(bar); }

    /**
     * Home: an animated header, then the status summary, the connectors, the two server cards, the
     * alert panel, the guardian report and the cleaner panel, in that order.
     */
    void home() { FrameLayout headerArea = new FrameLayout(this); homeMotion = new HomeMotion(this); animatedHomeViews.add(homeMotion); headerArea.addView(homeMotion, new FrameLayout.LayoutParams(-1, -1)); TextView header = text("Stan serwerów", 28, INK, true); FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(-2, -2); headerParams.leftMargin = px(10); headerParams.topMargin = px(37); headerArea.addView(header, headerParams); add(page, headerArea, -1, 76);
        // In demo mode a small link above the summary leads to the Profile tab for pairing.
        if (demo) { TextView preview = text("PODGLĄD PROJEKTU  ·  Połącz swoje serwery ›", 8f, 0xFF577791, true); preview.setPadding(px(10), 0, px(10), px(4)); preview.setOnClickListener(ignored -> { tab = "Profil"; screen = "profile"; render(); }); page.addView(preview); }

        LinearLayout statusBar = row(); statusBar.setPadding(px(24), px(16), px(12), px(16)); statusBar.setBackground(gradient(0xFFF5FFFF, Color.WHITE, 0xFFDCECF5, 15)); statusBar.setElevation(px(3));
        // waiting means live mode without observed_at yet. healthy is always true in demo; live it
        // needs a connection, a first measurement and status "ok" on both servers. Example:
        // connected, observed_at present, A "ok" and B "attention" gives healthy false, so the
        // badge turns amber. The pulse runs in demo or whenever the data is current, healthy or
        // not.
        boolean waiting = !demo && !snapshot.has("observed_at"); boolean healthy = demo || !disconnected && !waiting && !warning(server("a")) && !warning(server("b")); FrameLayout statusPulse = new FrameLayout(this); statusPulse.setBackground(gradient(healthy ? 0xFF67E7AB : 0xFFFFD778, healthy ? 0xFF08BC76 : AMBER, healthy ? 0xFFA9EDCB : 0xFFFFEDBA, 30)); statusPulse.setElevation(px(2)); homePulse = new LivePulse(this, healthy ? GREEN : AMBER, demo || !disconnected && !waiting); animatedHomeViews.add(homePulse); statusPulse.addView(homePulse, new FrameLayout.LayoutParams(-1, -1)); statusPulse.addView(new Icons(this, healthy ? "check" : "attention", Color.WHITE), new FrameLayout.LayoutParams(px(32), px(32), Gravity.CENTER)); add(statusBar, statusPulse, 50, 50); space(statusBar, 18);
        // Headline priority: disconnected first, then waiting, then healthy, then the attention
        // text; the subtitle adds an outdated mark when disconnected.
        String overallStatus = disconnected ? "Brak połączenia" : waiting ? "Łączę z serwerami…" : healthy ? "Wszystko pod kontrolą" : "Wymaga Twojej uwagi"; LinearLayout summary = column(); summary.addView(text(overallStatus, 20, INK, true)); gap(summary, 5); summary.addView(text(demo ? "2 serwery  ·  Monitorowane 24/7" : waiting ? "Pobieram pierwszy pomiar" : "2 serwery  ·  " + snapshot.optString("observed_label") + (disconnected ? " · nieaktualne" : ""), 11.5f, MUTED, false)); statusBar.addView(summary, new LinearLayout.LayoutParams(0, -2, 1)); add(page, statusBar, -1, 86);
        // The message banner appears above the connectors and again as a hint at the end of home.
        // The connector animation only flows in demo or with current data that has observed_at.
        if (!message.isEmpty()) operationBanner(message); AnimatedConnectors connectors = new AnimatedConnectors(this, demo || !disconnected && !waiting && snapshot.has("observed_at")); homeConnectors = connectors; animatedHomeViews.add(connectors); add(page, connectors, -1, 30);
        // Both cards take weight 1 in the row and align at the top, because their heights differ
        // with the number of detail lines.
        LinearLayout row = row(); row.setGravity(Gravity.TOP); row.addView(serverCard(server("a")), new LinearLayout.LayoutParams(0, -2, 1)); space(row, 10); row.addView(serverCard(server("b")), new LinearLayout.LayoutParams(0, -2, 1)); add(page, row, -1, -2); gap(page, 13); attention(); guardianPanel(); cleanerPanel(); if (!message.isEmpty()) hint(message); }

    /**
     * Expanding double ring behind the home status badge, drawn in design units on a 50 by 50 box.
     */
    final class LivePulse extends View {
        final int color;
        final boolean active;

        LivePulse(Context context, int color, boolean active) { super(context); this.color = color; this.active = active; }

        @Override protected void onDraw(Canvas canvas) {
            // An inactive pulse draws nothing, leaving only the badge.
            if (!active) return;
            canvas.save();
            canvas.scale(unit, unit);
            // phase runs from 0 to 1 every 1.8 s and the second ring is half a cycle behind. At
            // phase 0.25 the rings sit at 0.25 and 0.75: radii 20.25 and 24.75, alpha 71 and 24,
            // so each ring fades as it grows.
            float phase = (SystemClock.uptimeMillis() % 1800) / 1800f;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f);
            paint.setColor(color);
            for (int index = 0; index < 2; index++) {
                float value = (phase + index * 0.5f) % 1f;
                paint.setAlpha(Math.round((1f - value) * 95));
                canvas.drawCircle(25, 25, 18 + value * 9, paint);
            }
            canvas.restore();
        }
    }

    /**
     * Builds one tappable card for a server; tapping selects it and opens its details. The
     * background, seal icon and pill text all follow warning().
     */
    View serverCard(JSONObject s) {
        boolean critical = warning(s);
        LinearLayout card = column();
        card.setPadding(px(12), px(9), px(12), px(14));
        card.setBackground(gradient(critical ? 0xfffffced : 0xffedfcf6,
                0xfffdfefe, critical ? 0xfff4e1ac : 0xffbfead6, 12));
        // The id is copied into a local so the click listener keeps this card's server even after
        // selected changes.
        String sid = s.optString("id"), name = s.optString("name", "VPS");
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
        // A healthy seal is a green circle, its radius 30 on a 29-point box; a critical one is a
        // white rounded square with an amber icon.
        seal.setBackground(shape(critical ? Color.WHITE : GREEN, Color.WHITE, critical ? 7 : 30));
        seal.addView(new Icons(this, critical ? "warning" : "check", critical ? AMBER : Color.WHITE),
                new FrameLayout.LayoutParams(px(23), px(23), Gravity.CENTER));
        FrameLayout.LayoutParams sealLp = new FrameLayout.LayoutParams(px(29), px(29), Gravity.RIGHT | Gravity.BOTTOM);
        sealLp.bottomMargin = px(4);
        art.addView(seal, sealLp);
        add(top, art, 70, 80);
        space(top, 8);
        LinearLayout copy = column();
        copy.addView(text(name, 16, INK, true));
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

        // Demo cards show four check scores from the server's checks object; live cards show CPU,
        // RAM and disk usage instead.
        if (demo) {
            JSONObject sample = s.optJSONObject("checks");
            String[] keys = {"wifi","shield","database","refresh"};
            String[] labels = {"Dostępność","Bezpieczeństwo","Backup","Aktualizacje"};
            String[] fields = {"availability","security","backup","updates"};
            for (int i = 0; i < keys.length; i++) {
                // A missing checks object or field gives a null check, which metric() shows as a
                // dash with an empty bar.
                JSONObject c = sample == null ? null : sample.optJSONObject(fields[i]);
                add(card, metric(keys[i], labels[i], c), -1, 36);
                if (i < keys.length - 1) gap(card, 1);
            }
        } else {
            // Live metrics: each bar comes from the server's <key>_percent field, while the
            // metrics object holds the descriptive texts.
            JSONObject m = s.optJSONObject("metrics");
            String[] keys = {"cpu","memory","disk"};
            String[] labels = {"CPU","RAM","Dysk /"};
            String[] checks = {"cpu","memory","disk"};
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                JSONObject check = new JSONObject();
                try {
                    // For cpu_percent 42 the label is "42%" and the score 42. A missing or null
                    // percentage gives the label "—" and score NaN, so metric() draws no fill.
                    // usage switches metric() to usage colouring.
                    check.put("label", s.has(key + "_percent") && !s.isNull(key + "_percent")
                            ? s.optInt(key + "_percent") + "%" : "—")
                            .put("score", s.optDouble(key + "_percent", Double.NaN)).put("usage", true);
                } catch (Exception ignored) {}
                add(card, metric(checks[i], labels[i], check), -1, 32);
                // Only RAM and disk get a descriptive line under their bar; CPU has none.
                if (i > 0) {
                    card.addView(text(m == null ? "Brak pomiaru" : m.optString(key, "—"), 8.5f, MUTED, false));
                    gap(card, 5);
                }
            }
            gap(card, 7);
            LinearLayout meta = row();
            icon(meta, "clock", BLUE, 17);
            space(meta, 7);
            meta.addView(text(m == null ? "—" : m.optString("uptime", "—"), 9, INK, false));
            card.addView(meta);
            gap(card, 6);
            LinearLayout footer = row();
            // Requires a live connection as well, so a disconnected client shows a still dot even
            // when the last snapshot said online.
            boolean onlineState = demo || (!disconnected && s.optBoolean("online"));
            View work = new WorkingDot(this, critical ? AMBER : GREEN, onlineState);
            animatedHomeViews.add(work);
            add(footer, work, 13, 13);
            space(footer, 5);
            // Footer text: disconnected wins over the server's online flag.
            footer.addView(text(disconnected ? "Ostatni zapisany pomiar" :
                            s.optBoolean("online") ? "Online · odczyt co 10 s" : "Brak odpowiedzi",
                    8.5f, s.optBoolean("online") && !disconnected ? 0xff218361 : MUTED, false));
            card.addView(footer);
        }
        return card;
    }

    /**
     * One metric row: icon, title with its label on the right, and a bar whose fill length and
     * colour follow check.score.
     */
    View metric(String iconName, String title, JSONObject check) {
        LinearLayout line = row();
        icon(line, iconName, BLUE, 20);
        space(line, 10);
        LinearLayout column = column();
        LinearLayout labels = row();
        labels.addView(text(title, 9.2f, INK, false), new LinearLayout.LayoutParams(0, -2, 1));
        labels.addView(text(check == null ? "—" : check.optString("label", "—"), 9.2f, 0xff364655, false));
        column.addView(labels);
        gap(column, 5);
        FrameLayout bar = new FrameLayout(this);
        bar.setBackground(shape(0xffe3ebea, 0, 5));
        // NaN stands for no score, from either a null check or a missing field; the bar track is
        // then drawn without fill.
        double score = check == null ? Double.NaN : check.optDouble("score", Double.NaN);
        if (!Double.isNaN(score)) {
            View fill = new View(this);
            boolean usage = check.optBoolean("usage");
            // Usage bars turn amber from 80%, other scores stay amber below 99
            int color = usage && score >= 95 ? 0xffff6a50
                    : (usage ? score >= 80 : score < 99) ? AMBER : GREEN;
            fill.setBackground(shape(color, 0, 5));
            // Fill width is the score, clamped to 0-100, as a share of 119 points, never below 3
            // points. With unit 2.77, px(119) is 330, so score 50 gives 165 pixels and score 0 the
            // 3-point minimum.
            int width = Math.max(px(3), (int) Math.round(px(119) * Math.max(0, Math.min(100, score)) / 100));
            bar.addView(fill, new FrameLayout.LayoutParams(width, px(8)));
        }
        add(column, bar, -1, 8);
        line.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
        return line;
    }

    /**
     * Alert panel built from snapshot.alerts, with a row, a report button and an action button per
     * alert. A critical or high alert anywhere turns the heading icon red and changes its text.
     */
    void attention() {
        LinearLayout panel = column();
        panel.setPadding(px(10), px(12), px(10), px(10));
        panel.setBackground(gradient(0xfffff2f0, 0xfffff9f8, 0xfff2dcdc, 13));
        JSONArray alerts = snapshot.optJSONArray("alerts");
        if (alerts == null) alerts = new JSONArray();
        boolean problem = false;
        // This first pass only decides the heading; null entries count as having no severity.
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject a = alerts.optJSONObject(i);
            String sev = a == null ? "" : a.optString("severity");
            problem |= "critical".equals(sev) || "high".equals(sev);
        }
        LinearLayout heading = row();
        space(heading, 5);
        icon(heading, "attention", problem ? 0xffe84b3c : 0xffff7855, 30);
        space(heading, 13);
        heading.addView(text(problem ? "Poważne alerty" : "Co wymaga uwagi?", 18, INK, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        icon(heading, "chevron", MUTED, 18);
        add(panel, heading, -1, 32);
        gap(panel, 10);
        // With no alerts, the text depends on whether the data can be trusted: live mode without
        // observed_at, or while disconnected, shows the waiting text instead of the no-alerts
        // text.
        if (alerts.length() == 0) {
            boolean waiting = !demo && (!snapshot.has("observed_at") || disconnected);
            TextView empty = text(waiting ? "Czekam na aktualne dane. Stan serwerów nie został jeszcze potwierdzony."
                    : "Brak nowych alertów w ostatnim pomiarze.",
                    13, MUTED, false);
            padded(empty, 14);
            panel.addView(empty);
        }
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.optJSONObject(i);
            if (alert == null) continue;
            String kind = alert.optString("kind", "attention");
            String severity = alert.optString("severity");
            // The action kind picks the label of the filled button; the Report button calls
            // runAlertReport for the same alert.
            String action = alertActionKind(alert);
            // Icon and colour by kind; unknown kinds get the shield, and critical severity
            // overrides the colour with red.
            String symbol = kind.equals("updates") ? "refresh" : kind.equals("backup") ? "database"
                    : kind.equals("disk") ? "disk" : "shield";
            int iconColor = "critical".equals(severity) ? 0xffe84b3c : kind.equals("updates")
                    ? 0xffff8d27 : kind.equals("disk") ? 0xff9052eb : BLUE;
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
            copy.addView(text(alert.optString("title"), 14, INK, true));
            gap(copy, 4);
            TextView detail = text(alert.optString("detail"), 10.5f, MUTED, false);
            detail.setMaxLines(2);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            copy.addView(detail);
            line.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            icon(line, "chevron", MUTED, 17);
            line.setContentDescription("Otwórz " + alert.optString("title"));
            // Tapping the text opens the explanation sheet; the two buttons below act without
            // opening it.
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
            if (i < alerts.length() - 1) gap(panel, 6);
        }
        add(page, panel, -1, -2);
    }

    void alertDialog(JSONObject alert) {
        showAlertSheet(alert);
    }

    /**
     * White rounded card used as the body of every bottom sheet.
     */
    LinearLayout sheetSurface() {
        LinearLayout sheet = column();
        sheet.setPadding(px(16), px(10), px(16), px(15));
        sheet.setBackground(shape(Color.WHITE, 0xffd6e8f1, 24));
        return sheet;
    }

    /**
     * Grab handle drawn at the top of a sheet; decoration only, no touch handling is attached.
     */
    void sheetHandle(LinearLayout sheet) {
        View handle = new View(this);
        handle.setBackground(shape(0xffb7c8d6, 0, 5));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(42), px(5));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        sheet.addView(handle, lp);
        gap(sheet, 12);
    }

    /**
     * Shows a dialog as a dimmed bottom sheet. Window settings are applied before show and again
     * on the shown window, and the size is set after show. Expanded sheets take 86% of the screen
     * height capped at 720 points: on a 2400-pixel-tall screen with unit 2.77 that is min(2064,
     * 1994) = 1994 pixels; others wrap their content.
     */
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
        Window shown = dialog.getWindow();
        if (shown != null) {
            shown.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            shown.setGravity(Gravity.BOTTOM);
            int height = expanded ? Math.min((int) (getResources().getDisplayMetrics().heightPixels * .86f), px(720)) : ViewGroup.LayoutParams.WRAP_CONTENT;
            shown.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
    }

    /**
     * Button label per action kind; guardian_check and any unknown kind get the check label.
     */
    String alertActionLabel(String action) {
        return "updates".equals(action) ? "Aktualizuj" :
                "disk_cleanup".equals(action) ? "Wyczyść" :
                        "service_restart".equals(action) ? "Uruchom ponownie" : "Uruchom kontrolę";
    }

    /**
     * "a" or "b" become "VPS A" or "VPS B"; anything else, such as "both" or null, names both
     * servers.
     */
    String sheetTargetLabel(String target) {
        if (!"a".equals(target) && !"b".equals(target)) return "VPS A + VPS B";
        return "VPS " + target.toUpperCase();
    }

    /**
     * Prefers the offer's server_names list, one per line, and otherwise derives the label from
     * its servers array.
     */
    String offerTargetLabel(JSONObject item) {
        JSONArray names = item.optJSONArray("server_names");
        if (names != null && names.length() > 0) return arrayText(names);
        return sheetTargetLabel(offerTarget(item));
    }

    /**
     * Updates and cleanup titles name their targets; other kinds use the offer's own title or a
     * default.
     */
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

    /**
     * Explanation sheet for one alert with cancel, report and execute buttons. Each button
     * dismisses the sheet before starting its request, so the next sheet or progress view replaces
     * it.
     */
    void showAlertSheet(JSONObject alert) {
        String title = alert.optString("title", "Alert");
        String detail = alert.optString("detail", "");
        String action = alertActionKind(alert);
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout wrapper = sheetSurface();
        sheetHandle(wrapper);

        LinearLayout header = row();
        icon(header, "attention", "critical".equals(alert.optString("severity")) ? 0xffe84b3c : AMBER, 28);
        space(header, 10);
        LinearLayout labels = column();
        labels.addView(text(title, 19, INK, true));
        gap(labels, 3);
        labels.addView(text("Strażnik SELNOVIK · " + sheetTargetLabel(alertServer(alert)), 10.5f, MUTED, false));
        header.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        wrapper.addView(header);

        gap(wrapper, 13);
        TextView explanation = text(detail, 13, INK, false);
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
        choices.addView(modeButton("Raport", false, () -> { dialog.dismiss(); runAlertReport(alert); }),
                new LinearLayout.LayoutParams(0, -2, 1));
        space(choices, 5);
        choices.addView(modeButton("Wykonaj", true, () -> { dialog.dismiss(); runAlertAction(alert, action); }),
                new LinearLayout.LayoutParams(0, -2, 1));
        wrapper.addView(choices);
        dialog.setContentView(wrapper);
        presentSheet(dialog, false);
    }

    /**
     * An explicit action_kind wins. Otherwise kind or guard decide: updates maps to "updates";
     * disk, resources or cleaner to "disk_cleanup"; anything else, such as kind "backup" with no
     * guard, to "guardian_check".
     */
    String alertActionKind(JSONObject alert) {
        String direct = alert.optString("action_kind");
        if (!direct.isEmpty()) return direct;
        String kind = alert.optString("kind"), guard = alert.optString("guard");
        if ("updates".equals(kind) || "updates".equals(guard)) return "updates";
        if ("disk".equals(kind) || "resources".equals(guard) || "cleaner".equals(guard)) return "disk_cleanup";
        return "guardian_check";
    }

    /**
     * Server for an alert: an explicit server of "a" or "b", else the first "VPS A" or "VPS B"
     * mention in title plus detail, in any letter case, else "both". The demo alert detail "VPS B
     * ma dostępne aktualizacje" resolves to "b".
     */
    String alertServer(JSONObject alert) {
        String explicit = alert.optString("server");
        if ("a".equals(explicit) || "b".equals(explicit)) return explicit;
        String text = alert.optString("title") + " " + alert.optString("detail");
        Matcher match = Pattern.compile("VPS\\s+([AB])", Pattern.CASE_INSENSITIVE).matcher(text);
        return match.find() ? match.group(1).toLowerCase() : "both";
    }

    /**
     * Returns the guardian entry whose server_id matches "a" or "b"; for any other server, or when
     * no entry matches, it returns the whole guardians object, which may be null.
     */
    JSONObject guardianReport(String server) {
        JSONObject report = snapshot.optJSONObject("guardians");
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

    /**
     * Updates and cleanup alerts get a live report that ends in an offer sheet, passing the
     * alert's action_service when present; every other kind runs a guardian scan.
     */
    void runAlertReport(JSONObject alert) {
        String action = alertActionKind(alert);
        String target = alertServer(alert);
        if ("updates".equals(action) || "disk_cleanup".equals(action)) {
            runLiveActionReport(action, target, alert.optString("action_service", null));
        } else {
            runGuardianScan(target);
        }
    }

    /**
     * guardian_check only rescans. Other actions prepare an offer for the alert's server and
     * service, and the offer sheet decides what happens next.
     */
    void runAlertAction(JSONObject alert, String action) {
        if ("guardian_check".equals(action)) {
            runGuardianScan(alertServer(alert));
        } else {
            prepareDirectAction(action, alertServer(alert), alert.optString("action_service", null));
        }
    }

    /**
     * Starts a guardian scan for the target, "a", "b" or both, and refreshes state once it
     * returns; demo mode only explains.
     */
    void runGuardianScan(String target) {
        if (demo) {
            new AlertDialog.Builder(this)
                    .setTitle("Analiza strażników")
                    .setMessage("Po sparowaniu skrypt uruchomi pełny, tylko-odczytowy raport dla wskazanego VPS.")
                    .setPositiveButton("Rozumiem", null).show();
            return;
        }
        // operationBusy is raised before rendering, so the banner dot animates and refresh() stays
        // idle until the scan returns.
        operationBusy = true;
        message = "Strażnik analizuje serwery…";
        render();
        worker.execute(() -> {
            try {
                api.request("/v1/guardians/run", new JSONObject().put("server", target));
                main.post(() -> {
                    operationBusy = false;
                    message = "Analiza zakończona — odświeżam raport.";
                    render();
                    // refresh() runs after operationBusy is cleared; while it was set, refresh()
                    // would have returned without fetching.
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

    /**
     * Prepare payload: "a" or "b" becomes a one-element servers list, anything else both servers.
     * service is sent only when non-empty, selections only when given. Example: kind disk_cleanup
     * with server "both" gives {kind: disk_cleanup, servers: [a, b]}.
     */
    JSONObject actionRequest(String kind, String server, String service, JSONObject selections) throws Exception { JSONArray servers = new JSONArray(); if ("a".equals(server) || "b".equals(server)) servers.put(server); else servers.put("a").put("b"); JSONObject request = new JSONObject().put("kind", kind).put("servers", servers); if (service != null && !service.isEmpty()) request.put("service", service); if (selections != null) request.put("selections", selections); return request; }
    /**
     * Blocking network call; callers run it on worker.
     */
    JSONObject requestActionOffer(String kind, String server, String service, JSONObject selections) throws Exception { return api.request("/v1/action/prepare", actionRequest(kind, server, service, selections)); }
    /**
     * Requests an offer in the background and opens it with showDirectOffer. A failure is shown
     * both as a result sheet and in the status message.
     */
    void prepareDirectAction(String kind, String server, String service, JSONObject selections) {
        if (demo) { new AlertDialog.Builder(this).setTitle("Działanie strażnika").setMessage("Po sparowaniu SELNOVIK przygotuje konkretny zakres z aktualnego raportu. Dopiero potem pokaże przyciski Tak / Nie.").setPositiveButton("Rozumiem", null).show(); return; }
        operationBusy = true; message = "Strażnik przygotowuje raport…"; render();
        worker.execute(() -> {
            try { JSONObject offer = requestActionOffer(kind, server, service, selections); main.post(() -> { operationBusy = false; message = ""; showDirectOffer(offer); }); }
            catch (Exception error) { main.post(() -> { operationBusy = false; message = "Nie udało się przygotować raportu: " + error.getMessage(); showOperationResult("Nie udało się przygotować raportu", error.getMessage(), false); render(); }); }
        });
    }
    /**
     * Joins array items with newlines. Objects show their name, else their path, else their JSON
     * text; other values use String.valueOf. A null or empty array gives "".
     */
    String arrayText(JSONArray values) {
        if (values == null || values.length() == 0) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length(); i++) {
            if (i > 0) out.append("\n");
            Object item = values.opt(i);
            String label;
            if (item instanceof JSONObject) {
                JSONObject object = (JSONObject) item; label = object.optString("name", object.optString("path", item.toString()));
            } else label = String.valueOf(item);
            out.append(label);
        }
        return out.toString();
    }
    /**
     * Plain-text form of an offer: summary, scope and risk, then an optional plan, selected
     * packages, reclaim estimate and maintenance note. steps may arrive as an array or as a plain
     * string.
     */
    String offerMessage(JSONObject offer) {
        StringBuilder result = new StringBuilder(); result.append(offer.optString("summary", "Brak opisu")).append("\n\nZakres: ").append(offer.optString("scope", "—")).append("\nRyzyko: ").append(offer.optString("risk", "—"));
        String steps = arrayText(offer.optJSONArray("steps")); if (steps.isEmpty()) steps = offer.optString("steps", ""); if (!steps.isEmpty()) result.append("\n\nPlan:\n").append(steps);
        JSONArray packages = offer.optJSONArray("selected_updates"); if (packages != null && packages.length() > 0) result.append("\n\nWybrane pakiety:\n").append(arrayText(packages));
        if (offer.has("expected_reclaim_bytes") && !offer.isNull("expected_reclaim_bytes")) result.append("\n\nZmierzony zakres cleanera: ").append(humanBytes(offer.optLong("expected_reclaim_bytes", 0))); if (offer.has("maintenance_note") && !offer.isNull("maintenance_note")) result.append("\n\n").append(offer.optString("maintenance_note"));
        return result.toString();
    }
    /**
     * A null offer only gets an informational dialog.
     */
    void showDirectOffer(JSONObject offer) {
        if (offer == null) { new AlertDialog.Builder(this).setTitle("Brak działania").setMessage("Strażnik nie zwrócił planu.").setPositiveButton("Rozumiem", null).show(); return; }
        // True when an updates offer has update_options, or a cleanup offer has cleanup_options,
        // with at least one item.
        boolean modernSelection = ("updates".equals(offer.optString("kind")) && offer.optJSONArray("update_options") != null && offer.optJSONArray("update_options").length() > 0) || ("disk_cleanup".equals(offer.optString("kind")) && offer.optJSONArray("cleanup_options") != null && offer.optJSONArray("cleanup_options").length() > 0);
        // An offer that is already executable, or has nothing to pick from, goes straight to the summary sheet.
        if ((offer.optBoolean("can_execute", false) && offer.optString("id", "").length() > 0) || !modernSelection) showActionOfferSheet(offer); else showSelectionDialog(offer);
    }
    /**
     * Only a servers array with exactly one entry names a single target; zero or two entries mean
     * "both".
     */
    String offerTarget(JSONObject offer) { JSONArray targets = offer.optJSONArray("servers"); return targets != null && targets.length() == 1 ? targets.optString(0, "both") : "both"; }


    /**
     * Labelled fact box; empty or null values show a dash, and long values are cut after four
     * lines.
     */
    void offerFact(LinearLayout parent, String label, String value) {
        LinearLayout fact = column(); fact.setPadding(px(11), px(9), px(11), px(9)); fact.setBackground(shape(0xFFF7FBFE, 0xFFE0ECF2, 11));
        fact.addView(text(label.toUpperCase(Locale.ROOT), 9f, 0xFF6F8495, true)); gap(fact, 4); TextView body = text(value == null || value.isEmpty() ? "—" : value, 11.5f, INK, false); body.setMaxLines(4); body.setEllipsize(TextUtils.TruncateAt.END); fact.addView(body); parent.addView(fact); gap(parent, 6);
    }
    /**
     * Summary sheet for an offer. Execute is enabled only for an executable offer with an id; a
     * non-executable one gets an extra status fact asking for a new report.
     */
    void showActionOfferSheet(JSONObject offer) {
        Dialog sheet = new Dialog(this); sheet.requestWindowFeature(Window.FEATURE_NO_TITLE); LinearLayout root = sheetSurface(); sheetHandle(root);
        LinearLayout top = row();
        icon(top, actionIcon(offer), "updates".equals(offer.optString("kind")) ? 0xFFFF8D27 : "disk_cleanup".equals(offer.optString("kind")) ? 0xFF9052EB : BLUE, 29); space(top, 10); LinearLayout titles = column(); titles.addView(text(actionTitle(offer), 19f, INK, true)); gap(titles, 3); titles.addView(text("Raport strażnika · tylko odczyt", 10.5f, MUTED, false)); top.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); root.addView(top); gap(root, 11);
        TextView summary = text(offer.optString("summary", "Strażnik nie podał podsumowania."), 13f, INK, false); summary.setPadding(px(12), px(11), px(12), px(11)); summary.setBackground(shape(0xFFF5FAFE, 0xFFD9EAF2, 12)); root.addView(summary); gap(root, 8);
        offerFact(root, "Zakres", offer.optString("scope", "—")); offerFact(root, "Ryzyko", offer.optString("risk", "—")); String steps = arrayText(offer.optJSONArray("steps")); if (steps.isEmpty()) steps = offer.optString("steps", ""); if (!steps.isEmpty()) offerFact(root, "Co zrobi strażnik", steps); if (offer.has("expected_reclaim_bytes") && !offer.isNull("expected_reclaim_bytes")) offerFact(root, "Zmierzony potencjał odzysku", humanBytes(offer.optLong("expected_reclaim_bytes", 0))); if (!offer.optBoolean("can_execute", false)) offerFact(root, "Stan", "Brak bezpiecznego zakresu do wykonania. Uruchom raport ponownie albo wróć do alertu.");
        TextView safety = text("Raport niczego nie zmienia. Przycisk Wykonaj zatwierdza dokładnie ten zakres i uruchamia operację od razu.", 10.5f, 0xFF3E6B7D, false); safety.setPadding(px(12), px(9), px(12), px(9)); safety.setBackground(shape(0xFFEAF7FC, 0, 11)); root.addView(safety); gap(root, 12);
        // The execute handler repeats the executable-and-id check before running; Report dismisses
        // the sheet and fetches a fresh report for the same kind and target.
        LinearLayout actions = row(); actions.addView(modeButton("Anuluj", false, sheet::dismiss), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); space(actions, 5); actions.addView(modeButton("Raport", false, () -> { sheet.dismiss(); rerunOfferReport(offer); }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); space(actions, 5); TextView execute = modeButton("Wykonaj", true, () -> { if (offer.optBoolean("can_execute", false) && offer.optString("id", "").length() > 0) { sheet.dismiss(); executeDirectOffer(offer); } else Toast.makeText(this, "Brak zakresu do wykonania.", Toast.LENGTH_SHORT).show(); }); execute.setEnabled(offer.optBoolean("can_execute", false) && offer.optString("id", "").length() > 0); execute.setAlpha(execute.isEnabled() ? 1f : 0.45f); actions.addView(execute, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); root.addView(actions); sheet.setContentView(root); presentSheet(sheet, false);
    }
    /**
     * An empty or guardian_check kind reruns a scan; other kinds fetch a live report that ends in
     * a new offer.
     */
    void rerunOfferReport(JSONObject offer) { String kind = offer.optString("kind"), target = offerTarget(offer); if (kind.isEmpty() || "guardian_check".equals(kind)) runGuardianScan(target); else runLiveActionReport(kind, target, offer.optString("service", null)); }
    /**
     * Three blocking calls in order on worker: run the guardians for the server, read fresh state,
     * then prepare an offer. snapshot and the offer are applied only when all three succeed; any
     * failure shows a single error sheet.
     */
    void runLiveActionReport(String kind, String server, String service) {
        if (demo) { new AlertDialog.Builder(this).setTitle("Raport strażnika").setMessage("Po sparowaniu skrypt pobierze aktualny raport bez wykonywania zmian.").setPositiveButton("Rozumiem", null).show(); return; }
        operationBusy = true; message = "Strażnik analizuje aktualny zakres…"; render(); worker.execute(() -> {
            try { api.request("/v1/guardians/run", new JSONObject().put("server", server)); JSONObject state = api.request("/v1/state", null); JSONObject offer = requestActionOffer(kind, server, service, null); main.post(() -> { operationBusy = false; snapshot = state; message = ""; showDirectOffer(offer); }); }
            catch (Exception error) { main.post(() -> { operationBusy = false; message = "Raport nie został pobrany: " + error.getMessage(); showOperationResult("Raport nie został pobrany", error.getMessage(), false); render(); }); }
        });
    }
    /**
     * Picker sheet listing every update or cleanup option with a checkbox; options empty or
     * missing fall back to the summary sheet.
     */
    void showSelectionDialog(JSONObject offer) {
        String kind = offer.optString("kind"), field = "updates".equals(kind) ? "update_options" : "cleanup_options"; JSONArray options = offer.optJSONArray(field);
        // All options start selected, matching the checked boxes. The boolean array is shared by
        // the checkbox listeners, the summary runnable and the execute button, so all of them read
        // the same choices.
        if (options == null || options.length() == 0) { showActionOfferSheet(offer); return; } final boolean[] selected = new boolean[options.length()]; for (int i = 0; i < selected.length; i++) selected[i] = true; Dialog picker = new Dialog(this); picker.requestWindowFeature(Window.FEATURE_NO_TITLE); LinearLayout root = sheetSurface(); sheetHandle(root);
        LinearLayout top = row(); icon(top, "updates".equals(kind) ? "refresh" : "disk", "updates".equals(kind) ? 0xFFFF8D27 : 0xFF9052EB, 29); space(top, 10); LinearLayout titles = column(); titles.addView(text(("updates".equals(kind) ? "Aktualizacje · " : "Cleaner · ") + offerTargetLabel(offer), 19f, INK, true)); gap(titles, 3); titles.addView(text("Co proponuje strażnik · raport bez zmian", 10.5f, MUTED, false)); top.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); root.addView(top); gap(root, 10);
        TextView note = text("Zaznacz dokładnie to, co ma zostać wykonane. Strażnik pokaże zakres i ryzyko, a Wykonaj uruchomi tylko wybrane pozycje.", 11.5f, 0xFF3E6B7D, false); note.setPadding(px(12), px(9), px(12), px(9)); note.setBackground(shape(0xFFEAF7FC, 0, 11)); root.addView(note); gap(root, 8);
        // executeHolder is a one-element array because the execute button is only created at the
        // end of this method; the summary runnable runs once now, while the holder is still empty,
        // and reaches the button through it later.
        final TextView summary = text("", 10.5f, 0xFF6A42A5, true); summary.setPadding(px(3), px(3), px(3), px(7)); root.addView(summary); final TextView[] executeHolder = new TextView[1]; Runnable refresh = new SelectionDialogRunnable(this, options, selected, kind, summary, executeHolder); refresh.run();
        ScrollView scroller = new ScrollView(this); scroller.setFillViewport(false); scroller.setVerticalScrollBarEnabled(false); LinearLayout list = column();
        // Per option, the checkbox stores its state at its own index and reruns the summary;
        // tapping anywhere on the row toggles the box, which fires the same listener. Update rows
        // show current and candidate versions; cleanup rows show size, file count, retention and
        // the first sample path.
        for (int i = 0; i < options.length(); i++) { JSONObject option = options.optJSONObject(i); if (option == null) option = new JSONObject(); final int index = i; LinearLayout itemRow = row(); itemRow.setGravity(Gravity.TOP); itemRow.setPadding(px(8), px(8), px(8), px(8)); itemRow.setBackground(shape(0xFFF8FBFE, 0xFFE0ECF2, 12)); CheckBox box = new CheckBox(this); box.setChecked(true); box.setContentDescription("Wybierz pozycję"); box.setButtonTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}}, new int[]{BLUE, 0xFFB7C8D6})); itemRow.addView(box, new LinearLayout.LayoutParams(px(31), px(31))); space(itemRow, 6); LinearLayout labels = column(); String scope = option.optString("server", ""); String serverPrefix = scope.isEmpty() ? "" : "VPS " + scope.toUpperCase() + " · "; labels.addView(text(serverPrefix + ("updates".equals(kind) ? option.optString("name", "Pakiet") : option.optString("label", option.optString("category", "Element"))), 12.5f, INK, true)); gap(labels, 3); if ("updates".equals(kind)) labels.addView(text(option.optString("current", "?") + "  →  " + option.optString("candidate", "?"), 10.5f, MUTED, false)); else { String detail = humanBytes(option.optLong("bytes", 0)); if (!option.isNull("candidate_count")) detail += " · " + option.optInt("candidate_count", 0) + " plików"; if (option.optInt("retention_days", 0) > 0) detail += " · retencja " + option.optInt("retention_days") + " dni"; labels.addView(text(detail, 10.5f, MUTED, false)); JSONArray sample = option.optJSONArray("sample_paths"); if (sample != null && sample.length() > 0) { gap(labels, 4); TextView path = text(sample.optString(0), 9.5f, 0xFF6A42A5, false); path.setMaxLines(1); path.setEllipsize(TextUtils.TruncateAt.MARQUEE); path.setPadding(px(7), px(4), px(7), px(4)); path.setBackground(shape(0xFFF3ECFF, 0, 8)); labels.addView(path); } } itemRow.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); box.setOnCheckedChangeListener((button, checked) -> { selected[index] = checked; refresh.run(); }); itemRow.setOnClickListener(view -> box.setChecked(!box.isChecked())); list.addView(itemRow, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT)); if (i < options.length() - 1) gap(list, 6); }
        // The list scrolls inside a weight-1 slot, so the action row stays visible below it; the
        // sheet opens expanded.
        scroller.addView(list, new FrameLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT)); root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1)); gap(root, 7); LinearLayout actions = row(); actions.addView(modeButton("Anuluj", false, picker::dismiss), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); space(actions, 5); actions.addView(modeButton("Raport", false, () -> { picker.dismiss(); rerunSelectionReport(offer); }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); space(actions, 5); TextView execute = modeButton("Wykonaj", true, () -> executeSelectedFromSheet(picker, offer, options, selected)); executeHolder[0] = execute; actions.addView(execute, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); root.addView(actions); picker.setContentView(root); presentSheet(picker, true);
    }
    /**
     * Counts ticked options and sums their bytes, ignoring negative values. Two cleanup categories
     * of 1048576 and 524288 bytes give a count of 2 and 1.5 MB; update summaries leave the size
     * out. Execute is disabled at a count of zero.
     */
    void updateSelectionSummary(JSONArray options, boolean[] selected, String kind, TextView label, TextView[] executeHolder) {
        int count = 0; long bytes = 0; for (int i = 0; i < options.length(); i++) if (selected[i]) { count++; JSONObject option = options.optJSONObject(i); if (option != null) bytes += Math.max(0, option.optLong("bytes", 0)); } String text = "Zaznaczono: " + count + " " + ("updates".equals(kind) ? "pakietów" : "kategorii"); if (!"updates".equals(kind) && bytes > 0) text += " · " + humanBytes(bytes); label.setText(text); if (executeHolder[0] != null) { executeHolder[0].setEnabled(count > 0); executeHolder[0].setAlpha(count > 0 ? 1f : 0.45f); }
    }
    /**
     * Groups ticked options by server as {server: {packages or categories: [names]}}; an option
     * without server uses the offer's target. Two updates x and y on server a give {"a":
     * {"packages": ["x", "y"]}}.
     */
    JSONObject selectionPayload(JSONObject offer, JSONArray options, boolean[] selected) throws Exception { JSONObject result = new JSONObject(); String key = "updates".equals(offer.optString("kind")) ? "packages" : "categories"; for (int i = 0; i < options.length(); i++) { if (!selected[i]) continue; JSONObject option = options.optJSONObject(i); if (option == null) continue; String server = option.optString("server", offerTarget(offer)); JSONObject serverValue = result.optJSONObject(server); if (serverValue == null) { serverValue = new JSONObject(); result.put(server, serverValue); } JSONArray values = serverValue.optJSONArray(key); if (values == null) { values = new JSONArray(); serverValue.put(key, values); } values.put(option.optString("updates".equals(offer.optString("kind")) ? "name" : "category")); } return result; }
    int selectedCount(boolean[] selected) { int count = 0; for (boolean value : selected) if (value) count++; return count; }
    void rerunSelectionReport(JSONObject offer) { runLiveActionReport(offer.optString("kind"), offerTarget(offer), offer.optString("service", null)); }

    /**
     * Nothing is sent with zero ticks, and the sheet closes only once the payload has been built.
     */
    void executeSelectedFromSheet(Dialog dialog, JSONObject offer, JSONArray categories, boolean[] selected){
        if(selectedCount(selected)==0){Toast.makeText(this,"Zaznacz co najmniej jedną pozycję.",Toast.LENGTH_SHORT).show(); return;}
        try{JSONObject payload=selectionPayload(offer,categories,selected); dialog.dismiss(); executePreparedSelection(offer.optString("kind"),offerTarget(offer),offer.optString("service",null),payload);}
        catch(Exception e){Toast.makeText(this,"Nie udało się wykonać wyboru: "+e.getMessage(),Toast.LENGTH_LONG).show();}
    }
    /**
     * Total number of names across all server groups of a selection payload; 0 for null.
     */
    int selectionCount(JSONObject selection,String kind){int count=0; if(selection==null) return 0; Iterator<String> it=selection.keys(); while(it.hasNext()){JSONObject group=selection.optJSONObject(it.next()); if(group==null)continue; JSONArray a=group.optJSONArray("updates".equals(kind)?"packages":"categories"); if(a!=null)count+=a.length();} return count;}
    /**
     * Item count for the progress sheet: a file operation counts as one, updates use
     * selected_updates, other kinds cleanup_categories, and 0 when neither exists.
     */
    int offerSelectionCount(JSONObject offer){if(offer==null)return 0; String kind=offer.optString("kind"); if(kind.startsWith("file_")) return 1; JSONArray selected=offer.optJSONArray("selected_updates"); if("updates".equals(kind)&&selected!=null) return selected.length(); JSONArray categories=offer.optJSONArray("cleanup_categories"); return categories!=null?categories.length():0;}
    /**
     * Prepares the offer again with the chosen items and executes only when the new offer is
     * executable and has an id; otherwise the thrown message ends the progress sheet as a failure.
     */
    void executePreparedSelection(String kind,String target,String service,JSONObject selection){
        if(demo){new AlertDialog.Builder(this).setTitle("Wykonaj").setMessage("Po sparowaniu wybrany zakres zostanie przygotowany i wykonany po Twojej akceptacji.").setPositiveButton("Rozumiem",null).show(); return;}
        beginOperationProgress(kind,target,selectionCount(selection,kind),"Strażnik przygotowuje dokładny zakres…","Sprawdzam, czy lista nie zmieniła się od raportu.");
        worker.execute(()->{try{JSONObject offer=requestActionOffer(kind,target,service,selection); if(!offer.optBoolean("can_execute",false)||offer.optString("id","").isEmpty()) throw new Exception("Zakres zmienił się podczas raportu. Uruchom Raport ponownie."); main.post(()->operationStep("Zakres potwierdzony","Przekazuję zatwierdzone elementy do wykonawcy SELNOVIK.")); JSONObject result=api.request("/v1/action/execute",new JSONObject().put("id",offer.optString("id")).put("confirmation","yes")); main.post(()->finishOperationProgress(true,result.optString("summary","Strażnik zakończył działanie.")));}catch(Exception e){main.post(()->finishOperationProgress(false,"Operacja nie została wykonana: "+e.getMessage()));}});
    }
    /**
     * Executes an already prepared offer by id with confirmation "yes"; the result summary or the
     * error ends the progress sheet.
     */
    void executeDirectOffer(JSONObject offer){
        if(demo){new AlertDialog.Builder(this).setTitle("Wykonaj").setMessage("Po sparowaniu strażnik wykona dokładnie pokazany zakres.").setPositiveButton("Rozumiem",null).show(); return;}
        String kind=offer.optString("kind"); beginOperationProgress(kind,offerTarget(offer),offerSelectionCount(offer),"Strażnik wykonuje zatwierdzony zakres…","Przekazuję zadanie do wykonawcy SELNOVIK."); String id=offer.optString("id");
        worker.execute(()->{try{main.post(()->operationStep(operationWorkingStage(kind),operationWorkingCurrent(kind,offerTargetLabel(offer)))); JSONObject result=api.request("/v1/action/execute",new JSONObject().put("id",id).put("confirmation","yes")); main.post(()->finishOperationProgress(true,result.optString("summary","Strażnik zakończył działanie.")));}catch(Exception e){main.post(()->finishOperationProgress(false,"Operacja nie została wykonana: "+e.getMessage()));}});
    }
    /**
     * Title per kind; the icon and tint helpers below give every file_ kind the file icon,
     * file_delete the trash icon and red, and cleanup purple.
     */
    String operationLabel(String kind){return "updates".equals(kind)?"Aktualizacja systemu":"disk_cleanup".equals(kind)?"Cleaner i odzyskiwanie miejsca":"file_copy".equals(kind)?"Kopiowanie pliku":"file_move".equals(kind)?"Przenoszenie pliku":"file_rename".equals(kind)?"Zmiana nazwy":"file_delete".equals(kind)?"Usuwanie pliku":"Działanie strażnika";}
    String operationIcon(String kind){return "file_delete".equals(kind)?"trash":kind.startsWith("file_")?"file":"updates".equals(kind)?"refresh":"disk";}
    int operationTint(String kind){return "file_delete".equals(kind)?0xffe84b3c:"disk_cleanup".equals(kind)?0xff9052eb:BLUE;}
    String operationWorkingStage(String kind){return kind.startsWith("file_")?"Wykonuję zatwierdzoną operację na plikach…":"Instalowanie wybranych elementów…";}
    String operationWorkingCurrent(String kind,String target){return (kind.startsWith("file_")?"Wykonawca zmienia dokładnie wskazany zakres na ":"Wykonawca pracuje na ")+target+".";}
    /**
     * Prefers <key>_percent, adding % when missing: "42" becomes "42%", "42%" stays. Without it,
     * the text from metrics, else a dash.
     */
    String operationMetricValue(JSONObject s,String key){String empty="—"; if(s==null)return empty; String percent=s.optString(key+"_percent",""); if(!percent.isEmpty())return percent.endsWith("%")?percent:percent+"%"; JSONObject metrics=s.optJSONObject("metrics"); return metrics!=null?metrics.optString(key,empty):empty;}
    /**
     * One line for a single server, two lines when the target is both.
     */
    String operationMetricsText(String target){if("a".equals(target)||"b".equals(target)){JSONObject s=server(target); return "VPS "+target.toUpperCase()+"  ·  CPU "+operationMetricValue(s,"cpu")+"  ·  RAM "+operationMetricValue(s,"memory")+"  ·  Dysk "+operationMetricValue(s,"disk");} return "VPS A  CPU "+operationMetricValue(server("a"),"cpu")+"  ·  RAM "+operationMetricValue(server("a"),"memory")+"  ·  Dysk "+operationMetricValue(server("a"),"disk")+"\nVPS B  CPU "+operationMetricValue(server("b"),"cpu")+"  ·  RAM "+operationMetricValue(server("b"),"memory")+"  ·  Dysk "+operationMetricValue(server("b"),"disk");}
    String operationNoun(){return "updates".equals(operationKind)?"pakietów":"disk_cleanup".equals(operationKind)?"kategorii":"elementów";}
    /**
     * Order matters: the operation fields are set before render() and showOperationProgress read
     * them, the ticker is restarted once, and telemetry starts last because it returns early
     * unless the sheet exists and operationBusy is set.
     */
    void beginOperationProgress(String kind,String target,int total,String stage,String detail){
        operationBusy=true; operationHidden=false; operationKind=kind; operationTarget=target; operationTotal=Math.max(0,total); operationStartedAt=SystemClock.elapsedRealtime(); operationEvents.clear(); message=""; render(); showOperationProgress(); operationStep(stage,detail); main.removeCallbacks(operationTicker); main.post(operationTicker); scheduleOperationTelemetry();
    }
    /**
     * Any older sheet is dismissed first. The new sheet cannot be cancelled by back or an outside
     * tap while running, so the hide button is the way out until finishOperationProgress allows
     * cancelling again.
     */
    void showOperationProgress(){
        if(operationDialog!=null)operationDialog.dismiss(); Dialog dialog=new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); LinearLayout wrap=sheetSurface(); sheetHandle(wrap);
        LinearLayout top=row(); icon(top,operationIcon(operationKind),operationTint(operationKind),30); space(top,10); LinearLayout titles=column(); titles.addView(text(operationLabel(operationKind),19,INK,true)); gap(titles,3); titles.addView(text(sheetTargetLabel(operationTarget)+" · Strażnik SELNOVIK",10.5f,MUTED,false)); top.addView(titles,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); wrap.addView(top); gap(wrap,8);
        FrameLayout ringWrap=new FrameLayout(this); operationRing=new OperationRing(this,BLUE); FrameLayout.LayoutParams ringParams=new FrameLayout.LayoutParams(px(154),px(154),Gravity.CENTER); ringWrap.addView(operationRing,ringParams); operationPercent=text("W TOKU",18,INK,true); operationPercent.setGravity(Gravity.CENTER); ringWrap.addView(operationPercent,new FrameLayout.LayoutParams(px(120),px(120),Gravity.CENTER)); wrap.addView(ringWrap,new LinearLayout.LayoutParams(-1,px(160))); gap(wrap,2);
        operationStage=text("Strażnik przygotowuje…",14,INK,true); operationStage.setGravity(Gravity.CENTER); operationStage.setMaxLines(2); operationStage.setEllipsize(TextUtils.TruncateAt.END); wrap.addView(operationStage,new LinearLayout.LayoutParams(-1,-2)); gap(wrap,7);
        operationCount=text("Zakres: "+operationTotal+" "+operationNoun()+" · tylko zatwierdzone elementy",11.5f,MUTED,false); operationCount.setGravity(Gravity.CENTER); wrap.addView(operationCount,new LinearLayout.LayoutParams(-1,-2)); gap(wrap,8);
        LinearLayout currentBox=column(); currentBox.setPadding(px(12),px(9),px(12),px(9)); currentBox.setBackground(shape(0xfff5fafe,0xffd9eaf2,12)); currentBox.addView(text("AKTUALNY ETAP",9,0xff6f8495,true)); gap(currentBox,3); operationCurrent=text("Czekam na wykonawcę…",12,INK,false); operationCurrent.setMaxLines(2); operationCurrent.setEllipsize(TextUtils.TruncateAt.END); currentBox.addView(operationCurrent); wrap.addView(currentBox); gap(wrap,7);
        operationMetrics=text(operationMetricsText(operationTarget),10.5f,0xff3e6b7d,false); operationMetrics.setPadding(px(11),px(8),px(11),px(8)); operationMetrics.setBackground(shape(0xffeaf7fc,0,10)); operationMetrics.setMaxLines(2); operationMetrics.setEllipsize(TextUtils.TruncateAt.END); wrap.addView(operationMetrics); gap(wrap,8);
        wrap.addView(text("PRZEBIEG OPERACJI",9,0xff6f8495,true)); gap(wrap,4); operationLog=text("Uruchamiam strażnika…",10.5f,INK,false); operationLog.setGravity(Gravity.TOP|Gravity.START); operationLog.setMaxLines(5); operationLog.setEllipsize(TextUtils.TruncateAt.END); operationLog.setPadding(px(11),px(9),px(11),px(9)); operationLog.setBackground(shape(0xfff8fbfe,0xffe0ecf2,11)); wrap.addView(operationLog,new LinearLayout.LayoutParams(-1,px(83))); gap(wrap,7);
        operationElapsed=text("Czas trwania: 0:00",10.5f,MUTED,false); operationElapsed.setGravity(Gravity.CENTER); wrap.addView(operationElapsed); gap(wrap,8); operationClose=modeButton("Ukryj postęp",false,()->hideOperationProgress()); wrap.addView(operationClose); dialog.setContentView(wrap); operationDialog=dialog; presentSheet(dialog,true); dialog.setCanceledOnTouchOutside(false); dialog.setCancelable(false);
    }
    // -1 puts the ring into its indeterminate "in progress" state
    void operationStep(String stage,String current){if(operationDialog==null)return; if(operationStage!=null)operationStage.setText(stage); if(operationCurrent!=null)operationCurrent.setText(current); if(operationPercent!=null)operationPercent.setText("W TOKU"); if(operationRing!=null)operationRing.setState(-1,BLUE); operationEvent(stage);}
    // keeps the last five distinct events, each stamped with the time
    void operationEvent(String value){if(operationLog==null||value==null||value.isEmpty())return; String last=operationEvents.isEmpty()?"":operationEvents.get(operationEvents.size()-1); if(last.endsWith(value))return; String time=new SimpleDateFormat("HH:mm:ss",Locale.getDefault()).format(new Date()); operationEvents.add(time+"  ·  "+value); while(operationEvents.size()>5)operationEvents.remove(0); StringBuilder b=new StringBuilder(); for(String e:operationEvents){if(b.length()>0)b.append("\n"); b.append(e);} operationLog.setText(b.toString());}
    // polls server state every 3 s while the progress sheet is open and the operation runs
    void scheduleOperationTelemetry(){if(operationDialog==null||!operationBusy)return; monitorWorker.execute(()->{try{JSONObject state=api.request("/v1/state",null); main.post(()->{if(operationDialog!=null&&operationBusy){snapshot=state; if(operationMetrics!=null)operationMetrics.setText(operationMetricsText(operationTarget));}});}catch(Exception ignored){} main.postDelayed(()->scheduleOperationTelemetry(),3000);});}
    /**
     * Clears operationDialog before dismissing, so finishOperationProgress later finds no sheet
     * and shows a separate result dialog; the operation itself keeps running.
     */
    void hideOperationProgress(){if(operationDialog==null)return; operationHidden=true; Dialog d=operationDialog; operationDialog=null; d.dismiss(); main.removeCallbacks(operationTicker); message="Operacja nadal trwa w tle. Strażnik pokaże wynik po zakończeniu."; render();}
    /**
     * Drops every sheet view reference, so later ticks, steps and telemetry updates find nulls and
     * change nothing; a finished file operation on the files screen reloads the folder.
     */
    void closeOperationProgress(){boolean reloadFiles=operationKind.startsWith("file_")&&screen.equals("files"); if(operationDialog!=null){Dialog d=operationDialog; operationDialog=null; d.dismiss();} main.removeCallbacks(operationTicker); operationHidden=false; operationRing=null; operationPercent=null; operationStage=null; operationCount=null; operationCurrent=null; operationMetrics=null; operationElapsed=null; operationLog=null; operationClose=null; message=""; render(); if(reloadFiles)loadFiles();}
    /**
     * Ends an operation. A successful move clears the clipboard. With the sheet hidden or gone,
     * the result appears in a separate dialog; otherwise the sheet shows a full green ring or an
     * empty one, Close replaces Hide, and cancelling is allowed again. Either way a file operation
     * on the files screen reloads the folder and anything else refreshes state, now that
     * operationBusy is false.
     */
    void finishOperationProgress(boolean ok,String summary){boolean fileOperation=operationKind.startsWith("file_"); boolean reloadFiles=fileOperation&&screen.equals("files"); operationBusy=false; main.removeCallbacks(operationTicker); if(ok&&"file_move".equals(operationKind)){clipboardServer=""; clipboardPath=""; clipboardName=""; clipboardMode=""; clipboardEntry=null;} String title=ok?(fileOperation?operationLabel(operationKind)+" zakończona":"updates".equals(operationKind)?"Aktualizacja zakończona":operationLabel(operationKind)+" · zakończono"):"Operacja nie została wykonana"; String stage=ok?"Operacja zakończona pomyślnie":"Operacja zatrzymana z błędem"; String detail=ok?(fileOperation?"Strażnik sprawdził wynik i odświeży katalog.":"Strażnik sprawdził odpowiedź wykonawcy SELNOVIK."):(summary!=null&&!summary.isEmpty()?summary:"Sprawdź stan serwera i uruchom Raport ponownie."); message=ok?(fileOperation?"Operacja zakończona — odświeżam katalog.":"Operacja zakończona — sprawdzam nowy stan serwera."):"Operacja nie została wykonana: "+detail; if(operationDialog==null||operationHidden){operationHidden=false; render(); showOperationResult(title,summary,ok); if(reloadFiles)loadFiles(); else refresh(); return;} operationStep(stage,detail); if(operationRing!=null)operationRing.setState(ok?100:0,ok?GREEN:0xffe84b3c); if(operationPercent!=null)operationPercent.setText(ok?"GOTOWE":"BŁĄD"); if(operationCount!=null)operationCount.setText(ok?"Zatwierdzony zakres został zakończony.":"Zakres nie został zastosowany."); if(operationClose!=null){operationClose.setText("Zamknij"); operationClose.setOnClickListener(v->closeOperationProgress());} operationEvent(ok?(fileOperation?"Katalog odświeżony po wykonaniu.":"Sprawdzanie usług zakończone."):"Odpowiedź wykonawcy wymaga uwagi."); if(operationDialog!=null){operationDialog.setCanceledOnTouchOutside(true); operationDialog.setCancelable(true);} render(); if(reloadFiles)loadFiles(); else refresh();}

    /**
     * Standalone result sheet with a success or failure badge; an empty or null detail shows a
     * default text.
     */
    void showOperationResult(String titleText, String detail, boolean successResult) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = sheetSurface();
        sheetHandle(panel);
        LinearLayout heading = row();
        FrameLayout badge = new FrameLayout(this);
        badge.setBackground(shape(successResult ? 0xFFDDF8EC : 0xFFFFE6E1, 0, 28));
        badge.addView(new Icons(this, successResult ? "check" : "attention",
                successResult ? GREEN : 0xFFE84B3C),
                new FrameLayout.LayoutParams(px(30), px(30), Gravity.CENTER));
        add(heading, badge, 52, 52); space(heading, 12);
        LinearLayout labels = column();
        labels.addView(text(titleText, 19, INK, true)); gap(labels, 4);
        labels.addView(text(successResult ? "SELNOVIK · wykonanie zakończone" : "SELNOVIK · wymaga ponownej analizy",
                10.5f, MUTED, false));
        heading.addView(labels, new LinearLayout.LayoutParams(0, -2, 1)); panel.addView(heading);
        gap(panel, 14);
        TextView info = text(detail == null || detail.isEmpty() ? "Brak dodatkowych informacji." : detail,
                13, INK, false);
        info.setPadding(px(13), px(12), px(13), px(12)); info.setBackground(shape(0xFFF7FBFE, 0xFFD9EAF2, 13));
        panel.addView(info); gap(panel, 14); panel.addView(button("Rozumiem", dialog::dismiss));
        dialog.setContentView(panel); presentSheet(dialog, false);
    }

    /**
     * Guardian summary card: one row per server report, each opening that server's report, while
     * the header and the bottom button open the whole report.
     */
    void guardianPanel() {
        JSONObject guardians = snapshot.optJSONObject("guardians");
        LinearLayout card = column();
        card.setPadding(px(10), px(12), px(10), px(10));
        card.setBackground(gradient(0xFFEAF7FF, 0xFFF8FCFF, 0xFFCFE7F3, 13));
        LinearLayout header = row();
        icon(header, "shield", BLUE, 27);
        space(header, 12);
        LinearLayout heading = column();
        heading.addView(text("Strażnicy VPS", 17, INK, true));
        gap(heading, 3);
        heading.addView(text("Raport dobowy · " + (guardians == null ? "Pierwszy raport po połączeniu" : guardians.optString("report_date", "Raport oczekuje")), 10.5f, MUTED, false));
        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1)); icon(header, "chevron", MUTED, 18);
        header.setOnClickListener(x -> guardianDialog(guardians)); add(card, header, -1, 34); gap(card, 9);
        JSONArray servers = guardians == null ? null : guardians.optJSONArray("servers");
        if (servers == null || servers.length() == 0) {
            TextView placeholder = text(demo ? "Podgląd: strażnicy analizują CPU, RAM, dysk, SSH, usługi i duplikaty." : "Strażnicy przygotowują pierwszy raport z VPS A i VPS B.", 11.5f, MUTED, false);
            padded(placeholder, 10); card.addView(placeholder);
        } else for (int i = 0; i < servers.length(); i++) {
            JSONObject serverReport = servers.optJSONObject(i); if (serverReport == null) continue;
            String severity = serverReport.optString("severity", "info");
            // critical or high severity wins; otherwise status attention gives the middle label,
            // and everything else shows OK.
            String label = "critical".equals(severity) ? "KRYTYCZNY" : "high".equals(severity) ? "WYSOKI" : "attention".equals(serverReport.optString("status")) ? "UWAGA" : "OK";
            LinearLayout serverRow = row(); serverRow.setPadding(px(8), px(6), px(8), px(6)); serverRow.setBackground(shape(Color.WHITE, 0, 10));
            View dot = new View(this); dot.setBackground(shape("critical".equals(severity) ? 0xFFE84B3C : "high".equals(severity) ? AMBER : GREEN, 0, 8));
            add(serverRow, dot, 12, 12); space(serverRow, 8);
            serverRow.addView(text(serverReport.optString("name", "VPS"), 12.5f, INK, true), new LinearLayout.LayoutParams(0, -2, 1));
            serverRow.addView(text(label, 9, "critical".equals(severity) ? 0xFFE84B3C : "high".equals(severity) ? 0xFF8A5A00 : 0xFF218361, true));
            serverRow.setOnClickListener(x -> guardianDialog(serverReport)); add(card, serverRow, -1, 34); if (i < servers.length()-1) gap(card, 5);
        }
        gap(card, 8); card.addView(modeButton("Otwórz raport dobowy", true, () -> guardianDialog(guardians)), new LinearLayout.LayoutParams(-1, -2)); add(page, card, -1, -2);
    }
    /**
     * Finds the guard with id "cleaner" in a server report; null when the report, its guards or
     * that guard is missing.
     */
    JSONObject cleanerGuard(JSONObject serverReport){JSONArray g=serverReport==null?null:serverReport.optJSONArray("guards");if(g==null)return null;for(int i=0;i<g.length();i++){JSONObject o=g.optJSONObject(i);if(o!=null&&"cleaner".equals(o.optString("id")))return o;}return null;}
    /**
     * One cleaner block per server report that has a cleaner guard. safe falls back from
     * safe_reclaim_lower_bound_bytes to safe_reclaim_bytes, potential from potential_reclaim_bytes
     * to estimated_reclaim_bytes, both 0 without data. The potential line appears only when it
     * exceeds safe.
     */
    void cleanerPanel(){JSONObject guardians=snapshot.optJSONObject("guardians");LinearLayout card=column();card.setPadding(px(10),px(12),px(10),px(10));card.setBackground(gradient(0xFFF4F0FF,Color.WHITE,0xFFE1D7F5,13));LinearLayout header=row();icon(header,"disk",0xFF9052EB,27);space(header,12);LinearLayout heading=column();heading.addView(text("Cleaner i diagnoza miejsca",17,INK,true));gap(heading,3);heading.addView(text("Wartości wyliczone z ostatniego skanu · bez stałego celu",10.5f,MUTED,false));header.addView(heading,new LinearLayout.LayoutParams(0,-2,1));add(card,header,-1,34);gap(card,9);JSONArray servers=guardians==null?null:guardians.optJSONArray("servers");if(servers==null||servers.length()==0){TextView placeholder=text(demo?"Po sparowaniu pokażę realne kategorie, pliki tymczasowe, cache i duplikaty.":"Strażnik cleanera przygotowuje analizę…",11.5f,MUTED,false);padded(placeholder,10);card.addView(placeholder);}else for(int i=0;i<servers.length();i++){JSONObject serverReport=servers.optJSONObject(i);JSONObject guard=cleanerGuard(serverReport);if(serverReport==null||guard==null)continue;JSONObject data=guard.optJSONObject("data");long safe=data==null?0:data.optLong("safe_reclaim_lower_bound_bytes",data.optLong("safe_reclaim_bytes",0));long potential=data==null?0:data.optLong("potential_reclaim_bytes",data.optLong("estimated_reclaim_bytes",0));LinearLayout one=column();one.setPadding(px(9),px(8),px(9),px(8));one.setBackground(shape(Color.WHITE,0,11));LinearLayout serverRow=row();View dot=new View(this);dot.setBackground(shape(safe>0?0xFF9052EB:GREEN,0,8));add(serverRow,dot,12,12);space(serverRow,8);serverRow.addView(text(serverReport.optString("name","VPS"),12.5f,INK,true),new LinearLayout.LayoutParams(0,-2,1));one.addView(serverRow);gap(one,5);one.addView(text(safe>0?"Bezpiecznie wyliczono co najmniej "+humanBytes(safe)+" do przejrzenia.":"Brak zmierzonych bezpiecznych kandydatów.",10.5f,INK,false));if(potential>safe){gap(one,3);one.addView(text("Z duplikatami potencjał wynosi do "+humanBytes(potential)+" · wymaga ręcznego wyboru.",9.5f,MUTED,false));}
        gap(one,7);
        if(data!=null) {
            JSONArray cc=data.optJSONArray("cleanup_categories");
            if(cc!=null&&cc.length()>0) {
                StringBuilder sb=new StringBuilder("Kategorie: ");
                // The prefix "Kategorie: " is 11 characters, so a separator is added only from the
                // second category on; two categories give "Kategorie: A 1.0 KB, B 2.0 MB".
                for(int j=0;j<cc.length();j++){JSONObject o=cc.optJSONObject(j);if(o==null)continue;if(sb.length()>11)sb.append(", ");sb.append(o.optString("label",o.optString("category"))).append(" ").append(humanBytes(o.optLong("bytes",0)));}
                one.addView(text(sb.toString(),9.2f,MUTED,false));
                gap(one,6);
            }
        }
        // Live mode gets analyse and clean buttons bound to this report's server_id; demo shows a
        // pairing hint instead.
        if(!demo){LinearLayout actions=row();String sid=serverReport.optString("server_id");actions.addView(modeButton("Analizuj",false,()->runGuardianScan(sid)),new LinearLayout.LayoutParams(0,-2,1));space(actions,6);actions.addView(modeButton("Wyczyść",true,()->prepareDirectAction("disk_cleanup",sid)),new LinearLayout.LayoutParams(0,-2,1));one.addView(actions);}else one.addView(text("Połącz telefon, aby uruchomić skrypt cleanera.",9.5f,MUTED,false));card.addView(one);if(i<servers.length()-1)gap(card,6);}
        gap(card,8);card.addView(text("Nic nie jest usuwane podczas analizy. Czyszczenie, kwarantanna i naprawa wymagają osobnego planu oraz Twojego potwierdzenia.",9.5f,MUTED,false));add(page,card,-1,-2);}
    /**
     * Text report in an alert dialog. A guardians object without a servers array but with guards
     * is handled as a single server report. The text is cut to 12000 characters.
     */
    void guardianDialog(JSONObject guardians) { if (guardians == null) { new AlertDialog.Builder(this).setTitle("Raport dobowy").setMessage(demo ? "Podgląd projektu: raport pojawi się po sparowaniu VPS A i VPS B." : "Raport jeszcze się nie pojawił. Poczekaj na pierwszy skan.").setPositiveButton("Rozumiem", null).show(); return; } StringBuilder b = new StringBuilder(); b.append("Tylko odczyt · raport ").append(guardians.optString("report_date", guardians.optString("checked_at", "—"))).append("\n\n"); JSONArray servers = guardians.optJSONArray("servers"); if (servers == null && guardians.has("guards")) { servers = new JSONArray(); servers.put(guardians); } if (servers != null) for (int i = 0; i < servers.length(); i++) { JSONObject sr = servers.optJSONObject(i); if (sr == null) continue; b.append(sr.optString("name", "VPS")).append(" · ").append(sr.optString("status", "—")).append("\n"); JSONArray guards = sr.optJSONArray("guards"); if (guards != null) for (int j = 0; j < guards.length(); j++) { JSONObject g = guards.optJSONObject(j); if (g != null) b.append("• ").append(g.optString("label", g.optString("id"))).append(": ").append(g.optString("summary", g.optString("status", "—"))).append("\n"); } b.append("\n"); } if (b.length() > 12000) b.setLength(12000); new AlertDialog.Builder(this).setTitle("Raport dobowy strażników").setMessage(b.toString()).setPositiveButton("Rozumiem", null).show(); }

    /**
     * Two fixed cards for servers a and b; the files button opens the filesystem root of that
     * server.
     */
    void servers() { title("Twoje serwery", false); for (String id : new String[]{"a", "b"}) { JSONObject info = server(id); LinearLayout card = column(); card.setBackground(shape(Color.WHITE, 0xFFD7E9F1, 18)); padded(card, 18); card.addView(text(info.optString("name", "VPS " + id.toUpperCase()), 22, INK, true)); gap(card, 8); card.addView(text(info.optString("hostname", demo ? "Dane demonstracyjne" : "Czekam na pomiar"), 13, MUTED, false)); gap(card, 14); card.addView(button("Otwórz pliki VPS " + id.toUpperCase(), () -> { selected = id; rootId = "system"; folder = ""; screen = "files"; loadFiles(); })); gap(card, 10); card.addView(button("Parametry VPS " + id.toUpperCase(), () -> { selected = id; screen = "server"; render(); })); page.addView(card); gap(page, 14); } hint(demo ? "Podgląd projektu. Połącz telefon w zakładce Profil." : "Foldery i pliki pobierane bezpośrednio z wybranego serwera."); }

    /**
     * Details of the selected server: seven metric texts, or dashes when metrics is missing.
     */
    void details() { JSONObject info = server(selected); title(info.optString("name", "VPS"), true); LinearLayout card = column(); card.setBackground(shape(Color.WHITE, 0xFFD7E9F1, 16)); padded(card, 18); card.addView(text(info.optString("hostname", "Serwer"), 17, INK, true)); gap(card, 14); JSONObject metrics = info.optJSONObject("metrics"); String[] keys = {"cpu", "memory", "disk", "disk_free", "uptime", "cores", "load"}; String[] names = {"CPU", "RAM", "Dysk /", "Wolne miejsce", "Czas działania", "Procesor", "Obciążenie 1/5/15 min"}; for (int i = 0; i < names.length; i++) { card.addView(text(names[i], 12, MUTED, false)); gap(card, 5); card.addView(text(metrics == null ? "—" : metrics.optString(keys[i], "—"), 16, INK, true)); gap(card, 14); } page.addView(card); gap(page, 18); page.addView(button("Pliki i foldery", () -> { rootId = "system"; folder = ""; screen = "files"; loadFiles(); })); gap(page, 14); page.addView(button("Odśwież pomiar", () -> { if (demo) Toast.makeText(this, "To dane podglądowe — połącz telefon w Profilu.", Toast.LENGTH_LONG).show(); else refresh(); })); if (!message.isEmpty()) hint(message); hint("Cały system plików · tylko odczyt"); }

    void loadFiles() { loadFiles(false); }
    /**
     * Loads one directory page. A fresh load resets entries, offset and cursor; more=true appends
     * and restores the scroll position, read before render() replaces the scroll view. Replies to
     * a superseded request, or after leaving files, are ignored; errors show only while still
     * current. Demo returns fixed lists: roots while rootId is empty, otherwise a small folder.
     */
    void loadFiles(boolean more) { int restoreY=more?scroll.getScrollY():0; file = null; if (!more) { entries = new JSONArray(); nextDirectory=-1; nextCursor=""; } message = "Wczytuję katalog…"; render(); requestVersion++; int version = requestVersion; if (demo) { try { entries = rootId.isEmpty() ? new JSONArray("[{\"id\":\"projects\",\"name\":\"Projekty\",\"kind\":\"root\"},{\"id\":\"team\",\"name\":\"Dokumentacja\",\"kind\":\"root\"}]") : new JSONArray("[{\"name\":\"app\",\"path\":\"app\",\"kind\":\"directory\"},{\"name\":\"docs\",\"path\":\"docs\",\"kind\":\"directory\"},{\"name\":\"README.md\",\"path\":\"README.md\",\"kind\":\"file\"}]"); } catch (Exception ignored) {} message = "Przykładowe pliki — tryb podglądu"; render(); return; } String path = "/v1/tree?server=" + Api.q(selected) + "&root=system&path=" + Api.q(folder) + (more ? "&offset="+nextDirectory+"&cursor="+Api.q(nextCursor) : ""); worker.execute(() -> { try { JSONObject response = api.request(path, null); main.post(() -> { if (version != requestVersion || !screen.equals("files")) return; JSONArray show = response.optJSONArray("entries"); if(!more) entries=new JSONArray(); if (show != null) for (int i=0;i<show.length();i++) entries.put(show.opt(i)); nextDirectory=response.isNull("next_offset")?-1:response.optLong("next_offset",-1); nextCursor=response.optString("next_cursor",""); message = "Odczytano z serwera · " + entries.length() + " elementów"; render(); if (more) scroll.post(() -> scroll.scrollTo(0, restoreY)); }); } catch (Exception error) { main.post(() -> { if (version == requestVersion) { message = error.getMessage() != null ? error.getMessage() : error.toString(); render(); } }); } }); }
    /**
     * Binary units with one decimal: 1536 gives "1.5 KB" and 1023 gives "1023 B"; Locale.US keeps
     * the decimal separator a dot.
     */
    String bytes(long value) { return humanBytes(value); } String humanBytes(long value) { if (value < 1024) return value + " B"; if (value < 1048576) return String.format(Locale.US, "%.1f KB", value / 1024D); if (value < 1073741824) return String.format(Locale.US, "%.1f MB", value / 1048576D); return String.format(Locale.US, "%.1f GB", value / 1073741824D); }

    /**
     * Leading and trailing slashes are stripped, so "/var/log/" becomes "var/log". The file button
     * opens the path and sets folder to its parent, so back from the reader lands there:
     * "/etc/os-release" gives folder "etc".
     */
    void jump() { EditText input = new EditText(this); input.setSingleLine(true); input.setText("/" + folder); input.setHint("/var/log lub /etc/os-release"); new AlertDialog.Builder(this).setTitle("Przejdź do ścieżki").setView(input).setPositiveButton("Katalog", (d, w) -> { folder = input.getText().toString().trim().replaceAll("^/+|/+$", ""); rootId = "system"; loadFiles(); }).setNeutralButton("Plik", (d, w) -> { String p = input.getText().toString().trim().replaceAll("^/+|/+$", ""); int s = p.lastIndexOf('/'); folder = s >= 0 ? p.substring(0,s) : ""; rootId = "system"; openFile(p); }).setNegativeButton("Anuluj", null).show(); }

    /**
     * Columns from the width in dp: 411 dp gives 2, 600 or more gives 3, 900 or more gives 4.
     */
    int fileColumns() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float width = metrics.widthPixels / metrics.density;
        if (width >= 900) return 4;
        return width >= 600 ? 3 : 2;
    }

    /**
     * org.json's isNull is also true for a missing key, so only entries with a non-null link get
     * the arrow mark.
     */
    String entryMeta(JSONObject entry, boolean folderEntry) {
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

    /**
     * Paths in entries may lack the leading slash; an empty path becomes "/".
     */
    String absoluteEntryPath(JSONObject entry) {
        String path = entry == null ? "" : entry.optString("path", "");
        if (path.startsWith("/")) return path;
        return path.isEmpty() ? "/" : "/" + path;
    }

    String absoluteFolderPath(String path) {
        if (path == null || path.isEmpty()) return "/";
        return path.startsWith("/") ? path : "/" + path;
    }

    /**
     * Normalises a typed destination: trims it, adds a leading slash and strips trailing ones
     * while keeping "/". " var/log/ " becomes "/var/log", blank input becomes "/".
     */
    String relativePathInput(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return "/";
        if (!value.startsWith("/")) value = "/" + value;
        if (value.length() > 1) while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    boolean entryIsLink(JSONObject entry) {
        return entry != null && !entry.isNull("link");
    }

    // Paths that file actions from this menu must never change.
    boolean protectedFilePath(String path) {
        // A null path counts as protected.
        if (path == null) return true;
        String[] protectedPaths = {
            "/etc/selnovik", "/run/credentials", "/srv/selnovik-agent", "/srv/selnovik-manager",
            "/srv/spectra/projects/SELNOVIK/.runtime", "/srv/spectra/projects/SELNOVIK/.signing",
            "/var/lib/selnovik-inventory", "/root/.ssh", "/root/.gnupg",
            "/boot", "/bin", "/sbin", "/lib", "/lib64", "/usr", "/etc",
            "/var/lib/dpkg", "/var/lib/apt", "/proc", "/sys", "/dev", "/run"
        };
        // An exact match or a child path; the added slash keeps "/etcetera" from matching "/etc",
        // while "/etc/ssh" matches.
        for (String protectedPath : protectedPaths) {
            if (path.equals(protectedPath) || path.startsWith(protectedPath + "/")) return true;
        }
        return false;
    }

    /**
     * A tap opens the entry; a long press shows the action sheet and consumes the event.
     */
    void bindFileEntry(View target, JSONObject entry) {
        target.setOnClickListener(v -> openEntry(entry));
        target.setOnLongClickListener(v -> { showFileActionSheet(entry); return true; });
    }

    /**
     * Disabled rows are greyed out and get no click listener; a red accent also colours the title
     * red.
     */
    void fileActionRow(LinearLayout parent, String iconName, String title, String subtitle, int accent, boolean enabled, Runnable action) {
        LinearLayout actionRow = row();
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionRow.setPadding(px(9), px(8), px(9), px(8));
        actionRow.setBackground(shape(enabled ? Color.WHITE : 0xFFF1F5F8, 0xFFDDEAF1, 12));
        FrameLayout badge = new FrameLayout(this);
        badge.setBackground(shape(enabled ? 0xFFE6F4FF : 0xFFE5EBEF, 0, 23));
        badge.addView(new Icons(this, iconName, enabled ? accent : 0xFF9EABB7), new FrameLayout.LayoutParams(px(28), px(28), Gravity.CENTER));
        actionRow.addView(badge, new LinearLayout.LayoutParams(px(42), px(42)));
        space(actionRow, 9);
        LinearLayout labels = column();
        labels.addView(text(title, 12.5f, enabled ? (accent == 0xFFE84B3C ? 0xFFE84B3C : INK) : 0xFF8B9AA8, true));
        if (subtitle != null && !subtitle.isEmpty()) {
            gap(labels, 3);
            TextView sub = text(subtitle, 9.5f, MUTED, false);
            sub.setMaxLines(2);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(sub);
        }
        actionRow.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        icon(actionRow, "chevron", enabled ? accent : 0xFF9EABB7, 16);
        actionRow.setEnabled(enabled);
        actionRow.setAlpha(enabled ? 1f : 0.55f);
        if (enabled) actionRow.setOnClickListener(v -> action.run());
        parent.addView(actionRow);
        gap(parent, 6);
    }

    /**
     * Stores the paste source. The entry is re-parsed from its text, giving a separate object; if
     * parsing fails the same object is kept.
     */
    void rememberClipboard(JSONObject entry, String mode) {
        clipboardServer = selected;
        clipboardPath = absoluteEntryPath(entry);
        clipboardName = entry.optString("name", new File(clipboardPath).getName());
        clipboardMode = mode;
        try { clipboardEntry = new JSONObject(entry.toString()); }
        catch (Exception error) { clipboardEntry = entry; }
        message = ("move".equals(mode) ? "Przygotowano do przeniesienia: " : "Skopiowano: ") + clipboardName;
        render();
        Toast.makeText(this, "Schowek SELNOVIK: " + clipboardName, Toast.LENGTH_SHORT).show();
    }

    /**
     * Read-only properties sheet; size shows a dash for zero or missing bytes, and the
     * modification and link rows appear only when those values exist.
     */
    void showFileProperties(JSONObject entry) {
        Dialog propertyDialog = new Dialog(this);
        propertyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = sheetSurface();
        sheetHandle(panel);
        LinearLayout header = row(); icon(header, "info", BLUE, 29); space(header, 10);
        LinearLayout labels = column(); labels.addView(text("Właściwości", 19, INK, true)); gap(labels, 3);
        labels.addView(text(sheetTargetLabel(selected) + " · tylko odczyt", 10.5f, MUTED, false));
        header.addView(labels, new LinearLayout.LayoutParams(0, -2, 1)); panel.addView(header); gap(panel, 12);
        offerFact(panel, "Nazwa", entry.optString("name", "—"));
        offerFact(panel, "Typ", "directory".equals(entry.optString("kind")) ? "Folder" : "Plik");
        offerFact(panel, "Ścieżka", absoluteEntryPath(entry));
        offerFact(panel, "Rozmiar", entry.optLong("bytes", 0) > 0 ? humanBytes(entry.optLong("bytes")) : "—");
        offerFact(panel, "Uprawnienia", entry.optString("permissions", "—"));
        if (!entry.isNull("modified_at")) offerFact(panel, "Zmodyfikowano", entry.optString("modified_at"));
        if (entryIsLink(entry)) offerFact(panel, "Dowiązanie", entry.optString("link"));
        panel.addView(button("Zamknij", propertyDialog::dismiss)); propertyDialog.setContentView(panel); presentSheet(propertyDialog, false);
    }

    /**
     * Any other kind, file_delete included, gets the delete wording; fileActionButton below
     * follows the same rule.
     */
    String fileActionTitle(String kind) {
        if ("file_copy".equals(kind)) return "Kopiowanie";
        if ("file_move".equals(kind)) return "Przenoszenie";
        if ("file_rename".equals(kind)) return "Zmiana nazwy";
        return "Usuwanie";
    }

    String fileActionButton(String kind) {
        if ("file_copy".equals(kind)) return "Kopiuj";
        if ("file_move".equals(kind)) return "Przenieś";
        if ("file_rename".equals(kind)) return "Zmień nazwę";
        return "Tak, usuń";
    }

    /**
     * Action sheet for a long-pressed entry; kinds other than file and directory return at once.
     * Changing actions require a mutable entry: not a link, not protected and not the root.
     */
    void showFileActionSheet(JSONObject entry) {
        if (entry == null || (!"file".equals(entry.optString("kind")) && !"directory".equals(entry.optString("kind")))) return;
        boolean linkEntry = entryIsLink(entry);
        boolean directoryEntry = "directory".equals(entry.optString("kind"));
        String entryPath = absoluteEntryPath(entry);
        // Paste target: a long-pressed folder receives the item inside itself; for a file it is
        // the folder being browsed.
        String currentFolder = directoryEntry ? entryPath : absoluteFolderPath(folder);
        boolean protectedPath = protectedFilePath(entryPath);
        boolean mutable = !linkEntry && !protectedPath && !entryPath.equals("/");
        Dialog actionDialog = new Dialog(this);
        actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = sheetSurface();
        sheetHandle(panel);
        LinearLayout header = row();
        icon(header, directoryEntry ? "folder" : "file", BLUE, 30);
        space(header, 10);
        LinearLayout labels = column();
        labels.addView(text(entry.optString("name", entryPath), 18, INK, true));
        gap(labels, 3);
        TextView pathLabel = text(sheetTargetLabel(selected) + " · " + (directoryEntry ? "folder" : "plik") + "\n" + entryPath, 10.5f, MUTED, false);
        pathLabel.setMaxLines(3);
        pathLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        labels.addView(pathLabel);
        header.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = text("×", 27, INK, false);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> actionDialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(px(34), px(34)));
        panel.addView(header);
        gap(panel, 11);
        fileActionRow(panel, "copy", "Kopiuj", "Zapamiętaj element w schowku SELNOVIK", BLUE, mutable, () -> {
            actionDialog.dismiss();
            rememberClipboard(entry, "copy");
        });
        fileActionRow(panel, "move", "Przenieś", "Wybierz katalog docelowy", BLUE, mutable, () -> {
            actionDialog.dismiss();
            chooseFileDestination(entry, "file_move");
        });
        // Paste needs a stored path from the same server and a mutable long-pressed entry.
        boolean pasteReady = !clipboardPath.isEmpty() && selected.equals(clipboardServer) && mutable;
        String pasteHint = pasteReady ? "Schowek: " + clipboardName : "Schowek jest pusty albo dotyczy innego VPS";
        fileActionRow(panel, "paste", "Wklej tutaj", pasteHint, BLUE, pasteReady, () -> {
            actionDialog.dismiss();
            String kind = "move".equals(clipboardMode) ? "file_move" : "file_copy";
            // The stored entry is the source; the long-pressed entry is used only when no stored
            // copy exists.
            prepareFileAction(kind, clipboardEntry != null ? clipboardEntry : entry, currentFolder, null);
        });
        fileActionRow(panel, "rename", "Zmień nazwę", "Pozostaw element w tym samym katalogu", BLUE, mutable, () -> {
            actionDialog.dismiss();
            renameFileDialog(entry);
        });
        fileActionRow(panel, "info", "Właściwości", "Rozmiar, uprawnienia i dokładna ścieżka", BLUE, true, () -> {
            actionDialog.dismiss();
            showFileProperties(entry);
        });
        fileActionRow(panel, "trash", "Usuń", "Operacja trwała · wymaga osobnego potwierdzenia", 0xFFE84B3C, mutable, () -> {
            actionDialog.dismiss();
            prepareFileAction("file_delete", entry, null, null);
        });
        TextView safety = text(linkEntry ? "Dowiązania są chronione przed zmianą w tym menu." : protectedPath ? "Ten katalog systemowy jest chroniony przez SELNOVIK." : "Zmiany na serwerze wymagają potwierdzenia dokładnego zakresu.", 10.5f, 0xFF3E6B7D, false);
        safety.setPadding(px(11), px(9), px(11), px(9));
        safety.setBackground(shape(0xFFEAF7FC, 0, 11));
        panel.addView(safety);
        gap(panel, 10);
        panel.addView(modeButton("Anuluj", false, actionDialog::dismiss));
        actionDialog.setContentView(panel);
        presentSheet(actionDialog, true);
    }

    /**
     * Destination prompt prefilled with the current folder; the typed path is normalised before
     * preparing.
     */
    void chooseFileDestination(JSONObject entry, String kind) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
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

    /**
     * Rename prompt with the current name selected; the new name is trimmed and otherwise sent as
     * typed.
     */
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

    /**
     * Prepare payload for one file action on the selected server. The entry's name and kind are
     * always sent; size, modification time and permissions only when present and not null;
     * destination and new_name only when given.
     */
    JSONObject fileActionRequest(String kind, JSONObject entry, String destination, String newName) throws Exception {
        JSONObject payload = new JSONObject()
            .put("kind", kind)
            .put("servers", new JSONArray().put(selected))
            .put("source", absoluteEntryPath(entry));
        payload.put("item_name", entry.optString("name"));
        payload.put("item_kind", entry.optString("kind"));
        if (entry.has("bytes") && !entry.isNull("bytes")) payload.put("item_bytes", entry.optLong("bytes"));
        if (entry.has("modified_at") && !entry.isNull("modified_at")) payload.put("item_modified_at", entry.optString("modified_at"));
        if (entry.has("permissions") && !entry.isNull("permissions")) payload.put("item_permissions", entry.optString("permissions"));
        if (destination != null) payload.put("destination", destination);
        if (newName != null) payload.put("new_name", newName);
        return payload;
    }

    /**
     * Sends the prepare request in the background. It takes a new requestVersion, so a reply that
     * arrives after navigating away is dropped.
     */
    void prepareFileAction(String kind, JSONObject entry, String destination, String newName) {
        if (demo) {
            new AlertDialog.Builder(this)
                .setTitle(fileActionTitle(kind))
                .setMessage("Po sparowaniu SELNOVIK pokaże dokładny zakres i poprosi o potwierdzenie przed zmianą.")
                .setPositiveButton("Rozumiem", null)
                .show();
            return;
        }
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

    /**
     * Confirmation sheet for a prepared file action, listing server, source, optional destination
     * and new name, scope and risk. Approve runs executeDirectOffer and is enabled only when
     * can_execute is true.
     */
    void showFileActionOffer(JSONObject offer) {
        if (offer == null) { Toast.makeText(this, "Strażnik nie zwrócił planu operacji.", Toast.LENGTH_LONG).show(); return; }
        String kind = offer.optString("kind");
        boolean deletion = "file_delete".equals(kind);
        Dialog modal = new Dialog(this);
        modal.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = sheetSurface();
        sheetHandle(panel);
        LinearLayout header = row();
        icon(header, deletion ? "trash" : "file", deletion ? 0xFFE84B3C : BLUE, 30);
        space(header, 10);
        LinearLayout labels = column();
        labels.addView(text(fileActionTitle(kind) + " · " + offer.optString("item_name", "element"), 19, INK, true));
        gap(labels, 3);
        labels.addView(text("Strażnik SELNOVIK · wymaga Twojej zgody", 10.5f, MUTED, false));
        header.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        panel.addView(header);
        gap(panel, 11);
        offerFact(panel, "Serwer", offerTargetLabel(offer));
        offerFact(panel, "Źródło", offer.optString("source_path", "—"));
        if (!offer.isNull("destination_path") && offer.optString("destination_path", "").length() > 0) offerFact(panel, "Katalog docelowy", offer.optString("destination_path"));
        if (!offer.isNull("new_name") && offer.optString("new_name", "").length() > 0) offerFact(panel, "Nowa nazwa", offer.optString("new_name"));
        offerFact(panel, "Zakres", offer.optString("scope", "—"));
        offerFact(panel, "Ryzyko", offer.optString("risk", "—"));
        TextView warning = text(deletion ? "Usunięcie jest trwałe. SELNOVIK nie ma kosza dla tej operacji." : "Nic nie zostanie zmienione ani nadpisane bez Twojego potwierdzenia.", 10.5f, deletion ? 0xFF8A4D00 : 0xFF3E6B7D, false);
        warning.setPadding(px(12), px(10), px(12), px(10));
        warning.setBackground(shape(deletion ? 0xFFFFF1D9 : 0xFFEAF7FC, 0, 11));
        panel.addView(warning);
        gap(panel, 12);
        LinearLayout actions = row();
        // Declining also cancels the prepared offer on the server.
        actions.addView(modeButton(deletion ? "Nie, anuluj" : "Anuluj", false, () -> cancelPreparedOffer(offer, modal)), new LinearLayout.LayoutParams(0, -2, 1));
        space(actions, 6);
        TextView approve = modeButton(fileActionButton(kind), true, () -> { modal.dismiss(); executeDirectOffer(offer); });
        approve.setEnabled(offer.optBoolean("can_execute", false));
        approve.setAlpha(approve.isEnabled() ? 1f : .45f);
        actions.addView(approve, new LinearLayout.LayoutParams(0, -2, 1));
        panel.addView(actions);
        modal.setContentView(panel);
        presentSheet(modal, true);
    }

    /**
     * Fire-and-forget cancel: the sheet closes at once, offers without an id skip the request, and
     * request errors are ignored.
     */
    void cancelPreparedOffer(JSONObject offer, Dialog modal) {
        modal.dismiss();
        if (demo) return;
        String id = offer == null ? "" : offer.optString("id", "");
        if (id.isEmpty()) return;
        worker.execute(() -> {
            try { api.request("/v1/action/cancel", new JSONObject().put("id", id)); } catch (Exception ignored) {}
        });
    }

    /**
     * One row per listing entry, skipping nulls; name and metadata stay on one line each with an
     * ellipsis.
     */
    void renderFileList() {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) continue;
            boolean directory = "directory".equals(entry.optString("kind"));
            LinearLayout row = row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            padded(row, 6);
            row.setBackground(shape(Color.WHITE, 0xFFE2EDF2, 10));
            icon(row, directory ? "folder" : "file", BLUE, 20);
            space(row, 8);
            LinearLayout textGroup = column();
            TextView label = text(entry.optString("name"), 11.5F, INK, true);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            textGroup.addView(label);
            gap(textGroup, 2);
            TextView meta = text(entryMeta(entry, directory), 8.2F, MUTED, false);
            meta.setSingleLine(true);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            textGroup.addView(meta);
            row.addView(textGroup, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            icon(row, "chevron", MUTED, 15);
            row.setContentDescription("Otwórz " + entry.optString("name") + " · przytrzymaj, aby zobaczyć operacje");
            bindFileEntry(row, entry);
            add(page, row, ViewGroup.LayoutParams.MATCH_PARENT, 36);
            gap(page, 4);
        }
    }

    /**
     * Lays entries out in rows of fileColumns() cells of weight 1. index counts only non-null
     * entries, so with 3 columns entries 0-2 share a row and entry 3 opens a new row after a
     * 5-point gap; every cell after the first in a row gets a 5-point left margin.
     */
    void fileGrid() {
        int columns = fileColumns();
        LinearLayout currentRow = null;
        int index = 0;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) continue;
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
            cell.setBackground(shape(Color.WHITE, 0xFFD6E5EC, 12));
            icon(cell, directory ? "folder" : "file", BLUE, 28);
            gap(cell, 5);
            TextView label = text(entry.optString("name"), 10.5F, INK, true);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(false);
            label.setMaxLines(Integer.MAX_VALUE);
            label.setEllipsize(null);
            label.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            cell.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            gap(cell, 4);
            TextView meta = text(entryMeta(entry, directory), 8.2F, MUTED, false);
            meta.setGravity(Gravity.CENTER);
            meta.setSingleLine(false);
            meta.setMaxLines(2);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            cell.addView(meta, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.setContentDescription("Otwórz " + entry.optString("name") + " · " + entryMeta(entry, directory) + " · przytrzymaj, aby zobaczyć operacje");
            bindFileEntry(cell, entry);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (index % columns != 0) params.leftMargin = px(5);
            currentRow.addView(cell, params);
            index++;
        }
    }

    /**
     * File browser: a path bar that opens the jump prompt, path and refresh buttons, a list or
     * grid toggle, the parent button, and load-more buttons above and below the entries while
     * another page exists.
     */
    void files() {
        title("Pliki · VPS " + selected.toUpperCase(), true);
        TextView currentPath = text("/" + folder, 12, 0xFF466778, false);
        padded(currentPath, 10);
        currentPath.setBackground(shape(0xFFE6F4FB, 0, 12));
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
                // Drops the last path segment: "var/log" becomes "var", and "var" becomes the
                // root.
                int slash = folder.lastIndexOf('/');
                folder = slash < 0 ? "" : folder.substring(0, slash);
                loadFiles();
            }));
            gap(page, 9);
        }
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

    /**
     * Opening a new file clears the chunk history.
     */
    void openFile(String path) { filePages.clear(); loadFile(path, 0); }

    /**
     * Opens the reader at an offset. The request takes a new requestVersion, and its reply is
     * shown only while still current and on the reader screen; nextFile becomes -1 when
     * next_offset is null or missing.
     */
    void loadFile(String path, long offset) {
        filePath = path; fileOffset = offset;
        final int request = ++requestVersion;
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
            } catch (Exception e) { main.post(() -> { if (request == requestVersion) { message = e.getMessage() != null ? e.getMessage() : e.toString(); render(); } }); }
        });
    }

    /**
     * Without a loaded file only the message and a retry for the same path and offset are shown.
     * The encoding "hex" marks binary content.
     */
    void reader() {
        title("Podgląd pliku", true);
        if (file == null) { hint(message); page.addView(button("Spróbuj ponownie", () -> loadFile(filePath, fileOffset))); return; }
        TextView path = text(file.optString("absolute_path", file.optString("path")), 12, BLUE, true);
        page.addView(path);
        hint(bytes(file.optLong("bytes")) + " · " + ("hex".equals(file.optString("encoding")) ? "Plik binarny · widok HEX" : "Tekst") + " · odczyt od " + bytes(fileOffset));
        readerNavigation();
        gap(page, 12);
        TextView content = text(file.optString("content").isEmpty() ? "(pusty plik)" : file.optString("content"), 12, INK, false);
        content.setTypeface(Typeface.MONOSPACE);
        content.setTextIsSelectable(true);
        padded(content, 14);
        content.setBackground(shape(Color.WHITE, 0xFFD7E9F1, 14));
        page.addView(content);
        gap(page, 12);
        readerNavigation();
        hint("Tylko odczyt · zawartość pobrana bezpośrednio z serwera");
    }

    /**
     * Previous pops the last saved offset; Next first pushes the current one. Reading chunks at 0,
     * 4096 and 8192 leaves the stack [4096, 0], so Previous returns to 4096. At the end of the
     * file Next turns into a reload from the start.
     */
    void readerNavigation() {
        LinearLayout row = row();
        if (!filePages.isEmpty()) {
            row.addView(button("Poprzedni fragment", () -> loadFile(filePath, filePages.pop())), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            space(row, 8);
        }
        if (nextFile >= 0) {
            row.addView(button("Następny fragment", () -> { filePages.push(fileOffset); loadFile(filePath, nextFile); }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else {
            row.addView(button("Odśwież plik", () -> openFile(filePath)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        page.addView(row);
    }

    /**
     * Events are drawn from the last array element to the first. A reply is applied only while
     * current and on history; errors only while on history.
     */
    void history() {
        title("Historia", false);
        if (demo) { hint("Historia będzie zapisywana po połączeniu telefonu. Podgląd projektu nie tworzy zdarzeń serwera."); return; }
        hint("Zmiany stanu serwerów zarejestrowane przez SELNOVIK.");
        final int request = ++requestVersion;
        worker.execute(() -> { try { JSONArray events = api.request("/v1/history", null).optJSONArray("events"); main.post(() -> { if (request != requestVersion || !screen.equals("history")) return; if (events == null || events.length() == 0) hint("Brak zarejestrowanych zmian."); else for (int i = events.length() - 1; i >= 0; i--) { JSONObject item = events.optJSONObject(i); if (item != null) { TextView event = text(item.optString("title") + "\n" + item.optString("at"), 14, INK, false); padded(event, 16); event.setBackground(shape(Color.WHITE, 0xFFE0EAF0, 14)); page.addView(event); gap(page, 10); } } }); } catch (Exception e) { main.post(() -> { if (screen.equals("history")) hint(e.getMessage()); }); } });
    }

    /**
     * Removes leading slashes, turning an inventory path into the relative form the file browser
     * keeps in folder.
     */
    String inventoryRelative(String absolutePath) {
        return absolutePath == null ? "" : absolutePath.replaceFirst("^/+", "");
    }

    /**
     * Opens an inventory folder in the file browser of the given server; an empty path does
     * nothing.
     */
    void openInventoryDirectory(String server, String absolutePath) {
        if (absolutePath == null || absolutePath.isEmpty()) return;
        selected = server;
        rootId = "system";
        folder = inventoryRelative(absolutePath);
        screen = "files";
        loadFiles();
    }

    void loadAgentMap() { loadAgentMap(false); }

    /**
     * One map request at a time. refresh=true asks the server to start a new scan and shows a
     * status message first.
     */
    void loadAgentMap(final boolean refresh) {
        if (demo || agentMapLoading) return;
        agentMapLoading = true;
        final int request = ++mapRequest;
        if (refresh) { message = "Uruchamiam pełny skan…"; render(); }
        worker.execute(() -> {
            try {
                JSONObject response = api.request("/v1/agent-map" + (refresh ? "?refresh=1" : ""), null);
                main.post(() -> {
                    // Only the newest map request is applied. The map is stored even after the
                    // user left the agents screen, but it is redrawn only there, keeping the
                    // scroll position.
                    if (request != mapRequest) return;
                    agentMapLoading = false;
                    agentMap = response;
                    if (!screen.equals("agents")) return;
                    message = "";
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

    /**
     * True while the agents or projects scan reports status running.
     */
    boolean mapRunning() {
        if (agentMap == null) return false;
        for (String section : new String[]{"agents", "projects"}) {
            JSONObject item = agentMap.optJSONObject(section);
            JSONObject scan = item == null ? null : item.optJSONObject("scan");
            if (scan != null && "running".equals(scan.optString("status"))) return true;
        }
        return false;
    }

    /**
     * Text for a scan status; unknown statuses read as waiting for data.
     */
    String scanLabel(JSONObject section) {
        JSONObject scan = section == null ? null : section.optJSONObject("scan");
        if (scan == null) return "Brak odczytu";
        String status = scan.optString("status");
        if (status.equals("running")) return "Skan trwa · " + scan.optLong("scanned_entries") + " pozycji · " + scan.optInt("scopes_done") + "/" + scan.optInt("scopes_total") + " zakresów";
        if (status.equals("complete")) return "Skan zakończony · wszystkie zakresy odczytane";
        if (status.equals("partial")) return "Skan zakończony · " + scan.optInt("error_count") + " problemów do sprawdzenia";
        if (status.equals("failed") || status.equals("interrupted")) return "Skan przerwany · " + scan.optString("error", "sprawdź raport");
        return "Oczekiwanie na dane";
    }

    LinearLayout inventoryCard(String name, String caption, String vectorIcon, int accent) {
        LinearLayout card = column();
        padded(card, 12);
        card.setBackground(gradient(0xFFF4FBFF, Color.WHITE, 0xFFD4E7F1, 15));
        LinearLayout top = row();
        icon(top, vectorIcon, accent, 28);
        space(top, 10);
        LinearLayout texts = column();
        texts.addView(text(name, 17, INK, true));
        gap(texts, 4);
        texts.addView(text(caption, 10.5F, MUTED, false));
        top.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(top);
        gap(card, 10);
        return card;
    }

    String sourceStats(JSONObject source) {
        return source.optLong("files") + " plików · " + source.optLong("links") + " dowiązań · " + bytes(source.optLong("bytes"));
    }

    /**
     * One row per source, each with a button opening the inventory filtered to its owner and id.
     */
    void sourceRows(LinearLayout parent, final String server, JSONArray sources) {
        if (sources == null) return;
        for (int i = 0; i < sources.length(); i++) {
            final JSONObject source = sources.optJSONObject(i);
            if (source == null) continue;
            LinearLayout row = column();
            padded(row, 9);
            row.setBackground(shape(0xFFF7FAFD, 0xFFE1ECF2, 10));
            row.addView(text(source.optString("name"), 11.5F, INK, true));
            gap(row, 3);
            TextView path = text(source.optString("path"), 9.4F, BLUE, false);
            path.setTextIsSelectable(true);
            row.addView(path);
            gap(row, 3);
            String status = source.optString("status");
            // Note priority: pending, then running, then any read error count.
            String note = status.equals("pending") ? " · oczekuje" : status.equals("running") ? " · skan trwa" : source.optInt("errors") > 0 ? " · uwaga" : "";
            row.addView(text(sourceStats(source) + note, 9.2F, MUTED, false));
            gap(row, 5);
            row.addView(modeButton("Pokaż pliki i treść", false, () -> openInventory(server, source.optString("owner"), source.optString("id"), source.optString("name"), false, false)));
            parent.addView(row);
            gap(parent, 6);
        }
    }

    /**
     * Inventory button for an owner, plus an open-folder button only when a path is known.
     */
    void inventoryActions(LinearLayout parent, final String server, final String owner, final String title, String absolutePath) {
        LinearLayout actions = row();
        actions.addView(modeButton("Lista plików i treść", true, () -> openInventory(server, owner, "", title, false, false)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (absolutePath != null && !absolutePath.isEmpty()) {
            space(actions, 6);
            actions.addView(modeButton("Otwórz folder", false, () -> openInventoryDirectory(server, absolutePath)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        parent.addView(actions);
    }

    /**
     * Engine card for server a; nothing is drawn when the section has no engine.
     */
    void engineCard(JSONObject section) {
        JSONObject engine = section == null ? null : section.optJSONObject("engine");
        if (engine == null) return;
        LinearLayout card = inventoryCard("Lumenforge", "Główny silnik agentów · VPS A", "server", BLUE);
        card.addView(text("Tożsamości, wspólna pamięć, zasady, skrypty i archiwa", 11, INK, false));
        gap(card, 7);
        card.addView(text(sourceStats(engine), 10.5F, MUTED, false));
        gap(card, 8);
        sourceRows(card, "a", engine.optJSONArray("sources"));
        inventoryActions(card, "a", "engine", "Lumenforge", engine.optString("path"));
        page.addView(card);
        gap(page, 12);
    }

    /**
     * File and folder counts for one bucket; a dash when the agent, buckets or bucket is missing.
     */
    String bucketValue(JSONObject agent, String key) {
        JSONObject buckets = agent == null ? null : agent.optJSONObject("buckets");
        JSONObject bucket = buckets == null ? null : buckets.optJSONObject(key);
        if (bucket == null) return "—";
        return bucket.optLong("files") + " plików · " + bucket.optLong("directories") + " folderów";
    }

    /**
     * Four buttons; the empty key lists all of the agent's files, and only that first button is
     * drawn active.
     */
    void agentBucketButtons(LinearLayout parent, final String server, final JSONObject agent) {
        final String owner = agent.optString("owner");
        final String agentName = agent.optString("name");
        LinearLayout row = row();
        String[] bucketKeys = {"", "core", "work", "review"};
        String[] bucketLabels = {"Pliki agenta", "Bazowe", "Robocze", "Do przeglądu"};
        for (int i = 0; i < bucketKeys.length; i++) {
            if (i > 0) space(row, 4);
            final String bucketKey = bucketKeys[i];
            final String bucketLabel = bucketLabels[i];
            row.addView(modeButton(bucketLabel, i == 0, new AgentBucketRunnable(this, server, owner, agentName, bucketKey, bucketLabel)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        parent.addView(row);
    }

    /**
     * An empty bucket key titles the list with the all label instead of a bucket name.
     */
    void openAgentBucket(String server, String owner, String agentName, String bucketKey, String bucketLabel) {
        openInventory(server, owner, "", agentName + " · " + (bucketKey.isEmpty() ? "wszystkie" : bucketLabel), false, false, bucketKey);
    }

    /**
     * One card per agent: counts, three bucket pills, sources and bucket buttons; on server a an
     * extra button opens the shared engine files.
     */
    void agentCards(JSONObject scope, String server) {
        JSONArray agents = scope == null ? null : scope.optJSONArray("agents");
        if (agents == null) return;
        for (int i = 0; i < agents.length(); i++) {
            JSONObject agent = agents.optJSONObject(i); if (agent == null) continue;
            boolean canonical = "canonical".equals(agent.optString("source"));
            String source = "VPS " + server.toUpperCase()+" · " + (canonical ? "agent SpectraHQteam" : "wykryty pakiet lub dane runtime");
            LinearLayout card = inventoryCard(agent.optString("name"), source, "agents", BLUE);
            card.addView(text(sourceStats(agent), 11, MUTED, false));
            gap(card, 8);
            LinearLayout pulse = row();
            String[] keys = {"core","work","review"}; String[] labels = {"Bazowe","Robocze","Nieustalone"};
            for (int k=0; k<3; k++) {
                if (k>0) space(pulse, 5); LinearLayout pill = column(); pill.setPadding(px(7),px(7),px(7),px(7));
                pill.setBackground(shape(0xFFF6FAFD, 0xFFE1EDF3, 10)); pill.addView(text(bucketValue(agent,keys[k]),9.2f,INK,true));
                gap(pill,3); pill.addView(text(labels[k],9.2f,MUTED,false)); pulse.addView(pill,new LinearLayout.LayoutParams(0,-2,1));
            }
            card.addView(pulse); gap(card, 8); sourceRows(card, server, agent.optJSONArray("sources")); gap(card,2);
            card.addView(text("Dokładne ścieżki są pobierane z live skanu. Otwórz listę, a potem dotknij pliku, aby zobaczyć jego pełną odczytaną treść.",9.5f,INK,false)); gap(card,7);
            agentBucketButtons(card, server, agent); gap(card, 6); card.addView(text("Nazwy i liczniki pochodzą z ostatniego live skanu. Nieustalone nie oznacza śmieci.",9.2f,MUTED,false));
            if (server.equals("a")) { gap(card, 6); card.addView(modeButton("Wspólne pliki SpectraHQteam",false,()->openInventory("a","engine","","SpectraHQteam · wspólne",false,false))); }
            page.addView(card); gap(page, 9);
        }
    }
    /**
     * Shared-files card for server a; its last button lists files that several agents share.
     */
    void sharedCard(JSONObject agentScope) {
        JSONObject shared = agentScope == null ? null : agentScope.optJSONObject("shared"); if (shared == null) return;
        LinearLayout card = inventoryCard("Pliki wspólne", "VPS A · źródła zespołu i dowiązania", "folder", 0xFF8244D8);
        card.addView(text("Wspólne zasady i pamięć są w SpectraHQteam. Poniżej także wspólny runtime oraz pliki, do których prowadzą dowiązania kilku agentów.",11,MUTED,false));
        gap(card,8); sourceRows(card,"a",shared.optJSONArray("roots")); card.addView(modeButton("Ten sam plik u wielu agentów · "+shared.optLong("common_file_total"),true,()->openInventory("a","","","Pliki współdzielone",false,true))); page.addView(card); gap(page,12);
    }
    void scanCard(JSONObject scope, String server) {
        LinearLayout card=inventoryCard("VPS "+server.toUpperCase(),scanLabel(scope),"shield",BLUE); JSONObject s=scope==null?null:scope.optJSONObject("scan");
        // org.json's optString turns a JSON null into the text "null", so the isNull checks show the
        // start time while a scan runs and keep a null error from counting as a problem.
        if(s!=null){ card.addView(text("Ostatni skan: "+(s.isNull("completed_at")?s.optString("started_at","—"):s.optString("completed_at")),9.5f,MUTED,false)); if(s.optLong("error_count")>0 || (!s.optString("error","").equals("") && !s.isNull("error"))) { gap(card,7); card.addView(modeButton("Pokaż problemy odczytu",false,()->openInventory(server,"","","Problemy skanu · VPS "+server.toUpperCase(),true,false))); } }
        page.addView(card); gap(page,9);
    }
    /**
     * Agents screen: demo shows a pairing prompt and a missing map a load button; otherwise cards
     * for server a agents and server b projects are built from the last map.
     */
    void agents() {
        title("Agenci i projekty", false); if(demo){hint("Połącz telefon, aby strażnik odczytał SpectraHQteam, agentów i wszystkie ich źródła plików.");page.addView(button("Przejdź do parowania",()->{tab="Profil";screen="profile";render();}));return;}
        if(agentMap==null){hint(agentMapLoading?"Strażnik odczytuje mapę…":message);page.addView(button("Odczytaj mapę",()->loadAgentMap(false)));return;}
        JSONObject agentScope=agentMap.optJSONObject("agents"), projectScope=agentMap.optJSONObject("projects");
        engineCard(agentScope); scanCard(agentScope,"a");
        TextView agentsHeading=text("Agenci · VPS A",20,INK,true); page.addView(agentsHeading);gap(page,10); agentCards(agentScope,"a"); sharedCard(agentScope);
        TextView projectsHeading=text("Projekty · VPS B",20,INK,true); page.addView(projectsHeading);gap(page,10); scanCard(projectScope,"b");
        JSONArray projects=projectScope==null?null:projectScope.optJSONArray("projects"); if(projects!=null) for(int i=0;i<projects.length();i++){JSONObject p=projects.optJSONObject(i); if(p==null)continue; LinearLayout card=inventoryCard(p.optString("name"),sourceStats(p),"folder",BLUE); TextView path=text(p.optString("path"),9.8f,MUTED,false); path.setTextIsSelectable(true); card.addView(path);gap(card,9);inventoryActions(card,"b",p.optString("owner"),p.optString("name"),p.optString("path")); page.addView(card); gap(page,8);}
        if(projectScope!=null&&projectScope.optJSONArray("agents")!=null&&projectScope.optJSONArray("agents").length()>0){gap(page,8); TextView agentPackets=text("Pakiety agentów w projektach · VPS B",17,INK,true); page.addView(agentPackets);gap(page,8); agentCards(projectScope,"b");}
        // While a scan runs the button only rereads status; otherwise it asks for a new full scan.
        page.addView(button(mapRunning()?"Skan trwa · odśwież status":"Skanuj wszystkie zakresy ponownie", ()->loadAgentMap(!mapRunning()))); hint("Skan obejmuje ukryte pliki, zależności, archiwa i dowiązania. Wyniki są stronicowane, bez limitu liczby plików. Liczniki opisują pozycje w poszczególnych zakresach; wspólne źródło może występować przy kilku agentach."); if(!message.isEmpty())hint(message);
    }
    void openInventory(String server, String owner, String scope, String titleText, boolean issues, boolean shared) { openInventory(server, owner, scope, titleText, issues, shared, ""); }
    /**
     * Resets query and paging for a new inventory view and takes the scan id from the agents
     * section for server a, the projects section otherwise, empty when the map lacks it.
     */
    void openInventory(String server, String owner, String scope, String titleText, boolean issues, boolean shared, String classification) {
        inventoryServer=server; inventoryOwner=owner; inventoryScope=scope; inventoryTitle=titleText; inventoryIssues=issues; inventoryShared=shared; inventoryClassification=classification==null?"":classification; inventoryQuery=""; inventoryPages.clear(); inventoryCursor=0;
        JSONObject sc=agentMap==null?null:agentMap.optJSONObject(server.equals("a")?"agents":"projects"); inventoryScan=sc==null?"":sc.optString("scan_id"); screen="inventory"; loadInventory(0);
    }
    /**
     * Loads one page after cursor with every filter in the query string; the page is cleared first
     * so inventory() shows the loading hint.
     */
    void loadInventory(long cursor) {
        inventoryCursor=cursor; inventoryPage=null;inventoryLoading=true;screen="inventory";message="";render(); int request=++requestVersion;
        String endpoint="/v1/inventory?server="+Api.q(inventoryServer)+"&scan="+Api.q(inventoryScan)+"&owner="+Api.q(inventoryOwner)+"&scope="+Api.q(inventoryScope)+"&after="+cursor+"&q="+Api.q(inventoryQuery)+(inventoryIssues?"&issues=1":"")+(inventoryShared?"&shared=1":"")+(inventoryClassification.isEmpty()?"":"&classification="+Api.q(inventoryClassification));
        // Responses of superseded requests are dropped via requestVersion.
        worker.execute(()->{try{JSONObject result=api.request(endpoint,null);main.post(()->{if(request!=requestVersion||!screen.equals("inventory"))return;inventoryPage=result;inventoryLoading=false;render();});}catch(Exception caught){main.post(()->{if(request!=requestVersion)return;inventoryLoading=false;message=caught.getMessage()!=null?caught.getMessage():caught.toString();if(screen.equals("inventory"))render();});}});
    }
    /**
     * New search text restarts paging from the first page.
     */
    void inventorySearch(){ EditText input=new EditText(this);input.setSingleLine(true);input.setText(inventoryQuery);input.setHint("Nazwa pliku lub fragment ścieżki"); new AlertDialog.Builder(this).setTitle("Szukaj we wszystkich wynikach").setView(input).setPositiveButton("Szukaj",(d,w)->{ inventoryQuery=input.getText().toString().trim(); inventoryPages.clear(); loadInventory(0);}).setNegativeButton("Anuluj",null).show(); }
    /**
     * Next pushes the shown cursor and loads next_cursor; Previous pops. A null or missing
     * next_cursor hides Next.
     */
    void inventoryNavigation(){ if(inventoryPage==null)return;LinearLayout bar=row();if(!inventoryPages.isEmpty()){bar.addView(modeButton("Poprzednie",false,()->loadInventory(inventoryPages.pop())),new LinearLayout.LayoutParams(0,-2,1));space(bar,6);}if(!inventoryPage.isNull("next_cursor")){bar.addView(modeButton("Następne pliki",true,()->{inventoryPages.push(inventoryCursor);loadInventory(inventoryPage.optLong("next_cursor"));}),new LinearLayout.LayoutParams(0,-2,1));}page.addView(bar);gap(page,8);}
    String classificationLabel(){ if("core".equals(inventoryClassification))return "Pliki bazowe / instalacyjne"; if("work".equals(inventoryClassification))return "Pliki robocze agenta"; if("review".equals(inventoryClassification))return "Nieustalone · do przeglądu"; return "Pełny indeks plików";}
    /**
     * Inventory list: title, search and reload tools, totals, paging, then one row per entry.
     */
    void inventory(){title(inventoryTitle,true);hint("VPS "+inventoryServer.toUpperCase()+" · "+(inventoryIssues?"Problemy odczytu":inventoryShared?"Potwierdzone wspólne pliki":classificationLabel()));LinearLayout tools=row();tools.addView(modeButton("Szukaj",false,()->inventorySearch()),new LinearLayout.LayoutParams(0,-2,1));space(tools,6);tools.addView(modeButton("Odśwież wyniki",false,()->loadInventory(inventoryCursor)),new LinearLayout.LayoutParams(0,-2,1));page.addView(tools);gap(page,8);
        if(!inventoryQuery.isEmpty())hint("Filtr: "+inventoryQuery);if(inventoryPage==null){hint(inventoryLoading?"Wczytuję pliki…":message);return;}
        hint(inventoryPage.optLong("total")+" pozycji"+("running".equals(inventoryPage.optString("status"))?" · skan trwa, kolejne pliki będą dopisywane":" · wynik zapisanego skanu"));
        // Entries with an error only show a toast. Others open on remote_server and remote_path
        // when given, else on the current server and path; files set inventoryReader so back
        // returns to this list.
        hint("Dokładne ścieżki z live skanu. Dotknij pliku, aby otworzyć jego pełną treść; folder otworzysz jako drzewo.");inventoryNavigation();JSONArray entries=inventoryPage.optJSONArray("entries");if(entries!=null)for(int i=0;i<entries.length();i++){JSONObject e=entries.optJSONObject(i);if(e==null)continue;boolean directory=e.optString("kind").equals("directory")||e.optString("target_kind").equals("directory");LinearLayout row=row();row.setPadding(px(9),px(9),px(9),px(9));row.setBackground(shape(Color.WHITE,0xFFDDEAF0,10));icon(row,directory?"folder":"file",e.has("error")?0xFFE88126:BLUE,21);space(row,9);LinearLayout label=column();label.addView(text(e.optString("name","plik"),11.5f,INK,true));gap(label,4);label.addView(text(e.optString("path"),9.5f,MUTED,false));String detail=e.has("error")?"Problem: "+e.optString("error"):e.optString("kind").equals("link")?"Dowiązanie → "+e.optString("link_target"):directory?"Folder · dotknij, aby wejść do drzewa":"Plik · dotknij, aby zobaczyć pełną treść · "+bytes(e.optLong("bytes"));if(e.optBoolean("alias"))detail+=" · cel już odczytany";if(e.has("remote_server"))detail+=" · pliki na VPS B";JSONArray reportedAgents=e.optJSONArray("agents");if(reportedAgents!=null)detail+=" · agenci: "+reportedAgents.toString(); if(e.has("classification_evidence"))detail+=" · "+e.optString("classification_evidence");JSONArray paths=e.optJSONArray("agent_paths");if(paths!=null&&paths.length()>0){StringBuilder b=new StringBuilder(" · ścieżki: ");for(int p=0;p<paths.length();p++){if(p>0)b.append(" | ");JSONObject item=paths.optJSONObject(p);if(item!=null){b.append(item.optString("agent"));b.append(": ");b.append(item.optString("path"));}}detail+=b;}gap(label,4);label.addView(text(detail,9.2f,e.has("error")?0xFFB46D12:MUTED,false));row.addView(label,new LinearLayout.LayoutParams(0,-2,1));row.setOnClickListener(v->{if(e.has("error")){Toast.makeText(this,e.optString("path")+" · "+e.optString("error"),Toast.LENGTH_LONG).show();return;}String location=e.optString("remote_server",inventoryServer);String remotePath=e.optString("remote_path",e.optString("path"));if(directory)openInventoryDirectory(location,remotePath);else{selected=location;rootId="system";inventoryReader=true;openFile(inventoryRelative(remotePath));}});page.addView(row);gap(page,5);}
        if(entries==null||entries.length()==0)hint("Brak wyników dla tego zakresu lub filtra.");inventoryNavigation();if(!message.isEmpty())hint(message);
    }

    /**
     * Profile: pairing state and buttons, the chat entry, the demo switch and version information.
     */
    void profile() {
        title("Profil", false);
        LinearLayout identity = column(); padded(identity, 22); identity.setBackground(shape(Color.WHITE,0xFFD7E9F1,18));
        identity.addView(text("SELNOVIK",28,INK,true)); gap(identity,6); identity.addView(text("Twoje serwery. W jednym miejscu.",14,MUTED,false));
        gap(identity,22); identity.addView(text(vault.paired()?"Telefon połączony":"Połącz swój telefon",19,INK,true));
        gap(identity,9); identity.addView(text("Dostęp do VPS A i VPS B zatwierdzasz osobno dla tego urządzenia. Kod parowania przekaż Enzo.",14,MUTED,false));
        gap(identity,18);
        if(!pairCode.isEmpty()){
            // Pairing code is shown in lines of 8 characters.
            TextView code=text(pairCode.replaceAll("(.{8})(?!$)","$1\n"),22,BLUE,true); code.setTypeface(Typeface.MONOSPACE); code.setGravity(Gravity.CENTER); code.setTextIsSelectable(true); identity.addView(code);
            gap(identity,8); identity.addView(text("Skopiuj cały kod tego telefonu i przekaż Enzo.",12,MUTED,false)); gap(identity,16); identity.addView(button("Sprawdź zatwierdzenie",()->pair(true)));
        } else identity.addView(button(vault.paired()?"Pokaż moje serwery":"Połącz moje serwery",()->{ if(vault.paired()) showLive(); else pair(false); }));
        if(vault.paired()){ gap(identity,12); identity.addView(button("Sprawdź / odnów parowanie",()->pair(false))); }
        gap(identity,18); identity.addView(text("Enzo · agent SELNOVIK",18,INK,true)); gap(identity,5); identity.addView(text("Porozmawiaj o stanie VPS A i VPS B, diagnozuj problemy i zlecaj niestandardowe naprawy. Codzienne alerty, raporty, aktualizacje i cleaner działają bez rozmowy z Enzo; każda zmiana pokazuje zakres i wymaga przycisku Tak albo Nie. Agent korzysta z istniejącej subskrypcji Codex przez SELNOVIK — bez klucza API i bez dostępu do panelu Goldena.",13,MUTED,false));
        gap(identity,12); identity.addView(button(vault.paired()?"Otwórz agenta Enzo":"Enzo dostępny po sparowaniu",()->{ if(vault.paired()){ tab="Profil"; screen="agent"; message=""; render(); } else Toast.makeText(this,"Najpierw sparuj telefon z SELNOVIK.",Toast.LENGTH_LONG).show(); }));
        // Switches to demo data at any time; pairing stays stored, so the profile can still return
        // to live mode.
        gap(identity,12); identity.addView(button(demo?"Otwórz podgląd wyglądu":"Zobacz podgląd projektu",()->{ demo=true; snapshot=demoState(); message=""; tab="Start"; screen="home"; render(); })); page.addView(identity);
        if(!message.isEmpty()) hint(message); hint("Wersja 0.16.0 · oddzielna aplikacja Android\nPołączenie HTTPS · klucz chroniony przez Android Keystore"+(api.fallbackUsed?"\nPołączenie zapasowe aktywne":""));
    }

    /**
     * Full-screen chat; demo mode only links to pairing.
     */
    void agent() {
        title("Enzo · Agent",true);
        LinearLayout intro=column(); intro.setPadding(px(16),px(14),px(16),px(14)); intro.setBackground(gradient(0xFFE9F7FF,Color.WHITE,0xFFCDE7F3,15));
        intro.addView(text("Porządek serwerów",17,INK,true)); gap(intro,5); intro.addView(text(demo?"Połącz telefon, aby Enzo mógł analizować realny stan VPS A i VPS B.":"Enzo widzi ostatni odczyt SELNOVIK: zasoby, alerty i raport strażników.",12,MUTED,false)); gap(intro,6); intro.addView(text("Zarządzanie z potwierdzeniem · każda operacja pokazuje zakres, ryzyko i przyciski Tak / Nie.",11,0xFF3E6B7D,false)); page.addView(intro); gap(page,12);
        if(demo){ page.addView(button("Przejdź do parowania",()->{ tab="Profil"; screen="profile"; render(); })); hint("Subskrypcja Codex jest używana po stronie SELNOVIK. Nie wpisujesz tu klucza API."); return; }
        renderTranscript(page,false); addAgentComposer(page,false); hint("Enzo działa na aktualnych danych SELNOVIK. Zmiana serwera nastąpi dopiero po kliknięciu Tak dla konkretnego planu.");
    }

    /**
     * Transcript with a welcome text while empty; panel picks smaller sizes and padding for the
     * overlay.
     */
    void renderTranscript(LinearLayout parent, boolean panel){
        if(agentQuestions.isEmpty()) { TextView welcome=text("Napisz, co dzieje się na serwerze. Enzo przeanalizuje SELNOVIK i przygotuje plan, jeśli operacja jest potrzebna.",panel?11.5f:12,MUTED,false); padded(welcome,panel?10:13); welcome.setBackground(shape(0xFFF7FBFD,0xFFD7E9F1,12)); parent.addView(welcome); gap(parent,8); }
        for(int index=0;index<agentQuestions.size();index++){
            TextView user=text("Ty\n"+agentQuestions.get(index),panel?11.5f:12,INK,false); padded(user,panel?10:13); user.setBackground(shape(0xFFDFF1FF,0,14)); parent.addView(user); gap(parent,6);
            TextView enzo=text("Enzo\n"+agentReplies.get(index),panel?11.5f:12,INK,false); padded(enzo,panel?10:13); enzo.setBackground(shape(Color.WHITE,0xFFD7E9F1,14)); parent.addView(enzo); gap(parent,7);
            // The offers list holds null for answers without a plan.
            if(index<agentOffers.size() && agentOffers.get(index)!=null){ agentOffer(parent, agentOffers.get(index), panel); gap(parent,8); }
        }
    }

    /**
     * Offer card whose footer follows status: a pending executable offer gets yes and no buttons;
     * executing, completed, cancelled and failed show text; a non-executable offer may open the
     * picker.
     */
    void agentOffer(LinearLayout parent, JSONObject offer, boolean panel){
        LinearLayout box=column(); box.setPadding(px(panel?10:13),px(panel?10:13),px(panel?10:13),px(panel?10:13)); box.setBackground(gradient(0xFFFFF7E4,Color.WHITE,0xFFF3D79B,13));
        String status=offer.optString("status","pending"); String title=offer.optString("title","Plan działania");
        LinearLayout head=row(); icon(head,"shield",status.equals("completed")?GREEN:AMBER,22); space(head,8); head.addView(text(title,panel?12.5f:14,INK,true),new LinearLayout.LayoutParams(0,-2,1));
        box.addView(head); gap(box,6); box.addView(text(offer.optString("summary","Brak opisu"),panel?10.5f:11.5f,INK,false)); gap(box,5); box.addView(text("Zakres: "+offer.optString("scope","—")+"\nRyzyko: "+offer.optString("risk","—"),panel?9.5f:10.5f,MUTED,false));
        if(offer.has("expected_reclaim_bytes") && !offer.isNull("expected_reclaim_bytes")){ long bytes=offer.optLong("expected_reclaim_bytes",0); gap(box,5); box.addView(text("Zmierzony potencjał bezpiecznego odzysku: "+humanBytes(bytes),panel?9.5f:10.5f,0xFF6A42A5,true)); }
        String steps=arrayText(offer.optJSONArray("steps")); if(steps.isEmpty()) steps=offer.optString("steps",""); if(!steps.isEmpty()){ gap(box,5); box.addView(text("Plan:\n"+steps,panel?9.2f:10,MUTED,false)); }
        if(offer.has("maintenance_note") && !offer.isNull("maintenance_note")){ gap(box,5); box.addView(text(offer.optString("maintenance_note"),panel?9.5f:10.5f,0xFF8A5A00,false)); }

        if("pending".equals(status) && offer.optBoolean("can_execute",false) && offer.optString("id","").length()>0){
            gap(box,9); box.addView(text(offer.optString("confirmation_text","Czy wykonać dokładnie tę operację?"),panel?10.5f:11.5f,INK,true)); gap(box,7);
            LinearLayout decision=row(); TextView yes=button("Tak, wykonaj",()->confirmAction(offer,true)); yes.setTextSize(TypedValue.COMPLEX_UNIT_PX,(panel?11:12)*unit); decision.addView(yes,new LinearLayout.LayoutParams(0,-2,1)); space(decision,7);
            TextView no=modeButton("Nie",false,()->confirmAction(offer,false)); no.setTextSize(TypedValue.COMPLEX_UNIT_PX,(panel?11:12)*unit); decision.addView(no,new LinearLayout.LayoutParams(0,-2,1)); box.addView(decision);
        } else if("executing".equals(status)){ gap(box,7); box.addView(text("Enzo wykonuje zatwierdzoną operację…",panel?10.5f:11.5f,BLUE,true)); }
        else if("completed".equals(status)){ gap(box,7); box.addView(text("✓ Wykonano: "+offer.optString("result","operacja zakończona"),panel?10.5f:11.5f,GREEN,true)); }
        else if("cancelled".equals(status)){ gap(box,7); box.addView(text("Operacja odrzucona. Nic nie zmieniono.",panel?10.5f:11.5f,MUTED,false)); }
        else if("failed".equals(status)){ gap(box,7); box.addView(text("Nie wykonano: "+offer.optString("error","operacja zakończyła się błędem"),panel?10.5f:11.5f,0xFFE84B3C,true)); }
        else if(!offer.optBoolean("can_execute",false)){ gap(box,7); box.addView(text("Najpierw wybierz konkretne elementy w raporcie. Ta karta nie wykonuje zmian.",panel?10.5f:11.5f,MUTED,false));
            // The picker is offered for updates or cleanup offers that carry either non-empty
            // options list.
            String kind=offer.optString("kind"); if(("updates".equals(kind)||"disk_cleanup".equals(kind)) && ((offer.optJSONArray("update_options")!=null && offer.optJSONArray("update_options").length()>0) || (offer.optJSONArray("cleanup_options")!=null && offer.optJSONArray("cleanup_options").length()>0))){ gap(box,7); box.addView(modeButton("Wybierz zakres",true,()->showSelectionDialog(offer))); }
        }
        parent.addView(box);
    }

    /**
     * Composer; the send button is disabled and dimmed while an answer is pending.
     */
    void addAgentComposer(LinearLayout parent, boolean panel){
        final EditText input=new EditText(this); input.setTextSize(TypedValue.COMPLEX_UNIT_PX,(panel?13:14)*unit); input.setTextColor(INK); input.setHintTextColor(MUTED); input.setHint("Np. przeanalizuj miejsce albo zaktualizuj VPS B"); input.setGravity(Gravity.TOP|Gravity.START); input.setMinLines(panel?2:3); input.setMaxLines(panel?4:6); input.setPadding(px(12),px(10),px(12),px(10)); input.setBackground(shape(Color.WHITE,0xFFD7E9F1,13)); parent.addView(input,new LinearLayout.LayoutParams(-1,px(panel?78:100))); gap(parent,7);
        TextView send=button(agentBusy?"Enzo analizuje…":"Wyślij do Enzo",()->sendAgent(input.getText().toString())); send.setEnabled(!agentBusy); send.setAlpha(agentBusy?.55f:1); parent.addView(send);
    }

    /**
     * Adds the question with a waiting reply at once, then replaces reply and offer at the same
     * index when the answer arrives. A blank reply counts as an error, and the index checks keep a
     * shorter list from throwing.
     */
    void sendAgent(String value){
        String question=value==null?"":value.trim(); if(question.isEmpty()){ Toast.makeText(this,"Napisz pytanie do Enzo.",Toast.LENGTH_SHORT).show(); return; } if(agentBusy) return;
        final int index=agentQuestions.size(); agentQuestions.add(question); agentReplies.add("Analizuję aktualny odczyt SELNOVIK…"); agentOffers.add(null); agentBusy=true; render(); String target=agentTarget();
        worker.execute(()->{ try{ JSONObject result=api.request("/v1/agent",new JSONObject().put("text",question).put("target",target)); String reply=result.optString("text","").trim(); if(reply.isEmpty()) throw new Exception("Enzo zwrócił pustą odpowiedź."); JSONObject offer=result.optJSONObject("action_offer"); main.post(()->{ if(index<agentReplies.size()) agentReplies.set(index,reply); if(index<agentOffers.size()) agentOffers.set(index,offer); agentBusy=false; render(); }); }catch(Exception error){ main.post(()->{ if(index<agentReplies.size()) agentReplies.set(index,"Nie udało się połączyć z Enzo. "+error.getMessage()); agentBusy=false; render(); }); } });
    }

    /**
     * Server-specific screens send the selected server as target, all others both.
     */
    String agentTarget(){ return screen.equals("server")||screen.equals("files")||screen.equals("reader") ? selected : "both"; }

    /**
     * Declining marks the offer cancelled locally and sends a cancel with confirmation no,
     * ignoring errors. Accepting marks it executing, opens the progress sheet, executes, then
     * stores status and result on the offer. The offer object is changed in place, so the next
     * render shows its new state.
     */
    void confirmAction(JSONObject offer,boolean confirmed){
        String id=offer.optString("id","");
        if(id.isEmpty()) return;
        if(!confirmed){
            try{ offer.put("status","cancelled"); }catch(Exception ignored){}
            render();
            worker.execute(()->{
                try{ api.request("/v1/action/cancel", new JSONObject().put("id", id).put("confirmation", "no")); }
                catch(Exception ignored){}
            });
            return;
        }
        final String kind=offer.optString("kind");
        try{ offer.put("status","executing"); }catch(Exception ignored){}
        beginOperationProgress(kind, offerTarget(offer), offerSelectionCount(offer), "Strażnik wykonuje zatwierdzony zakres…", "Operacja została zaakceptowana w czacie Enzo.");
        worker.execute(()->{
            try{
                main.post(()->operationStep(operationWorkingStage(kind), operationWorkingCurrent(kind, offerTargetLabel(offer))));
                JSONObject result=api.request("/v1/action/execute",new JSONObject().put("id",id).put("confirmation","yes"));
                main.post(()->{ try{ offer.put("status",result.optString("status","completed")).put("result",result.opt("summary")); }catch(Exception ignored){} finishOperationProgress(true, result.optString("summary","Strażnik zakończył działanie.")); });
            }catch(Exception error){ main.post(()->{ try{ offer.put("status","failed").put("error",error.getMessage()); }catch(Exception ignored){} finishOperationProgress(false, "Operacja nie została wykonana: "+error.getMessage()); }); }
        });
    }

    /**
     * Leaves demo mode with an empty snapshot, so home shows the waiting state until refresh()
     * returns.
     */
    void showLive(){ demo=false; snapshot=new JSONObject(); message="Łączę z serwerami…"; tab="Start"; screen="home"; render(); refresh(); }

    /**
     * status=true checks a pending pairing; otherwise it starts one with the device name. Approved
     * stores the pairing and goes live, expired clears the code, anything else keeps or updates
     * the code and waits.
     */
    void pair(boolean status){
        message="Sprawdzam połączenie…"; render();
        worker.execute(()->{ try{ JSONObject result=api.request(status?"/v1/enroll/status":"/v1/enroll",status?null:new JSONObject().put("name",Build.MANUFACTURER+" "+Build.MODEL));
                main.post(()->{ if(result.optBoolean("approved")){ vault.paired(true); pairCode=""; showLive(); } else if(result.optBoolean("expired")){ pairCode=""; message="Kod wygasł. Wybierz Połącz moje serwery, aby uzyskać nowy kod."; render(); } else { pairCode=result.optString("code",pairCode); message="Czekam na zatwierdzenie tego telefonu przez właściciela."; render(); } }); }
            catch(Exception e){ main.post(()->{ message=e.getMessage()!=null?e.getMessage():e.toString(); render(); }); } });
    }

    /**
     * Skipped while a refresh or an operation runs, and results are dropped in demo mode. Success
     * clears disconnected and flags a stale measurement in the message; only the overview screens
     * redraw, keeping scroll position. Failure sets disconnected.
     */
    void refresh(){
        if(refreshing || operationBusy) return;
        refreshing=true;
        worker.execute(()->{ try{ JSONObject result=api.request("/v1/state",null); main.post(()->{ refreshing=false; if(demo) return; snapshot=result; disconnected=false; if(screen.equals("home")||screen.equals("server")||screen.equals("servers")){ message=result.optBoolean("stale")?"Pomiar jest nieaktualny — sprawdź połączenie z serwerami.":""; int y=scroll.getScrollY(); render(); scroll.post(()->scroll.scrollTo(0,y)); } }); }
            catch(Exception e){ main.post(()->{ refreshing=false; if(demo) return; disconnected=true; if(screen.equals("home")||screen.equals("server")||screen.equals("servers")){ message="Nie udało się odświeżyć danych. "+e.getMessage(); render(); } }); } });
    }

    /**
     * Chat overlay: with agentOpen a scrim and a side panel cover the page, otherwise a floating
     * button.
     */
    void assistantOverlay() {
        if (contentFrame == null) return;
        if (agentOpen) {
            // The scrim is added before the panel so the panel stacks above it. Tapping anywhere
            // outside the panel closes the chat; the panel takes its own taps, so they never reach the scrim.
            View scrim = new View(this); scrim.setBackgroundColor(0x55061a31); scrim.setOnClickListener(v -> { agentOpen = false; render(); });
            contentFrame.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout panel = column(); panel.setPadding(px(14), px(12), px(14), px(12)); panel.setBackground(shape(Color.WHITE, 0xffd7e9f1, 20)); panel.setElevation(px(18)); panel.setClickable(true);
            LinearLayout header = row(); add(header, new Icons(this, "shield", BLUE), 27, 27); space(header, 8);
            LinearLayout ht = column(); ht.addView(text("Enzo", 18, INK, true)); gap(ht, 2);
            ht.addView(text("Agent SELNOVIK · " + (agentTarget().equals("both") ? "VPS A + VPS B" : agentTarget().toUpperCase()), 9.5f, MUTED, false));
            header.addView(ht, new LinearLayout.LayoutParams(0, -2, 1)); TextView x = text("×", 27, INK, false); x.setGravity(Gravity.CENTER); x.setContentDescription("Zamknij czat Enzo"); x.setOnClickListener(v -> { agentOpen = false; render(); }); header.addView(x, new LinearLayout.LayoutParams(px(34), px(34))); panel.addView(header);
            gap(panel, 8); TextView banner = text("Rozmowa pozostaje nad aktualną stroną. Strażnicy mają własne przyciski Raport / Aktualizuj / Wyczyść. Enzo pomaga w diagnozie i niestandardowych planach; wykonanie zawsze wymaga przycisku Tak.", 10.5f, 0xff3e6b7d, false);
            banner.setPadding(px(10), px(8), px(10), px(8)); banner.setBackground(shape(0xffeaf7fc, 0, 10)); panel.addView(banner); gap(panel, 8);
            ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
            LinearLayout transcript = column(); renderTranscript(transcript, true); scroll.addView(transcript, new FrameLayout.LayoutParams(-1, -2)); panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            if (demo) { gap(panel, 8); panel.addView(button("Przejdź do parowania", () -> { agentOpen = false; tab = "Profil"; screen = "profile"; render(); })); } else { gap(panel, 8); addAgentComposer(panel, true); }
            // The panel is 354 points wide, or the screen width minus 22 points when narrower, and
            // slides in from 30 points over 180 ms.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.min(px(354), getResources().getDisplayMetrics().widthPixels - px(22)), -1, Gravity.RIGHT); lp.setMargins(px(10), px(12), px(10), px(12)); contentFrame.addView(panel, lp); panel.setTranslationX(px(30)); panel.animate().translationX(0).setDuration(180).start();
        } else {
            // Floating button at the bottom right that opens the chat.
            FrameLayout button = new FrameLayout(this); button.setBackground(shape(BLUE, Color.WHITE, 30)); button.setElevation(px(8)); button.setContentDescription("Otwórz czat Enzo"); button.setOnClickListener(v -> { agentOpen = true; render(); });
            button.addView(new Icons(this, "shield", Color.WHITE), new FrameLayout.LayoutParams(px(25), px(25), Gravity.CENTER));
            View dot = new View(this); dot.setBackground(shape(GREEN, Color.WHITE, 6)); FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(px(11), px(11), Gravity.TOP | Gravity.RIGHT); dp.setMargins(0, px(2), px(1), 0); button.addView(dot, dp);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px(56), px(56), Gravity.BOTTOM | Gravity.RIGHT); lp.setMargins(0, 0, px(17), px(13)); contentFrame.addView(button, lp);
        }
    }

    /**
     * Bottom tab bar. A tap bumps requestVersion so in-flight file, history and inventory replies
     * are dropped, stops the map poll, and restarts poll and map load only for the agents tab in
     * live mode.
     */
    void navigation() {
        nav = row(); nav.setPadding(px(6), px(7), px(6), px(3)); nav.setBackground(shape(0xfffcfdfe, 0xffe5eef3, 23));
        String[] titles = {"Start", "Serwery", "Agenci", "Historia", "Profil"}; String[] icons = {"home", "server", "agents", "clock", "profile"};
        for (int i = 0; i < titles.length; i++) {
            String title = titles[i]; boolean selected = title.equals(tab); LinearLayout item = column(); item.setGravity(Gravity.CENTER); add(item, new Icons(this, icons[i], selected ? BLUE : MUTED), 21, 21); gap(item, 4); TextView label = text(title, 9.2f, selected ? BLUE : MUTED, selected); label.setGravity(Gravity.CENTER); item.addView(label); gap(item, 3); View indicator = new View(this); indicator.setBackground(shape(selected ? BLUE : 0, 0, 3)); add(item, indicator, 5, 5);
            item.setContentDescription(title);
            item.setOnClickListener(v -> { requestVersion++; tab = title; screen = title.equals("Start") ? "home" : title.equals("Serwery") ? "servers" : title.equals("Agenci") ? "agents" : title.equals("Historia") ? "history" : "profile"; message = ""; inventoryReader = false; main.removeCallbacks(mapPoll); render(); if (title.equals("Agenci") && !demo) { loadAgentMap(); main.post(mapPoll); } });
            nav.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
        }
        add(root, nav, -1, 62);
    }

    @Override public void onBackPressed() { goBack(); }
    /**
     * Back order: close the chat; inventory to agents with a map reload; an inventory reader back
     * to the inventory; a reader to the file browser; files one folder up, then the server list;
     * details to the server list; chat to profile; anything else to home.
     */
    void goBack() {
        if (agentOpen) { agentOpen = false; render(); return; }
        requestVersion++;
        if (screen.equals("inventory")) { screen = "agents"; render(); loadAgentMap(false); return; }
        if (screen.equals("reader") && inventoryReader) { inventoryReader = false; screen = "inventory"; render(); return; }
        if (screen.equals("reader")) { screen = "files"; message = ""; loadFiles(); return; }
        if (screen.equals("files")) { if (!folder.isEmpty()) { int pos = folder.lastIndexOf('/'); folder = pos >= 0 ? folder.substring(0, pos) : ""; loadFiles(); return; } screen = "servers"; }
        else if (screen.equals("server")) screen = "servers";
        else if (screen.equals("agent")) { screen = "profile"; tab = "Profil"; }
        else { screen = "home"; tab = "Start"; }
        render();
    }
    /**
     * Fixed demo snapshot: A healthy, B needing attention, three alerts and an empty guardian
     * list; any JSON error gives an empty object.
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
    /**
     * Small pulsing status dot, 13 by 13 design points.
     */
    final class WorkingDot extends View {
        final int color; final boolean active;
        WorkingDot(Context context, int color, boolean active) { super(context); this.color = color; this.active = active; }
        @Override protected void onDraw(Canvas canvas) {
            // Pulse cycles 0 to 1 every 1.3 s, so the halo alpha runs 90 to 190 and its radius 5.5
            // to 7.5. Inactive dots stay flat at alpha 75.
            canvas.save(); canvas.scale(unit, unit); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); float pulse = active ? (float) (.5 + .5 * Math.sin((SystemClock.uptimeMillis() % 1300L) / 1300f * Math.PI * 2)) : 0;
            p.setStyle(Paint.Style.FILL); p.setColor(color); p.setAlpha(active ? Math.round(90 + pulse * 100) : 75); canvas.drawCircle(6.5f, 6.5f, 5.5f + pulse * 2f, p); p.setAlpha(255); canvas.drawCircle(6.5f, 6.5f, 2.5f, p); canvas.restore();
        }
    }
    /**
     * Decorative header art drawn in design units. Time wraps every 60 s, and drift moves the
     * drawing up to 2.2 points sideways.
     */
    final class HomeMotion extends View {
        HomeMotion(Context context) { super(context); setLayerType(LAYER_TYPE_SOFTWARE, null); }
        @Override protected void onDraw(Canvas canvas) {
            float time = (SystemClock.uptimeMillis() % 60000L) / 1000f;
            float drift = (float) Math.sin(time * .45f) * 2.2f;
            float pulse = (float) (.5 + .5 * Math.sin(time * 2.2));
            canvas.save(); canvas.scale(unit, unit); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            p.setColor(0x777ecded); canvas.drawCircle(329 + drift, 63, 40, p);
            p.setColor(0xccdef5ff); canvas.drawCircle(280 + drift * .35f, 43, 23, p); canvas.drawCircle(301 + drift * .35f, 42, 17, p); canvas.drawCircle(267 + drift * .35f, 58, 18, p);
            canvas.drawRoundRect(247 + drift * .35f, 51, 350 + drift * .35f, 86, 24, 24, p);
            if (serverArt != null) { p.setAlpha(210); canvas.drawBitmap(serverArt, null, new RectF(280 + drift * .35f, 21, 372 + drift * .35f, 119), p); p.setAlpha(255); }
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.3f); p.setColor(0x5a19c687); canvas.drawCircle(326 + drift * .35f, 54, 33 + pulse * 5, p); p.setColor(0x7a0085ff); canvas.drawCircle(326 + drift * .35f, 54, 25 + pulse * 3, p);
            p.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 3; i++) { float breathe = (float) (.5 + .5 * Math.sin((2 + i * .35) * time + i * 1.7)); p.setColor(i == 1 ? GREEN : 0xff5cd9b0); p.setAlpha(110 + Math.round(breathe * 145)); canvas.drawCircle(311 + i * 8 + drift * .35f, 48 + i * 6, 1.8f + breathe * .8f, p); }
            p.setAlpha(228); p.setColor(0xe4edf9ff); canvas.drawCircle(355 + drift * .35f, 89, 22, p); canvas.drawCircle(332 + drift * .35f, 99, 24, p); canvas.drawCircle(378 + drift * .35f, 98, 21, p);
            canvas.restore();
        }
    }
    /**
     * Two curved lines from the centre to the server cards, green to the left and amber to the
     * right; while flowing, two dots per line travel along it every 2.6 s.
     */
    final class AnimatedConnectors extends View {
        final boolean flowing;
        AnimatedConnectors(Context context, boolean flowing) { super(context); this.flowing = flowing; }
        @Override protected void onDraw(Canvas canvas) {
            canvas.save(); canvas.scale(unit, unit); float width = getWidth() / unit, height = getHeight() / unit; Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.4f); p.setStrokeCap(Paint.Cap.ROUND);
            float phase = (SystemClock.uptimeMillis() % 2600L) / 2600f;
            for (int i = 0; i < 2; i++) {
                int color = i == 0 ? GREEN : AMBER; float sx = width * (i == 0 ? .485f : .515f), ex = width * (i == 0 ? .245f : .755f);
                Path path = new Path(); path.moveTo(sx, 0); path.lineTo(sx, height * .15f); path.quadTo(sx, height * .38f, sx + (ex - sx) * .15f, height * .38f); path.lineTo(ex + (sx - ex) * .13f, height * .38f); path.quadTo(ex, height * .38f, ex, height * .7f); path.lineTo(ex, height * .83f);
                p.setColor(color); p.setAlpha(flowing ? 210 : 110); canvas.drawPath(path, p); p.setStyle(Paint.Style.FILL); p.setColor(Color.WHITE); p.setAlpha(230); canvas.drawCircle(ex, height * .85f, 4, p); p.setStyle(Paint.Style.STROKE); p.setColor(color); p.setAlpha(220); canvas.drawCircle(ex, height * .85f, 4, p);
                if (flowing) {
                    PathMeasure measure = new PathMeasure(path, false); float[] point = new float[2];
                    // Each dot sits at a fraction of the path length, offset .49 between dots and
                    // .13 between lines. At phase 0.6 the second dot on the left line is at (0.6 +
                    // 0.49) % 1 = 0.09 of the way.
                    for (int j = 0; j < 2; j++) { measure.getPosTan(measure.getLength() * ((phase + j * .49f + i * .13f) % 1f), point, null); p.setStyle(Paint.Style.FILL); p.setColor(color); p.setAlpha(70); canvas.drawCircle(point[0], point[1], 7, p); p.setAlpha(235); canvas.drawCircle(point[0], point[1], 2.4f, p); }
                    p.setStyle(Paint.Style.STROKE);
                }
            }
            canvas.restore();
        }
    }
    /**
     * Progress ring: -1 spins a 95-degree arc once every 1.5 s, 0 shows only the track, and values
     * above 0 draw an arc clockwise from the top; 100 closes the circle.
     */
    final class OperationRing extends View {
        int progress = -1, color;
        OperationRing(Context context, int color) { super(context); this.color = color; setLayerType(LAYER_TYPE_SOFTWARE, null); }
        void setState(int value, int nextColor) { progress = value; color = nextColor; invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            canvas.save(); canvas.scale(unit, unit); float width = getWidth() / unit, height = getHeight() / unit, radius = Math.min(width, height) / 2f - 12f;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(9); p.setStrokeCap(Paint.Cap.ROUND); p.setColor(0xffe1eef7); canvas.drawCircle(width / 2f, height / 2f, radius, p); p.setColor(color);
            if (progress < 0) { float phase = (SystemClock.uptimeMillis() % 1500L) / 1500f; canvas.drawArc(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius, phase * 360f, 95, false, p); }
            else if (progress > 0) canvas.drawArc(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius, -90, progress * 360f / 100f, false, p);
            canvas.restore();
        }
    }
}
