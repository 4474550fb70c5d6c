/*
 * Stand-in for Realm Java's CompactOnLaunchCallback (io.realm). The in-memory stand-in has nothing to compact.
 */
package io.realm;

public interface CompactOnLaunchCallback {
    boolean shouldCompact(long totalBytes, long usedBytes);
}
