/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.TaskCompletionSource: the
 * producer side of a Task, used by the other stand-ins to complete the tasks they hand out.
 */
package com.google.android.gms.tasks;

/**
 * Has no trySetResult or trySetException, which the public class offers.
 */
public class TaskCompletionSource<TResult> {

	private final Task<TResult> mTask = new Task<>();

	public Task<TResult> getTask() {
		return mTask;
	}

	public void setResult(TResult result) {
		if (!mTask.setResult(result)) {
			throw new IllegalStateException("Task is already complete");
		}
	}

	public void setException(Exception e) {
		if (!mTask.setException(e)) {
			throw new IllegalStateException("Task is already complete");
		}
	}
}
