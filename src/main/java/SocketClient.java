/*
 * Runs a CRLF-terminated text protocol over a socket for one listener. After configure and start,
 * a reader thread opens the connection, queues "HELO <clientId>", then reads lines. An "OK" line
 * acknowledges the last HELO or PING, and a "WVCI" line must carry the expected protocol version
 * and secret before the listener's onServerRequest is called. Outgoing commands go into a shared
 * Vector that is drained either by an optional writer thread or by the reader between lines. Alarm
 * 0 is scheduled on connect and rescheduled after each queued command and each valid line; when it
 * fires, checkPing sends a PING or reconnects. A thread leaves its loop once readThread or
 * writeThread no longer refers to it, and disconnect clears both fields.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class SocketClient implements TimerCallback, Runnable
{
  /**
   * Must be set before start. It receives onStart, onServerRequest and onFatal.
   */
  public ParserListener listener = null;

  private InputStream inputStream = null;
  private OutputStream outputStream = null;

  private boolean connected = false;
  private boolean started = false;
  /**
   * Holds one incoming line including its CRLF; longer lines go through the truncation path in
   * run.
   */
  private byte[] readBuffer = new byte[100];
  private Vector sendQueue = new Vector();

  private Thread readThread = null;
  private Thread writeThread = null;

  private StreamConnection connection = null;
  private String url = null;
  private String clientId;
  private String secret;
  private String protocolVersion;

  /**
   * Only ever assigned the literals "HELO" and "PING", which are interned, so the identity
   * comparisons in run match them.
   */
  private String lastCommand = null;

  /**
   * pingSent becomes true once HELO is acknowledged and enables pinging; missedPings counts PINGs
   * still awaiting their OK.
   */
  private boolean pingSent = false;
  private int missedPings = 0;

  private boolean separateWriter;
  private boolean configured = false;

  private int timeoutMs;

  private static final byte[] CRLF =
  {
    13, 10
  };

  public final synchronized void configure(String host, int port,
                                           boolean useSeparateWriter,
                                           String clientId,
                                           String secret,
                                           int timeoutSeconds)
  {
    if (started) {
      throw new IllegalStateException();
    } else if (host == null || clientId == null || secret == null ||
               timeoutSeconds < 0) {
      throw new IllegalArgumentException();
    }
    this.url = "socket://" + host + ":" + String.valueOf(port);
    this.timeoutMs = timeoutSeconds * 1000;
    this.separateWriter = useSeparateWriter;
    this.clientId = clientId;
    this.secret = secret;
    this.protocolVersion = "1.1 ";
    this.configured = true;
  }

  /**
   * A running client is disconnected first; that clears both thread fields, so the old threads
   * exit and new ones are created below.
   */
  public final synchronized void start()
  {
    if (!configured || this.listener == null) {
      throw new IllegalStateException();
    }
    if (started) {
      disconnect();
    }
    this.started = true;
    this.connected = false;
    this.readReady = false;
    this.writeReady = false;

    // The writer must start before readThread is assigned, because run() picks the writer role
    // from readThread being null. Each spin ends when the new thread sets its ready flag, which
    // run does without taking this object's lock.
    if (this.separateWriter && this.writeThread == null) {
      this.writeThread = new Thread(this);
      this.writeThread.start();
      // wait for write thread to enter its main loop
      while (!this.writeReady) {
        Thread.yield();
      }
    }
    if (this.readThread == null) {
      this.readThread = new Thread(this);
      this.readThread.start();
      while (!this.readReady) {
        Thread.yield();
      }
    }
  }

  /**
   * Acts only while started, so repeated calls do nothing. Clearing the thread fields tells both
   * loops to exit, the notify wakes a writer waiting on an empty queue, and closing the streams
   * unblocks a reader stuck in read.
   */
  public final synchronized void disconnect()
  {
    if (this.started) {
      this.started = false;
      this.connected = false;

      this.readThread = null;
      this.writeThread = null;

      synchronized (sendQueue) {
        sendQueue.setSize(0);
        sendQueue.notify();
      }
      closeStreams();
    }
  }

  private synchronized void closeStreams()
  {
    // Stops the ping cycle. Each resource is closed on its own, so one failure does not keep the
    // others open.
    AlarmScheduler.cancel(0);

    try {
      if (this.inputStream != null) {
        this.inputStream.close();
      }
    } catch (Exception ex) {}

    try {
      if (this.outputStream != null) {
        this.outputStream.close();
      }
    } catch (Exception ex) {}

    try {
      if (this.connection != null) {
        this.connection.close();
      }
    } catch (Exception ex) {}

    this.connection = null;
    this.inputStream = null;
    this.outputStream = null;
  }

  /**
   * Trace: on the first alarm after HELO's OK, a PING is sent and missedPings becomes 1. If its OK
   * arrives, run resets the count to 0. If the next alarm finds it still at 1, the connection is
   * restarted. An alarm before HELO was acknowledged raises non-fatal 2303.
   */
  private synchronized void checkPing() throws WvException
  {
    if (this.missedPings > 0) {
      this.missedPings = 0;
      this.pingSent = false;
      start();
    } else if (!this.pingSent) {
      throw new WvException(2303, null, false);
    } else {
      this.missedPings++;
      this.lastCommand = "PING";
      sendCommand("PING");
      // Without a writer thread the reader writes only between lines, and it may be waiting for
      // one; the PING goes out from here.
      if (!this.separateWriter) {
        flushQueue();
      }
    }
  }

  /**
   * Lock order here is this object, then sendQueue, and run's read loop takes them in the same
   * order. Rescheduling alarm 0 pushes the next ping check back after every command sent.
   */
  private synchronized void sendCommand(String command) throws WvException
  {
    if (!this.started) {
      throw new WvException(2004, null, true);
    }
    synchronized (sendQueue) {
      sendQueue.addElement(command);
      AlarmScheduler.reschedule(0);
      sendQueue.notify();
    }
  }

  /**
   * The loop body either sets connected or throws, so it runs once. A failure closes whatever was
   * opened and raises fatal 1000.
   */
  private void openConnection() throws WvException
  {
    // open the socket connection
    this.connected = false;
    while (!this.connected) {
      try {
        this.connection = (StreamConnection) Connector.open(this.url,
            Connector.READ_WRITE, false);

        this.inputStream = this.connection.openInputStream();
        this.outputStream = this.connection.openOutputStream();

        this.connected = true;

        synchronized (sendQueue) {
          // Commands queued before the connection existed are dropped; HELO is queued only after
          // this returns.
          sendQueue.setSize(0);
        }
        AlarmScheduler.schedule(this.timeoutMs, 0, this);
      } catch (IOException ex) {
        closeStreams();
        throw new WvException(1000, ex, true);
      }
    }
  }

  /**
   * Sends at most the head command per call, followed by CRLF. It is removed in finally even when
   * the write failed, so a failing command is not retried.
   */
  void flushQueue() throws WvException
  {
    String command = null;

    try {
      if (sendQueue.size() > 0) {
        command = (String) sendQueue.elementAt(0);
        this.outputStream.write(command.getBytes());
        this.outputStream.write(CRLF);
        this.outputStream.flush();
      }
    } catch (ArrayIndexOutOfBoundsException ex) {} catch (IOException ex) {
      if (this.connected) {
        throw new WvException(1002, ex, true);
      }
    } finally {
      if (command != null) {
        synchronized (sendQueue) {
          if (sendQueue.size() > 0) {
            sendQueue.removeElementAt(0);
          }
        }
      }
    }
  }

  /**
   * Set by each new thread and spun on by start.
   */
  private boolean readReady;
  private boolean writeReady;

  private void runWriter() throws WvException
  {
    Thread me = Thread.currentThread();
    this.writeReady = true;
    // Waits for the reader's openConnection to set connected before draining the queue, unless
    // this writer was let go (a failed connection or a disconnect).
    while (!this.connected && me == this.writeThread) {
      Thread.yield();
    }
    for (; ; ) {
      try {
        if (me != this.writeThread) {
          break;
        }
        if (this.connected) {
          flushQueue();
          synchronized (sendQueue) {
            // The emptiness check and the wait share the queue lock, so a notify from sendCommand
            // cannot slip in between and be lost.
            if ((sendQueue.size() == 0) && this.connected) {
              sendQueue.wait();
            }
          }
        }
      } catch (InterruptedException ex) {} catch (WvException ex) {
        // Non-fatal errors are reported and the loop goes on; anything rethrown leaves run through
        // its outer catch.
        handleError(ex);
      }
    }
  }

  // implements Runnable.run()
  public final void run()
  {
    try {
      // Only the writer thread is started while readThread is still unset.
      if (this.readThread == null) {
        runWriter();
        return;
      }

      // ok, this is the read thread
      Thread me = Thread.currentThread();
      // Releases start() from its spin.
      this.readReady = true;

      try {
        openConnection();
        Thread.yield();

        this.pingSent = false;
        // Set before queueing, so the OK reply is matched to HELO.
        this.lastCommand = "HELO";
        sendCommand("HELO " + this.clientId);
      } catch (WvException ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new WvException(1000, ex, true);
      }

      // Main processing loop.
      while (true) {
        try {
          if (me != this.readThread) {
            break;
          }
          if (this.connected) {
            // Without a writer thread, the reader sends one queued command per pass.
            if (!this.separateWriter) {
              flushQueue();
            }
            int pos = 0;
            boolean truncate = false;
            boolean endFound = false;
            try {
              // Reads one byte at a time so the loop stops right after the CRLF. A pass ends at
              // end of stream, on disconnect, or after one complete line.
              while (this.connected && !endFound &&
                     this.inputStream.read(this.readBuffer, pos, 1) != -1) {
                if (++pos >= 2) {
                  if (this.readBuffer[pos - 2] == CRLF[0] &&
                      this.readBuffer[pos - 1] == CRLF[1]) {
                    if (truncate) {
                      throw new WvException(2005, null, false);
                    }
                    String line = new String(this.readBuffer, 0, pos - 2);
                    // "OK" is matched in any case and must be the whole line: "OK!" raises 2304.
                    if (line.regionMatches(true, 0, "OK", 0, 2)) {
                      if (line.length() != 2) {
                        throw new WvException(2304, null, false);
                      }
                      // Acknowledging HELO starts the ping cycle; an exception from onStart is
                      // wrapped as non-fatal 2003.
                      if (this.lastCommand == "HELO") {
                        this.pingSent = true;
                        try {
                          this.listener.onStart();
                        } catch (Throwable ex) {
                          throw new WvException(2003, ex, false);
                        }
                      } else if (this.lastCommand == "PING") {
                        this.missedPings = 0;
                      }
                    } else {
                      // With secret "abc", the only accepted line is "WVCI 1.1 abc". The prefix is
                      // matched in any case, while the version (at offset 5) and the secret (at
                      // offset 9) must match exactly, and nothing may follow the secret.
                      if (line.regionMatches(true, 0, "WVCI ", 0, 5)) {
                        final int protocolOffset = 5;
                        final int clientIdOffset = protocolOffset +
                            this.protocolVersion.length();

                        if (!line.regionMatches(false, protocolOffset,
                                                this.protocolVersion, 0,
                                                this.protocolVersion.length())) {
                          throw new WvException(2301, null, false);
                        }

                        if (!line.regionMatches(false, clientIdOffset,
                                                this.secret, 0,
                                                this.secret.length()) ||
                            line.length() - clientIdOffset != this.secret.length()) {
                          throw new WvException(2302, null, false);
                        }
                        this.listener.onServerRequest();
                      } else {
                        throw new WvException(2304, null, false);
                      }
                    }
                    pos = 0;
                    endFound = true;
                    AlarmScheduler.reschedule(0);
                  } else if (pos >= this.readBuffer.length) {
                    if (truncate) {
                      throw new WvException(2005, null, true);
                    }
                    if (this.readBuffer[pos - 1] == CRLF[0]) {
                      this.readBuffer[0] = CRLF[0];
                      pos = 1;
                    } else {
                      pos = 0;
                    }
                    truncate = true;
                  }
                }
              }
            } catch (IOException ex) {
              // Once disconnect has closed the streams, the read failure is expected and ignored.
              if (this.started && this.connected) {
                throw new WvException(1001, ex, true);
              }
            }
            // Paces reading to at most one line per second.
            Thread.sleep(1000L);
          }
        } catch (InterruptedException ex) {} catch (WvException ex) {
          handleError(ex);
        }
      }
    } catch (WvException ex) {
      // Runs only if the client is still started, so a deliberate disconnect produces no report.
      // The client is disconnected before the listener hears of the error.
      synchronized (this) {
        if (this.started) {
          ex.fatal = true;
          disconnect();
          this.listener.onFatal(ex);
        }
      }
    } catch (Throwable ex) {
      synchronized (this) {
        if (this.started) {
          disconnect();
          this.listener.onFatal(new WvException(2001, ex, true));
        }
      }
    }
  }

  // overrides TimerCallback
  public final void onAlarm(int timerId)
  {
    // The ping timer has expired.
    if (timerId == 0) {
      try {
        checkPing();
      } catch (WvException ex) {
        try {
          handleError(ex);
        } catch (WvException ex2) {}
      }
    }
  }

  /**
   * Rethrowing when disconnected or fatal is what ends the thread loops. Otherwise the error goes
   * to the listener's onFatal while connected stays true, and the calling loop continues.
   */
  private synchronized void handleError(WvException ex) throws WvException
  {
    if (!this.connected || ex.fatal) {
      throw ex;
    } else {
      try {
        this.listener.onFatal(ex);
      } catch (Throwable ignore) {}
    }
  }
}
