/*
 * Runs a Runnable over and over on its own thread. Each pass first waits on the thread's own
 * monitor while paused, then checks the exit flag, then runs the task once.
 */
package com.lorlanor.badlogic.gdx.utils;

public class PauseableThread extends Thread {
	volatile boolean paused = false;
	volatile boolean exit = false;
	final Runnable runnable;

	public PauseableThread(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void run() {
		while (true) {
			synchronized (this) {
				try {
					while (paused)
						wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (exit)
				break;
			runnable.run();
		}
	}

	public void onPause() {
		paused = true;
	}

	public void onResume() {
		synchronized (this) {
			paused = false;
			notifyAll();
		}
	}

	public boolean isPaused() {
		return paused;
	}

	public void stopThread() {
		// exit is set before waking the thread, so the resumed loop sees it and breaks instead of
		// running the task again.
		exit = true;
		if (paused) {
			onResume();
		}
	}
}
