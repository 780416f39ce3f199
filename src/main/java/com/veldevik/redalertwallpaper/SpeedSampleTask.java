/*
 * Polls the device-wide traffic counters, keeps up to five readings newest-first in the monitor's
 * list, and derives from them whether data is flowing and the sent and received bytes per second.
 * A supported run posts the monitor's poll runnable again after 333 ms. If either counter is
 * unsupported, the run only sets that flag and posts nothing.
 */
package com.veldevik.redalertwallpaper;

import android.net.TrafficStats;
import android.os.SystemClock;

class SpeedSampleTask implements Runnable {

	private final DataTransferMonitor monitor;

	SpeedSampleTask(final DataTransferMonitor owner) {
		this.monitor = owner;
	}

	@Override
	public void run() {
		final long currentRx = TrafficStats.getTotalRxBytes();
		final long currentTx = TrafficStats.getTotalTxBytes();
		if (currentTx != TrafficStats.UNSUPPORTED && currentRx != TrafficStats.UNSUPPORTED) {
			DataTransferMonitor.setUnsupported(monitor, false);
			SpeedSample newestSample;
			// With five samples stored, the oldest is taken off and reused for this reading, so
			// the list never grows past five.
			if (DataTransferMonitor.getSamples(monitor).size() >= 5) {
				newestSample = DataTransferMonitor.getSamples(monitor).removeLast();
			} else {
				newestSample = new SpeedSample(monitor);
			}
			newestSample.timestamp = SystemClock.elapsedRealtime();
			newestSample.rxBytes = currentRx;
			newestSample.txBytes = currentTx;
			// are the samples too old? In which case, discard
			if (!DataTransferMonitor.getSamples(monitor).isEmpty() && (newestSample.timestamp - DataTransferMonitor.getSamples(monitor).getFirst().timestamp) > 5 * 333) {
				// A gap above 1665 ms (5 × 333) since the newest stored reading makes the stored
				// readings stale, so the window restarts from this sample.
				DataTransferMonitor.getSamples(monitor).clear();
			}
			if (!DataTransferMonitor.getSamples(monitor).isEmpty()) {
				// Flowing is judged only against the previous reading, which is the list's first
				// entry.
				DataTransferMonitor.setReceiving(monitor, DataTransferMonitor.getSamples(monitor).getFirst().rxBytes < newestSample.rxBytes);
				DataTransferMonitor.setSending(monitor, DataTransferMonitor.getSamples(monitor).getFirst().txBytes < newestSample.txBytes);
				final long txDelta = newestSample.txBytes - DataTransferMonitor.getSamples(monitor).getLast().txBytes;
				final long rxDelta = newestSample.rxBytes - DataTransferMonitor.getSamples(monitor).getLast().rxBytes;
				// The rate spans the oldest reading still kept. For example, 4000 bytes more than
				// it over 1332 ms gives 4000 × 1000 / 1332 ≈ 3003 bytes per second. A negative
				// delta clamps to zero.
				DataTransferMonitor.setSentBytes(monitor, (long) Math.max(((txDelta) * (1000f / (newestSample.timestamp - DataTransferMonitor.getSamples(monitor).getLast().timestamp))), 0));
				DataTransferMonitor.setReceivedBytes(monitor, (long) Math.max(((rxDelta) * (1000f / (newestSample.timestamp - DataTransferMonitor.getSamples(monitor).getLast().timestamp))), 0));
			} else {
				DataTransferMonitor.setReceiving(monitor, false);
				DataTransferMonitor.setSending(monitor, false);
				DataTransferMonitor.setSentBytes(monitor, 0);
				DataTransferMonitor.setReceivedBytes(monitor, 0);
			}
			DataTransferMonitor.getSamples(monitor).addFirst(newestSample);
			// Schedule the next poll
			DataTransferMonitor.getHandler(monitor).postDelayed(DataTransferMonitor.getPollRunnable(monitor), 333);
		} else {
			DataTransferMonitor.setUnsupported(monitor, true);
		}
	}
}
