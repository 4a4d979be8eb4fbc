// Stand-in for React Native (whose JS runtime and native code cannot run on a JVM): a Promise that keeps what it was settled with (the first settlement wins, as in RN).
package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PromiseImpl implements Promise {
  private final CountDownLatch settled = new CountDownLatch(1);
  private volatile boolean resolved, rejected;
  private volatile Object value;
  private volatile String code, message;

  @Override
  public synchronized void resolve(Object value) {
    if (isSettled()) return;
    this.value = value;
    resolved = true;
    settled.countDown();
  }

  @Override
  public synchronized void reject(String code, String message) {
    if (isSettled()) return;
    this.code = code;
    this.message = message;
    rejected = true;
    settled.countDown();
  }

  public boolean isSettled() { return resolved || rejected; }
  public boolean isResolved() { return resolved; }
  public boolean isRejected() { return rejected; }
  public Object getValue() { return value; }
  public String getCode() { return code; }
  public String getMessage() { return message; }

  /** Waits until settled; true if it was. */
  public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
    return settled.await(timeout, unit);
  }
}
