/*
 * Runs a job and, on reported failure, re-runs it on the constructing thread with exponential
 * back-off until a fixed attempt count is reached, then calls onGaveUp.
 */
package com.obtania.haxi.util;

import android.os.Handler;
import android.util.Log;

import com.obtania.haxi.BuildConstants;

import java.util.Random;

public class RetryWorker {

	private static final String TAG = RetryWorker.class.getSimpleName();

	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLISECONDS = 2000;

	private static final Random random = new Random();

	private Handler _handler;
	private Job _job;

	private int _numTries;
	private int _backoff;

	public interface Job {
		void onPerformJob();
		void onGaveUp();
	}

	/**
	 * Handler binds to the current thread's Looper, so the worker must be created on a thread that
	 * has one; retries run there.
	 */
	public RetryWorker() {
		_handler = new Handler();
	}

	public void start(Job job) {
		final int randomExtraDelay = random.nextInt(1000);
		// Jitter of 0..999 ms is added to the base delay, which is doubled before each retry.
		// Retries therefore wait about 4-6, 8-12, 16-24 and 32-48 seconds, and the fifth failure
		// gives up.
		_backoff = BACKOFF_MILLISECONDS + randomExtraDelay;
		_job = job;
		_numTries = 0;

		_job.onPerformJob();
	}

	/**
	 * The no-argument form gives up at once without retrying.
	 */
	public void jobFailed() {
		jobFailed(true);
	}

	public void jobFailed(boolean giveUpNow) {
		if (giveUpNow) {
			_job.onGaveUp();
		} else {
			_numTries++;

			final boolean hasReachedMaxAttempts = _numTries >= MAX_ATTEMPTS;
			if (hasReachedMaxAttempts) {
				if (BuildConstants.IS_LOG_ENABLED) {
					Log.w(TAG, "We gave up job");
				}
				_job.onGaveUp();
			} else {
				// Try again after _backoff ms
				_backoff = _backoff * 2;
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						_job.onPerformJob();
					}
				}, _backoff);
			}
		}
	}
}
