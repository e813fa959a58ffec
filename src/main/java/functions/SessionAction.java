/*
 * Single-method action whose refreshSessionAndNotification call returns an Object.
 */
package functions;

/**
 * 刷新媒体会话与通知。
 */
public interface SessionAction {
  Object refreshSessionAndNotification();
}
