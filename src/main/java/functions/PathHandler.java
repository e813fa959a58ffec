/*
 * Single-method callback that receives one path string to handle.
 */
package functions;

/**
 * 接收深度链接路径。
 */
public interface PathHandler {
  void handle(String path);
}
