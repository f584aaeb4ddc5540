/*
 * Extends ImageView with pinch zoom driven by a matrix: the view always uses ScaleType.MATRIX, and
 * imageMatrix carries both the scale and the pan offset. onMeasure fits the drawable into the view
 * and records the fitted size in contentWidth and contentHeight, so currentScale is a multiple of
 * that fitted size, kept between minScale and maxScale. ScaleListener multiplies currentScale on
 * each pinch step, scales the matrix and calls fixTranslation to keep the image within bounds.
 * zoomInWithGesture and zoomOutWithGesture step between fixed levels by dispatching synthetic
 * two-finger events to the view itself, so they share the path of real pinches.
 */
package jp.ne.norvivel.chui.akapen.camera.business;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import app.submit.ImageTouchListener;

public class TouchImageView extends ImageView {
	public int touchMode = 0;

	public PointF lastTouchPoint = new PointF();
    public PointF startTouchPoint = new PointF();

	// Minimum zoom
	public float minScale=1f;

	// Maximum zoom
	public float maxScale=3f;

	/**
	 * Set by computeZoomTargets and read by the zoom gesture loops as the scale to reach.
	 */
	public float zoomInTarget;
	public float zoomOutTarget;

	// current zoom
	public float currentScale=minScale;

	public int viewWidth, viewHeight;

	// displayed image size at the fitted base scale
	public float contentWidth, contentHeight;

	/**
	 * Holds the last measured height, which onMeasure compares against both new dimensions.
	 */
	public int lastMeasuredSize;

	public ScaleGestureDetector scaleDetector;

	public Matrix imageMatrix;

	public float[] matrixValues;

	// Listener
	public OnImageViewTouchListener onImageViewTouchListener;

	/**
	 * Declares no methods, and nothing in this class calls the stored listener.
	 */
	public interface OnImageViewTouchListener {
	}

	public TouchImageView(Context context, AttributeSet attr) {
        super(context, attr);
        super.setClickable(true);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        imageMatrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new ImageTouchListener(this));
    }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Point getCenterPoint() {
		return new Point(viewWidth / 2, viewHeight / 2);
	}

	// Picks the next zoom-in and zoom-out levels around the current scale
	public final void computeZoomTargets() {
		// The range is split into equal levels: with minScale 1 and maxScale 3, partialZoomRange
		// is 2/3 and the levels are 1, 1.67, 2.33 and 3. A scale within half a step of a level
		// takes the levels on either side as targets; for example 1.8 lies in the i = 1 band (1.33
		// to 2.0), giving zoomInTarget 2.33 and zoomOutTarget 1.0.
		final int NUM_ZOOM_LEVELS = 3;

		float partialZoomRange = (this.maxScale - this.minScale) / NUM_ZOOM_LEVELS;
		float smallPartialRange = partialZoomRange / 2;
		for (int i = 1; i < NUM_ZOOM_LEVELS; i += 1) {
			if (this.currentScale <= this.minScale + smallPartialRange) {
				this.zoomInTarget = this.minScale + partialZoomRange;
				this.zoomOutTarget = this.minScale;
				break;
			} else if (this.maxScale - smallPartialRange <= this.currentScale) {
				this.zoomInTarget = this.maxScale;
				this.zoomOutTarget = this.maxScale - partialZoomRange;
				break;
			} else if (this.minScale + (2 * i - 1) * smallPartialRange <= this.currentScale &&
					this.currentScale <= this.minScale + (2 * i + 1) * smallPartialRange) {

				this.zoomInTarget = this.minScale + (i + 1) * partialZoomRange;
				this.zoomOutTarget = this.minScale + (i - 1) * partialZoomRange;
				break;
			}
		}
	}

	public void fixTranslation(){
		imageMatrix.getValues(matrixValues);
		float transX = matrixValues[ Matrix.MTRANS_X ];
		float transY = matrixValues[ Matrix.MTRANS_Y ];

		// The content size is the fitted size times currentScale, so contentWidth and
		// contentHeight must already have been set by onMeasure.
		float fixTransX = getTranslationCorrection(transX, viewWidth, contentWidth * currentScale);
		float fixTransY = getTranslationCorrection(transY, viewHeight, contentHeight * currentScale);

		if ( fixTransX != 0 || fixTransY != 0 )
			imageMatrix.postTranslate( fixTransX, fixTransY );
	}

	/**
	 * Returns the shift that brings trans into the allowed range: content smaller than the view
	 * must stay fully inside it, and larger content must cover it. For view 1000 and content 1500
	 * the range is -500 to 0, so trans -600 gives 100 and trans 50 gives -50; a trans already in
	 * range gives 0.
	 */
	public float getTranslationCorrection(float trans, float viewSize, float contentSize) {
		float minTrans;
		float maxTrans;
		if ( contentSize <= viewSize ) {
			minTrans = 0;
			maxTrans = viewSize - contentSize;
		} else {
			minTrans = viewSize - contentSize;
			maxTrans = 0;
		}
		if ( trans < minTrans )
			return -trans + minTrans;
		if ( trans > maxTrans )
			return -trans + maxTrans;
		return 0.0f;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void zoomInWithGesture() {
		this.computeZoomTargets();

		Point center = this.getCenterPoint();
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
		pp[0] = new MotionEvent.PointerProperties();
		pp[0].id = 0;
		pp[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
		pp[1] = new MotionEvent.PointerProperties();
		pp[1].id = 1;
		pp[1].toolType = MotionEvent.TOOL_TYPE_FINGER;
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
		pc[0] = new MotionEvent.PointerCoords();
		// The two fingers start 20 pixels apart around the view centre, so each 3-pixel spread per
		// step registers as a rise in scale.
		pc[0].x = center.x;
		pc[0].y = center.y + 10;
		pc[0].pressure = 1;
		pc[0].size = 1;
		pc[1] = new MotionEvent.PointerCoords();
		pc[1].x = center.x;
		pc[1].y = center.y - 10;
		pc[1].pressure = 1;
		pc[1].size = 1;
		// Make touch event done beginning
		MotionEvent touchDown = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, pp, pc, 0, 0, 1, 1,
				0, 0, 0, 0);
		dispatchTouchEvent(touchDown);

		MotionEvent secondTouchDown = MotionEvent.obtain(now, now,
				MotionEvent.ACTION_POINTER_DOWN + (pp[1].id << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		dispatchTouchEvent(secondTouchDown);

		int delta = 3;
		long eventTime = now;
		// The loop stops only once onScale has raised currentScale to the target, so it relies on
		// the dispatched events reaching the scale detector; the target never exceeds maxScale, so
		// the clamp in onScale lets the loop end. The last step may pass the target.
		while (Float.compare(this.currentScale, this.zoomInTarget) < 0) {
			pc[0].y += delta;
			pc[1].y -= delta;

			eventTime += 10;
			MotionEvent move = MotionEvent.obtain(now, eventTime, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0,
					0, 0);
			dispatchTouchEvent(move);
		}

		// Indicate touch event completed
		MotionEvent secondTouchUp = MotionEvent.obtain(now, eventTime + 10,
				MotionEvent.ACTION_POINTER_UP + (pp[1].id << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		dispatchTouchEvent(secondTouchUp);
		MotionEvent touchUp = MotionEvent.obtain(now, eventTime + 10,
				MotionEvent.ACTION_UP,
				1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		dispatchTouchEvent(touchUp);
	}
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void zoomOutWithGesture() {
		this.computeZoomTargets();

		Point center = this.getCenterPoint();
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
		pp[0] = new MotionEvent.PointerProperties();
		pp[0].id = 0;
		pp[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
		pp[1] = new MotionEvent.PointerProperties();
		pp[1].id = 1;
		pp[1].toolType = MotionEvent.TOOL_TYPE_FINGER;
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
		// The fingers start at the top and bottom edges of the view and close in by 3 pixels each
		// per step, so the scale falls.
		int offset = this.viewHeight / 2;
		pc[0] = new MotionEvent.PointerCoords();
		pc[0].x = center.x;
		pc[0].y = center.y - offset;
		pc[0].pressure = 1;
		pc[0].size = 1;
		pc[1] = new MotionEvent.PointerCoords();
		pc[1].x = center.x;
		pc[1].y = center.y + offset;
		pc[1].pressure = 1;
		pc[1].size = 1;
		// Make touch event done beginning
		MotionEvent touchDown = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, pp, pc, 0, 0, 1, 1,
				0, 0, 0, 0);
		dispatchTouchEvent(touchDown);
		MotionEvent secondTouchDown = MotionEvent.obtain(now, now,
				MotionEvent.ACTION_POINTER_DOWN + (pp[1].id << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		dispatchTouchEvent(secondTouchDown);
		int delta = 3;
		long eventTime = now;
		// Ends once currentScale is at or below zoomOutTarget; the target is never below minScale,
		// which onScale clamps to.
		while (Float.compare(this.zoomOutTarget, this.currentScale) < 0) {
			pc[0].y += delta;
			pc[1].y -= delta;

			eventTime += 5;
			MotionEvent move = MotionEvent.obtain(now, eventTime, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
			dispatchTouchEvent(move);
		}

		// Indicate touch event completed
		MotionEvent secondTouchUp = MotionEvent.obtain(now, eventTime + 5,
				MotionEvent.ACTION_POINTER_UP + (pp[1].id << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		dispatchTouchEvent(secondTouchUp);
		MotionEvent touchUp = MotionEvent.obtain(now, eventTime + 5,
				MotionEvent.ACTION_UP,
				1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		dispatchTouchEvent(touchUp);
	}

	public float getMinScale() {
		return minScale;
	}
	public float getMaxScale() {
		return maxScale;
	}

	public float getCurrentScale() {
		return currentScale;
	}

	public void setMaxZoom(float x) {
		maxScale = x;
	}

	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			touchMode = 2;
			return true;
		}
		@Override
		public boolean onScale(ScaleGestureDetector scaleDetector) {
			// When the product leaves the limits, currentScale is clamped and the factor is
			// recomputed so the matrix lands exactly on the limit: at 2.8 with factor 1.2 the
			// product 3.36 becomes 3, and the factor becomes 3 / 2.8, about 1.07.
			float scaleFactor = scaleDetector.getScaleFactor();
			float origScale = currentScale;
			TouchImageView.this.currentScale *= scaleFactor;
			if ( TouchImageView.this.currentScale > maxScale ) {
				TouchImageView.this.currentScale = maxScale;
				scaleFactor = maxScale / origScale;
			} else if ( TouchImageView.this.currentScale < minScale ) {
				TouchImageView.this.currentScale = minScale;
				scaleFactor = minScale / origScale;
			}

			// Adjust zoom
			if ((contentWidth * TouchImageView.this.currentScale <= viewWidth)
					|| (contentHeight * TouchImageView.this.currentScale <= viewHeight)) {
				// Focus on the center of image view
				imageMatrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
			} else {
				// Focus on zoom center
				imageMatrix.postScale(scaleFactor, scaleFactor, scaleDetector.getFocusX(), scaleDetector.getFocusY());
			}

			// Fix translation
			fixTranslation();

			return true;
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		// If image not change size when changing layout
		if ( (lastMeasuredSize != viewWidth || lastMeasuredSize != viewHeight)
				&& viewWidth != 0 && viewHeight != 0 ) {

			lastMeasuredSize = viewHeight;
		} else {
			return;
		}

		// Rescale image
		if ( currentScale == 1 ) {
			Drawable drawable = getDrawable();
			if ( drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0 )
				return;

			int drawableWidth = drawable.getIntrinsicWidth();
			int drawableHeight = drawable.getIntrinsicHeight();

			float widthRatio = (float)viewWidth / (float)drawableWidth;
			float heightRatio = (float)viewHeight / (float)drawableHeight;
			float scale = Math.min(widthRatio, heightRatio);

			// Show image at center of view
			imageMatrix.setScale(scale, scale);

			float heightMargin = (viewHeight - (scale * (float)drawableHeight));
			float widthMargin = (viewWidth - (scale) * (float)drawableWidth);
			float heightMarginHalf = heightMargin / 2;
			float widthMarginHalf = widthMargin / 2;

			imageMatrix.postTranslate(widthMarginHalf, heightMarginHalf );

			contentWidth = viewWidth - (2 * widthMarginHalf);
			contentHeight = viewHeight - (2 * heightMarginHalf);

			setImageMatrix(imageMatrix);
		}

		fixTranslation();
	}

	public void setOnImageViewTouchListener(OnImageViewTouchListener listener){
		this.onImageViewTouchListener = listener;
	}
}
