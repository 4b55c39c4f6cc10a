/*
 * Turns a stream of touch events into a two-finger rotation gesture and reports it to a listener
 * as begin, update and end calls. When a second pointer goes down, the angle of the line between
 * the first two pointers is stored. Each later move measures the signed change from that angle.
 * Once the change reaches the slop, the listener's begin callback decides whether the gesture is
 * in progress. Any pointer lifting, or a cancel, ends it. Every event has to pass through
 * onTouchEvent in order, because the state is carried from one call to the next.
 */
package com.evrivel.unreal;

import android.view.MotionEvent;

public class RotationGestureDetector {

    private static final float DEFAULT_ROTATION_SLOP_DEGREES = 10f;

    private final OnRotationGestureListener listener;
    private float rotationSlopDegrees = DEFAULT_ROTATION_SLOP_DEGREES;
    private float cumulativeRotation;
    private float startAngle;
    private boolean bIsInProgress;
    private boolean bIsTracking;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        this.listener = listener;
    }

    public float getCumulativeRotation() {
        return cumulativeRotation;
    }

    public boolean isInProgress() {
        return bIsInProgress;
    }

    public void setRotationSlop(float slopDegrees) {
        rotationSlopDegrees = slopDegrees;
    }

    public float getRotationSlop() {
        return rotationSlopDegrees;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if (bIsTracking && event.getPointerCount() >= 2) {
                    // Assumes that rotation starts gradually
                    cumulativeRotation = clampAxis(computeAngle(event)) - startAngle;
                    if (cumulativeRotation > 180.f) {
                        cumulativeRotation -= 360.0f;
                    } else if (cumulativeRotation < -180.f) {
                        cumulativeRotation += 360.0f;
                    }
                    if (!bIsInProgress) {
                        if (Math.abs(cumulativeRotation) >= rotationSlopDegrees) {
                            // If the listener returns false, the gesture stays not-in-progress and
                            // begin is retried on each later move that still exceeds the slop.
                            bIsInProgress = listener.onRotationBegin(this);
                        }
                    } else {
                        listener.onRotation(this);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts tracking; a third finger going down leaves the
                // start angle unchanged.
                if (event.getPointerCount() == 2) {
                    startAngle = computeAngle(event);
                    startAngle = clampAxis(startAngle);
                    cumulativeRotation = 0.0f;
                    bIsTracking = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any pointer lifting stops tracking, even when two pointers remain. Tracking
                // resumes only on a later pointer-down that brings the count to exactly two.
                if (bIsInProgress) {
                    bIsInProgress = false;
                    listener.onRotationEnd(this);
                }
                bIsTracking = false;
                break;
        }
        return true;
    }


    private static float clampAxis(float angle) {
        // Java's % keeps the sign of the dividend, so -90 stays -90 and the next step maps it to
        // 270.
        angle %= 360.f;
        if (angle < 0.f) {
            angle += 360.f;
        }
        return angle;
    }

    private static float computeAngle(MotionEvent event) {
        // Pointer indices 0 and 1 are used, and atan2 returns an angle in (-180, 180] degrees.
        float deltaX = event.getX(0) - event.getX(1);
        float deltaY = event.getY(0) - event.getY(1);
        return (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
    }

    public interface OnRotationGestureListener {
        boolean onRotationBegin(RotationGestureDetector detector);

        boolean onRotation(RotationGestureDetector detector);

        void onRotationEnd(RotationGestureDetector detector);
    }
}
