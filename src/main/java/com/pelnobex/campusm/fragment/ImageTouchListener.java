/*
 * Turns touches on the map image into panning and pinch zoom by editing the TouchMap's shared
 * image matrix and mode. A first finger down stores the current matrix and start point and enters
 * drag mode; a second finger, if far enough from the first, stores the matrix and the midpoint and
 * enters zoom mode. Each move rebuilds the matrix from the stored copy, so offsets and scale
 * factors are measured from the start of the gesture rather than piling up. After every event the
 * matrix is pushed to the map view.
 */
package com.pelnobex.campusm.fragment;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

class ImageTouchListener implements View.OnTouchListener {

	final TouchMap touchMap;

	ImageTouchListener(TouchMap touchMap) {
		this.touchMap = touchMap;
	}

	public boolean onTouch(View view, MotionEvent motionEvent) {
		// mode: 0 = none, 1 = drag, 2 = zoom
		switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			this.touchMap.savedMatrix.set(this.touchMap.imageMatrix);
			this.touchMap.startPoint.set(motionEvent.getX(), motionEvent.getY());
			this.touchMap.mode = 1;
			break;
		}
		// Lifting either finger of a pinch stops all handling until the next first finger down, so
		// the remaining finger does not start a drag.
		case MotionEvent.ACTION_POINTER_UP: {
			this.touchMap.mode = 0;
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			this.touchMap.oldDist = TouchMap.spacing(this.touchMap, motionEvent);
			// Pinches that start with the fingers 100 units apart or less are ignored, which keeps
			// the later scale ratio from dividing by a tiny distance.
			if (this.touchMap.oldDist > 100f) {
				this.touchMap.savedMatrix.set(this.touchMap.imageMatrix);
				TouchMap.midPoint(this.touchMap, this.touchMap.midPoint, motionEvent);
				this.touchMap.mode = 2;
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			this.touchMap.mode = 0;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (this.touchMap.mode == 1) {
				this.touchMap.imageMatrix.set(this.touchMap.savedMatrix);
				this.touchMap.imageMatrix.postTranslate(motionEvent.getX()
						- this.touchMap.startPoint.x, motionEvent.getY() - this.touchMap.startPoint.y);
				float values[] = new float[9];
				this.touchMap.imageMatrix.getValues(values);
				// The translation read here is passed to placePins together with the scaled image
				// size, so the pins move with the panned image.
				float transY = values[Matrix.MTRANS_Y];
				float transX = values[Matrix.MTRANS_X];
				this.touchMap.placePins(transX, transY, (int) this.touchMap.scaledWidth,
						(int) this.touchMap.scaledHeight);
			} else if (this.touchMap.mode == 2) {
				float newDist = TouchMap.spacing(this.touchMap, motionEvent);
				if (newDist > 100f) {
					this.touchMap.imageMatrix.set(this.touchMap.savedMatrix);
					float scale = newDist / this.touchMap.oldDist;
					TouchMap.midPoint(this.touchMap, this.touchMap.midPoint, motionEvent);
					float p[] = new float[9];
					this.touchMap.imageMatrix.getValues(p);
					float curScale = p[Matrix.MSCALE_X];
					// The smallest scale fits the whole bitmap inside the view bounds; for
					// example, a 1000 by 1000 bitmap in a 2000 by 3000 view gives min(2, 3) = 2,
					// and the largest scale is then 2000.
					float minScale = Math.min(
							this.touchMap.viewBounds.width() / this.touchMap.mapBitmap.getWidth(),
							this.touchMap.viewBounds.height() / this.touchMap.mapBitmap.getHeight());
					float maxScale = 1000 * minScale;
					// The gesture factor is clamped instead of the current scale, so that their
					// product stays between minScale and maxScale; for example, curScale 2, scale
					// 0.5 and minScale 2 turn scale into 1.
					if (curScale * scale > maxScale) {
						scale = maxScale / curScale;
					} else if (curScale * scale < minScale) {
						scale = minScale / curScale;
					}
					Matrix imageMatrix = this.touchMap.imageMatrix;
					PointF midPoint = this.touchMap.midPoint;
					imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
					TouchMap.centerAndClamp(this.touchMap);
				}
			}
			break;
		}
		}
		float values[] = new float[9];
		this.touchMap.imageMatrix.getValues(values);
		this.touchMap.mapView.setImageMatrix(this.touchMap.imageMatrix);
		// Returning true consumes the gesture, so the later move and up events keep arriving at
		// this listener.
		return true;
	}
}
