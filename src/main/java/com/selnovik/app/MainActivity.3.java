package com.selnovik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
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
   * A single worker runs network calls one at a time. Results are posted back through the
   * main-looper handler, because the views may only be touched on the main thread.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  final Handler main = new Handler(Looper.getMainLooper());
  Api api; JSONObject snapshot; boolean demo = true; boolean operationBusy = false; String message = "";
  /**
   * Only the exact ids "a" and "b" target a single server. Anything else, including null, empty or
   * "both", targets both. The service and selections keys are left out entirely when they have no
   * value.
   */
  JSONObject actionRequest(String kind, String server, String service, JSONObject selections) throws Exception { JSONArray servers = new JSONArray(); if ("a".equals(server) || "b".equals(server)) servers.put(server); else servers.put("a").put("b"); JSONObject request = new JSONObject().put("kind", kind).put("servers", servers); if (service != null && !service.isEmpty()) request.put("service", service); if (selections != null) request.put("selections", selections); return request; }
  JSONObject requestActionOffer(String kind, String server, String service, JSONObject selections) throws Exception { return api.request("/v1/action/prepare", actionRequest(kind, server, service, selections)); }
  void prepareDirectAction(String kind, String server, String service, JSONObject selections) {
    // In demo mode the dialog explains pairing, and no request is sent.
    if (demo) { new AlertDialog.Builder(this).setTitle("Działanie strażnika").setMessage("Po sparowaniu SELNOVIK przygotuje konkretny zakres z aktualnego raportu. Dopiero potem pokaże przyciski Tak / Nie.").setPositiveButton("Rozumiem", null).show(); return; }
    // The busy flag and message are set and rendered before the request starts. Both the success
    // and the failure path clear the flag again on the main thread.
    operationBusy = true; message = "Strażnik przygotowuje raport…"; render();
    worker.execute(() -> {
      try { JSONObject offer = requestActionOffer(kind, server, service, selections); main.post(() -> { operationBusy = false; message = ""; showDirectOffer(offer); }); }
      catch (Exception error) { main.post(() -> { operationBusy = false; message = "Nie udało się przygotować raportu: " + error.getMessage(); showOperationResult("Nie udało się przygotować raportu", error.getMessage(), false); render(); }); }
    });
  }
  /**
   * Returns one label per line, and an empty string for a null or empty array. An object is
   * labelled by its name, then its path, and otherwise by its JSON text.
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
  String offerMessage(JSONObject offer) {
    StringBuilder result = new StringBuilder(); result.append(offer.optString("summary", "Brak opisu")).append("\n\nZakres: ").append(offer.optString("scope", "—")).append("\nRyzyko: ").append(offer.optString("risk", "—"));
    // An array of steps is listed one per line. A plain string value is used as it is.
    String steps = arrayText(offer.optJSONArray("steps")); if (steps.isEmpty()) steps = offer.optString("steps", ""); if (!steps.isEmpty()) result.append("\n\nPlan:\n").append(steps);
    JSONArray packages = offer.optJSONArray("selected_updates"); if (packages != null && packages.length() > 0) result.append("\n\nWybrane pakiety:\n").append(arrayText(packages));
    // The reclaim line is shown whenever the key is present and not null, so a measured zero still
    // appears.
    if (offer.has("expected_reclaim_bytes") && !offer.isNull("expected_reclaim_bytes")) result.append("\n\nZmierzony zakres cleanera: ").append(humanBytes(offer.optLong("expected_reclaim_bytes", 0))); if (offer.has("maintenance_note") && !offer.isNull("maintenance_note")) result.append("\n\n").append(offer.optString("maintenance_note"));
    return result.toString();
  }
  void showDirectOffer(JSONObject offer) {
    if (offer == null) { new AlertDialog.Builder(this).setTitle("Brak działania").setMessage("Strażnik nie zwrócił planu.").setPositiveButton("Rozumiem", null).show(); return; }
    // A pickable offer needs a matching kind and a non-empty option list for that kind. Any other
    // kind never counts as pickable.
    boolean modernSelection = ("updates".equals(offer.optString("kind")) && offer.optJSONArray("update_options") != null && offer.optJSONArray("update_options").length() > 0) || ("disk_cleanup".equals(offer.optString("kind")) && offer.optJSONArray("cleanup_options") != null && offer.optJSONArray("cleanup_options").length() > 0);
    // An offer that is already executable, or has nothing to pick from, goes straight to the summary sheet.
    if ((offer.optBoolean("can_execute", false) && offer.optString("id", "").length() > 0) || !modernSelection) showActionOfferSheet(offer); else showSelectionDialog(offer);
  }
  /**
   * A single listed server becomes the target. A missing, empty or multi-server list becomes
   * "both", which the action request turns into both servers.
   */
  String offerTarget(JSONObject offer) { JSONArray targets = offer.optJSONArray("servers"); return targets != null && targets.length() == 1 ? targets.optString(0, "both") : "both"; }


  void offerFact(LinearLayout parent, String label, String value) {
    LinearLayout fact = column(); fact.setPadding(px(11), px(9), px(11), px(9)); fact.setBackground(shape(0xFFF7FBFE, 0xFFE0ECF2, 11));
    // A null or empty value is shown as a dash, and long values are cut to four lines with an
    // ellipsis.
    fact.addView(text(label.toUpperCase(Locale.ROOT), 9f, 0xFF6F8495, true)); gap(fact, 4); TextView body = text(value == null || value.isEmpty() ? "—" : value, 11.5f, 0xFF0C204E, false); body.setMaxLines(4); body.setEllipsize(TextUtils.TruncateAt.END); fact.addView(body); parent.addView(fact); gap(parent, 6);
  }
  void showActionOfferSheet(JSONObject offer) {
    Dialog sheet = new Dialog(this); sheet.requestWindowFeature(Window.FEATURE_NO_TITLE); LinearLayout root = sheetSurface(); sheetHandle(root);
    LinearLayout top = row();
    icon(top, actionIcon(offer), "updates".equals(offer.optString("kind")) ? 0xFFFF8D27 : "disk_cleanup".equals(offer.optString("kind")) ? 0xFF9052EB : 0xFF0085FF, 29); space(top, 10); LinearLayout titles = column(); titles.addView(text(actionTitle(offer), 19f, 0xFF0C204E, true)); gap(titles, 3); titles.addView(text("Raport strażnika · tylko odczyt", 10.5f, 0xFF7D8B9D, false)); top.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); root.addView(top); gap(root, 11);
    TextView summary = text(offer.optString("summary", "Strażnik nie podał podsumowania."), 13f, 0xFF0C204E, false); summary.setPadding(px(12), px(11), px(12), px(11)); summary.setBackground(shape(0xFFF5FAFE, 0xFFD9EAF2, 12)); root.addView(summary); gap(root, 8);
    // The state note appears only when the offer cannot be executed.
    offerFact(root, "Zakres", offer.optString("scope", "—")); offerFact(root, "Ryzyko", offer.optString("risk", "—")); String steps = arrayText(offer.optJSONArray("steps")); if (steps.isEmpty()) steps = offer.optString("steps", ""); if (!steps.isEmpty()) offerFact(root, "Co zrobi strażnik", steps); if (offer.has("expected_reclaim_bytes") && !offer.isNull("expected_reclaim_bytes")) offerFact(root, "Zmierzony potencjał odzysku", humanBytes(offer.optLong("expected_reclaim_bytes", 0))); if (!offer.optBoolean("can_execute", false)) offerFact(root, "Stan", "Brak bezpiecznego zakresu do wykonania. Uruchom raport ponownie albo wróć do alertu.");
    TextView safety = text("Raport niczego nie zmienia. Przycisk Wykonaj zatwierdza dokładnie ten zakres i uruchamia operację od razu.", 10.5f, 0xFF3E6B7D, false); safety.setPadding(px(12), px(9), px(12), px(9)); safety.setBackground(shape(0xFFEAF7FC, 0, 11)); root.addView(safety); gap(root, 12);
    // The click handler repeats the executability check the button's enabled state uses:
    // can_execute must be true and the id must be non-empty.
    LinearLayout actions = row(); actions.addView(modeButton("Anuluj", false, sheet::dismiss), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); space(actions, 5); actions.addView(modeButton("Raport", false, () -> { sheet.dismiss(); rerunOfferReport(offer); }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); space(actions, 5); TextView execute = modeButton("Wykonaj", true, () -> { if (offer.optBoolean("can_execute", false) && offer.optString("id", "").length() > 0) { sheet.dismiss(); executeDirectOffer(offer); } else Toast.makeText(this, "Brak zakresu do wykonania.", Toast.LENGTH_SHORT).show(); }); execute.setEnabled(offer.optBoolean("can_execute", false) && offer.optString("id", "").length() > 0); execute.setAlpha(execute.isEnabled() ? 1f : 0.45f); actions.addView(execute, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); root.addView(actions); sheet.setContentView(root); presentSheet(sheet, false);
  }
  /**
   * An offer with an empty kind or a guardian_check kind reruns the full guardian scan. Every
   * other kind asks for a fresh live report of the same kind.
   */
  void rerunOfferReport(JSONObject offer) { String kind = offer.optString("kind"), target = offerTarget(offer); if (kind.isEmpty() || "guardian_check".equals(kind)) runGuardianScan(target); else runLiveActionReport(kind, target, offer.optString("service", null)); }
  void runLiveActionReport(String kind, String server, String service) {
    if (demo) { new AlertDialog.Builder(this).setTitle("Raport strażnika").setMessage("Po sparowaniu skrypt pobierze aktualny raport bez wykonywania zmian.").setPositiveButton("Rozumiem", null).show(); return; }
    operationBusy = true; message = "Strażnik analizuje aktualny zakres…"; render(); worker.execute(() -> {
      // The order matters: the guardians run first, then the state is reloaded, and only then is
      // the offer prepared, so the offer reflects the fresh scan. The snapshot is replaced only
      // when all three calls succeed.
      try { api.request("/v1/guardians/run", new JSONObject().put("server", server)); JSONObject state = api.request("/v1/state", null); JSONObject offer = requestActionOffer(kind, server, service, null); main.post(() -> { operationBusy = false; snapshot = state; message = ""; showDirectOffer(offer); }); }
      catch (Exception error) { main.post(() -> { operationBusy = false; message = "Raport nie został pobrany: " + error.getMessage(); showOperationResult("Raport nie został pobrany", error.getMessage(), false); render(); }); }
    });
  }
  void showSelectionDialog(JSONObject offer) {
    String kind = offer.optString("kind"), field = "updates".equals(kind) ? "update_options" : "cleanup_options"; JSONArray options = offer.optJSONArray(field);
    // Every option starts selected so the flags match the checkboxes, which are created checked.
    // An offer with no options to pick falls back to the plain summary sheet.
    if (options == null || options.length() == 0) { showActionOfferSheet(offer); return; } final boolean[] selected = new boolean[options.length()]; for (int i = 0; i < selected.length; i++) selected[i] = true; Dialog picker = new Dialog(this); picker.requestWindowFeature(Window.FEATURE_NO_TITLE); LinearLayout root = sheetSurface(); sheetHandle(root);
    LinearLayout top = row(); icon(top, "updates".equals(kind) ? "refresh" : "disk", "updates".equals(kind) ? 0xFFFF8D27 : 0xFF9052EB, 29); space(top, 10); LinearLayout titles = column(); titles.addView(text(("updates".equals(kind) ? "Aktualizacje · " : "Cleaner · ") + offerTargetLabel(offer), 19f, 0xFF0C204E, true)); gap(titles, 3); titles.addView(text("Co proponuje strażnik · raport bez zmian", 10.5f, 0xFF7D8B9D, false)); top.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); root.addView(top); gap(root, 10);
    TextView note = text("Zaznacz dokładnie to, co ma zostać wykonane. Strażnik pokaże zakres i ryzyko, a Wykonaj uruchomi tylko wybrane pozycje.", 11.5f, 0xFF3E6B7D, false); note.setPadding(px(12), px(9), px(12), px(9)); note.setBackground(shape(0xFFEAF7FC, 0, 11)); root.addView(note); gap(root, 8);
    // The holder lets the summary refresh reach the Wykonaj button, which is created further down.
    // On the first run the holder is still empty, so only the label is set. Because every option
    // starts selected, the button starts enabled.
    final TextView summary = text("", 10.5f, 0xFF6A42A5, true); summary.setPadding(px(3), px(3), px(3), px(7)); root.addView(summary); final TextView[] executeHolder = new TextView[1]; Runnable refresh; refresh = () -> updateSelectionSummary(options, selected, kind, summary, executeHolder); refresh.run();
    ScrollView scroller = new ScrollView(this); scroller.setFillViewport(false); scroller.setVerticalScrollBarEnabled(false); LinearLayout list = column();
    // A null option still gets a row, built from an empty object so every field uses its default.
    // The candidate count appears only when the key is present and not null. Retention appears
    // only above zero, and only the first sample path is shown. Tapping anywhere on the row flips
    // the checkbox, and its listener keeps the selected flags and summary in step.
    for (int i = 0; i < options.length(); i++) { JSONObject option = options.optJSONObject(i); if (option == null) option = new JSONObject(); final int index = i; LinearLayout itemRow = row(); itemRow.setGravity(Gravity.TOP); itemRow.setPadding(px(8), px(8), px(8), px(8)); itemRow.setBackground(shape(0xFFF8FBFE, 0xFFE0ECF2, 12)); CheckBox box = new CheckBox(this); box.setChecked(true); box.setContentDescription("Wybierz pozycję"); box.setButtonTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}}, new int[]{0xFF0085FF, 0xFFB7C8D6})); itemRow.addView(box, new LinearLayout.LayoutParams(px(31), px(31))); space(itemRow, 6); LinearLayout labels = column(); String scope = option.optString("server", ""); String serverPrefix = scope.isEmpty() ? "" : "VPS " + scope.toUpperCase() + " · "; labels.addView(text(serverPrefix + ("updates".equals(kind) ? option.optString("name", "Pakiet") : option.optString("label", option.optString("category", "Element"))), 12.5f, 0xFF0C204E, true)); gap(labels, 3); if ("updates".equals(kind)) labels.addView(text(option.optString("current", "?") + "  →  " + option.optString("candidate", "?"), 10.5f, 0xFF7D8B9D, false)); else { String detail = humanBytes(option.optLong("bytes", 0)); if (!option.isNull("candidate_count")) detail += " · " + option.optInt("candidate_count", 0) + " plików"; if (option.optInt("retention_days", 0) > 0) detail += " · retencja " + option.optInt("retention_days") + " dni"; labels.addView(text(detail, 10.5f, 0xFF7D8B9D, false)); JSONArray sample = option.optJSONArray("sample_paths"); if (sample != null && sample.length() > 0) { gap(labels, 4); TextView path = text(sample.optString(0), 9.5f, 0xFF6A42A5, false); path.setMaxLines(1); path.setEllipsize(TextUtils.TruncateAt.MARQUEE); path.setPadding(px(7), px(4), px(7), px(4)); path.setBackground(shape(0xFFF3ECFF, 0, 8)); labels.addView(path); } } itemRow.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); box.setOnCheckedChangeListener((button, checked) -> { selected[index] = checked; refresh.run(); }); itemRow.setOnClickListener(view -> box.setChecked(!box.isChecked())); list.addView(itemRow, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT)); if (i < options.length() - 1) gap(list, 6); }
    // Giving the scroller zero height with weight 1 makes the list take only the remaining space,
    // so the action buttons stay on screen with long lists.
    scroller.addView(list, new FrameLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT)); root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1)); gap(root, 7); LinearLayout actions = row(); actions.addView(modeButton("Anuluj", false, picker::dismiss), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); space(actions, 5); actions.addView(modeButton("Raport", false, () -> { picker.dismiss(); rerunSelectionReport(offer); }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); space(actions, 5); TextView execute = modeButton("Wykonaj", true, () -> executeSelectedFromSheet(picker, offer, options, selected)); executeHolder[0] = execute; actions.addView(execute, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); root.addView(actions); picker.setContentView(root); presentSheet(picker, true);
  }
  void updateSelectionSummary(JSONArray options, boolean[] selected, String kind, TextView label, TextView[] executeHolder) {
    // Negative byte sizes count as zero, and the byte total is shown only for cleanup when it is
    // above zero. With nothing ticked, the execute button is disabled and dimmed.
    int count = 0; long bytes = 0; for (int i = 0; i < options.length(); i++) if (selected[i]) { count++; JSONObject option = options.optJSONObject(i); if (option != null) bytes += Math.max(0, option.optLong("bytes", 0)); } String text = "Zaznaczono: " + count + " " + ("updates".equals(kind) ? "pakietów" : "kategorii"); if (!"updates".equals(kind) && bytes > 0) text += " · " + humanBytes(bytes); label.setText(text); if (executeHolder[0] != null) { executeHolder[0].setEnabled(count > 0); executeHolder[0].setAlpha(count > 0 ? 1f : 0.45f); }
  }
  /**
   * Builds the per-server selection map sent back with the offer. For example, selected update
   * options named x and y on server a give {"a":{"packages":["x","y"]}}. Cleanup options go under
   * "categories" by their category instead. An option with no server of its own is filed under the
   * offer's target. Null entries are skipped even when ticked, and repeated names are kept.
   */
  JSONObject selectionPayload(JSONObject offer, JSONArray options, boolean[] selected) throws Exception { JSONObject result = new JSONObject(); String key = "updates".equals(offer.optString("kind")) ? "packages" : "categories"; for (int i = 0; i < options.length(); i++) { if (!selected[i]) continue; JSONObject option = options.optJSONObject(i); if (option == null) continue; String server = option.optString("server", offerTarget(offer)); JSONObject serverValue = result.optJSONObject(server); if (serverValue == null) { serverValue = new JSONObject(); result.put(server, serverValue); } JSONArray values = serverValue.optJSONArray(key); if (values == null) { values = new JSONArray(); serverValue.put(key, values); } values.put(option.optString("updates".equals(offer.optString("kind")) ? "name" : "category")); } return result; }
  int selectedCount(boolean[] selected) { int count = 0; for (boolean value : selected) if (value) count++; return count; }
  /**
   * Unlike the offer sheet's report button, this always requests a live action report, never a
   * guardian scan.
   */
  void rerunSelectionReport(JSONObject offer) { runLiveActionReport(offer.optString("kind"), offerTarget(offer), offer.optString("service", null)); }
}
