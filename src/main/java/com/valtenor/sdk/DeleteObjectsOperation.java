/*
 * Starts a background delete for the operation's path and turns the task's outcome into calls on
 * the listener given to execute. The inner callback receives that outcome and forwards it; on
 * success it reports the parameters bundle tagged with the operation type rather than the response
 * body.
 */
package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Runs one DELETE through DeleteTask and reports the outcome to the OperationCallback passed to
 * execute.
 */
class DeleteObjectsOperation extends BCOperation {

    private OperationCallback listener;
    private DeleteTask task;
    private Bundle parameters;

    public DeleteObjectsOperation() {

    }

    /**
     * Marks the operation cancelled even when execute never ran and no task exists.
     */
    @Override
    public synchronized void cancel() {

        if (this.task != null) {
            task.cancel(true);
        }

        setOperationState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }


    private OperationCallback2 callback = new OperationCallback2() {
        @Override
        public void onSuccess(String result) {
            // The response text is dropped; the listener gets the lazily created parameters
            // bundle, and if setParameters was called, that same bundle gains the type entry.
            Bundle deleteOperationCallbackArgs = getParameters();
            deleteOperationCallbackArgs.putSerializable("ValteNorSDK_OPERATION_TYPE", DeleteObjectsOperation.this.getOperationType());

            DeleteObjectsOperation.this.listener.onSuccess(DeleteObjectsOperation.this, deleteOperationCallbackArgs);
        }

        @Override
        public void onFailure(BCError error) {
            DeleteObjectsOperation.this.listener.onFailure(DeleteObjectsOperation.this, error);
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

    public void execute(OperationCallback listener) {
        LogHelper.Logger.trace("BCDeleteObjectsRequestOperation", "Executing operation %s", getOperationType());
        this.listener = listener;

        task = new DeleteTask();
        task.setPath(getPath());
        task.setCallback(callback);
        task.executeOnExecutor(ThreadPool.EXECUTOR);
    }
}
