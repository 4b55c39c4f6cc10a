/*
 * Joins numbered scene clips in one directory into two MP4 movies, one wide and one vertical, by
 * copying compressed samples without re-encoding, then publishes both to the device gallery. start
 * runs a background thread that joins the wide set, then the vertical set, and only then calls
 * copyToGallery for each, while status and progress are volatile fields the caller polls. join
 * reads each scene through MediaExtractor, checks it against the first scene with findTrack and
 * compatible, and writes its samples into a MediaMuxer with timestamps shifted past all earlier
 * scenes. A failed join skips the gallery step, and a failed gallery copy keeps the local movies
 * and reports status 2.
 */
package com.evrivel.unreal;

import android.app.Activity;
import android.content.ContentValues;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

public final class CTAFilmAssembler {
  public volatile int status = -1;  // -1 failed, 0 joining, 1 saved, 2 saved locally, gallery copy failed.
  public volatile int progress = 0;  // Thousandths: 0-450 wide movie, 450-900 vertical movie, then gallery copies up to 1000.

  /**
   * Guarded by the instance monitor: set in synchronized start and cleared under the same lock by
   * the worker, so one instance runs at most one assembly at a time.
   */
  private boolean running;

  /**
   * Returns false without starting when an assembly is running or sceneCount is outside 1 to 64;
   * otherwise it resets status and progress and returns true at once, with the outcome arriving
   * later through status.
   */
  public synchronized boolean start(Activity activity, String directory, int sceneCount) {
    if (running || sceneCount < 1 || sceneCount > 64) return false;
    running = true;
    status = 0;
    progress = 0;
    new Thread(() -> {
      try {
        File source = new File(directory);
        // The prefix plus the directory's own name forms the gallery display name, so a directory
        // ending in S7 yields CutToAction_S7_16x9.mp4.
        String sessionPrefix = directory.contains("/FilmTests/") ? "QA_SYNTHETIC_" : "CutToAction_";
        File landscape = new File(source, "CutToAction_16x9.mp4");
        File vertical = new File(source, "CutToAction_9x16.mp4");
        // The order matches the progress bands: the wide join reports 0 to 450 and the vertical
        // join 450 to 900, and an exception here skips everything after it.
        join(source, sceneCount, false, landscape);
        join(source, sceneCount, true, vertical);
        // Scene clips are left in place.
        try {
          copyToGallery(activity, landscape, sessionPrefix + source.getName() + "_16x9.mp4");
          // Progress holds at 900 during the first copy and at 950 during the second.
          progress = 950;
          copyToGallery(activity, vertical, sessionPrefix + source.getName() + "_9x16.mp4");
          progress = 1000;
          status = 1;
        } catch (Exception exception) {
          Log.e("CTA", "Movies saved locally; gallery copy failed", exception);
          progress = 1000;
          status = 2;
        }
      } catch (Exception exception) {
        Log.e("CTA", "Film assembly failed; scene clips retained", exception);
        status = -1;
      } finally {
        // Cleared under the same lock start checks, so a later start call sees the worker as
        // finished.
        synchronized (CTAFilmAssembler.this) {running = false;}
      }
    }, "CTA-FilmAssembly").start();
    return true;
  }

  /**
   * Returns the first track whose MIME type begins with prefix, so a clip with two video tracks
   * uses the lower index; throwing aborts the whole join.
   */
  private static int findTrack(MediaExtractor extractor, String prefix) throws IOException {
    for (int i = 0; i < extractor.getTrackCount(); ++i) {
      String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
      if (mime != null && mime.startsWith(prefix)) return i;
    }
    throw new IOException("Missing " + prefix + " track");
  }

  /**
   * Throws unless b has the same MIME type, the same size or sample rate and channel count, and
   * the same csd-0 and csd-1 codec data as a, since every scene's samples go into tracks whose
   * format came from the first scene.
   */
  private static void compatible(MediaFormat a, MediaFormat b, boolean video) throws IOException {
    if (!a.getString(MediaFormat.KEY_MIME).equals(b.getString(MediaFormat.KEY_MIME)))
      throw new IOException("Codec changed");
    for (String key : video
        ? new String[]{MediaFormat.KEY_WIDTH, MediaFormat.KEY_HEIGHT}
        : new String[]{MediaFormat.KEY_SAMPLE_RATE, MediaFormat.KEY_CHANNEL_COUNT})
      if (a.getInteger(key) != b.getInteger(key))
        throw new IOException("Format changed: " + key);
    for (String key : new String[]{"csd-0", "csd-1"}) {
      ByteBuffer x = a.getByteBuffer(key);
      ByteBuffer y = b.getByteBuffer(key);
      // Each buffer must be present or absent in both formats; when present, ByteBuffer.equals
      // compares their remaining bytes.
      if ((x == null) != (y == null) || x != null && !x.duplicate().equals(y.duplicate()))
        throw new IOException("Codec configuration changed: " + key);
    }
  }

  /**
   * Reads Scene01.mp4, Scene02.mp4 and so on, or the _Vertical variants, numbered from 1 to
   * sceneCount; each must hold a video and an audio track, and the first missing, mismatched or
   * malformed scene throws.
   */
  private void join(File source, int sceneCount, boolean vertical, File output)
      throws IOException {
    // Mux into a temporary file and rename it only on success, so a failure never leaves
    // a partial movie at the output path.
    File partial = new File(source, vertical ? "Vertical.partial.mp4" : "Wide.partial.mp4");
    MediaMuxer muxer = null;
    MediaFormat video = null;
    MediaFormat audio = null;
    int videoTrack = -1;
    int audioTrack = -1;
    // Microseconds added to every timestamp of the current scene: the summed covered length of all
    // earlier scenes.
    long offset = 0;
    // Lets the finally block call stop only on a muxer that was started.
    boolean started = false;
    boolean completed = false;
    try {
      muxer = new MediaMuxer(partial.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      // One 4 MiB direct buffer is reused for every sample; a larger sample is rejected before
      // reading.
      ByteBuffer sampleBuffer = ByteBuffer.allocateDirect(4 * 1024 * 1024);
      MediaCodec.BufferInfo sampleInfo = new MediaCodec.BufferInfo();
      for (int sceneIndex = 1; sceneIndex <= sceneCount; ++sceneIndex) {
        // The first scene defines the output tracks; every later scene must match its formats.
        File scene = new File(source, String.format(Locale.US,
            "Scene%02d%s.mp4", sceneIndex, vertical ? "_Vertical" : ""));
        MediaExtractor extractor = new MediaExtractor();
        try {
          extractor.setDataSource(scene.getAbsolutePath());
          int inputVideo = findTrack(extractor, "video/");
          int inputAudio = findTrack(extractor, "audio/");
          MediaFormat inputVideoFormat = extractor.getTrackFormat(inputVideo);
          MediaFormat inputAudioFormat = extractor.getTrackFormat(inputAudio);
          if (sceneIndex == 1) {
            video = inputVideoFormat;
            audio = inputAudioFormat;
            // MediaMuxer accepts no tracks after start, so both tracks are added and the muxer
            // started inside the first scene.
            videoTrack = muxer.addTrack(video);
            audioTrack = muxer.addTrack(audio);
            muxer.start();
            started = true;
          } else {
            compatible(video, inputVideoFormat, true);
            compatible(audio, inputAudioFormat, false);
          }
          extractor.selectTrack(inputVideo);
          extractor.selectTrack(inputAudio);
          // The last times start at -1 so a first sample at time 0 passes the strictly increasing
          // check.
          long coveredUs = 0, lastVideoUs = -1, lastAudioUs = -1;
          int videoSamples = 0, audioSamples = 0;
          while (true) {
            int inputTrack = extractor.getSampleTrackIndex();
            if (inputTrack < 0) break;
            long sampleSize = extractor.getSampleSize();
            if (sampleSize > sampleBuffer.capacity())
              throw new IOException("Oversized sample");
            sampleBuffer.clear();
            int bytes = extractor.readSampleData(sampleBuffer, 0);
            // A negative byte count means no more data and ends the scene like a negative track
            // index.
            if (bytes < 0) break;
            long timeUs = extractor.getSampleTime();
            if (timeUs < 0) throw new IOException("Negative presentation time");
            boolean isVideo = inputTrack == inputVideo;
            // Times must rise strictly within each track; an equal timestamp is rejected too.
            if (isVideo ? timeUs <= lastVideoUs : timeUs <= lastAudioUs)
              throw new IOException("Non-monotonic sample time");
            // Every scene must open on a video keyframe.
            if (isVideo && videoSamples == 0
                && (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0)
              throw new IOException("Scene lacks opening keyframe");
            if (isVideo) {++videoSamples; lastVideoUs = timeUs;}
            else {++audioSamples; lastAudioUs = timeUs;}
            boolean keyframe = (extractor.getSampleFlags()
                & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            // With offset 5,011,333, a sample at 40,000 µs in this scene is written at 5,051,333
            // µs.
            sampleInfo.set(0, bytes, offset + timeUs, keyframe ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(isVideo ? videoTrack : audioTrack, sampleBuffer, sampleInfo);
            // Video frames are counted as 1/30 s, audio frames as 1024 samples.
            long duration = isVideo ? 33_333L : 1_024_000_000L / inputAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // At 48,000 Hz an audio frame counts as 21,333 µs; a last video frame at 4,966,667
            // ends at 5,000,000, a last audio frame at 4,990,000 ends at 5,011,333, so the scene
            // covers 5,011,333.
            coveredUs = Math.max(coveredUs, timeUs + duration);
            extractor.advance();
            // Report progress within the current scene.
            long durationUs = inputVideoFormat.containsKey(MediaFormat.KEY_DURATION)
                ? inputVideoFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            // Capped at 0.99 so in-scene progress stays below the value set when the scene ends;
            // with 4 scenes, vertical, scene 2 half done gives 450 + 1.5 × 450 / 4 = 618.
            float sceneProgress = durationUs > 0
                ? Math.min(0.99f, (float) timeUs / durationUs) : 0.0f;
            progress = (vertical ? 450 : 0)
                + (int) ((sceneIndex - 1 + sceneProgress) * 450 / sceneCount);
          }
          if (videoSamples == 0 || audioSamples == 0) throw new IOException("Empty scene tracks");
          // The next scene starts right after the latest-ending sample of this one.
          offset += coveredUs;
          progress = (vertical ? 450 : 0) + sceneIndex * 450 / sceneCount;
        } finally {
          extractor.release();
        }
      }
      // The muxer is stopped, released and nulled before the rename so the finally block neither
      // stops nor releases it twice.
      muxer.stop();
      started = false;
      muxer.release();
      muxer = null;
      if (!partial.renameTo(output)) throw new IOException("Cannot publish assembled movie");
      completed = true;
    } finally {
      if (muxer != null) {
        // Stop errors are swallowed so release and deletion still run and the first exception
        // propagates.
        if (started) try {muxer.stop();} catch (Exception ignored) {}
        muxer.release();
      }
      if (!completed) partial.delete();
    }
  }

  /**
   * Inserts a pending Video row, streams the file into it in 64 KiB blocks, then clears the
   * pending flag; any failure deletes the row.
   */
  public static void copyToGallery(Activity activity, File source, String name) throws IOException {
    // Publish the movie through MediaStore under Movies/CutToAction.
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/CutToAction");
    // A pending entry stays hidden from other apps until the flag is cleared after copying.
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    Uri uri = activity.getContentResolver().insert(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    if (uri == null) throw new IOException("Gallery insert failed");
    boolean completed = false;
    try {
      try (FileInputStream input = new FileInputStream(source);
           OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
        if (output == null) throw new IOException("Gallery output unavailable");
        byte[] block = new byte[65_536];
        int count;
        while ((count = input.read(block)) != -1) output.write(block, 0, count);
      }
      values.clear();
      values.put(MediaStore.MediaColumns.IS_PENDING, 0);
      // Publishing counts as done only if exactly one row was updated.
      if (activity.getContentResolver().update(uri, values, null, null) != 1)
        throw new IOException("Gallery publish failed");
      completed = true;
    } finally {
      // Do not leave a pending gallery entry behind if copying or publishing failed.
      if (!completed) activity.getContentResolver().delete(uri, null, null);
    }
  }
}
