/*
 * Runs a task's work off the main thread and delivers its result back on the main thread.
 */
package com.duanqu.aizhufu.application;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a pooled worker thread and then onPostExecute on the main looper.
 * Tasks run side by side, so one never waits for another.
 */
public abstract class UserTask<Params, Progress, Result> {

	/**
	 * A cached pool starts a new thread whenever none is idle, so no task queues behind another.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	public UserTask() {
	}

	public abstract Result doInBackground(Params... params);

	public void onPostExecute(Result result) {
	}

	public final UserTask<Params, Progress, Result> execute(final Params... params) {
		// Bound to the main looper whatever thread calls execute, so onPostExecute always runs on
		// the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			public void run() {
				// If doInBackground throws, the exception leaves this run and onPostExecute is
				// never posted.
				final Result result = doInBackground(params);
				handler.post(new Runnable() {
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}
}
