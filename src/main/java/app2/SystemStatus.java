package app2;

import info.TitledItem;

/**
 * Status item with the state of the running system: processors and memory of this process.
 */
public final class SystemStatus extends TitledItem {
	public SystemStatus() {
		super("System status");
	}

	@Override
	public final String getText() {
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		return "Processors: " + runtime.availableProcessors() + ", memory used: " + (used >> 20) + " MB of "
				+ (runtime.maxMemory() >> 20) + " MB, threads: " + Thread.activeCount();
	}
}
