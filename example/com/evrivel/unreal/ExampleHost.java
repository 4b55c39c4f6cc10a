// The start: plays the engine's part, run through Robolectric (see README.md).
//   mvn -q test -Dtest=ExampleHost#touch -Dtouches=FILE
//   mvn -q test -Dtest=ExampleHost#export -Dwav=FILE -Dframes=FILE -Dscene=PATH [-Dclean=true] [-Dabort=true]
//   mvn -q test -Dtest=ExampleHost#film -Dsession=FOLDER -Dscenes=N [-Dgallery=FOLDER]
package com.evrivel.unreal;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.evrivel.unreal.stubs.DeviceGallery;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test method reads its inputs from -D system properties, so it is run alone as in the usage
 * lines above. The static play and export are also called by GestureManagerTest and
 * CTAFilmAssemblerTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost
{
	/** Passes each line of -Dtouches=FILE to a GestureManager, as the engine's activity does. */
	@Test
	public void touch() throws Exception
	{
		// GestureManager is built from an activity, so a set-up Robolectric activity is needed.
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
		// All times come from Robolectric's uptime clock, which moves only when the main looper is
		// idled below. start pins the script's 0 ms.
		long start = SystemClock.uptimeMillis();
		// downTime stays shared by every event until the next "down" line, because Android expects
		// all events of one gesture to carry the time of their first down.
		long downTime = start;
		for (String line : lines)
		{
			String[] f = line.trim().split("\\s+");
			// Blank lines and lines of fewer than four fields are skipped without error.
			if (f.length < 4) continue;
			long time = start + Long.parseLong(f[0]);
			// Idling advances the clock and runs whatever the manager posted with a delay, such as
			// a long-press timeout, before the event arrives. For example, "900 move 300 400"
			// after a down at 0 idles 900 ms. A line whose time is not ahead leaves the clock
			// alone, and its event is stamped earlier than now.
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
				// Pointer index 1 in the action's index bits makes the second of the event's two
				// pointers the one that goes down or up.
				case "pointer_down": action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT); break;
				case "pointer_up": action = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT); break;
				case "cancel": action = MotionEvent.ACTION_CANCEL; break;
				// An unknown action stops the script here, after the earlier lines have already
				// reached the manager.
				default: throw new IllegalArgumentException("Unknown action: " + line);
			}
			// Six or more fields make a two-finger event, with pointer ids 0 and 1 in field order.
			// Fields past the sixth are ignored.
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
			// The fixed arguments mean no meta or button state, precision 1, device 0, no edge
			// flags or event flags, and a touchscreen source.
			MotionEvent event = MotionEvent.obtain(downTime, time, action, count, properties, coords,
					0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
			manager.onTouchEvent(event);
			// The event goes back to the pool once handled, so the manager must not keep it past
			// onTouchEvent.
			event.recycle();
		}
	}

	/**
	 * Exports -Dframes=FILE (raw 1280x720 I420 frames) with the take's -Dwav=FILE as the native
	 * code does: a wide movie at PATH.mp4 and a vertical one at PATH_Vertical.mp4 (-Dscene=PATH).
	 */
	@Test
	public void export() throws Exception
	{
		// Routing the log to stdout makes android.util.Log output from the encoders visible in the
		// run.
		ShadowLog.stream = System.out;
		export(System.getProperty("scene"), System.getProperty("wav"), Files.readAllBytes(Paths.get(System.getProperty("frames"))),
				Boolean.getBoolean("clean"), Boolean.getBoolean("abort"));
	}

	/** Prints what each start and finish returned, or that the export was aborted. */
	public static void export(String scene, String wav, byte[] frames, boolean clean, boolean abort)
	{
		// One 1280x720 I420 frame is 1,382,400 bytes: 921,600 of luma and 230,400 for each chroma
		// plane.
		final int frameBytes = 1280 * 720 * 3 / 2;
		CTAVideoEncoder wide = new CTAVideoEncoder();
		CTAVideoEncoder vertical = new CTAVideoEncoder();
		wide.clean = clean;
		vertical.clean = clean;
		// Both encoders run at 30 frames per second with swapped sizes. The start results are only
		// printed, and frames are sent even after a failed start.
		System.out.println("wide start: " + wide.AndroidThunkJava_CTAStartEncode(scene + ".mp4", wav, 1280, 720, 30));
		System.out.println("vertical start: " + vertical.AndroidThunkJava_CTAStartEncode(scene + "_Vertical.mp4", wav, 720, 1280, 30));
		// Only whole frames are sent. A 3,000,000-byte file gives two frames, and its last 235,200
		// bytes are dropped.
		for (int at = 0; at + frameBytes <= frames.length; at += frameBytes)
		{
			byte[] frame = Arrays.copyOfRange(frames, at, at + frameBytes);
			// The vertical encoder gets the frame as laid out by portrait into 720x1280, and it is
			// fed before the wide one.
			vertical.AndroidThunkJava_CTAEncodeFrame(CTAVideoEncoder.portrait(frame));
			wide.AndroidThunkJava_CTAEncodeFrame(frame);
		}
		// An abort skips finishing, so no finish result is printed.
		if (abort)
		{
			wide.abort();
			vertical.abort();
			System.out.println("export aborted");
			return;
		}
		// The result is quoted so that an empty string, which a failed finish returns in
		// CTAVideoEncoderTest, still shows.
		System.out.println("wide finish: \"" + wide.AndroidThunkJava_CTAFinishEncode() + "\"");
		System.out.println("vertical finish: \"" + vertical.AndroidThunkJava_CTAFinishEncode() + "\"");
	}

	/**
	 * Joins the scenes of -Dsession=FOLDER (-Dscenes=N) into the film and copies it into the
	 * gallery stand-in, whose files go under -Dgallery=FOLDER.
	 */
	@Test
	public void film() throws Exception
	{
		ShadowLog.stream = System.out;
		// Registering the provider under the authority "media" sends the assembler's MediaStore
		// inserts to DeviceGallery. Its folder must be set before start, because the copies are
		// written there.
		DeviceGallery gallery = Robolectric.setupContentProvider(DeviceGallery.class, "media");
		gallery.folder = new File(System.getProperty("gallery", "target/gallery"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CTAFilmAssembler assembler = new CTAFilmAssembler();
		// Without -Dscenes the film has one scene.
		System.out.println("start: " + assembler.start(activity, System.getProperty("session"), Integer.getInteger("scenes", 1)));
		int progress = -1;
		// The assembler works while this thread sleeps and leaves status at 0 until it is done.
		// Progress is printed only when it changes between 10 ms polls, so brief steps can be
		// missed.
		while (assembler.status == 0)
		{
			if (assembler.progress != progress)
			{
				progress = assembler.progress;
				System.out.println("progress: " + progress);
			}
			Thread.sleep(10);
		}
		// The final progress is printed again because the last change may fall between polls.
		System.out.println("progress: " + assembler.progress);
		System.out.println("status: " + assembler.status);
		// Each row is listed with the size of the file DeviceGallery keeps for it.
		for (ContentValues row : gallery.rows.values())
		{
			System.out.println("gallery: " + row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
					+ " in " + row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
					+ ", pending " + row.getAsInteger(MediaStore.MediaColumns.IS_PENDING)
					+ ", " + gallery.file(row).length() + " bytes");
		}
	}
}
