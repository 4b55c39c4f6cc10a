/*
 * Checks CTAVideoEncoder's exports by reading the movies back. The device stubs keep each frame's
 * bytes as its video sample, so samples can be compared byte for byte with the I420 frames fed in.
 * The static helpers wav, frame and samples build the inputs and read the movies, and
 * CTAFilmAssemblerTest reuses them. The tests cover the branded export with its band and sound, a
 * clean export without sound, the WAV checks at start, finishing with no frames, restarting after
 * abort, and the portrait layout.
 */
package com.evrivel.unreal;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CTAVideoEncoderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A stereo 44100 Hz WAV of 0.2 s, with an "LIST" chunk of oddChunk bytes (and its pad) first. */
	static String wav(File file, int bits, int oddChunk) throws IOException
	{
		// 0.2 s at 44100 Hz is 8820 frames of two channels: 35,280 bytes at 16 bits and 17,640 at
		// 8.
		int data = 8820 * 2 * bits / 8;
		// The 44-byte header is RIFF (12), fmt (24) and the data header (8). An extra chunk adds
		// its 8-byte header, oddChunk bytes and one pad byte: 12 bytes for oddChunk 3. Nothing
		// else is written, so the zeroed sound data is silence.
		ByteBuffer b = ByteBuffer.allocate(44 + (oddChunk > 0 ? 8 + oddChunk + 1 : 0) + data).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after the "RIFF" id and this size field.
		b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes());
		// Format 1 is PCM. Byte rate is 44100 × 2 × bits / 8 (176,400 at 16 bits), and block align
		// is 2 × bits / 8.
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2).putInt(44100)
				.putInt(44100 * 2 * bits / 8).putShort((short) (2 * bits / 8)).putShort((short) bits);
		if (oddChunk > 0)
		{
			// The size field holds oddChunk without the pad byte, so a reader must round an odd
			// size up to find the "data" chunk.
			b.put("LIST".getBytes()).putInt(oddChunk).put(new byte[oddChunk + 1]);
		}
		b.put("data".getBytes()).putInt(data);
		Files.write(file.toPath(), b.array());
		return file.getPath();
	}

	/** An I420 frame of one luma and one chroma value. */
	static byte[] frame(int width, int height, int luma, int chroma)
	{
		// width × height luma bytes are followed by two quarter-size planes that both get chroma.
		// 1280x720 gives 1,382,400 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, 0, width * height, (byte) luma);
		Arrays.fill(frame, width * height, frame.length, (byte) chroma);
		return frame;
	}

	/** The samples of a movie's first track whose type starts with prefix; their times go to times. */
	static List<byte[]> samples(String movie, String prefix, List<Long> times) throws IOException
	{
		MediaExtractor extractor = new MediaExtractor();
		extractor.setDataSource(movie);
		List<byte[]> samples = new ArrayList<>();
		for (int track = 0; track < extractor.getTrackCount(); ++track)
		{
			// Only the first matching track is read. With no match the list stays empty, which is
			// how a missing sound track is detected.
			if (extractor.getTrackFormat(track).getString(MediaFormat.KEY_MIME).startsWith(prefix))
			{
				extractor.selectTrack(track);
				// 4 MiB holds any frame here; a 1280x720 frame is 1,382,400 bytes.
				ByteBuffer buffer = ByteBuffer.allocate(4 * 1024 * 1024);
				for (int size; (size = extractor.readSampleData(buffer, 0)) >= 0; extractor.advance())
				{
					byte[] sample = new byte[size];
					// Reading from the buffer's position relies on readSampleData leaving position
					// at 0 and limit at the sample's end.
					buffer.get(sample);
					samples.add(sample);
					// The time is taken before advance, so it belongs to the sample just read.
					times.add(extractor.getSampleTime());
				}
				break;
			}
		}
		extractor.release();
		return samples;
	}

	@Test
	public void brandedExportCarriesTheBandAndTheSoundTrack() throws IOException
	{
		String movie = new File(tmp.getRoot(), "Scene01.mp4").getPath();
		CTAVideoEncoder encoder = new CTAVideoEncoder();
		assertTrue(encoder.AndroidThunkJava_CTAStartEncode(movie, wav(tmp.newFile(), 16, 0), 1280, 720, 30));
		for (int i = 0; i < 3; ++i)
		{
			assertTrue(encoder.AndroidThunkJava_CTAEncodeFrame(frame(1280, 720, 100 + i, 60)));
		}
		assertEquals(movie, encoder.AndroidThunkJava_CTAFinishEncode());

		List<Long> times = new ArrayList<>();
		List<byte[]> video = samples(movie, "video/", times);
		// Frame n is stamped n × 1,000,000 / 30 µs with the fraction dropped: 33,333.3 gives
		// 33333, and 66,666.7 gives 66666.
		assertEquals(Arrays.asList(0L, 33333L, 66666L), times);
		// Luma rows 0 to 671 (672 × 1280 = 860,160 bytes) keep the picture, and rows 672 to 719
		// hold the band.
		int band = 672 * 1280;
		for (int i = 0; i < 3; ++i)
		{
			byte[] expected = frame(1280, 720, 100 + i, 60);
			byte[] sample = video.get(i);
			assertArrayEquals(Arrays.copyOf(expected, band), Arrays.copyOf(sample, band));
			// The band rows are identical in all three frames, although the lumas fed in differ.
			assertArrayEquals(Arrays.copyOfRange(video.get(0), band, 921600), Arrays.copyOfRange(sample, band, 921600));
			assertNotEquals(100 + i, sample[band]);
			// The chroma planes start at 921,600 (U) and 1,152,000 (V), each 360 rows of 640
			// bytes.
			for (int plane = 921600; plane < sample.length; plane += 230400)
			{
				// Chroma row 335 keeps the input 60. From row 336, half of luma row 672, to the
				// plane's end the chroma is 128.
				assertEquals(60, sample[plane + 336 * 640 - 1]);
				assertEquals(128, sample[plane + 336 * 640] & 0xff);
				assertEquals(128, sample[plane + 230400 - 1] & 0xff);
			}
		}
		assertFalse(samples(movie, "audio/", new ArrayList<>()).isEmpty());

		// A one-frame take, finished before the encoder gives any output, keeps its sound track.
		String brief = new File(tmp.getRoot(), "Scene02.mp4").getPath();
		assertTrue(encoder.AndroidThunkJava_CTAStartEncode(brief, wav(tmp.newFile(), 16, 0), 1280, 720, 30));
		assertTrue(encoder.AndroidThunkJava_CTAEncodeFrame(frame(1280, 720, 100, 60)));
		// DeviceEncoder holds video output until two frames or the end of stream are in, so this
		// frame comes out only at finish. The same encoder is reused after its first finish.
		assertEquals(brief, encoder.AndroidThunkJava_CTAFinishEncode());
		assertFalse(samples(brief, "audio/", new ArrayList<>()).isEmpty());
	}

	@Test
	public void cleanExportNeedsNoSoundAndKeepsFramesAsTheyAre() throws IOException
	{
		String movie = new File(tmp.getRoot(), "Clean.mp4").getPath();
		CTAVideoEncoder encoder = new CTAVideoEncoder();
		encoder.clean = true;
		// A clean export accepts a null WAV path.
		assertTrue(encoder.AndroidThunkJava_CTAStartEncode(movie, null, 1280, 720, 30));
		assertTrue(encoder.AndroidThunkJava_CTAEncodeFrame(frame(1280, 720, 100, 60)));
		assertEquals(movie, encoder.AndroidThunkJava_CTAFinishEncode());

		// The first sample equals the frame fed in, so no band is drawn.
		assertArrayEquals(frame(1280, 720, 100, 60), samples(movie, "video/", new ArrayList<>()).get(0));
		assertTrue(samples(movie, "audio/", new ArrayList<>()).isEmpty());
	}

	@Test
	public void startNeedsA16BitPcmSoundTrack() throws IOException
	{
		String movie = new File(tmp.getRoot(), "Scene01.mp4").getPath();
		CTAVideoEncoder encoder = new CTAVideoEncoder();
		// An 8-bit WAV and a missing file are both refused, and the same encoder still starts
		// afterwards.
		assertFalse(encoder.AndroidThunkJava_CTAStartEncode(movie, wav(tmp.newFile(), 8, 0), 1280, 720, 30));
		assertFalse(encoder.AndroidThunkJava_CTAStartEncode(movie, new File(tmp.getRoot(), "none.wav").getPath(), 1280, 720, 30));
		// An odd-sized chunk is followed by a pad byte before the "data" chunk.
		assertTrue(encoder.AndroidThunkJava_CTAStartEncode(movie, wav(tmp.newFile(), 16, 3), 1280, 720, 30));
	}

	@Test
	public void finishWithoutFramesFails() throws IOException
	{
		CTAVideoEncoder encoder = new CTAVideoEncoder();
		encoder.clean = true;
		assertTrue(encoder.AndroidThunkJava_CTAStartEncode(new File(tmp.getRoot(), "Empty.mp4").getPath(), null, 1280, 720, 30));
		// An empty string, not the path, reports a finish with no frames.
		assertEquals("", encoder.AndroidThunkJava_CTAFinishEncode());
	}

	@Test
	public void abortLetsGoAndANewStartWorks() throws IOException
	{
		String wav = wav(tmp.newFile(), 16, 0);
		String movie = new File(tmp.getRoot(), "Scene01.mp4").getPath();
		CTAVideoEncoder encoder = new CTAVideoEncoder();
		assertTrue(encoder.AndroidThunkJava_CTAStartEncode(movie, wav, 1280, 720, 30));
		assertTrue(encoder.AndroidThunkJava_CTAEncodeFrame(frame(1280, 720, 100, 60)));
		encoder.abort();
		// After abort, frames are refused until the next start.
		assertFalse(encoder.AndroidThunkJava_CTAEncodeFrame(frame(1280, 720, 100, 60)));

		// The aborted movie's path can be started again on the same encoder.
		assertTrue(encoder.AndroidThunkJava_CTAStartEncode(movie, wav, 1280, 720, 30));
		assertTrue(encoder.AndroidThunkJava_CTAEncodeFrame(frame(1280, 720, 100, 60)));
		assertEquals(movie, encoder.AndroidThunkJava_CTAFinishEncode());
	}

	@Test
	public void portraitScalesTheWidePictureIntoTheMiddleRows()
	{
		byte[] wide = frame(1280, 720, 0, 50);
		for (int row = 0; row < 720; ++row)
		{
			// Each wide luma row gets row / 4 + 40: rows 0 to 3 give 40, and rows 716 to 719 give
			// 219.
			Arrays.fill(wide, row * 1280, (row + 1) * 1280, (byte) (row / 4 + 40));
		}
		// Only the V plane, from 1,152,000 on, becomes 200; U keeps 50.
		Arrays.fill(wide, 921600 + 230400, wide.length, (byte) 200);

		// tall is 720 wide and 1280 high.
		byte[] tall = CTAVideoEncoder.portrait(wide);
		// Luma row 435 is fill with value 28. Row 436 is the first picture row, taken from wide
		// row 0.
		assertEquals(28, tall[435 * 720 + 719]);
		assertEquals(40, tall[436 * 720]);
		// Row 841, the last picture row, holds a value from wide rows 716 to 719, and row 842 is
		// fill again. The 720 wide rows thus fit into the 406 rows 436 to 841.
		assertEquals(718 / 4 + 40, tall[841 * 720 + 719] & 0xff);
		assertEquals(28, tall[842 * 720]);
		int[] chroma = { 50, 200 };
		for (int plane = 0; plane < 2; ++plane)
		{
			int at = 921600 + plane * 230400;
			// Chroma rows 218 to 420, half the picture's luma rows, carry the plane's value. Rows
			// 217 and 421 are 128.
			assertEquals(128, tall[at + 217 * 360 + 359] & 0xff);
			assertEquals(chroma[plane], tall[at + 218 * 360] & 0xff);
			assertEquals(chroma[plane], tall[at + 420 * 360 + 359] & 0xff);
			assertEquals(128, tall[at + 421 * 360] & 0xff);
		}
	}
}
