/*
 * Turns touch events on the GL surface into picks, drags, rotations, pans and pinch zooms on a
 * MeshRender. ACTION_DOWN stores the pick under the finger; moves inside the touch slop are
 * ignored until a drag begins, after which each move first offers the start and current picks to
 * Viewer.movePick and rotates or pans only when that returns false. A second finger switches the
 * gesture to pinching until the next ACTION_DOWN, and a release with neither drag nor pinch hands
 * the stored pick to Viewer.getPick. initRenderer must run before any touch, since every event
 * uses render_.
 */
package com.jalderel.kompasviewer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * The GL surface of Viewer. A tap picks a point for Viewer.getPick; a one-finger drag goes to
 * Viewer.movePick first and otherwise rotates a 3D model or pans a 2D one; a pinch zooms.
 */
public class TouchSurfaceView extends GLSurfaceView {
    /**
     * Receives picks, rotations, pans and zooms; set by initRenderer.
     */
    private MeshRender render_;

    private float downX_ = 0;
    private float downY_ = 0;
    private float previousX_ = 0;
    private float previousY_ = 0;
    private float previousSpan_ = 0;
    /**
     * Set once a one-finger move leaves the touch slop; later moves of the same touch skip the
     * slop check.
     */
    private boolean dragging_ = false;
    /**
     * Cleared only at ACTION_DOWN, so lifting one finger of a pinch never turns the remaining
     * finger into a drag or a tap.
     */
    private boolean pinching_ = false;

    /**
     * The pick under the finger where the drag started: near point, then far point.
     */
    private float[] startPick_ = new float[6];

    public TouchSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initRenderer(MeshRender render) {
        render_ = render;
        // The client version has to be set before setRenderer, which starts the GL thread and
        // creates the context.
        setEGLContextClientVersion(2);
        setRenderer(render);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Viewer viewer = (Viewer) getContext();
        float x = e.getX();
        float y = e.getY();

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX_ = x;
                downY_ = y;
                dragging_ = false;
                pinching_ = false;
                // Picked at once so both a later drag and a tap on release refer to where the
                // finger landed.
                render_.pick((int) x, (int) y, startPick_);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                pinching_ = true;
                // Baseline span for the first two-finger move.
                previousSpan_ = span(e);
                break;

            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() > 1) {
                    float span = span(e);
                    // A zero span (one pointer or coincident fingers) is skipped so the ratio
                    // never divides by zero; e.g. a span going from 50 to 100 scales by 2.
                    if (previousSpan_ > 0 && span > 0) {
                        render_.scale(span / previousSpan_, 0);
                    }
                    previousSpan_ = span;
                } else if (!pinching_) {
                    if (!dragging_ && Math.hypot(x - downX_, y - downY_)
                            < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        // This early return skips the previousX_/previousY_ update below, so the
                        // first real drag delta is measured from the down point.
                        return true;
                    }
                    dragging_ = true;
                    float[] res = new float[6];
                    render_.pick((int) x, (int) y, res);
                    // movePick gets only the near point of the start pick plus the whole current
                    // pick; true means it took the drag.
                    if (!viewer.movePick(startPick_[0], startPick_[1], startPick_[2], res)) {
                        if (render_.is3DModel()) {
                            render_.rotate(x - previousX_, y - previousY_);
                        } else {
                            // The view is 200 units tall, so a pixel is 200 / height units.
                            float unit = 200f / getHeight();
                            // Screen y grows downward, so the y difference is reversed; e.g. on an
                            // 800-pixel surface a 20-pixel move is 5 units.
                            render_.move((x - previousX_) * unit, (previousY_ - y) * unit);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (!dragging_ && !pinching_) {
                    // Viewer gets its own copy, independent of startPick_, which the next
                    // ACTION_DOWN overwrites.
                    viewer.getPick(startPick_.clone());
                }
                break;

            default:
                break;
        }

        previousX_ = x;
        previousY_ = y;
        requestRender();
        return true;
    }

    private static float span(MotionEvent e) {
        // Returns 0 for a single pointer, which the caller treats as no span.
        if (e.getPointerCount() < 2) {
            return 0;
        }
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }
}
