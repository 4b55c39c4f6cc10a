/*
 * Runs CTAFilmAssembler end to end on scenes made by ExampleHost.export, with DeviceGallery
 * registered as the media provider. Each test fills a temporary session folder with SceneNN.mp4
 * and SceneNN_Vertical.mp4 pairs. It then starts the assembler and polls its status until it
 * leaves 0. Afterwards it checks the joined 16x9 and 9x16 movies, their sample times, the gallery
 * rows and the files left behind. The tests expect status 1 for a full run, -1 when a scene has
 * another size, and 2 when the gallery copy fails.
 */
package com.evrivel.unreal;

import android.app.Activity;
import android.content.ContentValues;
import android.provider.MediaStore;

import com.evrivel.unreal.stubs.DeviceGallery;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.evrivel.unreal.CTAVideoEncoderTest.frame;
import static com.evrivel.unreal.CTAVideoEncoderTest.samples;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CTAFilmAssemblerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;
	private String wav;

	@Before
	public void setUp() throws IOException
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// One 16-bit, 0.2-second WAV with no extra chunk is the sound track of every scene.
		wav = CTAVideoEncoderTest.wav(tmp.newFile(), 16, 0);
	}

	/** Exports a scene of two frames of one luma, wide and vertical, as the native code does. */
	private void scene(File session, int index, int luma)
	{
		// 1,382,400 bytes is one 1280x720 I420 frame, so the buffer holds a two-frame take. Scenes
		// differ only in luma, which lets their samples be told apart after the join.
		byte[] frames = new byte[2 * 1382400];
		System.arraycopy(frame(1280, 720, luma, 60), 0, frames, 0, 1382400);
		System.arraycopy(frame(1280, 720, luma, 60), 0, frames, 1382400, 1382400);
		// The name is Scene0 plus the index, so an index above 9 would give names like Scene010.
		// export writes both the wide movie and its _Vertical twin.
		ExampleHost.export(new File(session, "Scene0" + index).getPath(), wav, frames, false, false);
	}

	private DeviceGallery gallery() throws IOException
	{
		DeviceGallery gallery = Robolectric.setupContentProvider(DeviceGallery.class, "media");
		// Each call makes a new temporary folder named gallery, so gallery() works only once per
		// test.
		gallery.folder = tmp.newFolder("gallery");
		return gallery;
	}

	private static void await(CTAFilmAssembler assembler) throws InterruptedException
	{
		// Gives up after 6000 polls of 10 ms, about a minute. Status is left at 0, so the next
		// assertion fails instead of the test hanging.
		for (int i = 0; assembler.status == 0 && i < 6000; ++i)
		{
			Thread.sleep(10);
		}
	}

	@Test
	public void scenesAreJoinedAndPublishedToTheGallery() throws Exception
	{
		File session = tmp.newFolder("session");
		scene(session, 1, 40);
		scene(session, 2, 90);
		DeviceGallery gallery = gallery();
		CTAFilmAssembler assembler = new CTAFilmAssembler();
		assertTrue(assembler.start(activity, session.getPath(), 2));
		await(assembler);
		assertEquals(1, assembler.status);
		assertEquals(1000, assembler.progress);

		List<Long> audioTimes = new ArrayList<>();
		samples(new File(session, "Scene01.mp4").getPath(), "audio/", audioTimes);
		// The second scene is expected to start where the first scene's sound ends: its last audio
		// sample time plus 1,024,000,000 / 44100 = 23,219 µs, the span of 1024 samples at 44100
		// Hz.
		long secondScene = audioTimes.get(audioTimes.size() - 1) + 1_024_000_000L / 44100;
		for (String shape : new String[] { "", "_Vertical" })
		{
			List<byte[]> expected = new ArrayList<>();
			for (int scene = 1; scene <= 2; ++scene)
			{
				// The joined movie must carry exactly these samples, byte for byte and in scene
				// order.
				expected.addAll(samples(new File(session, "Scene0" + scene + shape + ".mp4").getPath(), "video/", new ArrayList<>()));
			}
			List<Long> times = new ArrayList<>();
			List<byte[]> joined = samples(new File(session, shape.isEmpty() ? "CutToAction_16x9.mp4" : "CutToAction_9x16.mp4").getPath(), "video/", times);
			assertArrayEquals(expected.toArray(), joined.toArray());
			// Within a scene the times step by 33,333 µs. The second scene is shifted by
			// secondScene rather than by the first scene's two frames.
			assertEquals(Arrays.asList(0L, 33333L, secondScene, secondScene + 33333L), times);
		}

		assertEquals(2, gallery.rows.size());
		// Display names put the session folder's name, here "session", between CutToAction_ and
		// the shape.
		String[] names = { "CutToAction_session_16x9.mp4", "CutToAction_session_9x16.mp4" };
		String[] movies = { "CutToAction_16x9.mp4", "CutToAction_9x16.mp4" };
		int i = 0;
		// Rows are matched to names by position, so this relies on gallery.rows giving the wide
		// movie's row first.
		for (ContentValues row : gallery.rows.values())
		{
			assertEquals(names[i], row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			assertEquals("Movies/CutToAction", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			// IS_PENDING 0 shows the row was published after the copy, not left pending.
			assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
			// Equal lengths show that the whole session movie reached the gallery file.
			assertEquals(new File(session, movies[i++]).length(), gallery.file(row).length());
		}
	}

	@Test
	public void startRefusesBadCountsAndASecondRun() throws Exception
	{
		File session = tmp.newFolder("session");
		scene(session, 1, 40);
		CTAFilmAssembler assembler = new CTAFilmAssembler();
		// Counts of 0 and 65 are both refused, while a count of 1 is accepted below.
		assertFalse(assembler.start(activity, session.getPath(), 0));
		assertFalse(assembler.start(activity, session.getPath(), 65));
		// Holding the lock keeps the first run from finishing before the second start.
		synchronized (assembler)
		{
			assertTrue(assembler.start(activity, session.getPath(), 1));
			// A second start on the same assembler while its run is going is refused.
			assertFalse(assembler.start(activity, session.getPath(), 1));
		}
		// Waiting lets the run end before the temporary folder is removed.
		await(assembler);
	}

	@Test
	public void sceneOfAnotherSizeFailsAndLeavesNothing() throws Exception
	{
		File session = tmp.newFolder("session");
		scene(session, 1, 40);
		CTAVideoEncoder encoder = new CTAVideoEncoder();
		// A 640x360 scene sits beside the 1280x720 Scene01. Its own export succeeds, so only the
		// assembler can catch the mismatch.
		assertTrue(encoder.AndroidThunkJava_CTAStartEncode(new File(session, "Scene02.mp4").getPath(), wav, 640, 360, 30));
		assertTrue(encoder.AndroidThunkJava_CTAEncodeFrame(frame(640, 360, 90, 60)));
		assertFalse(encoder.AndroidThunkJava_CTAFinishEncode().isEmpty());
		DeviceGallery gallery = gallery();

		CTAFilmAssembler assembler = new CTAFilmAssembler();
		// Start still succeeds, and the size mismatch shows up as status -1 during the run.
		assertTrue(assembler.start(activity, session.getPath(), 2));
		await(assembler);
		assertEquals(-1, assembler.status);
		assertFalse(new File(session, "CutToAction_16x9.mp4").exists());
		// No partial movie is left in the session folder either.
		assertFalse(new File(session, "Wide.partial.mp4").exists());
		assertTrue(gallery.rows.isEmpty());
	}

	@Test
	public void failedGalleryCopyLeavesNoRowAndKeepsTheMovies() throws Exception
	{
		File session = tmp.newFolder("session");
		scene(session, 1, 40);
		DeviceGallery gallery = gallery();
		// A gallery folder that is a file: the media store cannot write the copy.
		gallery.folder = tmp.newFile();
		CTAFilmAssembler assembler = new CTAFilmAssembler();
		assertTrue(assembler.start(activity, session.getPath(), 1));
		await(assembler);
		// Status 2 marks the failed copy, and the joined movies stay in the session folder.
		assertEquals(2, assembler.status);
		assertTrue(gallery.rows.isEmpty());
		assertTrue(new File(session, "CutToAction_16x9.mp4").exists());
		assertTrue(new File(session, "CutToAction_9x16.mp4").exists());
	}

	@Test
	public void testSessionsGetTheSyntheticPrefix() throws Exception
	{
		File session = new File(tmp.newFolder("FilmTests"), "take");
		session.mkdir();
		scene(session, 1, 40);
		DeviceGallery gallery = gallery();
		CTAFilmAssembler assembler = new CTAFilmAssembler();
		assertTrue(assembler.start(activity, session.getPath(), 1));
		await(assembler);
		// A session inside a FilmTests folder is named QA_SYNTHETIC_ plus the folder name "take",
		// instead of CutToAction_session.
		assertEquals("QA_SYNTHETIC_take_16x9.mp4", gallery.rows.values().iterator().next().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
	}
}
