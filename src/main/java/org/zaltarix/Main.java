/*
 * Holds only the callback type for per-key setting changes.
 */
package org.zaltarix;

public class Main {

  /**
   * Told by Config of each setting whose value changed.
   */
  public interface ConfigChangeObserver {
    void onConfigChanged(String k, String prev, String now);
  }
}
