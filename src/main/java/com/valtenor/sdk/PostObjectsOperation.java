/*
 * Sends one POST for a BCOperation through a PostOperationTask on ThreadPool.EXECUTOR and reports
 * the result to an OperationCallback. For beacon visits and events, the objects to send come from
 * the error callback and are serialized into the request body; other types send the body given
 * through setBody. The response JSON is parsed into the created or moved object and added to the
 * operation's bundle, which the callback receives.
 */
package com.valtenor.sdk;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import android.os.Bundle;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PostObjectsOperation extends BCOperation {
    private OperationCallback listener;
    private Bundle bundle;
    private PostOperationTask requestTask;
    private JSONObject body;

    public PostObjectsOperation() {
        super();
    }

    /**
     * Factory for posting beacon visits to the 'beaconvisits' path; the events factory below uses
     * 'events'.
     */
    public static PostObjectsOperation newBeaconVisitsPost() {
        PostObjectsOperation op = new PostObjectsOperation();
        op.setOperationType(BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS);
        op.setPath("beaconvisits");
        return op;
    }

    public static PostObjectsOperation newEventsPost() {
        PostObjectsOperation op = new PostObjectsOperation();
        op.setOperationType(BCOperationType.BC_OPERATION_TYPE_POST_EVENTS);
        op.setPath("events");
        return op;
    }

    /**
     * Cancels the running task, if there is one, and marks the operation cancelled in either case.
     */
    @Override
    public synchronized void cancel() {
        if (requestTask != null) {
            requestTask.cancel(true);
        }
        setOperationState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

    /**
     * Created on demand so that the success callback always has a bundle to fill.
     */
    public Bundle getBundle() {
        if (bundle == null) {
            bundle = new Bundle();
        }
        return bundle;
    }

    public void setBundle(Bundle b) {
        bundle = b;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public void execute(OperationCallback callback, ErrorCallback errorCallback) {
        LogHelper.Logger.trace("BCPostObjectsRequestOperation", "Executing operation %s", getOperationType());
        // Stored before the task starts, because resultCallback calls it.
        listener = callback;

        if (errorCallback != null) {
            BCOperationType type = getOperationType();

            // The error callback reports how many objects are waiting for this type and then
            // supplies them. When the error callback is null, the request goes out with the body
            // from setBody.
            int resultCode = errorCallback.getObjectCount(type);
            // nothing to post: the operation ends here
            if (resultCode <= 0) {
                return;
            }
            // The returned bundle replaces this operation's bundle, so the success bundle later
            // also holds the posted objects.
            bundle = errorCallback.getRequestData(resultCode, type);
            if (bundle == null) {
                return;
            }

            try {
                if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                    List<BCBeaconVisit> body = bundle.getParcelableArrayList("ValteNorSDK_BEACON_VISITS");
                    // The list is serialized with Gson and wrapped as the value of 'beaconVisits';
                    // events below use 'events'.
                    JSONArray jsonBody = new JSONArray(GsonProvider.getGson().toJson(body.toArray(), BCBeaconVisit[].class));
                    this.body = new JSONObject().put("beaconVisits", jsonBody);
                } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                    List<BCEvent> body = bundle.getParcelableArrayList("ValteNorSDK_EVENTS");
                    JSONArray jsonBody = new JSONArray(GsonProvider.getGson().toJson(body.toArray(), BCEvent[].class));
                    this.body = new JSONObject().put("events", jsonBody);
                }
            } catch (JSONException e) {
                // On a JSON error, the failure is logged and the request is still sent with the
                // body as it stood before.
                LogHelper.Logger.error("BCPostObjectsRequestOperation", e.toString());
            }
        }

        requestTask = new PostOperationTask();
        requestTask.setPath(getPath());
        requestTask.setCallback(resultCallback);
        // The body is the task's only argument.
        requestTask.executeOnExecutor(ThreadPool.EXECUTOR, body);
    }

    private OperationCallback2 resultCallback = new OperationCallback2() {
        @Override
        public void onSuccess(String jsonResult) {
            Bundle b = getBundle();
            // A blank response leaves the bundle unchanged but is still reported as success.
            if (!StringUtils.isBlank(jsonResult)) {
                JsonObject jsonNode = JsonParser.parseString(jsonResult).getAsJsonObject();
                if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM) {
                    b.putParcelable("ValteNorSDK_TEAM", GsonProvider.getGson().fromJson(jsonNode.get("team"), BCTeam.class));
                } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_CREATE_APP) {
                    b.putParcelable("ValteNorSDK_APP", GsonProvider.getGson().fromJson(jsonNode.get("app"), BCAppInternal.class));
                } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_CREATE_SITE) {
                    b.putParcelable("ValteNorSDK_SITE", GsonProvider.getGson().fromJson(jsonNode.get("site"), BCSiteInternal.class));
                } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY) {
                    b.putParcelable("ValteNorSDK_CATEGORY", GsonProvider.getGson().fromJson(jsonNode.get("category"), BCCategory.class));
                } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES) {
                    // The plural type also reads a single 'category' object and stores it under
                    // the same key.
                    b.putParcelable("ValteNorSDK_CATEGORY", GsonProvider.getGson().fromJson(jsonNode.get("category"), BCCategory.class));
                } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON) {
                    BCBeaconInternal beacon = GsonProvider.getGson().fromJson(jsonNode.get("beacon"), BCBeaconInternal.class);
                    if (beacon != null) {
                        beacon.setBluetoothAddressUpperCase();
                        beacon.setProximityUUIDStringUpperCase();
                    }
                    b.putParcelable("ValteNorSDK_BEACON", beacon);
                } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_START_PURRING) {
                    // The raw response text is stored unparsed.
                    b.putString("ValteNorSDK_START_PURRING", jsonResult);
                }
            }
            listener.onSuccess(PostObjectsOperation.this, b);
        }

        @Override
        public void onFailure(BCError error) {
            listener.onFailure(PostObjectsOperation.this, error);
        }
    };
}
