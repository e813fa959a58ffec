/*
 * A Runnable that reports a fixed outcome to its callback based on the action code. Code 0 reports
 * an error, and every other value reports success with a new empty map.
 */
package app.auth;

import results.ResultCallback;
import java.util.HashMap;

public final class LaunchTask implements Runnable {
    public final int action;
    public final ResultCallback handler;

    public LaunchTask(ResultCallback handler, int action) {
        this.action = action;
        this.handler = handler;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // The third argument is null, so no extra detail goes with the error.
                handler.error("alipay-launch-failed", "支付宝唤起失败", null);
                break;
            case 1: {
                handler.success(new HashMap());
                break;
            }
            case 2: {
                handler.success(new HashMap());
                break;
            }
            default: {
                handler.success(new HashMap());
                break;
            }
        }
    }
}
