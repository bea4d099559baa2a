/*
 * Shows one drawable through its own Matrix. On layout or a new drawable the image is scaled to
 * fit and centred. Pinch, double tap and drag then change that matrix, and each ends in
 * keepInView, which re-centres or clamps the image and applies the matrix. The current scale is
 * read back from the matrix and compared with mFitScale, the fit-to-view scale.
 */
package cn.allezo.meet.album.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的图片：双指缩放、双击放大/还原，放大后可拖动。放大且未到边缘时 ViewPager 不翻页。
 */
public class ZoomImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;   // 相对适应屏幕大小的最大倍数
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private final Matrix mMatrix = new Matrix();
    /**
     * A reused buffer for Matrix.getValues, so reading the scale allocates nothing.
     */
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private float mFitScale = 1f;               // 图片适应控件时的缩放
    private Drawable mFitted;                   // 已按控件大小摆好的图片

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // The new scale is clamped between fit and MAX_ZOOM times fit, then turned into a
                // relative factor. With a fit of 0.5, a scale of 1.8 and a pinch factor of 1.2,
                // the result 2.16 is clamped to 2.0 and the matrix is scaled by 2.0 / 1.8.
                float target = Math.max(mFitScale, Math.min(scale * detector.getScaleFactor(), mFitScale * MAX_ZOOM));
                zoomTo(target / scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                // A scale more than 1% above fit counts as zoomed, which absorbs float rounding.
                // Zoomed images return to fit; others go to DOUBLE_TAP_ZOOM times fit.
                float target = scale > mFitScale * 1.01f ? mFitScale : mFitScale * DOUBLE_TAP_ZOOM;
                zoomTo(target / scale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() <= mFitScale * 1.01f) {
                    return false;
                }
                mMatrix.postTranslate(-distanceX, -distanceY);
                keepInView();
                return true;
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A refit drops any zoom; it happens on size changes and when the drawable differs from
        // the one last fitted.
        if (changed || mFitted != getDrawable()) {
            fitToView();
        }
    }

    /** 居中显示整张图片 */
    private void fitToView() {
        Drawable d = getDrawable();
        mFitted = d;
        int w = getWidth(), h = getHeight();
        if (d == null || w == 0 || h == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // Worked case: a 1080 x 1920 view and a 2000 x 1000 image give min(0.54, 1.92) = 0.54,
        // which makes a 1080 x 540 image and a translation of (0, 690).
        mFitScale = Math.min((float) w / dw, (float) h / dh);
        mMatrix.setScale(mFitScale, mFitScale);
        mMatrix.postTranslate((w - dw * mFitScale) / 2, (h - dh * mFitScale) / 2);
        setImageMatrix(mMatrix);
    }

    private float getScale() {
        mMatrix.getValues(mValues);
        // Scaling here is always uniform, so the x scale stands for both axes.
        return mValues[Matrix.MSCALE_X];
    }

    private void zoomTo(float factor, float x, float y) {
        mMatrix.postScale(factor, factor, x, y);
        keepInView();
    }

    /** 图片小于控件时居中，大于控件时不露出空白 */
    private void keepInView() {
        RectF r = getImageRect();
        if (r != null) {
            mMatrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
    }

    private static float offset(float start, float end, int size) {
        if (end - start <= size) {
            // When the image is smaller than the view it is centred; a 600 px span starting at 100
            // in a 1080 px view shifts by (1080 - 600) / 2 - 100 = 140.
            return (size - (end - start)) / 2 - start;
        }
        // When the image is larger than the view, a gap at the start or end is closed by moving
        // that edge to the border.
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    private RectF getImageRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        return r;
    }

    /** ViewPager 询问能否横向滚动：放大后未到边缘时由本控件拖动 */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF r = getImageRect();
        if (r == null) {
            return false;
        }
        // One pixel of tolerance keeps rounding from blocking page swipes at an edge; an image at
        // fit never reports horizontal scrolling.
        return direction > 0 ? r.right > getWidth() + 1 : r.left < -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);   // 双指缩放时不翻页
        }
        mScaleDetector.onTouchEvent(event);
        // Drags and double taps are skipped during a pinch so that the two gestures do not both
        // move the matrix.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }
}
