/*
 * Routes events to one listener. An event posted on the thread that last ran deliverPending is
 * passed on by a direct call. Any other event goes into a lock-free queue that deliverPending
 * drains.
 */
package app.game;

import app.event.EventListener;
import app.expr.eval.Element2;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Brings events to the game on its own thread. An event posted on the game thread is handled at
 * once, so the poster can read its answer; one posted elsewhere (the network, the UI) waits for
 * the start of the next frame.
 */
public class EventBus {
	private final EventListener receiver;
	private final ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();
	/**
	 * Volatile, so a poster on another thread sees the game thread once deliverPending has run; it
	 * is null until then, so every post made before the first frame is queued.
	 */
	private volatile Thread gameThread = null;

	public EventBus(EventListener receiver) {
		this.receiver = receiver;
	}

	public void post(Element2 event) {
		if (Thread.currentThread() == gameThread) {
			receiver.handleEvent(event);
		} else {
			queue.add(event);
		}
	}

	/**
	 * Runs on the game thread, which it takes as its own, before each frame.
	 */
	void deliverPending() {
		gameThread = Thread.currentThread();
		Element2 event;
		// Keeps polling until the queue is empty, so events added by other threads during the
		// drain are also handled in this pass.
		while ((event = (Element2) queue.poll()) != null) {
			receiver.handleEvent(event);
		}
	}
}
