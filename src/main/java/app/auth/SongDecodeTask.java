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

    /**
     * decoder is not stored, because decode is called statically.
     */
    public SongDecodeTask(SongDecoder decoder, String uri, String path, boolean playback, ResultCallback callback) {
        this.source = uri;
        this.path = path;
        this.playback = playback;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String sourceUri = this.source;
        String filePath = this.path;
        boolean playbackMode = this.playback;
        ResultCallback resultCallback = this.callback;
        // elapsedRealtime is monotonic, so the logged time is not affected by wall-clock changes.
        long start = SystemClock.elapsedRealtime();
        try {
            Map info = SongDecoder.decode(sourceUri, filePath, playbackMode);
            Log.i("SongImport", "pcm_decode_ms=" + (SystemClock.elapsedRealtime() - start) + " playback=" + playbackMode);
            // The result is posted to the main looper, so the callback is always completed on the
            // main thread.
            new Handler(Looper.getMainLooper()).post(new ResultRunnable(resultCallback, info, 1));
        } catch (Exception e) {
            // On failure the output file at path is deleted before the error is reported, so
            // nothing partial is left behind.
            new File(filePath).delete();
            new Handler(Looper.getMainLooper()).post(new ExceptionReporter(3, resultCallback, e));
        }
    }
}
