/*
 * Batches pending beacon visits and events into post operations and runs them one at a time on a
 * single low-priority background thread. addBeaconVisit and addEvent put an item on its pending
 * queue. When the device is connected and no unfinished operation of that type is queued, they
 * also add a post operation to pendingOperations. The run loop polls one operation every 200 ms
 * and makes it current. It executes the operation only if it is ready and uploading is allowed,
 * and otherwise cancels it. The running operation gets its batch through operationDataSource and
 * reports through operationListener, whose result handler stamps and saves the items and queues
 * the next batch.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class UploadOperationManager implements Runnable {
  /**
   * Answers batch-size and batch-content requests for the operation it is passed to in execute;
   * getRequestData takes items off the pending queues as it builds the batch.
   */
  private ErrorCallback operationDataSource = new ErrorCallback() {
    @Override
    public int getObjectCount(BCOperation.BCOperationType operationType) {
        // Batch size is capped per type: 12 pending events give 10, 3 pending visits give 3, and
        // an empty queue or any other type gives 0.
        if ( operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS ) {
            if (hasPendingBeaconVisits()) {
                return Math.min( pendingBeaconVisits.size(), 5 );
            } else {
                return 0;
            }
        } else if ( operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS ) {
            if (hasPendingEvents()) {
                return Math.min( pendingEvents.size(), 10 );
            } else {
                return 0;
            }
        }
        return 0;

    }

    @Override
    public Bundle getRequestData(int n, BCOperation.BCOperationType operationType) {
        // Returns an empty bundle when the type is not one of the two post types, the queue holds
        // fewer than n items, or an exception is thrown while the batch is built.
        Bundle request = new Bundle();
        try {
            if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS &&
                    pendingBeaconVisits != null &&
                    pendingBeaconVisits.size() >= n) {

                ArrayList<BCBeaconVisit> visits = new ArrayList<BCBeaconVisit>();
                for (int i = 0; i < n; i++) {
                    // poll removes the visit here, so it leaves pendingBeaconVisits as soon as it
                    // goes into a request, before the post result is known.
                    BCBeaconVisit beaconVisit = pendingBeaconVisits.poll();
                    // A visit with a null or empty device UUID gets the one from the site cache
                    // before it is added to the batch.
                    if (beaconVisit != null && StringUtils.isEmpty(beaconVisit.getDeviceUUID())) {
                        LogHelper.Logger.warn("BCUploadOperationManager", "BCBeaconVisit's device uuid is null");
                        beaconVisit.setDeviceUUID(ServiceRegistry.getInstance().getSiteCache().getDeviceUUID(ValteNorSDKService.getServiceContext()));
                    }
                    visits.add( beaconVisit );
                }
                request.putParcelableArrayList("ValteNorSDK_BEACON_VISITS", visits);
            } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS
                    && pendingEvents != null &&
                    pendingEvents.size() >= n) {
                ArrayList<BCEvent> events = new ArrayList<BCEvent>();

                for (int i = 0; i < n; i++) {
                    BCEvent event = pendingEvents.poll();
                    // Events are filled in only when the UUID is null; an empty string is kept as
                    // it is.
                    if ( event != null && event.getDeviceUUID() == null) {
                        event.setDeviceUUID(ServiceRegistry.getInstance().getSiteCache().getDeviceUUID(ValteNorSDKService.getServiceContext()));
                    }
                    events.add(event);
                }
                request.putParcelableArrayList("ValteNorSDK_EVENTS", events);
            }
        } catch ( Exception ex) {
        }
        return request;
    }

    @Override
    public void onLongRunningOperation(BCOperation operation) {}
  };

  /**
   * Both outcomes go through handleOperationResult; a failure passes null, which marks the
   * operation finished without saving or queueing anything.
   */
  private OperationCallback operationListener = new OperationCallback() {
    @Override
    public void onSuccess( BCOperation operation, Bundle request ) {
      LogHelper.Logger.trace( "BCUploadOperationManager", "OPERATION SUCCEEDED for %s", operation.getOperationType() );
      handleOperationResult( operation, request );
    }

    @Override
    public void onFailure( BCOperation operation, BCError error ) {
      LogHelper.Logger.trace( "BCUploadOperationManager", "OPERATION FAILED for %s with error %s", operation.getOperationType(), error.toString() );

      handleOperationResult( operation, null );
    }

      @Override
      public void onProgress( BCOperation operation, Bundle request) {

      }
  };

  /**
   * Static, so the one upload thread is shared by every instance; start creates a thread only
   * while this is null, and stop resets it.
   */
  private static Thread uploadThread;

  /**
   * Operations wait here until the run loop polls them; canStartOperationType scans only this
   * queue, so a polled operation no longer blocks a new one of its type.
   */
  private Queue<BCOperation> pendingOperations = new ConcurrentLinkedQueue<BCOperation>();
  /**
   * Starts as an IdleOperation so getCurrentOperation returns an object before the first poll.
   */
  private volatile BCOperation currentOperation = new IdleOperation();
  private Queue<BCBeaconVisit> pendingBeaconVisits = new ConcurrentLinkedQueue<BCBeaconVisit>();
  private Queue<BCEvent> pendingEvents = new ConcurrentLinkedQueue<BCEvent>();

  // thread safe boolean
  private volatile Boolean running = false;

  public UploadOperationManager() {

  }

  /**
   * Receives the request bundle that getRequestData built, so the lists read back are the exact
   * batch that was posted.
   */
  private void handleOperationResult(BCOperation operation, Bundle result) {
    // set the operation state
    operation.setOperationState(BCOperation.BCOperationState.BC_OPERATION_FINISHED_STATE);

    if ( operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
      if ( result != null ) {
        List<BCBeaconVisit> beaconVisits = result
            .getParcelableArrayList("ValteNorSDK_BEACON_VISITS");

          // Each posted item is stamped with the post time before the batch is saved to the event
          // queue.
          for ( BCBeaconVisit beaconVisit : beaconVisits) {
              beaconVisit.setLastPostedAt( new Date() );
          }
        // update local data store to reflect posted data
          ServiceRegistry.getInstance().getEventQueue().saveBeaconVisits( beaconVisits );
        // remove the posted visits from the pending visits "to-post" list
        this.removePostedBeaconVisits(beaconVisits);
        // queue the next operation if more beaconvisits need to be posted
        queueBeaconVisitUpload();
      }
    } else if ( operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
        if ( result != null ) {
            List<BCEvent> events = result.getParcelableArrayList("ValteNorSDK_EVENTS");
            for ( BCEvent event : events) {
                event.setLastPostedAt( new Date() );
            }
            ServiceRegistry.getInstance().getEventQueue().saveEvents(events);
            removePostedEvents(events);
            // Chains batches: with 23 pending events, posts of 10, 10 and 3 run in turn as each
            // success queues the next, provided the device is still connected.
            queueEventUpload();
        }
    }

  }

  private BCOperation getCurrentOperation() {
    synchronized ( currentOperation ) {
      return currentOperation;
    }
  }

  /**
   * Adds a visit post only when connected, no unfinished visit post is queued and at least one
   * visit is pending; otherwise nothing happens and the visits wait for a later call.
   */
  private void queueBeaconVisitUpload() {
    if (ConnectivityUtils.isConnected(ValteNorSDKService.getServiceContext())) {
      if ( canStartOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS)) {
        if ( hasPendingBeaconVisits() ) {
          PostObjectsOperation operation = PostObjectsOperation.newBeaconVisitsPost();
          pendingOperations.add( operation );
        }
      }
    }
  }

  private void queueEventUpload() {
      if (ConnectivityUtils.isConnected(ValteNorSDKService.getServiceContext())) {
          if (canStartOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS)) {
              if ( hasPendingEvents() ) {
                  PostObjectsOperation operation = PostObjectsOperation.newEventsPost();
                  pendingOperations.add(operation);
              }
          }
      }
  }

  private boolean hasPendingBeaconVisits() {
    return pendingBeaconVisits != null && pendingBeaconVisits.size() > 0;
  }

  private boolean hasPendingEvents() {
      return pendingEvents != null && pendingEvents.size() > 0;
  }

  /**
   * Returns false if any queued operation fails isOperationValid, which all do when the API
   * setting is off, or if an unfinished, uncancelled operation of this type is queued; an empty
   * queue gives true.
   */
  private boolean canStartOperationType( BCOperation.BCOperationType operationType ) {
    Iterator it = pendingOperations.iterator();
    while ( it.hasNext() ) {
      BCOperation operation = (BCOperation)it.next();
      if ( !isOperationValid(operation)) {
        return false;
      }

      if ( operation.getOperationType() == operationType) {
        if ( !operation.isFinished() && !operation.isCancelled() ) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Cancels every queued operation before clearing the queue, then cancels the current operation
   * as well.
   */
  private void cancelOperations() {
    Iterator it = pendingOperations.iterator();
    while(it.hasNext()) {
      BCOperation operation = (BCOperation)it.next();
      operation.cancel();
    }
    pendingOperations.clear();
    if (getCurrentOperation() != null) {
      getCurrentOperation().cancel();
    }
  }

  /**
   * Handles at most one operation per call; one that is not in the ready state is made current but
   * neither executed nor cancelled.
   */
  private void processNextOperation() {
    BCOperation operation = pendingOperations.poll();

    if (operation == null) return;

      setCurrentOperation( operation );

    // start operation if ready
    if ( getCurrentOperation().getOperationState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE ) {
      // check to see if next operation can run
      if (  canExecute( getCurrentOperation() ) && getCurrentOperation().canExecute() ) {
        // start next operation
          getCurrentOperation().setOperationState( BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE );
          getCurrentOperation().execute( operationListener, operationDataSource );
      } else {
          // A ready operation that may not run is cancelled, not put back. This happens when the
          // API setting is off, the app token is unverified, the device is offline or its type's
          // queue is empty.
          getCurrentOperation().cancel();
      }
    }
  }

  @Override
  public void run() {
    // Loops until stop clears running or the thread is interrupted; the 200 ms sleep limits how
    // often a new operation can start.
    while ( isRunning() && !Thread.currentThread().isInterrupted()) {
      // check what the next operation is
      processNextOperation();

      try {
        Thread.sleep( 200 );
      } catch ( InterruptedException ex ) {
        // if this thread is interrupted, stop processing
        Thread.currentThread().interrupt();
        break;
      }

    }

  }

  private boolean isRunning() {
    synchronized ( running ) {
      return running.booleanValue();
    }
  }

  /**
   * Clears running first so the loop exits at its next check, then interrupts the thread and
   * cancels queued and current work; a stop on a manager that is not running does nothing.
   */
  public void stop() {
    if ( isRunning() ) {
      setRunning( false );

      if ( uploadThread != null ) {
        uploadThread.interrupt();
        uploadThread = null;

      }

      cancelOperations();
    }
  }

  /** Starts the upload thread afresh if it runs. */
  public void restart() {
    // stop sets uploadThread to null, which is what lets the following start create a new thread.
    if ( isRunning() ) {
      stop();
      start();
    }
  }

  /**
   * Tries both queues; each part does nothing unless connected, unblocked and non-empty.
   */
  public void queueUploads() {
    queueBeaconVisitUpload();
    queueEventUpload();
  }

  private void setRunning( boolean started ) {
    synchronized ( running ) {
      running = started;
    }
  }

  /**
   * Checks run in order: API setting on, app token verified, device connected, operation non-null,
   * then a non-empty pending queue for its type; any other operation type is refused.
   */
  private boolean canExecute(BCOperation operation) {

    if ( !ServiceRegistry.getInstance().getSettingsStore().isUseApi() ) {
      return false;
    } else if ( ValteNorSDK.getAppTokenVerificationStatus() != ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED ) {
      return false;
    } else if (!ConnectivityUtils.isConnected( ValteNorSDKService.getServiceContext() ) ) {
      return false;
    } else if ( operation == null ) {
      return false;
    }  else {
      if ( operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS  ) {
          return hasPendingBeaconVisits();
      } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS ) {
          return hasPendingEvents();
      }
      return false;
    }
  }

  private void setCurrentOperation(BCOperation operation) {
    synchronized ( currentOperation ) {
      currentOperation = operation;
    }
  }

  private void removePostedEvents( List<BCEvent> posted) {
      if ( pendingEvents != null) {
          pendingEvents.removeAll(posted);
      }
  }

  public void start() {
    if ( !isRunning() ) {
      setRunning( true );
      if ( uploadThread == null ) {
        uploadThread = new Thread(this, "UploadOperationManagerThread");
        uploadThread.setPriority( Thread.MIN_PRIORITY );
        uploadThread.start();
      }
    }
  }

  /**
   * Only the API setting and nullness decide validity; the operation's state is not looked at.
   */
  private boolean isOperationValid(BCOperation operation) {
    if ( !ServiceRegistry.getInstance().getSettingsStore().isUseApi() ) {
      return false;
    } else if ( operation == null ) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * When the API setting is off the visit is dropped, not kept for later.
   */
  public void addBeaconVisit ( BCBeaconVisit beaconVisit ) {
    if (ServiceRegistry.getInstance().getSettingsStore().isUseApi()) {
      pendingBeaconVisits.add(beaconVisit);
      queueBeaconVisitUpload();
    }
  }

  /**
   * As with visits, an event is dropped when the API setting is off.
   */
  public void addEvent(BCEvent event) {
      if (ServiceRegistry.getInstance().getSettingsStore().isUseApi()) {
          pendingEvents.add(event);
          queueEventUpload();
      }
  }

  /**
   * The batch was already polled off in getRequestData, so this only removes matching entries that
   * are still queued.
   */
  private void removePostedBeaconVisits(List<BCBeaconVisit> posted) {
    if (pendingBeaconVisits != null) {
      pendingBeaconVisits.removeAll(posted);
    }
  }

}
