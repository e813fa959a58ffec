/*
 * Serves the song-file methods from one switch. pickSong launches the system document picker and
 * parks the caller's result in the shared SongFileChannel. readSongInfo, readSong and decodeSong
 * run on the channel's executor and post their answers to the main looper. The Handler and
 * ContentResolver are taken on the calling thread before any task is queued. Every unknown method
 * is answered notImplemented.
 */
package bridge;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;

import app.auth.ReadFailureReporter;
import app.auth.ResultRunnable;
import app.auth.SongDecodeTask;
import app.auth.SongFileChannel;

import calls.CommandRequest;
import channels.MethodCallHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import maps.JsonEncoder;
import results.ResultCallback;
import values.NamedValue;

/**
 * Kind 3 handles the song_file channel: the song picker, and reads and decodes on the channel's
 * executor, answered on the main thread.
 */
public final class ChannelHandler implements MethodCallHandler {
  public final int kind;
  public final SongFileChannel channel;

  public ChannelHandler(int kind, SongFileChannel channel) {
    this.kind = kind;
    this.channel = channel;
  }

  @Override
  public final void handleMethodCall(CommandRequest call, ResultCallback result) {
    Handler main = new Handler(Looper.getMainLooper());
    ContentResolver resolver = channel.activity.getContentResolver();
    switch (call.method) {
      case "pickSong": {
        // The open picker keeps its callback; a second pick is refused.
        if (channel.callback != null) {
          result.error("song-picker-busy", "another song picker is already active", null);
          return;
        }
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("audio/*");
        // The open time and the pending callback are set before launching, so both are already in
        // place when the activity result is handled.
        channel.pickerOpenedAt = SystemClock.elapsedRealtime();
        channel.callback = result;
        try {
          channel.activity.startActivityForResult(picker, 4103);
        } catch (Exception e) {
          // Clearing the callback after a failed launch keeps later pickSong calls from being
          // refused as busy.
          channel.callback = null;
          result.error("song-picker-failed", e.getMessage(), null);
        }
        return;
      }
      case "readSongInfo": {
        Uri uri = Uri.parse((String) call.argument("uri"));
        channel.executor.execute(() -> {
          try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            // A null cursor or one with no rows becomes a failure and is answered like any other
            // read error.
            if (cursor == null || !cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            // getColumnIndex gives -1 when the provider has no SIZE column. That case and a null
            // size both become a null entry. A missing DISPLAY_NAME column makes
            // getColumnIndexOrThrow throw, so the query falls into the catch.
            int size = cursor.getColumnIndex(OpenableColumns.SIZE);
            main.post(new ResultRunnable(result, JsonEncoder.toMap(new NamedValue[] {
                new NamedValue("name", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))),
                new NamedValue("size", size < 0 || cursor.isNull(size) ? null : cursor.getLong(size)),
                new NamedValue("mimeType", resolver.getType(uri))}), 0));
          } catch (Exception e) {
            main.post(new ReadFailureReporter(channel, result, 0));
          }
        });
        return;
      }
      case "readSong": {
        Uri uri = Uri.parse((String) call.argument("uri"));
        String path = (String) call.argument("path");
        channel.executor.execute(() -> {
          // The output file is created before the null check, so a null input still leaves a file
          // behind; the catch deletes it.
          try (InputStream in = resolver.openInputStream(uri);
              OutputStream out = new FileOutputStream(path)) {
            if (in == null) throw new FileNotFoundException(uri.toString());
            in.transferTo(out);
            // Success and failure are posted through the same reporter type and are told apart
            // only by the last argument: 1 after a full copy, 2 after a failure.
            main.post(new ReadFailureReporter(channel, result, 1));
          } catch (Exception e) {
            new File(path).delete();
            main.post(new ReadFailureReporter(channel, result, 2));
          }
        });
        return;
      }
      case "decodeSong":
        channel.executor.execute(new SongDecodeTask(
            channel.activity.pendingRequest,
            (String) call.argument("source"),
            (String) call.argument("path"),
            Boolean.TRUE.equals(call.argument("playback")),
            result));
        return;
      default:
        result.notImplemented();
    }
  }
}
