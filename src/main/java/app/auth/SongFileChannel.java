/*
 * Holds the state of the "dongcidaci/song_file" channel: the channel itself, a single-thread
 * executor, the current read callback and the read flags. The constructor installs a kind-3
 * ChannelHandler that holds this object, so the handler and the reporters share these fields
 * directly.
 */
package app.auth;

import android.net.Uri;

import bridge.ChannelHandler;

import com.meldevo.drums.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import results.ResultCallback;
import channels.PlaybackListener;
import messaging.ChannelMessenger;

/**
 * 持有 dongcidaci/song_file 通道及歌曲读取的状态与回调。
 */
public final class SongFileChannel {
    public final MainActivity activity;
    public final PlaybackListener channel;
    public ResultCallback callback;
    public final ExecutorService executor;
    /**
     * finished, pickerOpenedAt, uri and callback are mutable read state that other classes read
     * directly, for example ReadFailureReporter.
     */
    public boolean finished;
    public long pickerOpenedAt;
    public Uri uri;

    public SongFileChannel(MainActivity activity, ChannelMessenger messenger) {
        super();
        this.activity = activity;
        this.channel = new PlaybackListener(messenger, "dongcidaci/song_file", 1);
        // A single thread runs the submitted tasks one at a time, in order.
        this.executor = Executors.newSingleThreadExecutor();
        // Installed last, after every final field is assigned, so the handler gets a fully built
        // object.
        this.channel.setHandler(new ChannelHandler(3, this));
    }
}
