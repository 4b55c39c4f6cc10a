// Stand-in for the phone's MP4 muxer (a Robolectric shadow of MediaMuxer). It writes plain
// records, not MP4: each added track's format ('T', then each key with its type and value) and
// each sample ('S', track, time, flags, size, bytes). Only DeviceExtractor reads them back.
package com.evrivel.unreal.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class DeviceMuxer
{
	private DataOutputStream out;
	private int tracks;

	@Implementation
	protected void __constructor__(String path, int format) throws IOException
	{
		// The format argument is ignored, while MediaMuxer uses it to choose the container it
		// writes.
		out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
	}

	@Implementation
	protected int addTrack(MediaFormat format)
	{
		try
		{
			out.writeByte('T');
			out.writeInt(format.getKeys().size());
			for (String key : format.getKeys())
			{
				int type = format.getValueTypeForKey(key);
				out.writeUTF(key);
				out.writeByte(type);
				switch (type)
				{
					case MediaFormat.TYPE_INTEGER: out.writeInt(format.getInteger(key)); break;
					case MediaFormat.TYPE_LONG: out.writeLong(format.getLong(key)); break;
					case MediaFormat.TYPE_FLOAT: out.writeFloat(format.getFloat(key)); break;
					case MediaFormat.TYPE_STRING: out.writeUTF(format.getString(key)); break;
					case MediaFormat.TYPE_BYTE_BUFFER: write(format.getByteBuffer(key).duplicate()); break;
				}
			}
			return tracks++;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * This does nothing, and no method here checks call order, whereas MediaMuxer throws
	 * IllegalStateException when a track is added after start or a sample is written before it.
	 */
	@Implementation
	protected void start()
	{
	}

	@Implementation
	protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info)
	{
		try
		{
			out.writeByte('S');
			out.writeInt(track);
			out.writeLong(info.presentationTimeUs);
			out.writeInt(info.flags);
			ByteBuffer sample = data.duplicate();
			sample.clear().position(info.offset).limit(info.offset + info.size);
			write(sample);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private void write(ByteBuffer bytes) throws IOException
	{
		byte[] copy = new byte[bytes.remaining()];
		bytes.get(copy);
		out.writeInt(copy.length);
		out.write(copy);
	}

	@Implementation
	protected void stop()
	{
		release();
	}

	@Implementation
	protected void release()
	{
		try
		{
			out.close();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
