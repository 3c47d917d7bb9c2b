package com.selnovik.app;

import android.widget.TextView;

import org.json.JSONArray;

/**
 * Forwards the captured values to the activity when run. The array and flags are kept as
 * references, so later edits to them show up in that call.
 */
public final class SelectionDialogRunnable implements Runnable {
  public final MainActivity activity;
  public final JSONArray array;
  public final boolean[] flags;
  public final String label;
  public final TextView view;
  public final TextView[] views;
  public SelectionDialogRunnable(MainActivity activity, JSONArray array, boolean[] flags, String label, TextView view, TextView[] views) {
    this.activity = activity;
    this.array = array;
    this.flags = flags;
    this.label = label;
    this.view = view;
    this.views = views;
  }
  @Override
  public final void run() {
    activity._lambda$showSelectionDialog$21$com_selnovik_app_MainActivity(array, flags, label, view, views);
  }
}
