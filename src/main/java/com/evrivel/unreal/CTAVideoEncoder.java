/*
 * Encodes raw planar YUV 4:2:0 frames from native code as H.264 and muxes them into an MP4, adding
 * an AAC track encoded from a 16-bit PCM WAV when not clean. Start resets state, builds the brand
 * band, encodes the whole sound track into memory, then configures the video encoder and creates
 * the muxer. Each frame call brands the frame in place, copies it into an encoder input image and
 * drains ready output. The muxer starts on the encoder's first format change, when all stored
 * audio is written at once. Finish sends end of stream, drains fully and returns the path only on
 * success.
 */
package com.evrivel.unreal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * CTAVideoEncoder.java
 *
 * Android H.264 encoder for CUT TO ACTION video export.
 * Driven by AndroidThunkJava_CTA* from native code:
 *
 *   start(path, wavPath, width, height, fps) -> reset, encode the recorded WAV as AAC audio
 *   encodeFrame(byte[] yuv)                  -> brand and queue one planar YUV 4:2:0 frame -> true/false
 *   finishEncode()                           -> flush + close, return path string
 *   abort()                                  -> discard
 *
 * Unless clean is set, every frame gets a watermark band along the
 * bottom and the export requires a usable sound track.
 */
public final class CTAVideoEncoder
{
    private MediaCodec ctaVideo;
    private MediaMuxer ctaMuxer;
    private MediaFormat ctaAudioFormat;
    /**
     * Encoded AAC payloads, one array per encoder output buffer, kept until the muxer starts; each
     * entry pairs by index with ctaAudioInfo.
     */
    private final java.util.ArrayList<byte[]> ctaAudioData = new java.util.ArrayList<byte[]>();
    /**
     * Per-sample {presentationTimeUs, flags} for the matching ctaAudioData entry, flags stored
     * without the end-of-stream bit.
     */
    private final java.util.ArrayList<long[]> ctaAudioInfo = new java.util.ArrayList<long[]>();
    /**
     * Muxer track indices; -1 until ctaDrain adds the tracks, and finish treats a negative audio
     * index as a missing sound track.
     */
    private int ctaVideoTrack = -1;
    private int ctaAudioTrack = -1;
    private int ctaWidth;
    private int ctaHeight;
    private int ctaFps;
    /**
     * Count of frames queued so far; it sets each frame's timestamp and the end-of-stream
     * timestamp.
     */
    private long ctaFrames;
    /**
     * Tracks whether MediaMuxer.start ran, because ctaRelease calls stop only after a start.
     */
    private boolean ctaMuxerStarted = false;
    private boolean ctaSawEnd;
    private String ctaPath = "";

    /**
     * Reads an unsigned little-endian 16-bit value; bytes 0x44,0xAC give 0x44 | 0xAC<<8 = 44100.
     */
    private static int ctaLE16(byte[] b, int pos)
    {
        return (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8);
    }

    /**
     * Combines two 16-bit halves, low half first, so bytes 0x44,0xAC,0x00,0x00 give 44100.
     */
    private static int ctaLE32(byte[] b, int pos)
    {
        return ctaLE16(b, pos) | (ctaLE16(b, pos + 2) << 16);
    }

    /**
     * Read a 16-bit PCM WAV file and encode it to AAC samples that are
     * kept for the muxer's audio track.
     */
    private void ctaEncodeWav(String wavPath)
    {
        // Clears any sound track from an earlier export, so a failed read leaves the format null
        // and the caller rejects the export.
        ctaAudioFormat = null;
        ctaAudioData.clear();
        ctaAudioInfo.clear();

        MediaCodec audio = null;
        try
        {
            File file = new File(wavPath);
            if (wavPath != null && wavPath.length() != 0 && file.exists() && file.length() >= 64)
            {
                // The whole file is read into memory, and the chunk offsets below index this array
                // directly.
                byte[] wav = new byte[(int)file.length()];
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                raf.readFully(wav);
                raf.close();

                int channels = 0;
                int rate = 0;
                int bits = 0;
                int dataOffset = -1;
                int dataSize = 0;
                // Starts after the 12-byte RIFF header and walks chunks as 4-byte id plus 4-byte
                // little-endian size.
                int pos = 12;
                while (pos + 8 <= wav.length)
                {
                    String id = new String(wav, pos, 4, "US-ASCII");
                    int size = ctaLE32(wav, pos + 4);
                    if (id.equals("fmt "))
                    {
                        // Offsets are from the chunk start: data begins at +8, so channels sit at
                        // +10, sample rate at +12 and bits per sample at +22.
                        channels = ctaLE16(wav, pos + 10);
                        rate = ctaLE32(wav, pos + 12);
                        bits = ctaLE16(wav, pos + 22);
                    }
                    else if (id.equals("data"))
                    {
                        dataOffset = pos + 8;
                        // Clamps the declared size to the bytes actually present, so a truncated
                        // file is encoded up to its end.
                        dataSize = Math.min(size, wav.length - dataOffset);
                        break;
                    }
                    // Chunks are padded to even length, so a 17-byte chunk advances pos by 8 + 17
                    // + 1 = 26.
                    pos += 8 + size + (size & 1);
                }

                // Only 16-bit mono or stereo at 8 kHz or more is accepted; anything else leaves no
                // sound track.
                if (dataOffset < 0 || bits != 16 || channels < 1 || channels > 2 || rate < 8000)
                {
                    Log.d("CTA", "CTA export: sound track not usable (channels " + channels + ", rate " + rate + ", bits " + bits + ")");
                }
                else
                {
                    MediaFormat encode = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
                    encode.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    encode.setInteger(MediaFormat.KEY_BIT_RATE, 160000);
                    encode.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
                    audio = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    audio.configure(encode, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    audio.start();

                    // One PCM frame is two bytes per channel, e.g. 4 bytes for stereo.
                    final int frameBytes = channels * 2;
                    int read = 0;
                    boolean fed = false;
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    int idle = 0;
                    // Each wait below times out after 10 ms, and idle is reset by every output
                    // buffer, so this stops after about 400 consecutive empty polls or at end of
                    // stream.
                    while (idle < 400)
                    {
                        if (!fed)
                        {
                            int slot = audio.dequeueInputBuffer(10000);
                            if (slot >= 0)
                            {
                                ByteBuffer input = audio.getInputBuffer(slot);
                                int chunk = Math.min(input.capacity(), dataSize - read);
                                // Trims the chunk to whole PCM frames so a sample is never split
                                // between two input buffers.
                                chunk -= chunk % frameBytes;
                                // Timestamp from frames already fed; stereo at 48000 Hz after
                                // 16384 bytes is 4096 frames, or 85333 us.
                                long presentation = (read / frameBytes) * 1000000L / rate;
                                if (chunk > 0)
                                {
                                    input.clear();
                                    input.put(wav, dataOffset + read, chunk);
                                    audio.queueInputBuffer(slot, 0, chunk, presentation, 0);
                                    read += chunk;
                                }
                                else
                                {
                                    // Once no whole frame remains, an empty buffer carries the
                                    // end-of-stream flag and feeding stops while output keeps
                                    // draining.
                                    audio.queueInputBuffer(slot, 0, 0, presentation, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    fed = true;
                                }
                            }
                        }

                        int out = audio.dequeueOutputBuffer(bufferInfo, 10000);
                        if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                        {
                            // The output format carries the AAC codec configuration the muxer
                            // needs to add the audio track.
                            ctaAudioFormat = audio.getOutputFormat();
                        }
                        else if (out >= 0)
                        {
                            idle = 0;
                            // Codec-config buffers are skipped because that data already travels
                            // in ctaAudioFormat.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0)
                            {
                                ByteBuffer output = audio.getOutputBuffer(out);
                                byte[] sample = new byte[bufferInfo.size];
                                output.position(bufferInfo.offset);
                                output.get(sample, 0, bufferInfo.size);
                                ctaAudioData.add(sample);
                                // The end-of-stream bit is cleared so the muxer receives these as
                                // ordinary samples.
                                ctaAudioInfo.add(new long[] { bufferInfo.presentationTimeUs, bufferInfo.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM });
                            }
                            audio.releaseOutputBuffer(out, false);
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                            {
                                break;
                            }
                        }
                        else
                        {
                            idle++;
                        }
                    }
                    Log.d("CTA", "CTA export: sound track encoded, " + ctaAudioData.size() + " AAC samples from " + dataSize + " bytes of PCM");
                }
            }
            else
            {
                Log.d("CTA", "CTA export: no sound track at " + wavPath);
            }
        }
        catch (Exception audioException)
        {
            Log.d("CTA", "CTA export: sound track failed: " + audioException);
            // Any failure discards partial audio so the caller sees no usable track.
            ctaAudioFormat = null;
            ctaAudioData.clear();
            ctaAudioInfo.clear();
        }
        finally
        {
            if (audio != null)
            {
                try {
                    audio.stop();
                } catch (Exception ignored) {
                }
                try {
                    audio.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Drops the current export without finishing the file.
     */
    public void abort()
    {
        ctaRelease();
    }

    private void ctaRelease()
    {
        if (ctaVideo != null)
        {
            try { ctaVideo.stop(); } catch (Exception ignored) {}
            try { ctaVideo.release(); } catch (Exception ignored) {}
            ctaVideo = null;
        }
        if (ctaMuxer != null)
        {
            try {
                if (ctaMuxerStarted) ctaMuxer.stop();
            } catch (Exception ignored) {}
            try { ctaMuxer.release(); } catch (Exception ignored) {}
            ctaMuxer = null;
        }
        ctaMuxerStarted = false;
    }

    public boolean AndroidThunkJava_CTAStartEncode(String path, String wavPath, int width, int height, int fps)
    {
        try
        {
            // Releases any encoder and muxer left from an earlier export before state is
            // overwritten.
            ctaRelease();
            ctaPath = path;
            ctaWidth = width;
            ctaHeight = height;
            ctaFps = fps;
            ctaFrames = 0;
            ctaSawEnd = false;
            ctaVideoTrack = -1;
            ctaAudioTrack = -1;

            // Clean exports carry no brand band and no sound track; otherwise a missing or
            // unusable WAV makes start fail and return false.
            if (clean)
            {
                ctaAudioFormat = null;
                ctaAudioData.clear();
                ctaAudioInfo.clear();
            }
            else
            {
                makeBrand(width, height);
                ctaEncodeWav(wavPath);
                if (ctaAudioFormat == null || ctaAudioData.isEmpty())
                {
                    throw new java.io.IOException("No recorded audio");
                }
            }

            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            // The flexible YUV format lets encodeFrame write through getInputImage and the plane
            // strides.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, clean ? 12000000 : 8000000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // Requests a key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            ctaVideo = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            ctaVideo.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            ctaVideo.start();

            File out = new File(path);
            if (out.getParentFile() != null) out.getParentFile().mkdirs();
            // An earlier file at the path is removed before the muxer writes; the muxer is not
            // started here but in ctaDrain.
            if (out.exists()) out.delete();
            ctaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            Log.d("CTA", "CTA export: encoder started " + width + "x" + height + " @" + fps + " -> " + path);
            return true;
        }
        catch (Exception exception)
        {
            Log.d("CTA", "CTA export: encoder start failed: " + exception);
            ctaRelease();
            return false;
        }
    }

    /**
     * Copies a w by h plane from packed src into an image plane, honouring the plane's row and
     * pixel strides; with pixel stride 1 whole rows are copied, otherwise bytes are placed one by
     * one with absolute puts.
     */
    private static void ctaFillPlane(Image.Plane plane, byte[] src, int offset, int w, int h)
    {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();

        if (pixelStride == 1)
        {
            for (int y = 0; y < h; ++y)
            {
                buffer.position(y * rowStride);
                buffer.put(src, offset + y * w, w);
            }
        }
        else
        {
            for (int y = 0; y < h; ++y)
            {
                int row = y * rowStride;
                int from = offset + y * w;
                for (int x = 0; x < w; ++x)
                {
                    buffer.put(row + x * pixelStride, src[from + x]);
                }
            }
        }
    }

    /**
     * Drain any available output frames (waiting for end of stream,
     * up to 100 tries, when draining at finish).
     */
    private void ctaDrain(boolean toTheEnd)
    {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int idle = 0;
        while (true)
        {
            // When not finishing, a zero timeout returns as soon as no output is ready; when
            // finishing, 100 empty waits of 50 ms end the loop after about five seconds.
            int index = ctaVideo.dequeueOutputBuffer(info, toTheEnd ? 50000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                if (!toTheEnd || ++idle > 100) break;
                continue;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                // The first format change fixes the tracks: video is added, then audio if encoded,
                // and the muxer must start before any sample is written.
                ctaVideoTrack = ctaMuxer.addTrack(ctaVideo.getOutputFormat());
                if (ctaAudioFormat != null && ctaAudioData.size() > 0)
                {
                    ctaAudioTrack = ctaMuxer.addTrack(ctaAudioFormat);
                }
                ctaMuxer.start();
                ctaMuxerStarted = true;
                // All audio is written right after start, ahead of every video sample.
                if (ctaAudioTrack >= 0)
                {
                    MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
                    for (int i = 0; i < ctaAudioData.size(); ++i)
                    {
                        byte[] data = ctaAudioData.get(i);
                        long[] stamp = ctaAudioInfo.get(i);
                        sample.set(0, data.length, stamp[0], (int)stamp[1]);
                        ctaMuxer.writeSampleData(ctaAudioTrack, ByteBuffer.wrap(data), sample);
                    }
                }
                continue;
            }
            // Other negative status codes carry no buffer and are skipped.
            if (index < 0) continue;

            ByteBuffer buffer = ctaVideo.getOutputBuffer(index);
            // Config buffers are not written as samples because the track format already holds
            // them.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
            // Output that arrives before the muxer starts is released without being written.
            if (info.size > 0 && ctaMuxerStarted)
            {
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);
                ctaMuxer.writeSampleData(ctaVideoTrack, buffer, info);
            }
            ctaVideo.releaseOutputBuffer(index, false);

            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            {
                ctaSawEnd = true;
                break;
            }
        }
    }

    /**
     * Expects a Y plane of width*height bytes followed by U then V planes of (width/2)*(height/2)
     * each; without clean the brand band is written into the caller's array. Returns false when no
     * encoder is running, no input buffer frees up within 500 ms, or any step throws.
     */
    public boolean AndroidThunkJava_CTAEncodeFrame(byte[] yuv)
    {
        try
        {
            if (ctaVideo == null) return false;
            if (!clean)
            {
                applyBrand(yuv);
            }

            int index = ctaVideo.dequeueInputBuffer(500000);
            if (index < 0) return false;

            Image image = ctaVideo.getInputImage(index);
            Image.Plane[] planes = image.getPlanes();
            int chroma = (ctaWidth / 2) * (ctaHeight / 2);
            ctaFillPlane(planes[0], yuv, 0, ctaWidth, ctaHeight);
            ctaFillPlane(planes[1], yuv, ctaWidth * ctaHeight, ctaWidth / 2, ctaHeight / 2);
            ctaFillPlane(planes[2], yuv, ctaWidth * ctaHeight + chroma, ctaWidth / 2, ctaHeight / 2);

            // Timestamps come from the frame count, so frame 30 at 30 fps lands at 1,000,000 us.
            long pts = ctaFrames * 1000000L / ctaFps;
            // Declared size is the packed 4:2:0 size, 1280x720 giving 1382400 bytes.
            ctaVideo.queueInputBuffer(index, 0, ctaWidth * ctaHeight * 3 / 2, pts, 0);
            ++ctaFrames;

            // Draining after every frame keeps output buffers free and starts the muxer once the
            // format is known.
            ctaDrain(false);
            return true;
        }
        catch (Exception exception)
        {
            Log.d("CTA", "CTA export: frame failed: " + exception);
            return false;
        }
    }

    /**
     * Read by start, encodeFrame and finish, so it must keep one value from start until finish or
     * abort; when true no brand band or audio is produced.
     */
    public boolean clean;

    public String AndroidThunkJava_CTAFinishEncode()
    {
        boolean ok = false;
        try
        {
            if (ctaVideo == null)
            {
                throw new java.io.IOException("Missing video track");
            }

            int index = ctaVideo.dequeueInputBuffer(500000);
            if (index < 0) throw new java.io.IOException("No EOS input buffer");
            // The empty end-of-stream buffer is stamped one frame past the last queued frame.
            ctaVideo.queueInputBuffer(index, 0, 0, ctaFrames * 1000000L / ctaFps, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            ctaDrain(true);
            if (!ctaSawEnd) throw new java.io.IOException("Encoder did not finish");
            // For a non-clean export the audio track is added when ctaDrain starts the muxer,
            // which for a short take may happen only in the drain above.
            if (!clean && ctaAudioTrack < 0) throw new java.io.IOException("Missing audio track");

            ctaVideo.stop();
            ctaVideo.release();
            ctaVideo = null;

            ctaMuxer.stop();
            ctaMuxerStarted = false;
            ctaMuxer.release();
            ctaMuxer = null;

            // Success also requires at least one frame and a written file larger than 1024 bytes.
            ok = ctaFrames > 0 && new File(ctaPath).length() > 1024;
        }
        catch (Exception exception)
        {
            Log.e("CTA", "Encoder finalization failed", exception);
        }
        finally
        {
            // After a normal finish the fields are already null, so this only cleans up when a
            // step above threw.
            ctaRelease();
        }
        // An empty string tells the caller the export failed.
        return ok ? ctaPath : "";
    }

    /**
     * Luma for a width by 48 band, one byte per pixel, built by makeBrand and copied into each
     * frame by applyBrand.
     */
    private byte[] brandY;

    private void makeBrand(int width, int height)
    {
        Bitmap bitmap = Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(18, 18, 18));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(210, 210, 200));
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(width > height ? 22.0f : 24.0f);
        canvas.drawText("CUT TO ACTION  /  BLUE HERON WORKS", 24, 32, paint);
        int[] pixels = new int[width * 48];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, 48);
        brandY = new byte[pixels.length];
        for (int i = 0; i < pixels.length; ++i)
        {
            // Uses only the blue byte of each ARGB pixel, which suits the gray colors drawn,
            // mapped to video range 16..235; background blue 18 becomes 31 and text blue 200
            // becomes 187.
            brandY[i] = (byte)(16 + ((pixels[i] & 0xff) * 219 / 255));
        }
        bitmap.recycle();
    }

    /**
     * Overwrites the bottom 48 luma rows with the brand and sets the matching chroma rows to 128
     * so the band shows without color; at 1280x720 this is Y bytes from 860160 and U bytes 1136640
     * to 1152000, 24 rows of 640.
     */
    private void applyBrand(byte[] frame)
    {
        int top = ctaHeight - 48;
        System.arraycopy(brandY, 0, frame, top * ctaWidth, brandY.length);
        int yPlane = ctaWidth * ctaHeight;
        for (int i = 0; i < 2; ++i)
        {
            // top*width/4 equals (top/2)*(width/2), the first chroma row under the band, and the
            // fill runs to the end of each quarter-size chroma plane.
            java.util.Arrays.fill(frame, yPlane + i * yPlane / 4 + top * ctaWidth / 4,
                    yPlane + (i + 1) * yPlane / 4, (byte)128);
        }
    }

    /**
     * Packs a wide 1280x720 frame into a vertical 720x1280 frame:
     * near-black letterbox canvas with the wide frame scaled to full
     * width in the centre.
     */
    private static final byte[] portraitFrame = new byte[1280 * 720 * 3 / 2];

    /**
     * Writes into one shared static buffer, so each call overwrites the last result and callers
     * must consume it first. Luma is filled with 28 and chroma with 128, then each plane of the
     * 1280x720 input is nearest-neighbour scaled into rows 436..841 of a 720-wide output; chroma
     * uses half sizes, 203 rows from row 218 at width 360.
     */
    public static byte[] portrait(byte[] wide)
    {
        final int W = 1280;
        final int H = 720;
        byte[] frame = portraitFrame;
        java.util.Arrays.fill(frame, 0, W * H, (byte)28);
        java.util.Arrays.fill(frame, W * H, frame.length, (byte)128);

        int flatHeight = 406;
        int top = 436;
        for (int plane = 0; plane < 3; ++plane)
        {
            int sw = plane == 0 ? W : W / 2;
            int sh = plane == 0 ? H : H / 2;
            int dw = plane == 0 ? H : H / 2;
            int dh = plane == 0 ? flatHeight : flatHeight / 2;
            int dt = plane == 0 ? top : top / 2;
            int so = plane == 0 ? 0 : W * H + (plane - 1) * sw * sh;
            int ds = plane == 0 ? 0 : W * H + (plane - 1) * (W / 2) * (H / 2);
            for (int y = 0; y < dh; ++y)
            {
                // Source row and column come from integer scaling; luma row 203 reads source row
                // 203*720/406 = 360, and column x reads x*1280/720.
                int sy = y * sh / dh;
                for (int x = 0; x < dw; ++x)
                {
                    frame[ds + (y + dt) * dw + x] = wide[so + sy * sw + x * sw / dw];
                }
            }
        }
        return frame;
    }
}
