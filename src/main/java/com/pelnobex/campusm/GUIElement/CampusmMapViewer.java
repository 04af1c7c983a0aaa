/*
 * Pan-and-zoom image view for a map bitmap. One Matrix holds both scale and translation. onMeasure
 * rebuilds it from saveScale and the bitmap size, a one-finger drag translates it, and a pinch
 * handled by ScaleListener scales it; both keep the translation inside the limits maxPanX and
 * maxPanY. After a drag, a pinch step or panToCurrentLocation, the matrix goes to the attached
 * ICampusMapClickListener through adjustPan. setImageBitmap should run before measuring, because
 * the margins and pan limits come from the bitmap size.
 */
package com.pelnobex.campusm.GUIElement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.fragment.map.ICampusMapClickListener;

public class CampusmMapViewer extends AppCompatImageView
{
  /**
   * Image-to-view transform shared by the touch listener, ScaleListener, onMeasure and the public
   * methods; getMatrix and setMatrix hand out or replace this very object.
   */
  Matrix matrix = new Matrix();

  /**
   * 0 means no gesture, 1 a one-finger drag and 2 a pinch started by ScaleListener; move events
   * pan only in mode 1.
   */
  int touchMode = 0;

  /**
   * lastTouch is the previous move position, used for per-event deltas; startTouch is the
   * ACTION_DOWN position, used to tell a tap from a drag.
   */
  PointF lastTouch = new PointF();
  PointF startTouch = new PointF();

  /**
   * Scratch buffer for Matrix.getValues, read with constants such as Matrix.MTRANS_X.
   */
  float[] matrixValues;

  ScaleGestureDetector scaleDetector;

  /**
   * The margins are the offset that centres the unscaled bitmap in the view, and they are negative
   * when the bitmap is larger than the view.
   */
  float viewWidth, viewHeight, marginX, marginY;
  float imageOrigWidth, imageOrigHeight;
  float imageWidth, imageHeight;
  /**
   * Largest leftward and upward translation; on each axis the translation is kept between -maxPan
   * and 0.
   */
  float maxPanX, maxPanY;

  public static final float MAX_ZOOM_LEVEL = 3.0f;
  public static final float MIN_ZOOM_LEVEL = 1.0f;

  private float minScale = MIN_ZOOM_LEVEL;
  float maxZoom = MAX_ZOOM_LEVEL;
  /**
   * Current zoom; init sets it to maxZoom, so the map first shows at 3x unless setSaveScale runs
   * before measuring.
   */
  float saveScale = 1f;

  private Point startCenterPoint = null;

  private ICampusMapClickListener mapClickListener = null;

  public CampusmMapViewer(Context context)
  {
    super(context);
    init(context);
  }

  public CampusmMapViewer(Context context,AttributeSet attrs)
  {
    super(context,attrs);
    init(context);
  }

  private void init(final Context context)
  {
    super.setClickable(true);
    this.saveScale = this.maxZoom;

    this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    // This translation does not survive: setScale in onMeasure replaces the whole matrix.
    this.matrix.setTranslate(1f,1f);

    this.matrixValues = new float[9];
    this.setImageMatrix(this.matrix);

    // MATRIX scale type makes ImageView draw through the image matrix instead of fitting the
    // bitmap itself.
    this.setScaleType(ImageView.ScaleType.MATRIX);

    this.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        // Feeding the detector first lets onScaleBegin set touchMode to 2 before the switch below
        // reads it.
        scaleDetector.onTouchEvent(event);
        matrix.getValues(matrixValues);

        // Translation before this event's move, used to clamp the delta.
        float x = matrixValues[Matrix.MTRANS_X];
        float y = matrixValues[Matrix.MTRANS_Y];

        PointF currentTouch = new PointF(event.getX(),event.getY());

        switch (event.getAction())
        {

          case MotionEvent.ACTION_DOWN:
            lastTouch.set(event.getX(), event.getY());
            startTouch.set(lastTouch);
            touchMode = 1;
            break;

          case MotionEvent.ACTION_MOVE:
            if(touchMode == 1) {
              float dx = currentTouch.x - lastTouch.x;
              float dy = currentTouch.y - lastTouch.y;

              // Bitmap width and height at the current zoom, rounded to whole pixels.
              float fixTransX = Math.round(imageOrigWidth * saveScale);
              float fixTransY = Math.round(imageOrigHeight * saveScale);

              // A scaled image narrower than the view gets no horizontal pan; otherwise dx is
              // trimmed so x + dx stays in [-maxPanX, 0]. Example: x = -100 and dx = 150 give x +
              // dx = 50 > 0, so dx becomes 100 and the left edge stops at 0.
              if (fixTransX < viewWidth) {
                dx = 0;
                if (fixTransY < viewHeight) {
                  dy = 0;
                } else {
                  if (y + dy > 0)
                    dy = -y;
                  else if (y + dy < -maxPanY)
                    dy = -(y + maxPanY);
                }
              } else if (fixTransY < viewHeight) {
                dy = 0;
                if (x + dx > 0)
                  dx = -x;
                else if (x + dx < -maxPanX)
                  dx = -(x + maxPanX);
              } else {
                if (y + dy > 0)
                  dy = -y;
                else if (y + dy < -maxPanY)
                  dy = -(y + maxPanY);

                if (x + dx > 0)
                  dx = -x;
                else if (x + dx < -maxPanX)
                  dx = -(x + maxPanX);
              }
              // postTranslate adds to the existing translation, so each delta is relative to the
              // previous move event.
              matrix.postTranslate(dx, dy);
              lastTouch.set(currentTouch.x, currentTouch.y);
              if (mapClickListener != null) {
                mapClickListener.adjustPan(matrix);
              }
            }
            break;

          case MotionEvent.ACTION_UP:
            touchMode = 0;
            // A release within 3 pixels of the press on both axes counts as a tap and runs the
            // view's click handling; a longer drag does not.
            int xDiff = (int) Math.abs(currentTouch.x - startTouch.x);
            int yDiff = (int) Math.abs(currentTouch.y - startTouch.y);
            if(xDiff < 3 && yDiff < 3)
              performClick();
            break;

          // Lifting one finger of a pinch ends the gesture, and panning resumes only after a new
          // ACTION_DOWN.
          case MotionEvent.ACTION_POINTER_UP:
            touchMode = 0;
            break;
        }
        setImageMatrix(matrix);
        invalidate();
        // Returning true consumes every event, so the view keeps receiving the rest of the
        // gesture.
        return true;
      }
    });
  }

  public float getImageOrigHeight()
  {
    return this.imageOrigHeight;
  }

  public float getImageOrigWidth()
  {
    return this.imageOrigWidth;
  }

  public ICampusMapClickListener getMapClickInterface()
  {
    return this.mapClickListener;
  }

  /**
   * Maps a rectangle in bitmap coordinates through the current matrix into view coordinates,
   * rounding each edge to the nearest pixel.
   */
  public Rect getMappingRect(Rect rect)
  {
    RectF src = new RectF(rect);
    this.matrix.mapRect(src);
    return new Rect(Math.round(src.left),Math.round(src.top),Math.round(src.right),Math.round(src.bottom));
  }

  /**
   * Returns the live pan/zoom field instead of the View transform, so a caller's changes act
   * directly on this view.
   */
  @Override
  public Matrix getMatrix()
  {
    return this.matrix;
  }

  public float getMinScale()
  {
    return this.minScale;
  }

  public float getSaveScale()
  {
    return this.saveScale;
  }

  public Point getStartCenterPoint()
  {
    return this.startCenterPoint;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
    this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);

    // setScale replaces the whole matrix, so each measure pass drops earlier pans and rebuilds the
    // transform from saveScale and the margins.
    this.matrix.setScale(this.saveScale,this.saveScale);
    this.setImageMatrix(this.matrix);

    // Half the spare space on each axis centres the bitmap; with no bitmap set, imageWidth and
    // imageHeight are 0 and each margin is half the view.
    this.marginY = this.viewHeight - (this.imageHeight * 1f);
    this.marginX = this.viewWidth - (this.imageWidth * 1f);

    this.marginY = this.marginY / 2f;
    this.marginX = this.marginX / 2f;

    this.matrix.postTranslate(this.marginX,this.marginY);

    // This works out to the bitmap size: viewWidth - 2 * ((viewWidth - imageWidth) / 2) =
    // imageWidth.
    this.imageOrigWidth = this.viewWidth - (2 * this.marginX);
    this.imageOrigHeight = this.viewHeight - (2 * this.marginY);

    //write panning restrictions accordingly
    this.maxPanX = (this.viewWidth * this.saveScale) - this.viewWidth - (2 * this.marginX * this.saveScale);
    // Both limits reduce to scaled bitmap size minus view size: a 1000-pixel-wide bitmap, an
    // 800-pixel view and saveScale 3 give maxPanX = 3 * 1000 - 800 = 2200.
    this.maxPanY = (this.viewHeight * this.saveScale) - this.viewHeight - (2 * this.marginY * this.saveScale);

    this.setImageMatrix(this.matrix);

    //Center the image on the start point, kept within the pan limits
    if(this.startCenterPoint != null)
    {
      float scaledCenterX = (this.viewWidth / 2f) - this.marginX;
      float scaledCenterY = (this.viewHeight / 2f) - this.marginY;

      // Translation that puts the start point at the middle of the view, then clamped
      // below like a drag.
      float translateX = scaledCenterX - (this.startCenterPoint.x * this.saveScale);
      float translateY = scaledCenterY - (this.startCenterPoint.y * this.saveScale);

      this.matrixValues = new float[9];
      this.matrix.getValues(this.matrixValues);

      // Here the translation is the margin offset set above, and the clamps below treat translateX
      // and translateY exactly like a drag delta.
      float x = this.matrixValues[Matrix.MTRANS_X];
      float y = this.matrixValues[Matrix.MTRANS_Y];

      float scaledImageW = Math.round(this.imageOrigWidth * this.saveScale);
      float scaledImageH = Math.round(this.imageOrigHeight * this.saveScale);

      if(scaledImageW < this.viewWidth)
      {
        translateX = 0f;
        if(scaledImageH < this.viewHeight)
        {
          translateY = 0f;
        }
        else
        {
          if(y + translateY > 0)
            translateY = -y;
          else if(y + translateY < -this.maxPanY)
            translateY = -(y + this.maxPanY);

        }
      }
      else if(scaledImageH < this.viewHeight)
      {
        translateY = 0f;
        if(x + translateX > 0)
          translateX = -x;
        else if(x + translateX < -this.maxPanX)
          translateX = -(x + this.maxPanX);
      }
      else
      {
        if(y + translateY > 0)
          translateY = -y;
        else if(y + translateY < -this.maxPanY)
          translateY = -(y + this.maxPanY);

        if(x + translateX > 0)
          translateX = -x;
        else if(x + translateX < -this.maxPanX)
          translateX = -(x + this.maxPanX);
      }

      this.matrix.postTranslate(translateX,translateY);
      this.setImageMatrix(this.matrix);
    }

  }

  /**
   * Scales mapX and mapY by realWidth / getWidth() into a distance along the zoomed bitmap, then
   * posts a translation that puts that distance at the view centre, pinned to the first or last
   * edge near the ends.
   */
  public void panToCurrentLocation(int mapX, int mapY, int userWidth, int userHeight)
  {
    float[] f = new float[9];
    this.matrix.getValues(f);

    Dbg.d("MAP","saveScale: " + this.saveScale);

    // Summarize important values
    float scaleX = f[Matrix.MSCALE_X];
    float scaleY = f[Matrix.MSCALE_Y];
    Dbg.d("MAP","currentScaleX: " + scaleX + ", currentScaleY: " + scaleY);

    float transX = f[Matrix.MTRANS_X];
    float transY = f[Matrix.MTRANS_Y];
    Dbg.d("MAP","currentTranslateX: " + transX + ", currentTranslateY: " + transY);

    float realWidth = (this.getImageOrigWidth() * scaleX);
    float realHeight = (this.getImageOrigHeight() * scaleY);

    // Example: an 800-pixel view, realWidth 3000 and mapX 400 give diffX = 400 / 800 * 3000 =
    // 1500.
    float diffX = (((mapX*1f)/this.getWidth()*1f)*realWidth)*1f;
    float diffY = (((mapY*1f)/this.getHeight()*1f)*realHeight)*1f;

    float translateX, translateY;

    // Near the start the target translation is 1; subtracting transX turns each absolute target
    // into the relative step postTranslate needs.
    if((userWidth + diffX) <= (this.getWidth()/2))
    {
      translateX = 1f - transX;
    }
    else
    {
      // Continuing the example with userWidth 0: 1500 + 400 = 1900 does not pass 3000, so the
      // target is -1500 + 400 = -1100 and translateX = -1100 - transX.
      if((diffX + (this.getWidth()/2)) > realWidth)
      {
        translateX = -(realWidth - this.getWidth());
      }
      else
      {
        translateX = -diffX + (this.getWidth() * 0.5f);
      }
      translateX = translateX - transX;
    }

    if((userHeight + diffY) <= (this.getHeight()/2))
    {
      translateY = 1f - transY;
    }
    else
    {
      if((diffY + (this.getHeight()/2)) > realHeight)
      {
        translateY = -(realHeight - this.getHeight());
      }
      else
      {
        translateY = -diffY + (this.getHeight() * 0.5f);
      }
      translateY = translateY - transY;
    }

    this.matrix.postTranslate(translateX,translateY);
    // setMatrix stores and applies the same matrix, and postInvalidate queues the redraw.
    this.setMatrix(this.matrix);

    if(this.mapClickListener != null)
    {
      this.mapClickListener.adjustPan(this.matrix);
    }

    this.postInvalidate();
  }

  /**
   * Scales around point by the given factor; the parameter shadows the field, so this.saveScale
   * and the pan limits stay as they were and setImageMatrix is not called.
   */
  public void repositionMapOnPoint(Point point, float saveScale)
  {
    this.matrix.postScale(saveScale,saveScale,point.x,point.y);
  }

  @Override
  public void setImageBitmap(Bitmap image)
  {
    // Records the bitmap size that onMeasure uses for margins; a null image keeps the previous
    // size.
    super.setImageBitmap(image);
    if(image != null)
    {
      this.imageWidth = image.getWidth();
      this.imageHeight = image.getHeight();
    }
  }

  public void setMapClickInterface(ICampusMapClickListener intf)
  {
    this.mapClickListener = intf;
  }

  /**
   * Replaces the shared matrix, so later drags and zooms modify the object passed in.
   */
  public void setMatrix(Matrix m)
  {
    this.matrix = m;
    this.setImageMatrix(m);
  }

  public void setMaxZoom(float maxZoom)
  {
    this.maxZoom = maxZoom;
  }

  public void setMinScale(float minScale)
  {
    this.minScale = minScale;
  }

  public void setSaveScale(float saveScale)
  {
    this.saveScale = saveScale;
  }

  public void setStartCenterPoint(Point startCenterPoint)
  {
    this.startCenterPoint = startCenterPoint;
  }

  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
  {
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
      touchMode = 2;
      return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
      float mScaleFactor = detector.getScaleFactor();

      float origScale = saveScale;

      // Each callback changes the zoom by at most 5 percent either way, so a fast pinch zooms
      // gradually.
      mScaleFactor = (float) Math.max(0.95f,mScaleFactor);
      mScaleFactor = (float) Math.min(1.05,mScaleFactor);

      saveScale *= mScaleFactor;

      // At a bound the factor is recomputed so the matrix lands exactly on it: 2.9 * 1.05 = 3.045
      // exceeds 3, so saveScale becomes 3 and the factor 3 / 2.9, about 1.034.
      if(saveScale > maxZoom)
      {
        saveScale = maxZoom;
        mScaleFactor = maxZoom / origScale;
      }
      else if(saveScale < minScale)
      {
        saveScale = minScale;
        mScaleFactor = minScale / origScale;
      }

      // The pan limits follow the new zoom, using the same formula as onMeasure.
      maxPanX = (viewWidth * saveScale) - viewWidth - (2 * marginX * saveScale);
      maxPanY = (viewHeight * saveScale) - viewHeight - (2 * marginY * saveScale);

      // While the scaled bitmap fits the view on either axis, it scales around the view centre;
      // when shrinking, only x is pulled back into range, and only if the width overflows while
      // the height fits.
      if(imageOrigWidth * saveScale <= viewWidth || imageOrigHeight * saveScale <= viewHeight)
      {
        matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);

        if (mScaleFactor < 1)
        {
          matrix.getValues(matrixValues);
          float x = matrixValues[Matrix.MTRANS_X];
          float y = matrixValues[Matrix.MTRANS_Y];
          if (mScaleFactor < 1)
          {
            int fixTransX = Math.round(imageOrigWidth * saveScale);
            int fixTransY = Math.round(imageOrigHeight * saveScale);
            if (fixTransX >= viewWidth)
            {
              if (fixTransY < viewHeight)
              {
                if (x < -maxPanX)
                {
                  matrix.postTranslate(-(x + maxPanX), 0);
                }
                else if (x > 0)
                {
                  matrix.postTranslate(-x, 0);
                }
              }
            }
          }
        }
      }
      else
      {
        // When both axes overflow, zoom follows the pinch focus, and a shrink pulls both
        // translations back into [-maxPan, 0] so no edge shows.
        matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
        matrix.getValues(matrixValues);
        float x = matrixValues[Matrix.MTRANS_X];
        float y = matrixValues[Matrix.MTRANS_Y];
        if (mScaleFactor < 1)
        {
          if (x < -maxPanX)
          {
            matrix.postTranslate(-(x + maxPanX), 0);
          }
          else if (x > 0)
          {
            matrix.postTranslate(-x, 0);
          }

          if (y < -maxPanY)
          {
            matrix.postTranslate(0, -(y + maxPanY));
          }
          else if (y > 0)
          {
            matrix.postTranslate(0, -y);
          }
        }
      }

      if(mapClickListener != null)
      {
        mapClickListener.adjustPan(matrix);
      }
      return true;
    }

  }
}
