/*
 * Stands in for the React Native host: the JavaScript side of a promise. It records what
 * JavaScript would receive: the first settlement wins (as in JavaScript); later ones are
 * ignored. await* block until the promise settles, optionally running a step (for example idling
 * the main looper) between short waits, so work that hops to the UI thread can finish.
 */
package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class RecordingPromise implements Promise {
  private final CountDownLatch settled = new CountDownLatch(1);
  private boolean resolved;
  private Object value;
  private String code;
  private String message;
  private int settlements;

  @Override
  public void resolve(Object value) {
    settle(true, value, null, null);
  }

  @Override
  public void reject(String code, String message) {
    settle(false, null, code, message);
  }

  private synchronized void settle(boolean resolved, Object value, String code, String message) {
    if (settlements++ > 0) return;
    this.resolved = resolved;
    this.value = value;
    this.code = code;
    this.message = message;
    settled.countDown();
  }

  /** Waits up to timeoutMillis; true once settled. */
  public boolean await(long timeoutMillis) {
    return await(timeoutMillis, null);
  }

  /** As await, running whileWaiting (if not null) about every 10 ms until settled. */
  public boolean await(long timeoutMillis, Runnable whileWaiting) {
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
    try {
      while (true) {
        if (whileWaiting != null) whileWaiting.run();
        long left = deadline - System.nanoTime();
        if (settled.await(whileWaiting == null ? left : Math.min(left, TimeUnit.MILLISECONDS.toNanos(10)),
            TimeUnit.NANOSECONDS)) {
          return true;
        }
        if (System.nanoTime() >= deadline) return false;
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /** The resolved value; fails if the promise was rejected or did not settle in time. */
  public Object awaitValue(long timeoutMillis, Runnable whileWaiting) {
    if (!await(timeoutMillis, whileWaiting)) throw new AssertionError("Promise did not settle");
    if (!isResolved()) throw new AssertionError("Promise rejected: " + this);
    return getValue();
  }

  public Object awaitValue(long timeoutMillis) {
    return awaitValue(timeoutMillis, null);
  }

  /** The rejection code; fails if the promise was resolved or did not settle in time. */
  public String awaitRejection(long timeoutMillis, Runnable whileWaiting) {
    if (!await(timeoutMillis, whileWaiting)) throw new AssertionError("Promise did not settle");
    if (isResolved()) throw new AssertionError("Promise resolved: " + this);
    return getCode();
  }

  public String awaitRejection(long timeoutMillis) {
    return awaitRejection(timeoutMillis, null);
  }

  public synchronized boolean isResolved() {
    return resolved;
  }

  public synchronized Object getValue() {
    return value;
  }

  public synchronized String getCode() {
    return code;
  }

  @Override
  public synchronized String toString() {
    if (settlements == 0) return "Promise(pending)";
    return resolved ? "Promise(resolved " + value + ")" : "Promise(rejected " + code + ": " + message + ")";
  }
}
