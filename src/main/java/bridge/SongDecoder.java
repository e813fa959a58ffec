/*
 * Turns a compressed audio file into a headerless PCM file. MediaExtractor supplies the encoded
 * samples of the first audio track, and a MediaCodec decoder is driven through its input and
 * output queues. decode owns both objects and releases them in finally. write turns each decoded
 * buffer into 16-bit little-endian frames, kept as they are or averaged to mono.
 */
package bridge;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import maps.JsonEncoder;
import values.NamedValue;

/**
 * Decodes the first audio track of a song file to raw 16-bit little-endian PCM.
 */
public final class SongDecoder {
  /**
   * playback keeps the source's channels; otherwise each frame is mixed down to one mono sample.
   * Returns path, sampleRate, channels and frames of the written PCM.
   */
  public static Map decode(String source, String path, boolean playback) throws IOException {
    MediaExtractor extractor = new MediaExtractor();
    MediaCodec codec = null;
    // The output file is opened first, so it exists, possibly empty, even when no audio track is
    // found.
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
      extractor.setDataSource(source);
      MediaFormat format = null;
      for (int track = 0; track < extractor.getTrackCount() && format == null; track++) {
        MediaFormat candidate = extractor.getTrackFormat(track);
        String mime = candidate.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("audio/")) {
          extractor.selectTrack(track);
          format = candidate;
        }
      }
      if (format == null) throw new IOException("no audio track");
      int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      codec.configure(format, null, null, 0);
      codec.start();
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      boolean inputDone = false;
      long frames = 0;
      while (true) {
        if (!inputDone) {
          // Timeouts are in microseconds, so each dequeue waits at most 10 ms. A negative index
          // means no buffer yet, and the loop simply tries again.
          int input = codec.dequeueInputBuffer(10_000);
          if (input >= 0) {
            int size = extractor.readSampleData(codec.getInputBuffer(input), 0);
            // A negative read means the extractor is exhausted. An empty END_OF_STREAM buffer is
            // queued so the decoder can drain and flag its last output.
            if (size < 0) {
              codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              inputDone = true;
            } else {
              codec.queueInputBuffer(input, 0, size, extractor.getSampleTime(), 0);
              extractor.advance();
            }
          }
        }
        int output = codec.dequeueOutputBuffer(info, 10_000);
        // The decoder's output format can differ from the container's. Its rate and channel count
        // replace the extractor's for all later buffers and for the result.
        if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat decoded = codec.getOutputFormat();
          if (decoded.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = decoded.getInteger(MediaFormat.KEY_SAMPLE_RATE);
          if (decoded.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = decoded.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        } else if (output >= 0) {
          ByteBuffer pcm = codec.getOutputBuffer(output).order(ByteOrder.LITTLE_ENDIAN);
          pcm.position(info.offset).limit(info.offset + info.size);
          frames += write(pcm, channels, playback, out);
          codec.releaseOutputBuffer(output, false);
          // The loop ends only when the decoder marks an output buffer END_OF_STREAM.
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
        }
      }
      int written = playback ? channels : 1;
      return JsonEncoder.toMap(new NamedValue[] {
          new NamedValue("path", path),
          new NamedValue("sampleRate", sampleRate),
          new NamedValue("channels", written),
          new NamedValue("frames", frames)});
    } finally {
      if (codec != null) codec.release();
      extractor.release();
    }
  }

  /** Writes whole frames of pcm, mixed down to mono unless playback; returns the frame count. */
  private static long write(ByteBuffer pcm, int channels, boolean playback, OutputStream out)
      throws IOException {
    long frames = 0;
    // Only whole frames are consumed. A trailing partial frame is dropped when the buffer is
    // released.
    while (pcm.remaining() >= 2 * channels) {
      int sum = 0;
      for (int channel = 0; channel < channels; channel++) {
        short sample = pcm.getShort();
        sum += sample;
        if (playback) {
          out.write(sample & 0xff);
          out.write((sample >> 8) & 0xff);
        }
      }
      if (!playback) {
        // Integer division averages toward zero. For example, stereo samples 1000 and -3000 sum to
        // -2000, giving mono -1000, which is written as bytes 0x18 then 0xFC.
        int mono = sum / channels;
        out.write(mono & 0xff);
        out.write((mono >> 8) & 0xff);
      }
      frames++;
    }
    return frames;
  }
}
