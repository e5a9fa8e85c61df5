/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Task (play-services-tasks): the
 * result of an asynchronous call. A task is completed once through its TaskCompletionSource;
 * listeners run on the main thread, also when they are added after completion.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers only the listener methods and getResult(Class), without the public Task's isComplete,
 * isSuccessful, getException, no-argument getResult or continuations, so a completion listener
 * learns the outcome only through getResult(Class).
 */
public class Task<TResult> {

	private final Object mLock = new Object();
	private final List<Runnable> mPending = new ArrayList<>();
	private boolean mComplete;
	private TResult mResult;
	private Exception mException;

	Task() {
	}

	public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
		return whenComplete(new Runnable() {
			@Override
			public void run() {
				if (mException == null) {
					listener.onSuccess(mResult);
				}
			}
		});
	}

	public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
		return whenComplete(new Runnable() {
			@Override
			public void run() {
				if (mException != null) {
					listener.onFailure(mException);
				}
			}
		});
	}

	public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
		return whenComplete(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
	}

	/**
	 * The result of a successful task. A failure whose exception is an exceptionType is thrown as
	 * is; any other failure is thrown wrapped in a RuntimeExecutionException.
	 */
	public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
		synchronized (mLock) {
			if (!mComplete) {
				throw new IllegalStateException("Task is not yet complete");
			}
			if (mException != null) {
				if (exceptionType.isInstance(mException)) {
					throw exceptionType.cast(mException);
				}
				throw new RuntimeExecutionException(mException);
			}
			return mResult;
		}
	}

	boolean setResult(TResult result) {
		return complete(result, null);
	}

	boolean setException(Exception exception) {
		return complete(null, exception);
	}

	private boolean complete(TResult result, Exception exception) {
		List<Runnable> toRun;
		synchronized (mLock) {
			if (mComplete) {
				return false;
			}
			mComplete = true;
			mResult = result;
			mException = exception;
			toRun = new ArrayList<>(mPending);
			mPending.clear();
		}
		for (Runnable r : toRun) {
			postToMain(r);
		}
		return true;
	}

	private Task<TResult> whenComplete(Runnable r) {
		synchronized (mLock) {
			if (!mComplete) {
				mPending.add(r);
				return this;
			}
		}
		postToMain(r);
		return this;
	}

	private static void postToMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
