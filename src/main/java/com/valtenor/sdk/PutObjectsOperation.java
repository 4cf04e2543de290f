package com.valtenor.sdk;

import android.os.Bundle;

import org.json.JSONObject;

class PutObjectsOperation extends BCOperation {

	private JSONObject payload;

	/**
	 * Marks the operation cancelled even if execute never ran; a running task is interrupted.
	 */
	@Override
	public synchronized void cancel() {

		if (putTask != null) {
			putTask.cancel(true);
		}
		setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
	}

	private PutOperationTask putTask;
	private Bundle bundle;

	public Bundle getBundle() {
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

	private OperationCallback3 listener;

	public void execute(OperationCallback3 listener) {

		Logger.trace("BCPutObjectsRequestOperation", "Executing operation %s",
				getName());

		this.listener = listener;
		putTask = new PutOperationTask();
		putTask.setPath(getPath());
		putTask.setCallback(taskCallback);

        // With no payload no task starts, and the listener is never called.
        if (payload != null) {
            putTask.setPayload(payload);
            putTask.executeOnExecutor(OperationExecutor.EXECUTOR);
        }
	}

	/**
	 * Both methods run on the task's background thread. The response body is dropped and only the
	 * bundle is passed on.
	 */
	private TaskCallback taskCallback = new TaskCallback() {

		@Override
		public void onSuccess(String jsonResponse) {

			Bundle bundle = getBundle();

			listener.onSuccess(PutObjectsOperation.this, bundle);
		}

		@Override
		public void onError(BCError e) {
			listener.onError(PutObjectsOperation.this, e);
		}


	};
}
