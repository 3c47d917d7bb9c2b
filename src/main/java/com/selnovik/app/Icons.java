/*
 * Draws small pictograms chosen by a string key on a 24-unit grid. A view instance stores the key
 * and a color, scales its canvas so the grid fills its bounds, and then hands off to the static
 * draw method. That method makes a fresh Paint and Path on each call and runs only the branch
 * whose key matches. Any key without a branch draws nothing.
 */
package com.selnovik.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/* Icons drawn as shapes on a 24x24 grid, scaled to the view's size. */
final class Icons extends View {
  /**
   * Key passed to draw; it must not be null, because draw calls equals on it.
   */
  final String type;
  /**
   * ARGB color for the main shape. Some shapes draw their cut-outs in white or another fixed color
   * instead.
   */
  final int tint;

  Icons(Context context, String type, int tint) {
    super(context);
    this.type = type;
    this.tint = tint;
    // The view is marked not important for accessibility, so screen readers skip it as decorative.
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // save and restore keep the scale from affecting anything drawn later on the same canvas.
    canvas.save();
    // Each axis is scaled on its own. For example, a 48x48 view gives a factor of 2, so grid point
    // (12,2) lands at (24,4) and a stroke of width 2 becomes 4 pixels wide. A non-square view
    // stretches the icon, and a zero width or height draws nothing visible.
    canvas.scale(getWidth() / 24f, getHeight() / 24f);
    draw(canvas, type, tint);
    canvas.restore();
  }

  /**
   * Expects a canvas whose coordinates are already in grid units. Every branch starts from the
   * same fill paint, which is set up below.
   */
  static void draw(Canvas canvas, String type, int tint) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    paint.setColor(tint);
    // Width, caps and joins affect only STROKE-style shapes and drawLine calls. Shapes left in the
    // default FILL style ignore them.
    paint.setStrokeWidth(2f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    Path path = new Path();

    if (type.equals("home")) {
      path.moveTo(2f, 11f); path.lineTo(12f, 2f); path.lineTo(22f, 11f); path.lineTo(20f, 11f); path.lineTo(20f, 22f);
      path.lineTo(14f, 22f); path.lineTo(14f, 15f); path.lineTo(10f, 15f); path.lineTo(10f, 22f); path.lineTo(4f, 22f);
      path.lineTo(4f, 11f); path.close(); canvas.drawPath(path, paint);
    } else if (type.equals("server")) {
      // The loop runs for i = 3, 10 and 17, giving three rows five units tall (3–8, 10–15, 17–22)
      // with two-unit gaps between them.
      for (int i = 3; i <= 17; i += 7) {
        canvas.drawRoundRect(2f, i, 22f, i + 5f, 1.7f, 1.7f, paint);
        // The cut-out paint copies the stroke settings but is white, so the dot and slot show as
        // holes whatever the tint.
        Paint cut = new Paint(paint); cut.setColor(Color.WHITE);
        canvas.drawCircle(6f, i + 2.5f, 1f, cut);
        canvas.drawRect(10f, i + 2f, 19f, i + 3f, cut);
      }
    } else if (type.equals("profile")) {
      canvas.drawCircle(12f, 6f, 4.5f, paint);
      canvas.drawRoundRect(4f, 12f, 20f, 23f, 7f, 7f, paint);
    } else if (type.equals("agents")) {
      canvas.drawCircle(8f, 8f, 3.2f, paint);
      canvas.drawCircle(16f, 8f, 3.2f, paint);
      canvas.drawCircle(12f, 5f, 3.2f, paint);
      canvas.drawRoundRect(2f, 14f, 14f, 22f, 4f, 4f, paint);
      canvas.drawRoundRect(10f, 14f, 22f, 22f, 4f, 4f, paint);
    } else if (type.equals("clock")) {
      paint.setStyle(Paint.Style.STROKE); canvas.drawCircle(12f, 12f, 9f, paint);
      canvas.drawLine(12f, 6f, 12f, 12f, paint); canvas.drawLine(12f, 12f, 16f, 14f, paint);
    } else if (type.equals("wifi")) {
      paint.setStyle(Paint.Style.STROKE);
      // Angles run clockwise from the positive x axis. So 218 plus half of 104 is 270, which
      // centers each arc straight up. The middle arc uses 220 and 100, which also centers on 270.
      canvas.drawArc(1f, 5f, 23f, 27f, 218f, 104f, false, paint);
      canvas.drawArc(5f, 9f, 19f, 23f, 220f, 100f, false, paint);
      canvas.drawArc(9f, 13f, 15f, 19f, 218f, 104f, false, paint);
      paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12f, 19f, 1.4f, paint);
    } else if (type.equals("shield")) {
      path.moveTo(12f, 1f); path.lineTo(21f, 5f); path.lineTo(20f, 13f); path.quadTo(18f, 20f, 12f, 23f);
      path.quadTo(6f, 20f, 4f, 13f); path.lineTo(3f, 5f); path.close(); canvas.drawPath(path, paint);
      // The white cross is drawn after the filled shield so it sits on top of it.
      paint.setColor(Color.WHITE); canvas.drawRect(11f, 7f, 13f, 15f, paint); canvas.drawRect(9f, 10f, 15f, 12f, paint);
    } else if (type.equals("database")) {
      canvas.drawRoundRect(3f, 5f, 21f, 20f, 4f, 4f, paint);
      // The top ellipse overlaps the body's upper edge. The white arcs sweep from 0 to 180, the
      // lower half of each oval, and draw bands across the body.
      canvas.drawOval(3f, 1f, 21f, 9f, paint);
      paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.4f);
      canvas.drawArc(3f, 6f, 21f, 13f, 0f, 180f, false, paint);
      canvas.drawArc(3f, 12f, 21f, 19f, 0f, 180f, false, paint);
    } else if (type.equals("refresh")) {
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.6f);
      // The two 160-degree arcs start at 210 and 30, leaving two 20-degree gaps where the
      // arrowheads go.
      canvas.drawArc(3f, 3f, 21f, 21f, 210f, 160f, false, paint);
      canvas.drawArc(3f, 3f, 21f, 21f, 30f, 160f, false, paint);
      paint.setStyle(Paint.Style.FILL);
      path.moveTo(20f, 2f); path.lineTo(22f, 10f); path.lineTo(14f, 8f); path.close(); canvas.drawPath(path, paint);
      // reset clears the first triangle from the path so the second drawPath draws only the new
      // contour.
      path.reset(); path.moveTo(4f, 22f); path.lineTo(2f, 14f); path.lineTo(10f, 16f); path.close(); canvas.drawPath(path, paint);
    } else if (type.equals("check")) {
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3.2f);
      path.moveTo(5f, 12f); path.lineTo(10f, 17f); path.lineTo(20f, 6f); canvas.drawPath(path, paint);
    } else if (type.equals("warning")) {
      path.moveTo(12f, 1f); path.lineTo(24f, 22f); path.lineTo(0f, 22f); path.close(); canvas.drawPath(path, paint);
      paint.setColor(Color.WHITE); canvas.drawRoundRect(11f, 7f, 13f, 15f, 1f, 1f, paint); canvas.drawCircle(12f, 18f, 1.2f, paint);
    } else if (type.equals("attention")) {
      canvas.drawCircle(12f, 12f, 11f, paint);
      paint.setColor(Color.WHITE); canvas.drawRoundRect(10.8f, 5f, 13.2f, 14.3f, 1f, 1f, paint);
      canvas.drawCircle(12f, 18f, 1.3f, paint);
    } else if (type.equals("disk")) {
      path.moveTo(6f, 1f); path.lineTo(18f, 1f); path.lineTo(21f, 22f); path.lineTo(3f, 22f); path.close(); canvas.drawPath(path, paint);
      paint.setColor(0xFFEDE3FF); canvas.drawRoundRect(5f, 15f, 19f, 20f, 2f, 2f, paint);
      canvas.drawCircle(12f, 6f, 1.5f, paint);
    } else if (type.equals("cpu") || type.equals("memory")) {
      // The same chip outline serves both keys.
      paint.setStyle(Paint.Style.STROKE); canvas.drawRoundRect(5f, 5f, 19f, 19f, 2f, 2f, paint); canvas.drawRect(9f, 9f, 15f, 15f, paint);
      // The loop runs for i = 8, 12 and 16, giving three pins on each of the four sides.
      for (int i = 8; i <= 16; i += 4) { canvas.drawLine(i, 2f, i, 5f, paint); canvas.drawLine(i, 19f, i, 22f, paint); canvas.drawLine(2f, i, 5f, i, paint); canvas.drawLine(19f, i, 22f, i, paint); }
    } else if (type.equals("folder")) {
      path.moveTo(2f, 5f); path.lineTo(10f, 5f); path.lineTo(12f, 8f); path.lineTo(22f, 8f); path.lineTo(22f, 21f); path.lineTo(2f, 21f); path.close(); canvas.drawPath(path, paint);
      paint.setColor(0x44FFFFFF); canvas.drawRect(2f, 10f, 22f, 12f, paint);
    } else if (type.equals("file")) {
      path.moveTo(5f, 2f); path.lineTo(15f, 2f); path.lineTo(20f, 7f); path.lineTo(20f, 22f); path.lineTo(5f, 22f); path.close(); canvas.drawPath(path, paint);
      paint.setColor(Color.WHITE); canvas.drawRect(8f, 11f, 17f, 12.5f, paint); canvas.drawRect(8f, 16f, 17f, 17.5f, paint);
    } else if (type.equals("copy")) {
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f); canvas.drawRoundRect(8f, 6f, 20f, 20f, 2f, 2f, paint); canvas.drawRoundRect(4f, 3f, 16f, 17f, 2f, 2f, paint);
    } else if (type.equals("move")) {
      path.moveTo(3f, 7f); path.lineTo(13f, 7f); path.lineTo(13f, 3f); path.lineTo(22f, 11f); path.lineTo(13f, 19f); path.lineTo(13f, 15f); path.lineTo(3f, 15f); path.close(); canvas.drawPath(path, paint);
    } else if (type.equals("paste")) {
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f); canvas.drawRoundRect(4f, 5f, 20f, 21f, 2f, 2f, paint); canvas.drawRoundRect(8f, 2f, 16f, 8f, 2f, 2f, paint);
    } else if (type.equals("rename")) {
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3f); canvas.drawLine(5f, 19f, 18f, 6f, paint);
      paint.setStyle(Paint.Style.FILL); path.moveTo(3f, 21f); path.lineTo(4f, 16f); path.lineTo(8f, 20f); path.close(); canvas.drawPath(path, paint); canvas.drawRect(17f, 3f, 20f, 6f, paint);
    } else if (type.equals("info")) {
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f); canvas.drawCircle(12f, 12f, 9f, paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12f, 8f, 1.3f, paint); canvas.drawRoundRect(10.8f, 11f, 13.2f, 18f, 1f, 1f, paint);
    } else if (type.equals("trash")) {
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f); canvas.drawRoundRect(6f, 7f, 18f, 21f, 2f, 2f, paint); canvas.drawLine(4f, 7f, 20f, 7f, paint); canvas.drawLine(9f, 4f, 15f, 4f, paint); canvas.drawLine(9f, 10f, 9f, 18f, paint); canvas.drawLine(15f, 10f, 15f, 18f, paint);
    } else if (type.equals("back") || type.equals("chevron")) {
      // For back, d is -3, so the path runs (15,5) → (9,12) → (15,19) and points left. For
      // chevron, d is 3, which mirrors it to point right.
      paint.setStyle(Paint.Style.STROKE); float dir = type.equals("back") ? -1f : 1f; float d = 3f * dir;
      path.moveTo(12f - d, 5f); path.lineTo(12f + d, 12f); path.lineTo(12f - d, 19f); canvas.drawPath(path, paint);
    } else if (type.equals("lock")) {
      // The shackle is stroked and the body is filled from y = 10 on. The body therefore covers
      // the shackle's lower part, and the white keyhole is then drawn on the body.
      paint.setStyle(Paint.Style.STROKE); canvas.drawRoundRect(7f, 2f, 17f, 14f, 5f, 5f, paint); paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(4f, 10f, 20f, 23f, 3f, 3f, paint); paint.setColor(Color.WHITE); canvas.drawCircle(12f, 15f, 1.5f, paint); canvas.drawRect(11f, 15f, 13f, 19f, paint);
    }
  }
}
