// Stand-in for the phone's media extractor (a Robolectric shadow of MediaExtractor). It reads back
// the records that DeviceMuxer writes: each track's format, with its durationUs (the track's last
// sample time), and the samples of the selected tracks in file order.
package com.evrivel.unreal.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class DeviceExtractor
{
	private static final class Sample
	{
		int track;
		long timeUs;
		int flags;
		byte[] data;
	}

	private final List<MediaFormat> formats = new ArrayList<>();
	private final List<Sample> samples = new ArrayList<>();
	private final Set<Integer> selected = new HashSet<>();
	private int cursor;

	@Implementation
	protected void setDataSource(String path) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path))))
		{
			// Only files in DeviceMuxer's record layout load here: any other leading byte throws
			// IOException, whereas the real MediaExtractor parses containers such as MP4.
			for (int kind = in.read(); kind != -1; kind = in.read())
			{
				if (kind == 'T')
				{
					formats.add(readFormat(in));
				}
				else if (kind == 'S')
				{
					Sample sample = new Sample();
					sample.track = in.readInt();
					sample.timeUs = in.readLong();
					sample.flags = in.readInt();
					sample.data = readBytes(in);
					samples.add(sample);
					formats.get(sample.track).setLong(MediaFormat.KEY_DURATION, sample.timeUs);
				}
				else
				{
					throw new IOException("Not a DeviceMuxer file: " + path);
				}
			}
		}
	}

	private static MediaFormat readFormat(DataInputStream in) throws IOException
	{
		MediaFormat format = new MediaFormat();
		for (int keys = in.readInt(); keys > 0; --keys)
		{
			String key = in.readUTF();
			switch (in.readByte())
			{
				case MediaFormat.TYPE_INTEGER: format.setInteger(key, in.readInt()); break;
				case MediaFormat.TYPE_LONG: format.setLong(key, in.readLong()); break;
				case MediaFormat.TYPE_FLOAT: format.setFloat(key, in.readFloat()); break;
				case MediaFormat.TYPE_STRING: format.setString(key, in.readUTF()); break;
				case MediaFormat.TYPE_BYTE_BUFFER: format.setByteBuffer(key, ByteBuffer.wrap(readBytes(in))); break;
				default: format.setByteBuffer(key, null); break;
			}
		}
		return format;
	}

	private static byte[] readBytes(DataInputStream in) throws IOException
	{
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}

	/** The sample at the cursor, skipping those of unselected tracks; null at the end. */
	private Sample current()
	{
		while (cursor < samples.size() && !selected.contains(samples.get(cursor).track))
		{
			++cursor;
		}
		return cursor < samples.size() ? samples.get(cursor) : null;
	}

	@Implementation
	protected int getTrackCount()
	{
		return formats.size();
	}

	@Implementation
	protected MediaFormat getTrackFormat(int index)
	{
		return formats.get(index);
	}

	@Implementation
	protected void selectTrack(int index)
	{
		selected.add(index);
	}

	@Implementation
	protected int getSampleTrackIndex()
	{
		Sample sample = current();
		return sample == null ? -1 : sample.track;
	}

	@Implementation
	protected long getSampleSize()
	{
		Sample sample = current();
		return sample == null ? -1 : sample.data.length;
	}

	@Implementation
	protected long getSampleTime()
	{
		Sample sample = current();
		return sample == null ? -1 : sample.timeUs;
	}

	@Implementation
	protected int getSampleFlags()
	{
		Sample sample = current();
		return sample == null ? -1 : sample.flags;
	}

	@Implementation
	protected int readSampleData(ByteBuffer buffer, int offset)
	{
		Sample sample = current();
		if (sample == null)
		{
			return -1;
		}
		buffer.clear().position(offset);
		buffer.put(sample.data).flip().position(offset);
		return sample.data.length;
	}

	@Implementation
	protected boolean advance()
	{
		if (current() == null)
		{
			return false;
		}
		++cursor;
		return current() != null;
	}
}
