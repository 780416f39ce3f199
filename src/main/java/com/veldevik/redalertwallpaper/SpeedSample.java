/*
 * Holds one traffic reading: the cumulative sent and received byte totals and when they were read.
 */
package com.veldevik.redalertwallpaper;

class SpeedSample {
	
	private final DataTransferMonitor monitor;
	
	SpeedSample(final DataTransferMonitor owner) {
		this.monitor = owner;
	}
	
	long txBytes;
	long rxBytes;
	long timestamp;
}
