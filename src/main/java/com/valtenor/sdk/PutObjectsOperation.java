/*
 * Runs a PutOperationTask as a BCOperation: execute builds the task for getPath, gives it the
 * payload and starts it on ThreadPool.EXECUTOR, and the task's result is relayed to the listener
 * with this operation and its bundle. setPayload must come before execute; with no payload no task
 * starts and the listener is never called. cancel stops a running task and marks the operation
 * cancelled.
 */
package com.valtenor.sdk;

import com.valtenor.sdk.LogHelper.Logger;
import android.os.Bundle;

import org.json.JSONObject;

class PutObjectsOperation extends BCOperation {

	private JSONObject payload;

	@Override
	public synchronized void cancel() {

		// Before execute there is no task, so cancel then only changes the state.
		if (putTask != null) {
			putTask.cancel(true);
		}
		setOperationState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
	}

	private PutOperationTask putTask;
	private Bundle bundle;

	public Bundle getBundle() {
		// Created lazily so a success callback never passes a null bundle.
		if (bundle == null) {
			bundle = new Bundle();
		}
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

	private OperationCallback listener;

	public void execute(OperationCallback listener) {

		Logger.trace("BCPutObjectsRequestOperation", "Executing operation %s",
				getOperationType());

		this.listener = listener;
		putTask = new PutOperationTask();
		putTask.setPath(getPath());
		putTask.setCallback(taskCallback);

        if (payload != null) {
            putTask.setPayload(payload);
            putTask.executeOnExecutor(ThreadPool.EXECUTOR);
        }
	}

	/**
	 * The task calls this from doInBackground, so the listener runs on the executor thread, not
	 * the main thread.
	 */
	private OperationCallback2 taskCallback = new OperationCallback2() {

		@Override
		public void onSuccess(String jsonResponse) {

			Bundle bundle = getBundle();

			listener.onSuccess(PutObjectsOperation.this, bundle);
		}

		@Override
		public void onFailure(BCError e) {
			listener.onFailure(PutObjectsOperation.this, e);
		}


	};
}
