package se.dradavio.autoflasher.utils;

/**
 * Runs a runnable on a thread of its own; when it has not ended within the timeout, interrupts it
 * and tells the listener.
 */
public class TimeoutThread extends Thread {

	public interface TimeoutListener {
		void onTimeout(long timeout);
	}

	private final Thread worker;
	private final long timeout;
	private TimeoutListener listener;

	public TimeoutThread(Runnable runnable, long timeout) {
		this.worker = new Thread(runnable);
		this.timeout = timeout;
	}

	public void setTimeoutListener(TimeoutListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		worker.start();

		try {
			worker.join(timeout);
		} catch (InterruptedException e) {
			worker.interrupt();
			return;
		}

		if (worker.isAlive()) {
			worker.interrupt();

			if (listener != null) {
				listener.onTimeout(timeout);
			}
		}
	}
}
