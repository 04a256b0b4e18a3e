package com.pridalio.android.analytics.common.network;

import com.pridalio.android.analytics.common.interfaces.IRequest;

/**
 * Runs a request on a thread of its own and reports its answer, or its failure, on that thread.
 */
public abstract class RequestOperation<T> {
	public interface IOnCompleteListener<T> {
		void onComplete(T result);
	}

	public interface IOnFailListener {
		void onFail(Exception e);
	}

	IRequest mRequest;
	IOnCompleteListener<T> mOnCompleteListener;
	IOnFailListener mOnFailListener;

	public void setRequest(IRequest request) {
		mRequest = request;
	}

	public void setOnCompleteListener(IOnCompleteListener<T> listener) {
		mOnCompleteListener = listener;
	}

	public void setOnFailListener(IOnFailListener listener) {
		mOnFailListener = listener;
	}

	/** Turns the server's answer into the result. */
	protected abstract T parse(String response) throws Exception;

	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				T result;
				try {
					result = parse(mRequest.request());
				} catch (Exception e) {
					if (mOnFailListener != null) {
						mOnFailListener.onFail(e);
					}
					return;
				} finally {
					mRequest.close();
				}
				if (mOnCompleteListener != null) {
					mOnCompleteListener.onComplete(result);
				}
			}
		}).start();
	}
}
