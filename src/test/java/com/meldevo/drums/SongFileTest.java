/*
 * Tests the song_file channel: picking an audio document, reading a document's info and bytes
 * through DocumentTree, and decoding audio to raw 16-bit little-endian PCM with Robolectric's
 * media extractor and codec shadows. Each test gets a fresh DartSide, an empty provider tree and a
 * temporary songs folder for output files.
 */
package com.meldevo.drums;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import java.io.File;
import java.nio.*;
import java.nio.file.Files;
import java.util.Map;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SongFileTest {
  DartSide dart;
  File folder;

  @Before
  public void launch() throws Exception {
    dart = new DartSide();
    DocumentTree.install();
    folder = Files.createTempDirectory("songs").toFile();
  }

  @Test
  public void pickSongAnswersThePickedUriOnce() {
    ShadowActivity android = shadowOf(dart.activity);
    DartSide.Answer pick = dart.open("song_file", "pickSong", null);
    // The pending answer is the very object held in pickerState.callback, and while it is held a
    // second pick is refused as busy.
    assertEquals(pick, dart.activity.pickerState.callback);
    assertEquals("song-picker-busy", dart.open("song_file", "pickSong", null).code);
    ShadowActivity.IntentForResult picker = android.getNextStartedActivityForResult();
    assertEquals(4103, picker.requestCode);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    assertEquals("audio/*", picker.intent.getType());
    assertEquals(Intent.CATEGORY_OPENABLE, picker.intent.getCategories().iterator().next());
    Uri song = DocumentTree.document("groove.mp3");
    android.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(song));
    // The result is delivered twice, but the answer must show a single success with no count
    // prefix, so the second delivery is ignored.
    android.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(song));
    assertEquals("success " + song, pick.toString());
    assertEquals(song, dart.activity.pickerState.uri);
    DartSide.Answer cancelled = dart.open("song_file", "pickSong", null);
    // A later pick that is cancelled answers success with null, which shows the first pick
    // released the picker.
    android.receiveResult(android.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals("success null", cancelled.toString());
  }

  @Test
  public void readSongInfoAndReadSongUseTheDocument() throws Exception {
    Files.write(new File(DocumentTree.folder, "groove.mp3").toPath(), new byte[] {1, 2, 3});
    String uri = DocumentTree.document("groove.mp3").toString();
    // The size is compared as the Long 3, the number of bytes written above.
    assertEquals(Map.of("name", "groove.mp3", "size", 3L, "mimeType", "audio/mpeg"),
        dart.call("song_file", "readSongInfo", Map.of("uri", uri)).value);
    File copy = new File(folder, "copy.mp3");
    assertEquals("success null", dart.call("song_file", "readSong", Map.of("uri", uri, "path", copy.getPath())).toString());
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
    String missing = DocumentTree.document("none.mp3").toString();
    // A document whose file is absent fails both reads with read-failed, each with its own
    // message.
    assertEquals("error read-failed: 无法读取歌曲信息", dart.call("song_file", "readSongInfo", Map.of("uri", missing)).toString());
    assertEquals("error read-failed: 无法读取歌曲",
        dart.call("song_file", "readSong", Map.of("uri", missing, "path", copy.getPath())).toString());
    // The failed copy must not leave a file at the target path.
    assertFalse(copy.exists());
  }

  /** A stereo source whose frames are (1000, 3000) and (-2000, 0), and a pass-through decoder. */
  private String stereoSource() throws Exception {
    MediaFormat format = MediaFormat.createAudioFormat("audio/test", 44100, 2);
    String source = new File(folder, "stereo.m4a").getPath();
    // The two frames are packed as interleaved shorts, left channel first.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), format, samples(1000, 3000, -2000, 0));
    // The decoder copies each input buffer to its output unchanged, so the decoded bytes equal the
    // source samples.
    ShadowMediaCodec.addDecoder("audio/test", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
    return source;
  }

  private static byte[] samples(int... values) {
    // Two bytes per value in little-endian order: 1000 is 0x03E8, so it is stored as 0xE8 then
    // 0x03.
    ByteBuffer pcm = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
    // The cast keeps the low 16 bits, so only values from -32768 to 32767 survive unchanged.
    for (int value : values) pcm.putShort((short) value);
    return pcm.array();
  }

  @Test
  public void decodeSongWritesPcmKeepingOrMixingChannels() throws Exception {
    String source = stereoSource();
    File pcm = new File(folder, "song.pcm");
    assertEquals(Map.of("path", pcm.getPath(), "sampleRate", 44100, "channels", 2, "frames", 2L), dart.call("song_file", "decodeSong",
        Map.of("source", source, "path", pcm.getPath(), "playback", true)).value);
    assertArrayEquals(samples(1000, 3000, -2000, 0), Files.readAllBytes(pcm.toPath()));
    assertEquals(1, ((Map<?, ?>) dart.call("song_file", "decodeSong",
        Map.of("source", source, "path", pcm.getPath(), "playback", false)).value).get("channels"));
    // With playback false each frame is mixed to one channel by averaging: (1000 + 3000) / 2 =
    // 2000 and (-2000 + 0) / 2 = -1000.
    assertArrayEquals(samples(2000, -1000), Files.readAllBytes(pcm.toPath()));
  }

  @Test
  public void decodeSongOfAMissingSourceFailsAndLeavesNoFile() throws Exception {
    File pcm = new File(folder, "song.pcm");
    DartSide.Answer answer = dart.call("song_file", "decodeSong",
        Map.of("source", new File(folder, "none.m4a").getPath(), "path", pcm.getPath(), "playback", false));
    assertEquals("decode-failed", answer.code);
    // A failed decode must not leave a partial output file behind.
    assertFalse(pcm.exists());
  }
}
