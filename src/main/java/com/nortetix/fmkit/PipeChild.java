/*
 * Runs the child end of a pipe: a dispatch thread reads framed commands from stdin, and a single
 * worker thread runs the plug-in calls and writes replies to stdout. When the class loads, it
 * announces itself and then redirects System.out and System.err to a line-terminating stream on
 * the original stderr, so printed text does not mix with protocol frames. The input lock keeps
 * reads of stdin in order. For a callback response, the dispatch thread lets the waiting thread
 * read the payload and keeps the lock until that read is done. Shutdown moves the loop from
 * running to closing to shutdown; while closing, messages are read only while some thread awaits a
 * callback.
 */
package com.nortetix.fmkit;

import com.nortetix.infrastructure.Platform;
import com.nortetix.misc.infrastructure.ThreadDumpUtil;
import com.nortetix.thread.MyThreadFactory;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Child side of the pipe to the parent process.
 *
 * Commands are read from stdin on a dispatch thread and executed on a single plug-in worker thread; replies are written to stdout.
 * A map of parent thread ids to lock objects tracks the threads that are waiting for a callback response from the parent.
 */
public class PipeChild {
  private static final Logger log = Logger.getLogger(PipeChild.class.getName());

  /**
   * Result code sent in the finished reply to init when the plug-in bridge could not be created;
   * on success the API version is sent instead.
   */
  private static final short BAD_VERSION = -1;
  /**
   * Used only in the startup log line.
   */
  private static final float THIS_VERSION = 1.01f;

  /**
   * Protocol input bound to the original stdin; it is package-visible and passed to
   * PipeMessageReader receivers, which read callback payloads straight from it.
   */
  static final JackInputStream in = new JackInputStream(System.in);
  /**
   * Bound to the original System.out before the static block redirects it, so frames written here
   * bypass the replaced System.out.
   */
  private static final JackOutputStream out = new JackOutputStream(System.out);

  static {
    // The original stderr is captured before the redirection below; the IMALIVE marker goes to it
    // and also, as a UTF string, onto the protocol stdout.
    PrintStream err = System.err;
    err.print("IMALIVE");
    err.flush();
    try {
      out.writeUTF("IMALIVE");
      out.flush();
    } catch (IOException e) {
      // A failed write makes class initialization fail, so the dispatch loop never starts.
      throw new RuntimeException(e);
    }

    // From here on, System.out and System.err both write through the terminating stream onto the
    // original stderr.
    PrintStream printStream = getPrintStreamForLogging();
    System.setOut(printStream);
    System.setErr(printStream);

    // Flushing after every record pushes each log entry out at once instead of waiting for the
    // handler's buffer.
    StreamHandler handler = new StreamHandler(printStream, new SimpleFormatter()) {
      @Override
      public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
      }
    };
    // reset removes all existing handlers first, so each record is emitted only by the handler
    // added next.
    LogManager.getLogManager().reset();
    Logger.getLogger("").addHandler(handler);
    log.info("Configured console logging for version " + THIS_VERSION);
  }

  @NotNull
  private static PrintStream getPrintStreamForLogging() {
    // Wraps the stderr current at call time, which is still the original because this runs before
    // System.setErr.
    return new PrintStream(System.err) {
      @Override
      public void write(@NotNull byte[] buf, int off, int len) {
        // Zero-length writes return early, which also keeps buf[off + len - 1] from reading
        // outside the chunk.
        if (len == 0) {
          return;
        }
        // Only the chunk's last byte is checked. Example: "abc" (3 bytes) becomes 6 bytes, a b c
        // 0x0a 0x0b 0x0c. "abc\n" (4 bytes) becomes the same 6 bytes, because its newline is kept
        // and only the 0x0b 0x0c pair is appended.
        boolean addCarriageReturn = buf[off + len - 1] != 0x0a;
        byte[] bufWithTerminator;
        if (addCarriageReturn) {
          bufWithTerminator = new byte[len + 3];
          System.arraycopy(buf, off, bufWithTerminator, 0, len);
          bufWithTerminator[bufWithTerminator.length - 3] = 0x0a;
        }
        else {
          bufWithTerminator = new byte[len + 2];
          System.arraycopy(buf, off, bufWithTerminator, 0, len);
        }
        bufWithTerminator[bufWithTerminator.length - 2] = 0x0b;
        bufWithTerminator[bufWithTerminator.length - 1] = 0x0c;
        super.write(bufWithTerminator, 0, bufWithTerminator.length);
      }
    };
  }

  /**
   * Held by the dispatch thread from the start of each message until its body and trailing
   * separator are read. For a callbackResult it stays held while the waiting thread reads the
   * payload, and handleCallback releases it afterwards.
   */
  private final ReentrantLock inputLock = new ReentrantLock();

  /**
   * In running, every message is read; in closing, a message is read only while some thread awaits
   * a callback; shutdown ends the run loop.
   */
  private enum LifeCycle {running, closing, shutdown}

  /**
   * Assigned by the init task on the worker thread; every other queued task dereferences it, so
   * those tasks rely on init having been queued before them.
   */
  private PluginBridge2 pluginBridge;

  /**
   * A single thread, so plug-in tasks run one at a time, in the order the dispatch thread
   * submitted them.
   */
  private final ExecutorService pluginThread = Executors.newFixedThreadPool(1, new MyThreadFactory("PluginBridge worker"));
  /**
   * Maps a parent thread id to the monitor its callback() caller waits on. The map itself is also
   * the monitor the closing run loop waits on, and it is notified whenever an entry is added or
   * removed or shutdown completes.
   */
  private final Map<Long, Object> threadsWaitingForCallback = new HashMap<>();
  /**
   * Holds responses passed from handleCallback to callback(), keyed by parent thread id; an entry
   * exists only from the hand-off until the waiting thread takes it.
   */
  private final Map<Long, MessageFromParent> activeCallbackResponses = new HashMap<>();
  /**
   * Written both by the dispatch thread and by the shutdown task on the worker thread.
   */
  private LifeCycle lifeCycle;

  /**
   * Returns right after starting the dispatch thread; that thread is non-daemon, so it keeps the
   * process alive.
   */
  public static void main(String[] args) throws InterruptedException {
    Thread mainThread = new Thread("Message dispatch thread") {
      public void run() {
        new PipeChild().run();
      }
    };
    // Exceptions that escape the loop, including the IllegalStateException thrown on a read
    // failure, are logged at SEVERE with the thread's name.
    mainThread.setUncaughtExceptionHandler((t, e) -> log.log(Level.SEVERE, "An uncaught exception occurred in thread " + t.getName(), e));
    mainThread.start();
  }

  private PipeChild() {
  }

  private void run() {
    try {
      lifeCycle = LifeCycle.running;

      // Each pass reads at most one message; the loop ends only after the shutdown task sets
      // shutdown.
      while (lifeCycle != LifeCycle.shutdown) {
        boolean expectMessage;

        if (lifeCycle == LifeCycle.running) {
          expectMessage = true;
        }
        else {
          // While closing, the loop sleeps until a plug-in thread registers for a callback or the
          // shutdown task finishes; if an entry then exists, it reads one more message for it.
          synchronized (threadsWaitingForCallback) {
            while (lifeCycle == LifeCycle.closing && threadsWaitingForCallback.isEmpty()) {
              try {
                threadsWaitingForCallback.wait();
              }
              catch (InterruptedException e) {
                // An interrupt during this wait exits the process with status 0 instead of
                // continuing the loop.
                System.exit(0);
              }
            }
            expectMessage = !threadsWaitingForCallback.isEmpty();
          }
        }

        if (expectMessage) {
          // Every branch below releases the lock only after the message's body and separator are
          // consumed, so the next reader starts at a frame boundary.
          obtainInputLock();
          MessageFromParent messageFromParent = receiveCommand();
          long threadId = messageFromParent.threadId;

          if (messageFromParent.codeToChild == CodeToChild.shutdown) {
            // The shutdown body is a single boolean before the separator.
            boolean unsafeCalls = in.readBoolean();
            log.info("Shutting down plug-in " + messageFromParent.quadChar.toString() + " on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);
            consumeSeparator();
            releaseInputLock();
            // Called after the lock is released, so the dispatch thread can still read responses
            // to callbacks that the plug-in's shutdown makes.
            doShutdown(unsafeCalls, threadId);
          }
          else if (messageFromParent.codeToChild == CodeToChild.sessionEnded) {
            log.info("Shutting down session " + messageFromParent.sessionId + " on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);

            consumeSeparator();
            releaseInputLock();

            // This branch, fileShutdown and threadEnded send no finished message themselves,
            // unlike the commands in handleMessage.
            pluginThread.submit(() -> pluginBridge.onSessionEnd(messageFromParent.sessionId, threadId));
          }
          else if (messageFromParent.codeToChild == CodeToChild.fileShutdown) {
            log.info("Shutting down file " + messageFromParent.fileId + " / session " + messageFromParent.sessionId + " on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);

            consumeSeparator();
            releaseInputLock();

            pluginThread.submit(() -> pluginBridge.onFileClose(messageFromParent.sessionId, messageFromParent.fileId));
          }
          else if (messageFromParent.codeToChild == CodeToChild.threadEnded) {
            // threadEnded carries the id of the thread that ended as one long, separate from the
            // sender's thread id in the header.
            final long thread_that_ended = in.readLong();
            log.fine("Shutting down thread " + thread_that_ended + " on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);
            consumeSeparator();
            releaseInputLock();

            pluginThread.submit(() -> pluginBridge.onThreadEnd(thread_that_ended));
          }
          else if (messageFromParent.codeToChild == CodeToChild.callbackResult) {
            log.fine("Handling callback for threadId " + threadId + " / session " + messageFromParent.sessionId + " on thread " + Thread.currentThread().getName());
            // The input lock is not released here; handleCallback releases it after the waiting
            // thread has read the payload.
            handleCallback(messageFromParent);
          }
          else {
            // handleMessage reads the rest of the message and releases the input lock itself.
            handleMessage(messageFromParent);
          }
        }
      }

      // Interrupts the worker and discards any tasks still queued.
      pluginThread.shutdownNow();
    }
    catch (IOException e) {
      // A read failure ends the loop by throwing; the uncaught-exception handler set in main logs
      // it.
      String message = "Could not read from stdin; process will exit";
      log.log(Level.SEVERE, message, e);
      throw new IllegalStateException(message);
    }
  }

  private void obtainInputLock() {
    inputLock.lock();
  }

  private void releaseInputLock() {
    inputLock.unlock();
  }

  private MessageFromParent receiveCommand() throws IOException {
    // Header fields are read in a fixed order: parent thread id, session id, file id, command
    // code, then a UTF-16 QuadChar string.
    MessageFromParent result = new MessageFromParent();
    long parentThreadId = in.readLong();
    result.threadId = parentThreadId;

    log.fine("Parent thread id: " + parentThreadId);
    log.fine("Reading session id");

    result.sessionId = in.readLong();
    log.fine("Session id: " + result.sessionId);
    log.fine("Reading file id");
    result.fileId = in.readLong();
    log.fine("File id: " + result.fileId);
    log.fine("Reading code to child");
    // The code is an index into CodeToChild.values(), so it must match the enum's declaration
    // order; a value out of range throws ArrayIndexOutOfBoundsException.
    short codeToChild = in.readShort();
    result.codeToChild = CodeToChild.values()[codeToChild];
    log.fine("Command: " + result.codeToChild.name());
    log.fine("Reading QuadChar");
    result.quadChar = new QuadChar(in.readUTF16String());
    log.fine("QuadChar: " + result.quadChar.toString());

    log.fine("Received message from PipeParent: " + result);

    return result;
  }

  private void doShutdown(final boolean unsafeCalls, final long parentThreadId) throws IOException {
    // Setting closing before the task is queued stops the run loop from reading ordinary commands;
    // from then on it wakes only for callbacks the shutdown makes or for the final notify.
    lifeCycle = LifeCycle.closing;
    pluginThread.submit(() -> {
      // The thread dump goes to System.err, which after class initialization is the logging
      // stream, not the protocol output.
      System.err.print(ThreadDumpUtil.dumpThreadStackTrace());
      log.info("End of PipeChild run loop");
      try {
        // A RuntimeException from the plug-in is logged, so the finished reply and the state
        // change below still happen.
        pluginBridge.fmxShutdown(unsafeCalls, parentThreadId);
      }
      catch (RuntimeException e) {
        log.log(Level.SEVERE, "Unexpected error while shutting down the plug-in", e);
      }

      try {
        sendMessage(CodeToParent.finished, parentThreadId, writer -> writer.writeInt(0), Level.FINEST);
      }
      catch (IOException e) {
        log.log(Level.SEVERE, "Could not send finished message back to PipeParent", e);
      }

      // Set only after the finished reply is written; notifyAll then wakes the closing run loop,
      // which sees shutdown and exits.
      lifeCycle = LifeCycle.shutdown;

      synchronized (threadsWaitingForCallback) {
        threadsWaitingForCallback.notifyAll();
      }

      // On Windows the process exits here; elsewhere the run loop returns and calls shutdownNow on
      // the worker.
      if (Platform.isWin()) {
        System.exit(0);
      }
    });
  }

  /**
   * Sends a message to the parent process and blocks until the parent's callback response arrives.
   *
   * The response is handed over by the message dispatch thread through handleCallback().
   *
   * @param codeToParent The code to send to the parent process.
   * @param parentThreadId The thread id from the parent process.
   * @param messageToParent An optional message.
   * @param receiver An optional receiver for the response.
   * @param <E> The expected response type.
   * @return The response read by the receiver, or null if there is no receiver.
   */
  public <E> E callback(final CodeToParent codeToParent, final long parentThreadId, final PipeMessageSource messageToParent, final PipeMessageReader<E> receiver) {
    try {
      // A fresh monitor for each call. A second pending call with the same parent thread id would
      // replace this entry through put, so each id can have only one callback in flight.
      Object lockObject = new Object();

      synchronized (threadsWaitingForCallback) {
        threadsWaitingForCallback.put(parentThreadId, lockObject);
        // Wakes the run loop if it is waiting in closing, so the response is read even during
        // shutdown.
        threadsWaitingForCallback.notifyAll();
      }

      // The request is sent while this thread holds lockObject, so handleCallback, which needs the
      // same monitor to hand over the response, cannot do so before this thread checks for it or
      // waits.
      synchronized (lockObject) {
        // Clears any leftover entry for this id so the loop below waits for the new response.
        activeCallbackResponses.remove(parentThreadId);
        sendMessage(codeToParent, parentThreadId, messageToParent, Level.FINE);

        log.fine("Sent callback message to parent: " + codeToParent);

        // The loop guards against spurious wakeups; an interrupt is logged and the wait resumes.
        while (!activeCallbackResponses.containsKey(parentThreadId)) {
          try {
            lockObject.wait();
          }
          catch (InterruptedException e) {
            log.warning("Waiting for callback; ignoring interruption on thread " + Thread.currentThread().getName());
          }
        }

        // Removing the entry is what handleCallback waits for, but it cannot resume until this
        // thread leaves the lockObject monitor, so the payload and separator are read here before
        // the dispatch thread releases the input lock.
        MessageFromParent messageFromParent = activeCallbackResponses.remove(parentThreadId);
        if (messageFromParent.codeToChild != CodeToChild.callbackResult) {
          throw new IllegalStateException("Expected a callbackResult message from parent for message " + codeToParent + ", but received " + messageFromParent + ". This error is fatal.");
        }

        E result = null;
        if (receiver != null) {
          // The receiver reads the payload from the shared input stream on this thread; with no
          // receiver, the response must have no body before the separator, or consumeSeparator
          // throws.
          result = receiver.readMessage(in);
        }

        consumeSeparator();

        synchronized (threadsWaitingForCallback) {
          // Deregistering lets a closing run loop stop expecting messages for this thread.
          threadsWaitingForCallback.remove(parentThreadId);
          threadsWaitingForCallback.notifyAll();
        }

        // Wakes handleCallback, which finds the entry gone once this thread leaves the monitor.
        lockObject.notifyAll();

        return result;
      }
    }
    catch (IOException e) {
      // Rethrown unchecked because callback declares no checked exceptions.
      throw new RuntimeException("IOException while reading/writing pipe to parent process. This is a fatal error.", e);
    }
  }

  /**
   * Hands a callback response to the thread waiting for it in callback(). The response is put into a map where the original calling thread
   * can retrieve it.
   *
   * The input lock stays held until the waiting thread has taken the response, and is released afterwards.
   *
   * @param messageFromParent The <code>MessageFromParent</code> object containing the data from the parent process.
   */
  private void handleCallback(final MessageFromParent messageFromParent) {
    Object lockObject;
    synchronized (threadsWaitingForCallback) {
      // The lookup happens under the map's monitor because callback() adds and removes entries
      // from other threads.
      lockObject = threadsWaitingForCallback.get(messageFromParent.threadId);
    }

    synchronized (lockObject) {
      activeCallbackResponses.put(messageFromParent.threadId, messageFromParent); // The message will be received in callback().
      lockObject.notifyAll();

      while (activeCallbackResponses.containsKey(messageFromParent.threadId)) {
        try {
          lockObject.wait(); // The callback() thread removes the response once it has taken it.
        }
        catch (InterruptedException e) {
          log.warning("Handling callback; ignoring interruption on thread " + Thread.currentThread().getName());
        }
      }

      // Released only now, after the caller has consumed the payload and separator, so the next
      // read in the run loop begins at the next frame.
      releaseInputLock();
    }
  }

  /**
   * Each branch reads its command's body field by field, checks the separator and releases the
   * input lock, then queues the plug-in call. This leaves the dispatch thread free to read
   * callback responses the call may need. Every branch except guiToBack ends its task by sending
   * finished with a result int.
   */
  private void handleMessage(final MessageFromParent message) throws IOException {
    final CodeToChild codeToChild = message.codeToChild;
    final long threadId = message.threadId;

    if (codeToChild == CodeToChild.doIdle) {
      // The idle state arrives as one byte and is widened to short with sign extension, so a byte
      // of 0xFF becomes -1.
      final short idleState = (short) in.readByte();
      final boolean unsafeCalls = in.readBoolean();
      consumeSeparator();
      releaseInputLock();

      pluginThread.submit(() -> {
        pluginBridge.fmxIdle(idleState, unsafeCalls, threadId, message.sessionId);

        try {
          sendMessage(CodeToParent.finished, threadId, writer -> writer.writeInt(0), Level.FINEST);
        }
        catch (IOException e) {
          log.log(Level.SEVERE, "Could not send finished message after doIdle", e);
        }
      });
    }
    else if (codeToChild == CodeToChild.showErrorDialog) {
      final String pluginName = in.readUTF16String();
      final String lastErrorString = in.readUTF16String();
      final int errorLevel = in.readInt();
      final boolean isExpired = in.readBoolean();
      consumeSeparator();
      releaseInputLock();

      pluginThread.submit(() -> {
        pluginBridge.showErrorDialog(pluginName, lastErrorString, errorLevel, isExpired, message.sessionId, threadId);

        try {
          sendMessage(CodeToParent.finished, threadId, writer -> writer.writeInt(0), Level.FINEST);
        }
        catch (IOException e) {
          log.log(Level.SEVERE, "Could not send finished message after showErrorDialog", e);
        }
      });
    }
    else if (codeToChild == CodeToChild.doFunction) {
      final short functionId;
      final long[] params;
      final long resultHolderToken;
      final boolean unsafeCalls;
      final boolean isGui;

      log.fine("-> doFunction started on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);

      // Reading under the instance monitor also blocks sendMessage, which synchronizes on this,
      // until the body has been read.
      synchronized (this) {
        functionId = in.readShort();
        log.fine("functionId: " + functionId);
        // params is length-prefixed: an int count followed by that many longs. For a count of 2,
        // two longs are read before resultHolderToken.
        params = new long[in.readInt()];
        for (int n = 0; n < params.length; n++) {
          params[n] = in.readLong();
        }
        resultHolderToken = in.readLong();
        log.fine("resultHolderToken: " + resultHolderToken);
        unsafeCalls = in.readBoolean();
        log.fine("unsafeCalls: " + unsafeCalls);
        isGui = in.readBoolean();
        log.fine("isGui: " + isGui);
        consumeSeparator();
        releaseInputLock();
      }

      pluginThread.submit(() -> {
        log.fine("-> doFunction started function id: " + functionId + " on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);
        short resultCode;
        try {
          resultCode = pluginBridge.doFunction(functionId, params, resultHolderToken, unsafeCalls, threadId, message.sessionId, message.fileId, isGui);
        }
        catch (RuntimeException e) {
          log.log(Level.SEVERE, "Unexpected error in doFunction of function id " + functionId, e);
          resultCode = -1; // FileMaker's "Unknown error"
        }
        log.fine("<- doFunction finished function id: " + functionId + " on thread " + Thread.currentThread().getName() + " for parent thread: " + threadId);
        // Copied to a final local because the lambda below cannot capture the reassigned
        // resultCode.
        final short finalResultCode = resultCode;

        try {
          sendMessage(CodeToParent.finished, threadId, writer -> writer.writeInt(finalResultCode), Level.FINEST);
        }
        catch (IOException e) {
          log.log(Level.SEVERE, "Could not send finished message after doFunction", e);
        }
      });
    }
    else if (codeToChild == CodeToChild.guiToBack) {
      // Nothing to do.
      consumeSeparator();
      releaseInputLock();
    }
    else if (codeToChild == CodeToChild.configure) {
      log.info("Configure called on thread " + Thread.currentThread().getName());
      final boolean unsafeCalls = in.readBoolean();
      consumeSeparator();
      releaseInputLock();

      pluginThread.submit(() -> {
        pluginBridge.fmxDoAppPreferences(unsafeCalls, threadId);

        try {
          sendMessage(CodeToParent.finished, threadId, writer -> writer.writeInt(0), Level.FINEST);
        }
        catch (IOException e) {
          log.log(Level.SEVERE, "Could not send finished message after doAppPreferences", e);
        }
      });
    }
    else if (codeToChild == CodeToChild.init) {
      log.info("Init called on thread " + Thread.currentThread().getName());

      log.info("Reading api version");
      final short apiVersion = in.readShort();
      log.info("API version: " + apiVersion);
      log.info("Reading version string");
      final String versionString = in.readUTF16String();
      log.info("Version string: " + versionString);
      log.info("Reading instance id");
      final long instanceId = in.readLong();
      log.info("Instance ID: " + instanceId);
      log.info("Reading unsafe calls");
      final boolean unsafeCalls = in.readBoolean();
      log.info("Unsafe calls: " + unsafeCalls);
      log.info("Reading path info");
      final String pathInfo = in.readUTF16String();
      log.info("Path info: " + pathInfo);
      // logPath is read between pathInfo and applicationType, and its value is not logged.
      final String logPath = in.readUTF16String();
      log.info("Reading application type");
      final short applicationType = in.readShort();
      log.info("Application type: " + applicationType);
      log.info("Reading process identifier");
      final int pid = in.readInt();
      log.info("Process identifier: " + pid);
      consumeSeparator();
      releaseInputLock();

      log.info("Init called with sessionId " + message.sessionId);

      pluginThread.submit(() -> {
        short resultCode;
        try {
          // Built on the worker thread ahead of any later queued task, so those tasks see the
          // assigned bridge.
          pluginBridge = new PluginBridge2(this, pathInfo, logPath, applicationType, apiVersion, versionString, instanceId, unsafeCalls, threadId);
          // On success the API version is echoed back (57 in, 57 out); any Throwable, not just
          // BadApiVersionException, yields BAD_VERSION (-1).
          resultCode = apiVersion;
        }
        catch (BadApiVersionException e) {
          log.log(Level.SEVERE, "BadVersionException", e);
          resultCode = BAD_VERSION;
        }
        catch (Throwable t) {
          log.log(Level.SEVERE, "Unexpected error while creating PluginBridge", t);
          resultCode = BAD_VERSION;
        }
        final short finalResultCode = resultCode;

        try {
          sendMessage(CodeToParent.finished, threadId, writer -> writer.writeInt(finalResultCode), Level.FINEST);
        }
        catch (IOException e) {
          log.log(Level.SEVERE, "Could not send finished message after fmxInit", e);
        }
      });
    }
    else {
      // This exception is not an IOException, so it escapes run's handler and ends the dispatch
      // thread through the uncaught-exception handler.
      throw new IllegalStateException("No child handler for code: " + codeToChild);
    }
  }

  private void consumeSeparator() throws IOException {
    // Every frame in both directions ends with the byte -1. Any other byte means the body was read
    // with the wrong layout, and throwing here stops the reader before it misparses later frames.
    byte separator = in.readByte();
    if (separator != -1) {
      throw new IllegalStateException("Expected a -1 separator byte, but received " + separator + ". This probably indicates that the child did not consume the entire message.");
    }
  }

  /**
   * Header of one incoming frame, filled by receiveCommand; the body stays on the stream for the
   * branch that handles the code.
   */
  class MessageFromParent {
    CodeToChild codeToChild;
    QuadChar quadChar; // Sent on each call
    long sessionId; // Sent on each call
    long fileId; // Sent on each call
    long threadId; // Sent on each call

    @Override
    public String toString() {
      return "MessageFromParent{ " +
          "threadId=" + threadId +
          ", codeToChild=" + codeToChild +
          ", quadChar=" + quadChar +
          ", sessionId=" + sessionId +
          ", fileId=" + fileId +
          "}";
    }
  }

  /**
   * Frame layout: parent thread id, a -1 byte, the code's ordinal as a short, the optional body,
   * and a closing -1 byte. The code travels as its enum ordinal, so reordering CodeToParent
   * changes the wire values. Synchronizing on this keeps frames from concurrent senders from
   * interleaving.
   */
  private synchronized void sendMessage(CodeToParent codeToParent, long parentThreadId, @Nullable PipeMessageSource source, Level logLevel) throws IOException {
    log.fine("Writing parent thread ID " + parentThreadId);
    out.writeLong(parentThreadId);

    log.fine("Writing separator after the parent thread ID");
    out.writeByte(-1);

    log.log(logLevel, "Sending message to parent: " + codeToParent + ", parent thread ID " + parentThreadId + " from thread " + Thread.currentThread().getName());
    out.writeShort((short) codeToParent.ordinal());

    // With a null source, nothing is written between the code and the closing separator.
    if (source != null) {
      source.writeTo(out);
    }

    log.fine("Writing separator for " + codeToParent.name() + " command");
    out.writeByte(-1);

    // Flushed at once so the whole frame reaches the parent without waiting for further writes.
    out.flush();
  }
}
