/*
 * Holds three Bucket instances with a rotation index, a flip interval and the time of the last
 * flip, set when the cache is made. toString adds up the sizes of all buckets and reports the time
 * elapsed since that flip.
 */
package app.collections;

import app.codec2.Formats;

import app.queues.Bucket;

import sys.Time;

/**
 * Holds its entries in three rotating buckets.
 */
public final class RotatingCache<V> {

	private Bucket<V>[] queues;
	
	private int index;
	private long flipInterval;
	private long lastFlip;
	private int sizeHint;

	@SuppressWarnings("unchecked")
	public RotatingCache() {
		queues = (Bucket<V>[])new Bucket[3];
		for(int i = 0; i<queues.length;i++) {
			queues[i] = new Bucket<V>();
		}
		index = 0;
		// 20 * 1000, in the units Time.millis() returns, the same clock used for lastFlip.
		flipInterval = 20*1000;
		lastFlip = Time.millis();
		sizeHint = 33;
	}
	
	@Override
	public final String toString() {
		int size = 0;
		for(Bucket<V> q : queues) {
			size += q.size();
		}
		
		// Gives text such as "N entries, last flip: <duration> AS", the duration formatted by
		// Formats.
		StringBuilder sb = new StringBuilder("")
			.append(size).append(" entries, last flip: ")
			.append(Formats.formatCompactDuration(Time.millis() - lastFlip)).append(" AS")
			;
		
		return sb.toString();
	}
	
}
