// The start: plays the engine's part, run through Robolectric (see README.md).
//   mvn -q test -Dtest=ExampleHost#touch -Dtouches=FILE
package com.evrivel.unreal;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost
{
	/** Passes each line of -Dtouches=FILE to a GestureManager, as the engine's activity does. */
	@Test
	public void touch() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		play(new GestureManager(activity), Files.readAllLines(Paths.get(System.getProperty("touches"))));
	}

	/**
	 * Each line is "ms action x y [x2 y2]": ms counts from the first line; action is down, move,
	 * up, pointer_down, pointer_up (both for the second finger) or cancel. The clock is advanced
	 * to each event's time first, so a held finger becomes a long press.
	 */
	public static void play(GestureManager manager, List<String> lines)
	{
		long start = SystemClock.uptimeMillis();
		long downTime = start;
		for (String line : lines)
		{
			String[] f = line.trim().split("\\s+");
			if (f.length < 4) continue;
			long time = start + Long.parseLong(f[0]);
			if (time > SystemClock.uptimeMillis())
			{
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - SystemClock.uptimeMillis()));
			}
			int action;
			switch (f[1])
			{
				case "down": action = MotionEvent.ACTION_DOWN; downTime = time; break;
				case "move": action = MotionEvent.ACTION_MOVE; break;
				case "up": action = MotionEvent.ACTION_UP; break;
				case "pointer_down": action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT); break;
				case "pointer_up": action = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT); break;
				case "cancel": action = MotionEvent.ACTION_CANCEL; break;
				default: throw new IllegalArgumentException("Unknown action: " + line);
			}
			int count = f.length >= 6 ? 2 : 1;
			MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
			for (int i = 0; i < count; ++i)
			{
				properties[i] = new MotionEvent.PointerProperties();
				properties[i].id = i;
				properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
				coords[i] = new MotionEvent.PointerCoords();
				coords[i].x = Float.parseFloat(f[2 + 2 * i]);
				coords[i].y = Float.parseFloat(f[3 + 2 * i]);
				coords[i].pressure = 1;
				coords[i].size = 1;
			}
			MotionEvent event = MotionEvent.obtain(downTime, time, action, count, properties, coords,
					0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
			manager.onTouchEvent(event);
			event.recycle();
		}
	}
}
