package com.jalvito.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image and zooms it with a pinch, up to the max zoom; a zoomed image is dragged
 * with one finger. A new image starts fitted again.
 */
public class TouchImageView extends ImageView {

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector detector;
	private float scale = 1f;
	private float maxZoom = 3f;
	private float lastX;
	private float lastY;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				zoom(Math.max(1f, Math.min(maxZoom, scale * d.getScaleFactor())), d.getFocusX(), d.getFocusY());
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		scale = 1f;
		setScaleType(ScaleType.FIT_CENTER);
	}

	private void zoom(float newScale, float x, float y) {
		if (newScale <= 1f) {
			scale = 1f;
			setScaleType(ScaleType.FIT_CENTER);
			return;
		}
		if (getScaleType() != ScaleType.MATRIX) {
			matrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		matrix.postScale(newScale / scale, newScale / scale, x, y);
		scale = newScale;
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && scale > 1f && !detector.isInProgress()) {
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			setImageMatrix(matrix);
		}
		lastX = event.getX();
		lastY = event.getY();
		// While zoomed, a swipe pans the image instead of paging a parent ViewPager.
		getParent().requestDisallowInterceptTouchEvent(scale > 1f);
		return true;
	}
}
