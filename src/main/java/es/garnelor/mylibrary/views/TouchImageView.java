/*
 * Lets the user zoom the picture with a pinch and pan it while it is zoomed. On the first touch
 * the view switches from FIT_CENTER to an explicit matrix copied from the fitted one. After that
 * the scale detector scales mMatrix around the pinch focus, and move events translate it. mScale
 * holds the total zoom, always kept between 1 and MAX_SCALE.
 */
package es.garnelor.mylibrary.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Imagen con zoom: se amplía pellizcando (hasta MAX_SCALE veces) y, ampliada, se arrastra.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;
    /**
     * The fitted picture's matrix, taken on the first touch; scale 1 goes back to it.
     */
    private final Matrix mBase = new Matrix();
    private final Matrix mMatrix = new Matrix();
    private final PointF mLast = new PointF();
    private float mScale = 1f;
    private ScaleGestureDetector mScaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the running zoom. At mScale 3, a pinch factor of 2 would give 6, which is
                // capped to 4, so the matrix is scaled by only 4/3.
                float newScale = Math.max(1f, Math.min(mScale * detector.getScaleFactor(), MAX_SCALE));
                float factor = newScale / mScale;
                mScale = newScale;
                // Back at scale 1 the matrix is reset to the fitted one, which drops any pan, so
                // the picture never stays shifted at its base size.
                if (mScale == 1f)
                    mMatrix.set(mBase);
                else
                    mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs on the first touch only. By then FIT_CENTER has laid out the fitted matrix, which
        // becomes the base.
        if (getScaleType() != ScaleType.MATRIX) {
            mBase.set(getImageMatrix());
            mMatrix.set(mBase);
            setScaleType(ScaleType.MATRIX);
        }
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLast.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen goes on dragging from where it is.
                int other = event.getActionIndex() == 0 ? 1 : 0;
                mLast.set(event.getX(other), event.getY(other));
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags only when zoomed and not mid-pinch. mLast is still updated, so the next
                // drag does not jump by the distance moved during the pinch.
                if (!mScaleDetector.isInProgress() && mScale > 1f)
                    mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
                mLast.set(event.getX(), event.getY());
                break;
        }
        setImageMatrix(mMatrix);
        return true;
    }
}
