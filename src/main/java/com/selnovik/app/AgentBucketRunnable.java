package com.selnovik.app;

/**
 * Defers one activity call with five fixed strings. It holds the activity reference for as long as
 * this object is kept.
 */
public final class AgentBucketRunnable implements Runnable {
  public final MainActivity activity;
  public final String value1;
  public final String value2;
  public final String value3;
  public final String value4;
  public final String value5;
  public AgentBucketRunnable(MainActivity activity, String value1, String value2, String value3, String value4, String value5) {
    this.activity = activity;
    this.value1 = value1;
    this.value2 = value2;
    this.value3 = value3;
    this.value4 = value4;
    this.value5 = value5;
  }
  @Override
  public final void run() {
    activity._lambda$agentBucketButtons$97$com_selnovik_app_MainActivity(value1, value2, value3, value4, value5);
  }
}
