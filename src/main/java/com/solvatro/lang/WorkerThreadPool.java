package com.solvatro.lang;

/**
 * Runs background tasks, each at once on its own daemon thread, so that a
 * long task holds up no other and keeps no JVM from exiting.
 */
public final class WorkerThreadPool {
  /** Pool for tasks that run for a long time, such as clean-up loops. */
  public static final WorkerThreadPool LONG_BACKGROUND_TASKS =
      new WorkerThreadPool();

  private WorkerThreadPool() {
  }

  /** Starts task on a new daemon thread with the given name. */
  public void schedule(final Runnable task, final String name) {
    Thread worker = new Thread(task, name);
    worker.setDaemon(true);
    worker.start();
  }
}
