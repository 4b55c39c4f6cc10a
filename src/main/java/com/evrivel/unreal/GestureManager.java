package com.evrivel.unreal;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns Android touch callbacks into begin/update/end calls to native code. Each call carries the
 * device id of the most recent touch event.
 */
public class GestureManager implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, RotationGestureDetector.OnRotationGestureListener
{
	private static final Logger Log = new Logger("UE", "GestureManager");

	// Internal detectors
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleGestureDetector;
	private final RotationGestureDetector rotationGestureDetector;
	private boolean bIsPanning = false;
	private boolean bIsLongPressing = false;

	// Event parameters that we keep track of outside of the main event methods so we don't have to keep passing them around
	private int lastDeviceId = 0;
	private int lastPointerCount = 0;

	// Gesture IDs passed to native code
	private static final int GESTURE_NONE		= 0;
	private static final int GESTURE_SCROLL		= 1;
	private static final int GESTURE_MAGNIFY	= 2;
	private static final int GESTURE_SWIPE		= 3;
	private static final int GESTURE_ROTATE		= 4;

    // UI-based events
    private static final int GESTURE_LONGPRESS  = 5;
    private static final int GESTURE_PAN        = 6;
    private static final int GESTURE_TAP        = 7;
    private static final int GESTURE_FLICK      = 8;


	public GestureManager(Context context)
	{
		gestureDetector = new GestureDetector(context, this);
		gestureDetector.setIsLongpressEnabled(true);
		scaleGestureDetector = new ScaleGestureDetector(context, this);
		// Quick scale (double-tap then drag) is off, so magnify comes only from a two-finger
		// pinch.
		scaleGestureDetector.setQuickScaleEnabled(false);
		rotationGestureDetector = new RotationGestureDetector(this);
	}

	// Passes a touch event on to the detectors.
	public void onTouchEvent(MotionEvent event)
	{
		// Save the device and pointer count
		lastDeviceId = event.getDeviceId();
		lastPointerCount = event.getPointerCount();

		// Send the event to the detectors
		scaleGestureDetector.onTouchEvent(event);
		rotationGestureDetector.onTouchEvent(event);
		// Scale and rotation see every event. Taps, pans, flicks and long presses are only
		// detected while neither multi-touch gesture is in progress.
		if (!scaleGestureDetector.isInProgress() && !rotationGestureDetector.isInProgress())
		{
			gestureDetector.onTouchEvent(event);
		}

		int pointerAction = event.getActionMasked();

		// If another pointer goes down during a single-pointer gesture, end that gesture
		if (pointerAction == MotionEvent.ACTION_POINTER_DOWN)
		{
			if (bIsPanning)
			{
				bIsPanning = false;
				// Pan and long press end with zero values; only magnify and rotate report a final
				// value on end.
				nativeGestureEnd(lastDeviceId, GESTURE_PAN, 0.0f, 0.0f);
			}
			if (bIsLongPressing)
			{
				bIsLongPressing = false;
				nativeGestureEnd(lastDeviceId, GESTURE_LONGPRESS, 0.0f, 0.0f);
			}
		}

		// When the last pointer is lifted or the event is cancelled, end the current gesture.
		if (pointerAction == MotionEvent.ACTION_UP || pointerAction == MotionEvent.ACTION_CANCEL)
		{
			if (bIsPanning)
			{
				bIsPanning = false;
				nativeGestureEnd(lastDeviceId, GESTURE_PAN, 0.0f, 0.0f);
			}
			if (bIsLongPressing)
			{
				bIsLongPressing = false;
				nativeGestureEnd(lastDeviceId, GESTURE_LONGPRESS, 0.0f, 0.0f);
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		// Currently we have no concept of whether or not we will receive a follow-up event if the user's finger doesn't move and
		// doesn't lift.
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		// lastPointerCount belongs to the event being dispatched, because onTouchEvent stores it
		// before calling the detectors.
		if (lastPointerCount != 1)
		{
			return false;
		}

		nativeGestureBegin(lastDeviceId, GESTURE_TAP, e.getX(), e.getY());
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		// Scroll events are passed along as pan gestures.

		// Pans can only be done with one touch point
		if (e2.getPointerCount() != 1)
		{
			return false;
		}

		if (!bIsPanning)
		{
			// A pan closes an active long press first, so at most one of these single-pointer
			// gestures is open at a time.
			if (bIsLongPressing)
			{
				bIsLongPressing = false;
				nativeGestureEnd(lastDeviceId, GESTURE_LONGPRESS, 0.0f, 0.0f);
			}

			bIsPanning = true;
			// Values are the scroll distance since the previous callback, as old minus new
			// position, not an absolute position.
			nativeGestureBegin(lastDeviceId, GESTURE_PAN, distanceX, distanceY);
		}
		else
		{
			nativeGestureUpdate(lastDeviceId, GESTURE_PAN, distanceX, distanceY);
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Flicks can only be done with one touch point
		if (lastPointerCount != 1)
		{
			return false;
		}

		// A flick ends any pan in progress
		if (bIsPanning)
		{
			bIsPanning = false;
			nativeGestureEnd(lastDeviceId, GESTURE_PAN, 0.0f, 0.0f);
		}

		// A flick is begin-only with no matching end. Its values are velocities in pixels per
		// second.
		nativeGestureBegin(lastDeviceId, GESTURE_FLICK, velocityX, velocityY);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		if (lastPointerCount != 1)
		{
			return;
		}

		// The flag lets the long press be ended by a second pointer, UP/CANCEL, or the start of a
		// pan.
		bIsLongPressing = true;
		nativeGestureBegin(lastDeviceId, GESTURE_LONGPRESS, e.getX(), e.getY());
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
        // The scale factor is relative to the previous scale event, not to the start of the pinch.
        float value = detector.getScaleFactor();
		nativeGestureBegin(lastDeviceId, GESTURE_MAGNIFY, value, 0.0f);
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
        float value = detector.getScaleFactor();
		nativeGestureUpdate(lastDeviceId, GESTURE_MAGNIFY, value, 0.0f);
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
        float value = detector.getScaleFactor();
		nativeGestureEnd(lastDeviceId, GESTURE_MAGNIFY, value, 0.0f);
	}

	@Override
	public boolean onRotationBegin(RotationGestureDetector detector)
	{
        // The value is degrees accumulated since the second finger went down, kept within -180 to
        // 180.
        float value = detector.getCumulativeRotation();
		nativeGestureBegin(lastDeviceId, GESTURE_ROTATE, value, 0.0f);
		return true;
	}

	@Override
	public boolean onRotation(RotationGestureDetector detector)
	{
        float value = detector.getCumulativeRotation();
		nativeGestureUpdate(lastDeviceId, GESTURE_ROTATE, value, 0.0f);
		return true;
	}

	@Override
	public void onRotationEnd(RotationGestureDetector detector)
	{
        float value = detector.getCumulativeRotation();
		nativeGestureEnd(lastDeviceId, GESTURE_ROTATE, value, 0.0f);
	}

	/**
	 * gestureType is one of the GESTURE_ ids above; the meaning of x and y depends on it.
	 */
	private static native void nativeGestureBegin(int deviceId, int gestureType, float x, float y);
	private static native void nativeGestureUpdate(int deviceId, int gestureType, float x, float y);
	private static native void nativeGestureEnd(int deviceId, int gestureType, float x, float y);
}
