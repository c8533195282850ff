/*
 * Shows one image through its own matrix: _matrix holds the whole placement and _scale the zoom
 * relative to the fitted size, where 1 means fitted. fitImage resets both whenever the drawable or
 * the view size changes. The scale detector and the touch handler then change _matrix, and each
 * change passes through fixTranslation, which uses offset to keep the image placed. _gesture
 * records whether the current touch moved past the touch slop or zoomed, and ACTION_UP uses it to
 * choose between a click and nothing.
 */
package mellania.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An ImageView that fits its image, pinch-zooms it up to the max zoom and pans it while zoomed.
 * A tap that neither moved nor zoomed still performs a click.
 */
public class TouchImageView extends ImageView {
    /**
     * The only matrix given to the view, so every change must end in setImageMatrix to show.
     */
    private Matrix _matrix = new Matrix();
    private float _scale = 1.f;
    private float _maxZoom = 3.f;
    private float _lastX, _lastY, _downX, _downY;
    /**
     * Reset on each ACTION_DOWN; set by a move past _touchSlop or by any scale step.
     */
    private boolean _gesture;
    private int _touchSlop;
    private ScaleGestureDetector _scaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With MATRIX the view draws with the matrix set here instead of computing its own
        // placement.
        setScaleType(ScaleType.MATRIX);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is cut so the zoom stays between the fitted size and _maxZoom.
                float factor = Math.max(1.f / _scale, Math.min(detector.getScaleFactor(), _maxZoom / _scale));
                // For example, at _scale 2.5 with _maxZoom 3, a detector factor of 1.5 is cut to 3
                // / 2.5 = 1.2, giving 3; a factor of 0.2 is raised to 1 / 2.5 = 0.4, giving 1.
                _scale *= factor;
                _matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                _gesture = true;
                fixTranslation();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        _maxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Before layout the width is 0 and fitImage does nothing; onSizeChanged fits the image
        // once the size is known.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Centers the whole image in the view at zoom 1. */
    private void fitImage() {
        Drawable d = getDrawable();
        // A drawable without an intrinsic size, such as a plain color, reports -1 and cannot be
        // fitted.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;
        _scale = 1.f;
        // CENTER scales evenly so the whole image fits: a 720x480 image in a 360x640 view is
        // halved to 360x240 and placed 200 down.
        _matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(_matrix);
    }

    /** Keeps the image covering the view where it is larger than it, and centered where not. */
    private void fixTranslation() {
        Drawable d = getDrawable();
        if (d == null)
            return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Maps the image's bounds through the current matrix to get where it lies on screen now.
        _matrix.mapRect(r);
        _matrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
        setImageMatrix(_matrix);
    }

    /**
     * The shift along one axis: an image spanning 0 to 200 in 360 moves by 80 to center; one
     * spanning 20 to 740 moves by -20 to close the gap at the start.
     */
    private static float offset(float start, float end, float size) {
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so onScale can run and set _gesture before the
        // switch below.
        _scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _gesture = false;
                _downX = _lastX = event.getX();
                _downY = _lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - _downX) > _touchSlop || Math.abs(event.getY() - _downY) > _touchSlop)
                    _gesture = true;
                // During a pinch the detector moves the image about its focus, so panning here
                // would add a second move.
                if (_scale > 1.f && !_scaleDetector.isInProgress()) {
                    _matrix.postTranslate(event.getX() - _lastX, event.getY() - _lastY);
                    fixTranslation();
                }
                // Updated even when not panning, so a pan that starts after a pinch does not jump.
                _lastX = event.getX();
                _lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left keeps moving the image from where it is now.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                _lastX = event.getX(remaining);
                _lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_UP:
                if (!_gesture)
                    performClick();
                break;
        }
        // Consuming ACTION_DOWN is what makes the later moves and the up reach this view.
        return true;
    }
}
