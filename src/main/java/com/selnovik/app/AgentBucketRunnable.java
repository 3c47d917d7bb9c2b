/*
 * Packages one request to open an agent's bucket so it can run later as a Runnable; running it
 * passes the six captured values unchanged to the activity.
 */
package com.selnovik.app;

public final class AgentBucketRunnable implements Runnable {
  public final MainActivity activity;
  public final String server;
  public final String owner;
  public final String agentName;
  public final String bucketKey;
  public final String bucketLabel;
  public AgentBucketRunnable(MainActivity activity, String server, String owner, String agentName, String bucketKey, String bucketLabel) {
    this.activity = activity;
    this.server = server;
    this.owner = owner;
    this.agentName = agentName;
    this.bucketKey = bucketKey;
    this.bucketLabel = bucketLabel;
  }
  @Override
  public final void run() {
    // The fields are final and set only in the constructor, so each run repeats the same call.
    activity.openAgentBucket(server, owner, agentName, bucketKey, bucketLabel);
  }
}
