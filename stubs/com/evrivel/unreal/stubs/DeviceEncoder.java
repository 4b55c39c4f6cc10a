// Stand-in for the phone's AVC and AAC encoders (a Robolectric shadow of MediaCodec). Video
// encoders get input buffers big enough for a 1280x720 I420 frame, input images as three planes
// (Y, U, V) over the input buffer, and every frame flagged a key frame; each output sample holds
// the frame's bytes. Like a phone's, a video encoder gives no output, its format change included,
// until DELAY frames or the end of stream are in. The audio encoder is Robolectric's own, which
// passes PCM through.
package com.evrivel.unreal.stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class DeviceEncoder extends ShadowMediaCodec
{
	private static final int FRAME_BYTES = 1280 * 720 * 3 / 2;
	private static final int DELAY = 2;

	private boolean video;
	private int queued;
	private boolean ended;

	@Implementation
	@Override
	protected void __constructor__(String name, boolean nameIsType, boolean encoder)
	{
		video = name.startsWith("video/");
		if (video)
		{
			addEncoder(name, new CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
		}
		super.__constructor__(name, nameIsType, encoder);
	}

	@Implementation
	@Override
	protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags)
	{
		if (video && size > 0)
		{
			// This stub flags every video input as a key frame, whereas a real AVC encoder decides
			// key frames itself.
			flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
			++queued;
		}
		ended |= (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
		super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
	}

	@Implementation
	@Override
	protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs)
	{
		if (video && queued < DELAY && !ended)
		{
			return MediaCodec.INFO_TRY_AGAIN_LATER;
		}
		return super.native_dequeueOutputBuffer(info, timeoutUs);
	}

	@Implementation
	protected Image getImage(boolean input, int index)
	{
		MediaFormat format = getInputFormat();
		int width = format.getInteger(MediaFormat.KEY_WIDTH);
		int height = format.getInteger(MediaFormat.KEY_HEIGHT);
		ByteBuffer buffer = getBuffers(input)[index];
		int luma = width * height;
		Image.Plane[] planes = {
			plane(buffer, 0, luma, width),
			plane(buffer, luma, luma / 4, width / 2),
			plane(buffer, luma + luma / 4, luma / 4, width / 2),
		};
		return new Image()
		{
			@Override public int getFormat() { return ImageFormat.YUV_420_888; }
			@Override public int getWidth() { return width; }
			@Override public int getHeight() { return height; }
			@Override public long getTimestamp() { return 0; }
			@Override public int getTransform() { return 0; }
			@Override public int getScalingMode() { return 0; }
			@Override public Plane[] getPlanes() { return planes; }
			@Override public void close() {}
		};
	}

	private static Image.Plane plane(ByteBuffer buffer, int offset, int length, int rowStride)
	{
		ByteBuffer bytes = buffer.duplicate();
		bytes.clear().position(offset).limit(offset + length);
		ByteBuffer slice = bytes.slice();
		return new Image.Plane()
		{
			@Override public int getRowStride() { return rowStride; }
			@Override public int getPixelStride() { return 1; }
			@Override public ByteBuffer getBuffer() { return slice; }
		};
	}
}
