/*
 * Drives GestureManager through ExampleHost.play with scripted touch lines. It checks the native
 * gesture calls recorded in EngineGestures.calls: strings such as nativeGestureBegin(0, 7, 100.0,
 * 200.0), whose second argument is the gesture kind. setUp clears that static list before each
 * test, because every manager shares it.
 */
package com.evrivel.unreal;

import android.app.Activity;

import com.evrivel.unreal.stubs.EngineGestures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GestureManagerTest
{
	private GestureManager manager;

	@Before
	public void setUp()
	{
		EngineGestures.calls.clear();
		manager = new GestureManager(Robolectric.buildActivity(Activity.class).setup().get());
	}

	private void play(String... lines)
	{
		ExampleHost.play(manager, Arrays.asList(lines));
	}

	/** The calls so far without their values, e.g. "Begin 7". */
	private static List<String> kinds()
	{
		List<String> kinds = new ArrayList<>();
		for (String call : EngineGestures.calls)
		{
			// For example, nativeGestureUpdate(0, 6, 0.0, -50.0) becomes "Update 6". A call that
			// does not match is kept whole.
			kinds.add(call.replaceAll("nativeGesture(\\w+)\\(0, (\\d+),.*", "$1 $2"));
		}
		return kinds;
	}

	@Test
	public void tapReachesTheEngineAtItsPoint()
	{
		play("0 down 100 200", "50 up 100 200");
		// A tap gives one Begin at the down point and no End.
		assertEquals(Arrays.asList("nativeGestureBegin(0, 7, 100.0, 200.0)"), EngineGestures.calls);
	}

	@Test
	public void dragPansWithScrollDistancesAndEndsOnLift()
	{
		// Values are the previous position minus the current one, so moving 50 px down gives -50.
		// The first move's distance comes with Begin. The 600 ms pause before lifting keeps the
		// lift from flicking.
		play("0 down 100 100", "100 move 100 150", "200 move 100 200", "400 move 100 210", "1000 up 100 210");
		assertEquals(Arrays.asList(
				"nativeGestureBegin(0, 6, 0.0, -50.0)",
				"nativeGestureUpdate(0, 6, 0.0, -50.0)",
				"nativeGestureUpdate(0, 6, 0.0, -10.0)",
				"nativeGestureEnd(0, 6, 0.0, 0.0)"), EngineGestures.calls);
	}

	@Test
	public void quickDragEndsThePanAndFlicks()
	{
		// Moving 50 px every 10 ms and then lifting ends the pan and begins kind 8, which gets no
		// End.
		play("0 down 100 100", "10 move 100 150", "20 move 100 200", "30 up 100 250");
		assertEquals(Arrays.asList("Begin 6", "Update 6", "End 6", "Begin 8"), kinds());
	}

	@Test
	public void heldFingerLongPressesUntilLiftOrPan()
	{
		// Idling to 900 ms lets the long press fire at the down point. The later move starts no
		// pan.
		play("0 down 300 300", "900 move 300 400", "1000 up 300 400");
		assertEquals(Arrays.asList("nativeGestureBegin(0, 5, 300.0, 300.0)", "nativeGestureEnd(0, 5, 0.0, 0.0)"),
				EngineGestures.calls);

		// A finger put down again without a lift (the up was lost) and dragged ends the long press first.
		EngineGestures.calls.clear();
		play("0 down 300 300", "900 down 300 300", "950 move 300 400", "1450 move 300 400", "1500 up 300 400");
		assertEquals(Arrays.asList("Begin 5", "End 5", "Begin 6", "End 6"), kinds());
	}

	@Test
	public void secondFingerEndsAPan()
	{
		play("0 down 100 100", "100 move 100 150", "200 pointer_down 100 150 300 150");
		assertEquals(Arrays.asList("Begin 6", "End 6"), kinds());
	}

	@Test
	public void pinchMagnifies()
	{
		// The fingers start 200 px apart and spread 40 px further with each move.
		play("0 down 300 300", "50 pointer_down 300 300 500 300", "100 move 280 300 520 300",
				"150 move 260 300 540 300", "200 move 240 300 560 300", "250 pointer_up 240 300 560 300");
		assertEquals(Arrays.asList("Begin 2", "Update 2", "Update 2", "Update 2", "End 2"), kinds());
	}

	@Test
	public void twistPastTheSlopRotates()
	{
		// Both fingers turn about (400, 300) at a constant distance: 8, 16 and 24 degrees.
		play("0 down 500 300", "50 pointer_down 500 300 300 300", "100 move 499 314 301 286",
				"150 move 496 328 304 272", "200 move 491 341 309 259", "250 pointer_up 491 341 309 259");
		// The 8-degree turn starts nothing; the rotation begins by 16 degrees and ends on the
		// lift. The substring checks that End's first value is 24 degrees.
		assertEquals(Arrays.asList("Begin 4", "Update 4", "End 4"), kinds());
		assertEquals("nativeGestureEnd(0, 4, 24.", EngineGestures.calls.get(2).substring(0, 26));

		EngineGestures.calls.clear();
		play("0 down 500 300", "50 pointer_down 500 300 300 300", "100 move 499 314 301 286",
				"250 pointer_up 499 314 301 286");
		// With only the 8-degree turn before the lift no call is made, so the slop lies above 8
		// degrees.
		assertEquals(Arrays.asList(), kinds());
	}
}
