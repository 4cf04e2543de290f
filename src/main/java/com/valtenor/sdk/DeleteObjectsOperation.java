package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Runs one DELETE through DeleteTask and reports the outcome to the OperationCallback3 passed to
 * execute.
 */
class DeleteObjectsOperation extends BCOperation {

    private OperationCallback3 listener;
    private DeleteTask task;
    private Bundle parameters;

    public DeleteObjectsOperation() {

    }

    @Override
    public synchronized void cancel() {

        if (this.task != null) {
            task.cancel(true);
        }

        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }


    private OperationCallback callback = new OperationCallback() {
        @Override
        public void onSuccess() {
            // Writes the operation type into the stored parameters Bundle, so a bundle passed to
            // setParameters is itself modified.
            Bundle deleteOperationCallbackArgs = getParameters();
            deleteOperationCallbackArgs.putSerializable("ValteNorSDK_OPERATION_TYPE", DeleteObjectsOperation.this.getOperationType());

            DeleteObjectsOperation.this.listener.onOperationCompleted(DeleteObjectsOperation.this, deleteOperationCallbackArgs);
        }

        @Override
        public void onError(BCError error) {
            DeleteObjectsOperation.this.listener.onOperationFailed(DeleteObjectsOperation.this, error);
        }
    };

    public Bundle getParameters() {
        if (this.parameters == null) {
            this.parameters = new Bundle();
        }

        return this.parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void execute(OperationCallback3 listener) {
        LogHelper.Logger.trace("BCDeleteObjectsRequestOperation", "Executing operation %s", getOperationType());
        // Must be set before the task starts, because both callbacks dereference it on the
        // background thread.
        this.listener = listener;

        task = new DeleteTask();
        task.setPath(getPath());
        task.setCallback(callback);
        task.executeOnExecutor(TaskExecutors.EXECUTOR);
    }
}
