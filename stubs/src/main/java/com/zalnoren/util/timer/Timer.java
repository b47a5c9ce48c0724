/* Replacement of an outside API, written from its callers in this project (called members only). */
package com.zalnoren.util.timer;

/** The platform's timer service. */
public interface Timer {
  /**
   * Calls listener.timer(event) after period ms; repeated when repeat is 1 and once when it is 0.
   * A listener is known by itself and its event, and adding it again replaces the earlier one.
   */
  void addNotifyListener(TimerListener listener, int priority, int repeat, long period, int event);

  void removeListener(TimerListener listener, int event);
}
