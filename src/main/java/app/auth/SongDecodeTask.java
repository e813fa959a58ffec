/*
 * Decodes a song on a background thread. It passes source, path and the playback flag to
 * SongDecoder.decode, logs the decode time, and posts either the result map or the exception to
 * the main thread. On failure it also deletes the file at path.
 */
package app.auth;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import bridge.ExceptionReporter;
import bridge.SongDecoder;

import results.ResultCallback;

import java.io.File;
import java.util.Map;

/**
 * Runnable，在后台线程解码歌曲，将结果或错误投递回回调。
 */
public final class SongDecodeTask implements Runnable {
    public final String path;

    public final String source;
    public final boolean playback;
    public final ResultCallback callback;

    public SongDecodeTask(SongDecoder decoder, String uri, String path, boolean playback, ResultCallback callback) {
        this.source = uri;
        this.path = path;
        this.playback = playback;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // elapsedRealtime is monotonic, so the logged duration is not thrown off by wall-clock
        // changes.
        long start = SystemClock.elapsedRealtime();
        try {
            Map info = SongDecoder.decode(this.source, this.path, this.playback);
            Log.i("SongImport", "pcm_decode_ms=" + (SystemClock.elapsedRealtime() - start) + " playback=" + this.playback);
            // The result goes through a main-looper Handler, so the callback is never called on
            // this worker thread.
            new Handler(Looper.getMainLooper()).post(new ResultRunnable(this.callback, info, 1));
        } catch (Exception e) {
            // The file at path is removed before the error is reported, so a failed decode leaves
            // nothing there.
            new File(this.path).delete();
            new Handler(Looper.getMainLooper()).post(new ExceptionReporter(3, this.callback, e));
        }
    }
}
