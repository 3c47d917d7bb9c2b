package com.selnovik.app;

import android.widget.TextView;

import org.json.JSONArray;

/**
 * Forwards the captured values to the activity when run. The options and selected flags are kept as
 * references, so later edits to them show up in that call.
 */
public final class SelectionDialogRunnable implements Runnable {
  public final MainActivity activity;
  public final JSONArray options;
  public final boolean[] selected;
  public final String kind;
  public final TextView label;
  public final TextView[] executeHolder;
  public SelectionDialogRunnable(MainActivity activity, JSONArray options, boolean[] selected, String kind, TextView label, TextView[] executeHolder) {
    this.activity = activity;
    this.options = options;
    this.selected = selected;
    this.kind = kind;
    this.label = label;
    this.executeHolder = executeHolder;
  }
  @Override
  public final void run() {
    activity.updateSelectionSummary(options, selected, kind, label, executeHolder);
  }
}
