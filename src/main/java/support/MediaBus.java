/*
 * Holds one static flag, wppBridgeReady, shared process-wide, initially false.
 */
package support;

/**
 * 跨组件共享的桥接状态。
 */
public final class MediaBus {
  public static boolean wppBridgeReady;

  private MediaBus() {}
}
