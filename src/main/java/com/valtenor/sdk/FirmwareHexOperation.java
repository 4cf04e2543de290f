/*
 * Fetches firmware hex through a HexVersionTask on the shared thread pool and returns the bytes
 * and DFU mode to the operation's callback in a Bundle. forceDownload is passed to the task as its
 * header option.
 */
package com.valtenor.sdk;

import android.os.Bundle;

class FirmwareHexOperation extends GetObjectsOperation {

    private boolean forceDownload;

    public void setForceDownload(boolean forceDownload) {
        this.forceDownload = forceDownload;
    }

    @Override
    public void execute(OperationCallback callback) {
        LogHelper.Logger.trace("BCGetHexFirmwareRequestOperation", "Executing operation %s", this.getOperationType());
        // Stored before the task runs, because hexListener reports through it.
        this.callback = callback;
        HexVersionTask hexTask = new HexVersionTask();
        hexTask.setUseHeader(forceDownload);
        task = hexTask;
        hexTask.setPath(buildUrl());
        task.setCallback(hexListener);
        task.executeOnExecutor(ThreadPool.EXECUTOR, new Void[0]);
    }


    private OperationCallback2 hexListener = new HexFirmwareListener() {
        @Override
        public void onHexFirmware(int dfu_mode, byte[] buffer) {
            Bundle data = new Bundle();
            // The DFU mode goes under the key named for header length; receivers read both values
            // by these keys.
            data.putInt("ValteNorSDK_EXTRA_FIRMWARE_HEADER_LEN", dfu_mode);
            data.putByteArray("ValteNorSDK_EXTRA_FIRMWARE_HEX_BYTES_ARRAY", buffer);
            callback.onSuccess(FirmwareHexOperation.this, data);
        }

        @Override
        public void onSuccess(String message) {
        }

        @Override
        public void onFailure(BCError error) {
            callback.onFailure(FirmwareHexOperation.this, error);
        }
    };

    interface HexFirmwareListener extends OperationCallback2 {
        public void onHexFirmware(int dfu_mode, byte[] buffer);
    }

}
