/*
 * Holds the one static monitor object that callers synchronize on.
 */
package jp.ralrerel.majan17;

/**
 * Monitor shared by the touch dispatch and the small redraws that must not interleave with it.
 */
final class Lock {
	static final Object lock = new Object();
}
