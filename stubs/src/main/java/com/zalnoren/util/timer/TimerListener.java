/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.util.timer;

public interface TimerListener {
  void timer(int event);
}
