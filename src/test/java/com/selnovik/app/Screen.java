package com.selnovik.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Test helper: reads and taps what the activity and its open dialogs show. */
final class Screen {
    private Screen() {}

    /** The activity's window first, then every dialog still showing, newest last. */
    static List<View> roots(MainActivity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    static List<TextView> views(MainActivity activity) {
        List<TextView> out = new ArrayList<>();
        for (View root : roots(activity)) collect(root, out);
        return out;
    }

    static String all(MainActivity activity) {
        idle();
        StringBuilder b = new StringBuilder();
        for (TextView view : views(activity)) b.append(view.getText()).append('\n');
        return b.toString();
    }

    static boolean shows(MainActivity activity, String part) { return all(activity).contains(part); }

    /** The newest view showing the text, else the newest whose text starts with it, searching the newest window first. */
    static TextView find(MainActivity activity, String start) {
        idle();
        List<TextView> views = views(activity);
        for (int i = views.size() - 1; i >= 0; i--)
            if (views.get(i).getText().toString().equals(start) && views.get(i).isShown()) return views.get(i);
        for (int i = views.size() - 1; i >= 0; i--)
            if (views.get(i).getText().toString().startsWith(start) && views.get(i).isShown()) return views.get(i);
        return null;
    }

    /** Taps the first view up the tree from the text that takes taps. */
    static void tap(MainActivity activity, String start) {
        click(activity, start);
        idle();
    }

    /** Taps without running what the tap posts. */
    static void click(MainActivity activity, String start) {
        View view = find(activity, start);
        assertNotNull("nothing shows " + start + " in:\n" + all(activity), view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** Runs posted tasks one at a time until the condition holds, so a passing state can be seen. */
    static void step(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            else try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Taps the newest view with the content description, like the title arrow or the Enzo button. */
    static void tapDescribed(MainActivity activity, String description) {
        idle();
        ArrayList<View> found = new ArrayList<>();
        List<View> roots = roots(activity);
        for (int i = roots.size() - 1; i >= 0 && found.isEmpty(); i--) roots.get(i).findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertNotNull("nothing described " + description, found.isEmpty() ? null : found);
        found.get(found.size() - 1).performClick();
        idle();
    }

    /** Long-presses the first view up the tree from the text that takes long presses. */
    static void hold(MainActivity activity, String start) {
        View view = find(activity, start);
        assertNotNull("nothing shows " + start + " in:\n" + all(activity), view);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        idle();
    }

    /** Types into the newest text field, the one of the newest dialog. */
    static void type(MainActivity activity, String value) {
        idle();
        List<TextView> views = views(activity);
        for (int i = views.size() - 1; i >= 0; i--)
            if (views.get(i) instanceof EditText) { views.get(i).setText(value); return; }
        fail("no text field");
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, as the worker threads answer. */
    static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out waiting for " + what);
    }

    static void awaitText(MainActivity activity, String part) {
        try { await(() -> shows(activity, part), "\"" + part + "\""); }
        catch (AssertionError e) { throw new AssertionError(e.getMessage() + " in:\n" + all(activity)); }
    }
}
