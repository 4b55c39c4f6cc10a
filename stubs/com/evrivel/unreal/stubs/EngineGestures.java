// Stand-in for the engine's native library: the entry points that GestureManager's three static
// natives reach in the game. Each call is printed and kept in calls, in order.
package com.evrivel.unreal.stubs;

import com.evrivel.unreal.GestureManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GestureManager.class)
public class EngineGestures
{
	public static final List<String> calls = new ArrayList<>();

	private static void call(String name, int deviceId, int gestureType, float x, float y)
	{
		String line = name + "(" + deviceId + ", " + gestureType + ", " + x + ", " + y + ")";
		System.out.println(line);
		calls.add(line);
	}

	@Implementation
	protected static void nativeGestureBegin(int deviceId, int gestureType, float x, float y)
	{
		call("nativeGestureBegin", deviceId, gestureType, x, y);
	}

	@Implementation
	protected static void nativeGestureUpdate(int deviceId, int gestureType, float x, float y)
	{
		call("nativeGestureUpdate", deviceId, gestureType, x, y);
	}

	@Implementation
	protected static void nativeGestureEnd(int deviceId, int gestureType, float x, float y)
	{
		call("nativeGestureEnd", deviceId, gestureType, x, y);
	}
}
