package com.miretra.mea2.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows one bitmap fitted to the view; pinch to zoom in (up to MAX_ZOOM times the fitted size)
 * and drag to pan. Not an ImageView: ImageLoader hands it the bitmap through setBitmap.
 */
public class ZoomableImageView extends View {

	private static final float MAX_ZOOM = 4f;

	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private Bitmap bitmap = null;
	private float fitScale = 1f;
	private float scale = 1f;
	private float left = 0f;
	private float top = 0f;
	private float lastX;
	private float lastY;
	private int activePointerId = MotionEvent.INVALID_POINTER_ID;

	public ZoomableImageView(Context context) {
		this(context, null);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	/**
	 * Shows the bitmap fitted to the view; null (a failed load) shows nothing.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		fit();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	private void fit() {
		if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		fitScale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		scale = fitScale;
		keepInView();
	}

	/**
	 * Scales by factor around the focus point, between the fitted size and MAX_ZOOM times it.
	 */
	private void zoomBy(float factor, float focusX, float focusY) {
		if (bitmap == null) {
			return;
		}
		float newScale = Math.max(fitScale, Math.min(scale * factor, fitScale * MAX_ZOOM));
		float applied = newScale / scale;
		left = focusX - (focusX - left) * applied;
		top = focusY - (focusY - top) * applied;
		scale = newScale;
		keepInView();
		invalidate();
	}

	/**
	 * Centres the image on an axis where it is smaller than the view; elsewhere keeps its edges
	 * from moving inside the view.
	 */
	private void keepInView() {
		float width = bitmap.getWidth() * scale;
		float height = bitmap.getHeight() * scale;
		left = (width <= getWidth()) ? (getWidth() - width) / 2 : Math.max(getWidth() - width, Math.min(left, 0));
		top = (height <= getHeight()) ? (getHeight() - height) / 2 : Math.max(getHeight() - height, Math.min(top, 0));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			activePointerId = event.getPointerId(0);
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE: {
			int index = event.findPointerIndex(activePointerId);
			if (index < 0) {
				break;
			}
			float x = event.getX(index);
			float y = event.getY(index);
			if (bitmap != null && !scaleDetector.isInProgress()) {
				left += x - lastX;
				top += y - lastY;
				keepInView();
				invalidate();
			}
			lastX = x;
			lastY = y;
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			// The pointer that lifted was the one panning: carry on with another one.
			int index = event.getActionIndex();
			if (event.getPointerId(index) == activePointerId) {
				int other = (index == 0) ? 1 : 0;
				activePointerId = event.getPointerId(other);
				lastX = event.getX(other);
				lastY = event.getY(other);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			activePointerId = MotionEvent.INVALID_POINTER_ID;
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap != null) {
			matrix.setScale(scale, scale);
			matrix.postTranslate(left, top);
			canvas.drawBitmap(bitmap, matrix, paint);
		}
	}
}
