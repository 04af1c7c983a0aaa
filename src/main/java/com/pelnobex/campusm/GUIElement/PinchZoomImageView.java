/*
 * Shows an image through a matrix that the user drags with one finger and pinch-zooms with two,
 * while keeping a crop rectangle given in view coordinates covered by the image. onTouch restores
 * the matrix saved when the gesture began and applies the whole drag or zoom so far. keepInBounds
 * then maps the crop rectangle back into source-image coordinates and shifts the image until the
 * crop lies within 0..srcImageWidth and 0..srcImageHeight. After each change the matrix is pushed
 * to the view and the rect given to setImageRect is remapped into imageRect.
 */
package com.pelnobex.campusm.GUIElement;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pelnobex.campusm.Dbg;

public class PinchZoomImageView extends ImageView implements View.OnTouchListener {

	/**
	 * displayMatrix is the live transform; savedMatrix keeps it as it was at gesture start, so
	 * each move is applied to that base instead of piling up on the last move.
	 */
	Matrix displayMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	public float srcImageWidth = 0f;
	public float srcImageHeight = 0f;

	public static final int NONE_FIX = 0;
	public static final int ADJUST_LEFT = 1;
	public static final int ADJUST_TOP = 2;
	public static final int ADJUST_RIGHT = 3;
	public static final int ADJUST_BOTTOM = 4;

	/**
	 * Lifting either finger resets to 0, so after a pinch the remaining finger does not drag until
	 * a fresh ACTION_DOWN.
	 */
	int touchMode = 0; // 0 = None, 1 = Dragging, 2= Zooming...
	PointF startPoint = new PointF();
	PointF midPoint = new PointF();
	float startDistance = 1f;

	private Rect imageRect = new Rect();
	private Rect baseImageRect = new Rect();
	private Rect cropRect = new Rect();
	private float minScale = 0.5f;

	public PinchZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		setOnTouchListener(this);
	}

	public PinchZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		setOnTouchListener(this);
	}

	private void keepInBounds() {
		// check if the image touches any part of the crop boundaries
		// if so fix that edge
		int vert = getVerticalEdgeAdjust();
		int hori = getHorizontalEdgeAdjust();
		// adjust vertical first..
		if (vert != NONE_FIX) {
			// After one axis is shifted, the other axis is measured again against the updated
			// matrix; hori is reassigned here so the second block acts on that fresh result.
			adjustVertical(vert);
			hori = getHorizontalEdgeAdjust();
			adjustHorizontal(hori);
		}
		if (hori != NONE_FIX) {
			adjustHorizontal(hori);
			vert = getVerticalEdgeAdjust();
			adjustVertical(vert);
		}
	}

	/**
	 * This maps the rect given to setImageRect through the full display matrix and keeps the
	 * result in imageRect. Truncating to int drops fractions of the mapped result.
	 */
	private void updateImageRect() {
		RectF rect = new RectF(baseImageRect);
		displayMatrix.mapRect(rect);
		imageRect = new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
	}

	/**
	 * Maps the crop rect through the inverse matrix into source-image units; the two
	 * cropRect.right terms cancel, so the test is against srcImageWidth, and left wins when both
	 * sides overflow.
	 */
	private int getHorizontalEdgeAdjust() {
		Matrix m = new Matrix();
		displayMatrix.invert(m);
		RectF rect = new RectF(cropRect);
		m.mapRect(rect);

		boolean overLeft = (rect.left < 0);
		boolean overRight = (rect.right > srcImageWidth - cropRect.right + cropRect.right);

		if (overLeft) {
			return ADJUST_LEFT;
		} else if (overRight) {
			return ADJUST_RIGHT;
		}
		return NONE_FIX;
	}

	/**
	 * Same test as the horizontal one on the y axis: top is checked before bottom, and the
	 * cropRect.bottom terms cancel so the limit is srcImageHeight.
	 */
	private int getVerticalEdgeAdjust() {
		Matrix m = new Matrix();
		displayMatrix.invert(m);
		RectF rect = new RectF(cropRect);
		m.mapRect(rect);

		boolean overTop = (rect.top < 0);
		boolean overBottom = (rect.bottom > srcImageHeight - cropRect.bottom + cropRect.bottom);

		if (overTop) {
			return ADJUST_TOP;
		} else if (overBottom) {
			return ADJUST_BOTTOM;
		}
		return NONE_FIX;
	}

	private float getMatrixValue(Matrix matrix, int index) {
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		return matrixValues[index];
	}

	/**
	 * The overflow is in image units and is multiplied by the x scale to get view pixels; e.g.
	 * scale 2 and rect.left -10 shifts the image 20 px left, while width 500 and rect.right 510
	 * gives dd -20 and a 20 px shift right.
	 */
	private void adjustHorizontal(int anchor) {
		Matrix m = new Matrix();
		displayMatrix.invert(m);
		RectF rect = new RectF(cropRect);
		m.mapRect(rect);

		if (anchor == ADJUST_LEFT) {
			int diff = Math.round(rect.left * getScale());
			displayMatrix.postTranslate(diff, 0);
		} else if (anchor == ADJUST_RIGHT) {
			float diff = srcImageWidth - cropRect.right + cropRect.right - rect.right;
			int dd = (int) (diff * getScale());
			displayMatrix.postTranslate(-dd, 0);
		}
	}

	/**
	 * Straight-line distance between pointers 0 and 1, so the event must carry at least two
	 * pointers.
	 */
	private float getFingerSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Mirrors adjustHorizontal on the y axis; the top case rounds, the bottom case truncates
	 * toward zero.
	 */
	private void adjustVertical(int anchor) {
		Matrix m = new Matrix();
		displayMatrix.invert(m);
		RectF rect = new RectF(cropRect);
		m.mapRect(rect);

		if (anchor == ADJUST_TOP) {
			int diff = Math.round(rect.top * getScale());
			displayMatrix.postTranslate(0, diff);
		} else if (anchor == ADJUST_BOTTOM) {
			float diff = srcImageHeight - cropRect.bottom + cropRect.bottom - rect.bottom;
			int dd = (int) (diff * getScale());
			displayMatrix.postTranslate(0, -dd);
		}
	}

	/**
	 * Appends a fit-and-centre mapping of src into dest to whatever transform is already in place.
	 */
	public void adjustToView(RectF src, RectF dest) {
		Matrix m = new Matrix();
		m.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER);
		displayMatrix.postConcat(m);
		setImageMatrix(displayMatrix);
	}

	/**
	 * Replaces the matrix rather than appending: the drawable size times the current scale is
	 * fitted and centred in dest, e.g. 200x100 at scale 1 into a 400x400 dest gives scale 2 and a
	 * 100 px vertical offset.
	 */
	public void adjustToViewCenter(RectF dest) {
		float w = getDrawable().getIntrinsicWidth() * getScale();
		float h = getDrawable().getIntrinsicHeight() * getScale();
		RectF src = new RectF(0, 0, w, h);

		Matrix m = new Matrix();
		m.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER);
		setImageMatrix(m);
		displayMatrix.set(m);
	}

	public Rect getCropRect() {
		return cropRect;
	}

	public Rect getImageRect() {
		return imageRect;
	}

	/**
	 * Maps the crop rect forward through the display matrix into a new RectF; the stored cropRect
	 * is left as it is.
	 */
	public RectF getInversCropRect() {
		RectF rect = new RectF(cropRect);
		displayMatrix.mapRect(rect);
		return rect;
	}

	public float getMinScale() {
		return minScale;
	}

	/**
	 * Reading MSCALE_X alone is enough because every change here scales x and y equally and never
	 * rotates.
	 */
	public float getScale() {
		return getMatrixValue(displayMatrix, Matrix.MSCALE_X);
	}

	public float getTranslateX() {
		return getMatrixValue(displayMatrix, Matrix.MTRANS_X);
	}

	public float getTranslateY() {
		return getMatrixValue(displayMatrix, Matrix.MTRANS_Y);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		view.setScaleType(ImageView.ScaleType.MATRIX);
		Dbg.d("ImageCropper", "Scale" + getScale());

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(displayMatrix);
			startPoint.set(event.getX(), event.getY());
			touchMode = 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDistance = getFingerSpacing(event);
			// The 5 px minimum keeps startDistance from being tiny, since it is the divisor of the
			// zoom ratio below.
			if (startDistance > 5f) {
				savedMatrix.set(displayMatrix);
				midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				touchMode = 2;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			touchMode = 0;
			break;
		case MotionEvent.ACTION_UP:
			touchMode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == 1) {
				// Offsets are measured from the start point, e.g. start (100,100) and finger at
				// (130,90) gives +30,-10 on top of savedMatrix.
				displayMatrix.set(savedMatrix);
				keepInBounds();
				displayMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
			} else if (touchMode == 2) {
				float endDistance = getFingerSpacing(event);
				if (endDistance > 5f) {
					displayMatrix.set(savedMatrix);
					// Ratio of current to starting finger spacing, e.g. 100 px growing to 250 px
					// gives 2.5 times the saved scale.
					float scale = (endDistance / startDistance);
					keepInBounds();
					// Scale is kept between minScale and 3: at saved scale 1 a ratio of 4 becomes
					// postScale(3). A product exactly equal to minScale or 3 matches none of the
					// branches, so the saved scale stays.
					if (((getScale() * scale) > minScale) && ((getScale() * scale < 3f))) {
						displayMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
					} else if (((getScale() * scale) < minScale)) {
						displayMatrix.postScale(minScale / getScale(), minScale / getScale(), midPoint.x, midPoint.y);
					} else if ((getScale() * scale > 3)) {
						displayMatrix.postScale(3 / getScale(), 3 / getScale(), midPoint.x, midPoint.y);
					}
				}
			}
			break;
		}
		// check bounds
		keepInBounds();
		view.setImageMatrix(displayMatrix);
		updateImageRect();
		return true;
	}

	/**
	 * Offset is in view pixels and is not checked against the crop bounds.
	 */
	public void panTo(float x, float y) {
		displayMatrix.postTranslate(x, y);
		setImageMatrix(displayMatrix);
		updateImageRect();
	}

	/**
	 * imageRect is not refreshed here and keeps its last mapped value.
	 */
	public void resetMatrix() {
		displayMatrix.reset();
		this.setImageMatrix(displayMatrix);
	}

	public void setCropRect(Rect cropRect) {
		this.cropRect = cropRect;
	}

	/**
	 * Both fields start as the same object; updateImageRect later gives imageRect a new Rect while
	 * baseImageRect keeps the one passed in.
	 */
	public void setImageRect(Rect rect) {
		imageRect = rect;
		baseImageRect = rect;
	}

	public void setMinScale(float min) {
		minScale = min;
	}

	/**
	 * Scales about the view centre and then moves the given point to the centre: width 400, scale
	 * 2, centerX 300 gives dx -200 and diffx -200, so x 300 maps to 600 - 400 = 200.
	 */
	public void zoomTo(float scale, float centerX, float centerY) {
		displayMatrix.postScale(scale, scale);
		float dx = -(getWidth() * scale - getWidth()) / 2;
		float dy = -(getHeight() * scale - getHeight()) / 2;
		displayMatrix.postTranslate(dx, dy);

		float diffx = -((centerX - getWidth() / 2) * scale);
		float diffy = -((centerY - getHeight() / 2) * scale);

		displayMatrix.postTranslate(diffx, 0);
		displayMatrix.postTranslate(0, diffy);

		setImageMatrix(displayMatrix);
		updateImageRect();
	}
}
