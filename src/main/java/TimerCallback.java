/** Timer callback. */

public interface TimerCallback
{

  // Public interface -------------------------------------------------------

  /**
   * Timer callback, executed by the scheduler thread (i.e. the thread that
   * is in charge of timer events).
   * 
   * @param id The reference identification of the timer alarm that has expired.
   */

  void onAlarm (int id);

}
