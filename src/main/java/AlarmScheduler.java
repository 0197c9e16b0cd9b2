/**
 * Single-threaded alarm scheduler.
 */

public final
class AlarmScheduler implements Runnable
{
  // Private data ------------------------------------------------------------

  private static int      count       = 0;      // Number of timers in use.
  /**
   * Slot i of periods, remaining, ids, callbacks, cancelled and rescheduled together describe one
   * timer; only slots 0 to count-1 are live, and at most 10 fit.
   */
  private static long []  periods     = new long [10];
  private static long []  remaining   = new long [10];
  private static int  []  ids         = new int  [10];
  private static TimerCallback []
                          callbacks   = new TimerCallback [10];
  private static boolean[]
                          cancelled   = new boolean [10];
  /**
   * Cancel and reschedule only set these flags under lock; the worker thread applies them on its
   * next pass, and the two counters let it skip that work when nothing is pending.
   */
  private static boolean[]
                          rescheduled = new boolean [10];
  private static int      cancelledCount = 0;
  private static int      rescheduledCount = 0;
  private static long     lastTick;
  private static long     elapsed;
  private static AlarmScheduler
                          instance    = null;
  private static Thread   worker      = null;
  private static Object   lock  = new Object (); //Sync monitor for main vars.

  // Public interface --------------------------------------------------------

  /**
   * Schedules a timer event.
   * 
   * @param timeout  timeout in ms.
   * @param id       reference identification.
   * @param callback callback method to be called on expiry.
   * @throws IllegalArgumentException if the specified <i>id</i> is negative, or
   *                            the specifed <i>id</i> is already in use. 
   * @throws IllegalStateException if maximum number of timers reached.
   */

  public static
  void schedule (long timeout, int id, TimerCallback callback)
  {
    // A non-positive timeout is ignored silently rather than rejected.
    if (timeout <= 0) {
      return;
    }

    if (id < 0) {
      throw new IllegalArgumentException ();
    }

    synchronized (lock)
    {
      int ndx;
      boolean valid = true;
      // An id already in use may only be reused while its slot is flagged cancelled but not yet
      // removed by the worker; that slot is then overwritten in place.
      if ((ndx = indexOf (id)) == -1)
      {
        ndx = count;
      } else if (!cancelled [ndx]) {
        valid = false;
      }
  
      if (!valid) {
        throw new IllegalArgumentException();
      }
  
      // A new id takes slot count, so with 10 live timers the index is 10 and no slot is left.
      if (ndx >= 10) {
        throw new IllegalStateException();
      }
      
      periods   [ndx] =   timeout;
      remaining [ndx] =   timeout;
      ids       [ndx] =   id;
      callbacks [ndx] =   callback;
      
      if (ndx == count) {
        count++;
      }
      
      if (cancelled [ndx]) {
        cancelled [ndx] = false;
        cancelledCount--;
      }
      
      // The first schedule starts the worker thread; later ones go through reschedule so the
      // waiting worker wakes and recomputes its wait with the new timer included.
      if (instance == null) {
        instance = new AlarmScheduler();
        worker = new Thread (instance);
        worker.start();
      } else {
        reschedule (id);
      }
    } // ---- synchronized (lock)
  }

  /**
   * Restarts the countdown of a timer from its full period.
   * 
   * @param id reference ID to be restarted.
   */

  public static
  void reschedule (int id)
  {

    synchronized (lock)
    {
      int ndx = indexOf (id);

      if (ndx != -1) {
        rescheduled [ndx] = true;
        rescheduledCount++;
        // A single worker waits on lock, so notify is enough to wake it.
        lock.notify ();
      }
    } // ---- synchronized (lock)
  }
  
  /**
   * Stops timer events, and removes the timer from the list of
   * managed events.
   * 
   * @param id reference ID to be cancelled.
   */
  
  public static
  void cancel (int id)
  {
    synchronized (lock)
    {
      int ndx = indexOf (id);
      
      if (ndx != -1) {
        cancelled [ndx] = true;
        cancelledCount++;
        lock.notify ();
      }
    }
  }

  /**
   * The scheduler event loop.
   */

  public
  void run ()
  {

    synchronized (lock)
    {
      for (;;)
      {
        // With no timers, leastTime stays 0 and wait(0) blocks until a notify arrives.
        int leastNdx = -1;
        long leastTime = 0;
  
        if (count > 0) {
          leastTime = remaining [0];
          leastNdx = 0;
        }
        for (int t = 1; t < count; t++)
        {
          if (leastTime > remaining [t])
          {
            leastTime = remaining [t];
            leastNdx = t;
          }
        }
  
        lastTick = System.currentTimeMillis();
  
        try {
          if (leastTime >= 0) {
            lock.wait (leastTime);
          }
        } catch (Exception err) {
          err.printStackTrace();
        }
  
        // The whole pass runs holding lock; wait releases it, so schedule and cancel can only
        // change state while the worker is waiting.
        elapsed = System.currentTimeMillis() - lastTick;
  
        // When no change is pending, a wake-up before the shortest timer's end is counted as its
        // full remaining time so that timer fires now; e.g. remaining 500 and a wait that returns
        // after 498 ms gives elapsed 500.
        if (count > 0 && rescheduledCount == 0 && cancelledCount == 0
                      && elapsed < remaining [leastNdx])
        {
          elapsed = remaining [leastNdx];
        }
  
        if (cancelledCount > 0)
        {
          for (int ti = 0; cancelledCount > 0 && ti < count; ti++)
          {
            if (cancelled [ti])
            {
              // A pending reschedule of a removed timer is dropped, keeping rescheduledCount equal
              // to the number of set flags.
              if (rescheduled [ti])
              {
                rescheduled [ti] = false;
                rescheduledCount--;
              }
              
              int nextTimer;
              
              if ((nextTimer = (ti+1)) < count)
              {
                System.arraycopy (remaining,   nextTimer, remaining,   ti, count-nextTimer);
                System.arraycopy (periods,     nextTimer, periods,     ti, count-nextTimer);
                System.arraycopy (ids,         nextTimer, ids,         ti, count-nextTimer);
                System.arraycopy (callbacks,   nextTimer, callbacks,   ti, count-nextTimer);
                System.arraycopy (cancelled,   nextTimer, cancelled,   ti, count-nextTimer);
                System.arraycopy (rescheduled, nextTimer, rescheduled, ti, count-nextTimer);
                // Entries after ti shift down one place, so ti is stepped back to examine the
                // entry that now sits at ti.
                ti--;
              }
              
              count--;
              // The freed last slot is reset so indexOf cannot match its old id.
              remaining [count] = 0;
              periods [count]   = 0;
              ids [count]        = -1;
              callbacks [count]  = null;
              cancelled [count]  = false;
              rescheduled [count]  = false;
              
              cancelledCount--;
            }
          }
        }
        
        for (int timer = 0; timer < count; timer++)
        {     
          if (rescheduled [timer])
          {
            // A rescheduled timer restarts from its full period and is not charged the elapsed
            // time.
            remaining [timer] = periods [timer];
            rescheduled [timer] = false;
            rescheduledCount--;
          } else {
            remaining [timer] -= elapsed;
          }
          
          if (remaining [timer] <= 0)
          {
            // Callbacks run on the worker thread with lock held; exceptions they throw are
            // discarded, and the timer repeats with its period.
            if (callbacks [timer] != null)
            {
              try {
                callbacks [timer].onAlarm (ids [timer]);
              } catch (Exception err) {}
            }
            remaining [timer] = periods [timer];
          }
        }
      }
    } // ---- synchronized (lock)
  }

  private
  AlarmScheduler () {}

  /**
   * Finds the index for the specified id.
   */

  private static
  int indexOf (int id)
  {
    int result;

    // The scan runs from the last live slot down and ends at -1 when no slot has the id.
    for (result = count - 1; result >= 0 && ids [result] != id; --result) {}
    return result;
  }

}
