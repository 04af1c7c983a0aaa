/*
 * Draws a crop highlight: everything outside highlightRect is dimmed with translucent black, and
 * the rectangle itself is outlined in black. Callers move or resize the rectangle through the
 * setters, and onDraw reads it on each pass.
 */
package com.pelnobex.campusm.GUIElement;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class CropMarker extends View
{
  
  public static final int LINE_WIDTH = 4;
  private Rect highlightRect;

  public CropMarker(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.initRect();
  }

  public CropMarker(Context context)
  {
    super(context);
    this.initRect();
  }

  public CropMarker(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    this.initRect();
  }

  /**
   * Init a default highlight rect
   */
  private void initRect()
  {
    // Default rectangle from (10, 10) to (100, 100), kept until a setter replaces it.
    this.highlightRect = new Rect();
    this.highlightRect.set(10, 10, 100, 100);
  }


  /**
   * Returns the stored rectangle itself, so a caller's edits change what the next draw shows.
   */
  public Rect getHightLightRect()
  {
    return highlightRect;
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    Point topLeft = new Point(this.highlightRect.left, this.highlightRect.top);
    Point bottomRight = new Point(this.highlightRect.right, this.highlightRect.bottom);

    // Four strips cover the outside without overlapping: full-width bands above and below, plus
    // side bands over only the rectangle's rows, so the dimming alpha is applied once everywhere.
    Rect topRect = new Rect(0, 0, canvas.getWidth(), topLeft.y);
    Rect leftRect = new Rect(0, topLeft.y, topLeft.x, bottomRight.y);
    Rect rightRect = new Rect(bottomRight.x, topLeft.y, canvas.getWidth(), bottomRight.y);
    Rect bottomRect = new Rect(0, bottomRight.y, canvas.getWidth(), canvas.getHeight());

    Paint restPaint = new Paint();
    restPaint.setARGB(100, 0, 0, 0);
    restPaint.setAlpha(100);
    restPaint.setStyle(Paint.Style.FILL);

    canvas.drawRect(topRect, restPaint);
    canvas.drawRect(leftRect, restPaint);
    canvas.drawRect(rightRect, restPaint);
    canvas.drawRect(bottomRect, restPaint);

    Paint rectPaint = new Paint();
    rectPaint.setARGB(255, 0, 0, 0);
    rectPaint.setAlpha(255);
    rectPaint.setStyle(Paint.Style.STROKE);
    rectPaint.setStrokeWidth(LINE_WIDTH);

    // The outline is drawn last so it sits on top of the dim strips.
    canvas.drawRect(this.highlightRect, rectPaint);
  }

  /**
   * Builds a new rectangle from a top-left corner and a size, then queues a redraw with
   * postInvalidate, which also works off the UI thread.
   */
  public void setHightLightRect(Point point, int mWidth, int mHeight)
  {
    this.highlightRect = new Rect();
    this.highlightRect.left = point.x;
    this.highlightRect.top = point.y;
    this.highlightRect.right = this.highlightRect.left + mWidth;
    this.highlightRect.bottom = this.highlightRect.top + mHeight;

    this.postInvalidate();
  }

  /**
   * Stores the given object as is and does not request a redraw.
   */
  public void setHightLightRect(Rect hightLightRect)
  {
    this.highlightRect = hightLightRect;
  }
}
