/*
 * Runs BLE commands against beacons one at a time. Callers queue BCBeaconCommand objects, and a
 * single low-priority worker thread wakes every 200 ms and starts the head of the queue when
 * nothing is in flight and that head reports ready. A started command receives connectionHandler,
 * through which it connects, discovers services and disconnects. gattCallback hands each GATT
 * result to the current command, and on failures or disconnects it re-queues the command for a
 * retry or fails it. currentCommand, gatt and gattService are shared by the worker thread, caller
 * threads and Bluetooth callbacks; start must be called before anything queued is processed, and
 * stop closes the connection and empties the queue.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class BeaconCommandManager {

    /**
     * Sleep between worker ticks; every timing in the loop counts in steps of this length.
     */
    private static final long DEFAULT_COMMAND_PROCESSING_FREQUENCY = 200; // 200ms

    /**
     * Number of ticks after which the worker calls processNextCommand even when the queue head
     * isn't ready, so a command in flight is checked for cancel and timeout at least this often.
     */
    private static final int MAX_SCHEDULE_COMMAND_CONNECTING_CNT = 15;  // 15 * 200ms = 3s

    /**
     * Guards adding to and clearing commandQueue in enqueueWithOption and stop.
     */
    private final Object queueLock = new Object();
    /**
     * Guards reads and writes of currentCommand in the methods that synchronize on it.
     */
    private final Object currentLock = new Object();

    /**
     * Worker loop; it exits when running turns false or the thread is interrupted, whether that is
     * seen at the top of a tick or during the sleep.
     */
    private final Runnable commandRunnable = new Runnable() {
        @Override
        public void run() {
            LogHelper.Logger.trace("BCBeaconCommandManager", "started mBeaconCommandThread");
            // Counts ticks since processNextCommand last ran; every call resets it.
            int schedule_count = 0;
            do {
                if (isRunning() && !Thread.currentThread().isInterrupted()) {
                    schedule_count++;
                    // The count first exceeds 15 on the 16th tick without a call, so about 3.2 s
                    // pass between forced checks while a command is in flight.
                    if (schedule_count > MAX_SCHEDULE_COMMAND_CONNECTING_CNT) {    // MAX_SCHEDULE_COMMAND_CONNECTING_CNT is a hard coded value, even fail connecting, will triger a scheduletimer.
                        processNextCommand();
                        schedule_count = 0;
                    } else if (!hasCurrentCommand()) {
                        synchronized (commandQueue) {
                            BCBeaconCommand next_cmd = commandQueue.peek();
                            if ((next_cmd != null) && next_cmd.isReady()) {
                                processNextCommand();
                                schedule_count = 0;
                            }
                        }
                    }
                } else {
                    LogHelper.Logger.trace("BCBeaconCommandManager", "stopped mBeaconCommandThread");
                    break;
                }
                try {
                    Thread.sleep(DEFAULT_COMMAND_PROCESSING_FREQUENCY);
                } catch (InterruptedException e) {
                    LogHelper.Logger.trace("BCBeaconCommandManager", "mBeaconCommandThread interrupted");
                    // Restores the interrupt flag that sleep cleared, then leaves the loop.
                    Thread.currentThread().interrupt();
                    break;
                }

            } while (true);
        }
    };

    /**
     * Flags read by the worker loop and processNextCommand; volatile so that changes made on
     * caller threads are seen.
     */
    private volatile Boolean running = Boolean.FALSE;
    private volatile Boolean cancelRequested = Boolean.FALSE;

    /**
     * Static, so every manager instance shares one worker thread; start only creates a thread when
     * this is null, and stop sets it back to null.
     */
    private static Thread commandThread;

    /**
     * Pending commands in arrival order; a ConcurrentLinkedQueue, so isDuplicate can iterate it
     * while other threads add to it.
     */
    private Queue<BCBeaconCommand> commandQueue = new ConcurrentLinkedQueue<BCBeaconCommand>();
    /**
     * The command in flight, or null; startCommand sets it and finishCommand clears it.
     */
    private BCBeaconCommand currentCommand = null;

    /**
     * Connection opened by connectDevice for the current command; null whenever no connection is
     * open.
     */
    private BluetoothGatt gatt = null;

    /**
     * Service picked in onServicesDiscovered; cleared whenever the connection is torn down.
     */
    private BluetoothGattService gattService = null;


    /**
     * Handed to each command in startCommand; through these methods the command connects,
     * disconnects and reports its outcome, all acting on this manager's fields.
     */
    private GattController connectionHandler = new GattController() {
        @Override
        public BluetoothDevice getDeviceByAddress(String address) {
            // A null address yields null without any adapter lookup.
            if (address == null) {
                return null;
            } else {
                LogHelper.Logger.trace("BCBeaconCommandManager", "BeaconCommandM retrieving peripheral %s", address);
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                return bluetoothAdapter.getRemoteDevice(address);
            }
        }

        @Override
        public BluetoothGattService getService() {
            return gattService;
        }

        @Override
        public BluetoothGatt getGatt() {
            return gatt;
        }

        @Override
        public void connectDevice(BluetoothDevice device) {
            if (device != null) {
                // Without the SDK service context, no connection is attempted and nothing is
                // reported, so the command stays current.
                Context context_for_connect_gatt = ValteNorSDKService.getServiceContext();
                if (context_for_connect_gatt != null) {
                    LogHelper.Logger.trace("BCBeaconCommandManager", "BeaconCommandM connecting peripheral %s", device.getAddress());
                    // autoConnect false asks for a direct connection; every result of it arrives
                    // in gattCallback.
                    gatt = device.connectGatt(context_for_connect_gatt, false, gattCallback);
                    if (gatt == null) {
                        // A null handle ends the current command through onCommandError, which
                        // clears it and passes the error to its callback.
                        onCommandError(currentCommand, new BCError(-1, "BluetoothGatt is null"));
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // requestConnectionPriority exists only from API 21, hence the version
                        // check.
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }
                    notifyProgress(currentCommand, 15, "Connecting");
                    LogHelper.Logger.trace("BCBeaconCommandManager", "start to connect %s", device.getAddress());
                }
            }
        }

        @Override
        public void disconnectDevice(BluetoothDevice device) {
            if (device != null) {
                LogHelper.Logger.trace("BCBeaconCommandManager", "BeaconCommandM disconnecting peripheral %s", device.getAddress());
            }
            if (gatt != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Drops back to balanced priority before the connection is released.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                }
                gattService = null;
                // disconnect followed by close releases the client; gatt is then nulled so later
                // calls see no open connection.
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }

        @Override
        public void onCommandFinished(BCBeaconCommand command) {
            if (command != null) {
                LogHelper.Logger.trace("BCBeaconCommandManager", "BeaconCommandM command for peripheral %s did finish", command.getPeripheralAddress());
                // finishCommand runs before the callback, so the command is no longer current and
                // its connection is closed by the time the callback fires.
                finishCommand(command);
                // Success is reported as a BCError with code 0.
                BCError no_error = new BCError(0, "no error.");
                if (command.getCallback() != null) {
                    command.getCallback().onDidComplete(no_error);
                }
            }
        }

        @Override
        public void onCommandError(BCBeaconCommand command, BCError error) {
            if (command != null) {
                LogHelper.Logger.trace("BCBeaconCommandManager", "BeaconCommandManager command for peripheral %s did fail to finish with error %s", command.getPeripheralAddress(), error.getMessage());
                finishCommand(command);
                if (command.getCallback() != null) {
                    command.getCallback().onDidComplete(error);
                }
            }
        }
    };

    /**
     * Bluetooth stack callbacks, run on a thread other than the worker; each routes its result to
     * whichever command is current at that moment.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Uses the manager's gatt field, not the parameter; discovery results come
                    // back in onServicesDiscovered.
                    BeaconCommandManager.this.gatt.discoverServices();
                    notifyProgress(currentCommand, 18, "Discovering");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    LogHelper.Logger.trace("BCBeaconCommandManager", "Command disconnected");
                    if (currentCommand != null) {
                        // A command that drops in the middle of block data is re-queued without
                        // finishCommand, so it also stays current here.
                        if (currentCommand.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA) {
                            LogHelper.Logger.trace("BCBeaconCommandManager", "commond continue ... ");
                            // force skips isDuplicate, which would reject the command because its
                            // own beacon ID still matches currentCommand.
                            enqueueWithOption(currentCommand, true);
                        } else if (currentCommand.getState() != BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED) {
                            // Retry budget: with retriesLeft 2, the first two drops re-queue the
                            // command and the third calls fail.
                            if (currentCommand.retriesLeft > 0) {
                                currentCommand.retriesLeft--;
                                LogHelper.Logger.trace("BCBeaconCommandManager", "command retry: %d disconnected when status is %s", currentCommand.retriesLeft, currentCommand.getState().getDisplayName());
                                enqueueWithOption(currentCommand, true);
                                // Re-queueing comes first, while the command is still current;
                                // finishCommand then clears it and closes the connection so the
                                // worker can start it again from the queue.
                                finishCommand(currentCommand);
                            } else {
                                currentCommand.fail("Disconnected when status is " + currentCommand.getState().getDisplayName());
                            }
                        } else {
                            LogHelper.Logger.trace("BCBeaconCommandManager", "onConnectionStateChange: gatt conn is closed with success");
                        }
                    }
                }
            } else {
                LogHelper.Logger.trace("BCBeaconCommandManager", "Connection fail");
                if (currentCommand != null) {
                    if (currentCommand.retriesLeft > 0) {
                        currentCommand.retriesLeft--;
                        LogHelper.Logger.trace("BCBeaconCommandManager", "commond retry: %d due to conn err no:%d", currentCommand.retriesLeft, status);
                        enqueueWithOption(currentCommand, true);
                        finishCommand(currentCommand);
                    } else {
                        currentCommand.fail("onConnectionStateChange with fail status code " + status);
                    }
                } else {
                    // A failure with no current command still closes any open connection.
                    finishCommand(null);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Takes the first service that matches either the fixed UUID or any UUID with FEC4
                // starting at character index 4.
                for (BluetoothGattService bluetoothGattService : gatt.getServices()) {
                    if (null != bluetoothGattService && bluetoothGattService.getUuid() != null && bluetoothGattService.getUuid().toString() != null) {
                        // UUID.toString gives lower-case hex, so the string is upper-cased to
                        // match the literals below.
                        String s_uuid = bluetoothGattService.getUuid().toString().toUpperCase(Locale.getDefault());
                        if (s_uuid.equals("DDBFBA71-9C58-4B5F-BE23-E5FDEEF11EF4")) {
                            gattService = bluetoothGattService;
                            break;
                        } else if (s_uuid.startsWith("FEC4", 4)) {
                            gattService = bluetoothGattService;
                            break;
                        }
                    } else {
                        // A null service or UUID ends the search, leaving later services
                        // unchecked.
                        break;
                    }
                }
                // The command gets a null payload whether or not a service matched; when none did,
                // gattService keeps its prior value, which is null after any teardown.
                if (currentCommand != null) {
                    currentCommand.onGattResponse((Object) null);
                }
            } else {
                LogHelper.Logger.trace("BCBeaconCommandManager", "onServicesDiscovered fail");
                if (currentCommand != null) {
                    if (currentCommand.retriesLeft > 0) {
                        currentCommand.retriesLeft--;
                        LogHelper.Logger.trace("BCBeaconCommandManager", "commond retry: %d  due to conn err no:%d", currentCommand.retriesLeft, status);
                        enqueueWithOption(currentCommand, true);
                        finishCommand(currentCommand);
                    } else {
                        currentCommand.fail("onServicesDiscovered with fail status code " + status);
                    }
                } else {
                    finishCommand(null);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A read result goes to the current command; a failed read fails that command, or just
            // closes the connection when none is current.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (currentCommand != null) {
                    currentCommand.onGattResponse(characteristic);
                }
            } else {
                if (currentCommand != null) {
                    currentCommand.fail("onCharacteristicRead with fail status code " + status);
                } else {
                    finishCommand(null);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (currentCommand != null) {
                    currentCommand.onGattResponse(characteristic);
                }
            } else {
                if (currentCommand != null) {
                    currentCommand.fail("onCharacteristicWrite with fail status code " + status);
                } else {
                    finishCommand(null);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            LogHelper.Logger.trace("BCBeaconCommandManager", "onCharacteristicChanged is called %s",
                    characteristic.getUuid().toString());
            // Notifications are routed to the current command too; one that arrives with no
            // command current closes the connection.
            if (currentCommand != null) {
                currentCommand.onGattResponse(characteristic);
            } else {
                finishCommand(null);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogHelper.Logger.trace("BCBeaconCommandManager", "onDescriptorWrite success %s", descriptor.getUuid());
                if (currentCommand != null) {
                    currentCommand.onGattResponse(descriptor);
                }
            } else {
                // A failed descriptor write is only logged; the command receives no response and
                // isn't failed here.
                LogHelper.Logger.trace("BCBeaconCommandManager", "onDescriptorWrite fail");
            }
        }
    };

    public BeaconCommandManager() {
    }

    /**
     * Starts the queue head if nothing is current, then applies a pending cancel or a timeout to
     * whatever is current after that.
     */
    private void processNextCommand() {
        BCBeaconCommand command_to_process = null;
        if (!hasCurrentCommand()) {
            if (commandQueue.peek() != null) {
                synchronized (commandQueue) {
                    // poll under the queue's own monitor; the peek above only checks for
                    // emptiness.
                    command_to_process = commandQueue.poll();
                }
                startCommand(command_to_process);
            }
        }
        // Re-read after startCommand so a command started on this tick is checked as well.
        command_to_process = currentCommand;
        if (null != command_to_process) {
            // Cancel is checked before timeout: the callback gets code -5, then the command is
            // finished and the flag cleared so it can't hit the next command.
            if (isCancelRequested()) {
                if (command_to_process.getCallback() != null) {
                    BCError error = new BCError(-5, "Operation is cancelled by user.");
                    command_to_process.getCallback().onDidComplete(error);
                }
                finishCommand(command_to_process);
                clearCancelRequest();
            } else {
                if (command_to_process.isTimedOut()) {
                    command_to_process.fail("Command timed out when status is " + command_to_process.getState().getDisplayName());
                    finishCommand(command_to_process);
                }
            }
        } else {
            // With nothing in flight, a cancel request is dropped instead of being held for a
            // later command.
            clearCancelRequest();
        }
    }

    /**
     * Returns true when the command became current and its start() was called; a null command
     * gives false.
     */
    private boolean startCommand(BCBeaconCommand command) {
        boolean bret = false;
        if (null == command) {
            return false;
        }
        // a command for the peripheral that is already being handled is not started
        if (!isCurrentCommandAddress(command.getPeripheralAddress())) {
            // Controller and currentCommand are set before start(), so anything start() sets off,
            // gattCallback events included, finds them in place.
            command.setGattController(connectionHandler);
            synchronized (currentLock) {
                currentCommand = command;
            }
            // Progress goes 5 on start, 15 once connecting and 18 once discovering.
            notifyProgress(command, 5, "Retrieving");
            command.start();
            LogHelper.Logger.trace("BCBeaconCommandManager", "status btaddress : %s,bt_addata: %s,fw_addata: %s",
                    command.beacon.getBluetoothAddress(), command.beacon.getBluetoothAddressFromValteNorAdData(),
                    command.beacon.getFirmwareVersionFromValteNorAdData());
            bret = true;
        }
        return bret;
    }

    private boolean isRunning() {
        synchronized (this.running) {
            return this.running;
        }
    }

    private void clearCancelRequest() {
        synchronized (this.cancelRequested) {
            this.cancelRequested = Boolean.FALSE;
        }
    }

    private boolean isCancelRequested() {
        synchronized (this.cancelRequested) {
            return this.cancelRequested;
        }
    }

    /**
     * Ends the current command without calling its callback, stops the worker, empties the queue
     * and clears any cancel; the worker exits at its next check or when interrupted in its sleep.
     */
    public void stop() {
        finishCommand(currentCommand);
        if (isRunning()) {
            setRunning(false);
            if (commandThread != null) {
                commandThread.interrupt();
                commandThread = null;
            }
        }
        synchronized (queueLock) {
            commandQueue.clear();
        }
        currentCommand = null;
        clearCancelRequest();
    }

    /**
     * Only sets a flag that processNextCommand applies; with a command in flight, that happens on
     * the forced check, up to about 3.2 s later.
     */
    public void requestCancel() {
        synchronized (this.cancelRequested) {
            this.cancelRequested = Boolean.TRUE;
        }
    }

    /**
     * Marks the current command FINISHED and clears it, and marks keepcmd too, but only when
     * something was current. The connection is closed either way, so finishCommand(null) serves as
     * plain teardown.
     */
    private void finishCommand(BCBeaconCommand keepcmd) {
        synchronized (currentLock) {
            if (currentCommand != null) {
                currentCommand.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED);
                currentCommand = null;
                if (null != keepcmd) {
                    keepcmd.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED);
                }
            }
        }
        if (gatt != null) {
            gattService = null;
            if (gatt != null) {
                gatt.disconnect();
            }
            if (gatt != null) {
                gatt.close();
            }
            gatt = null;
        }
    }

    private void setRunning(boolean val) {
        synchronized (this.running) {
            this.running = val;
        }
    }

    /**
     * Has no effect while already running, so a second call doesn't create another thread.
     */
    public void start() {
        if (!isRunning()) {
            setRunning(true);
            if (commandThread == null) {
                commandThread = new Thread(this.commandRunnable, "BeaconCommandThread");
                commandThread.setPriority(Thread.MIN_PRIORITY);
                commandThread.start();
            }
        }
        LogHelper.Logger.trace("BCBeaconCommandManager", "mBeaconCommandThread started timer with time interval %d milliseconds", DEFAULT_COMMAND_PROCESSING_FREQUENCY);
    }

    public boolean hasCurrentCommand() {
        synchronized (currentLock) {
            return currentCommand != null;
        }
    }

    /**
     * A null command or beacon counts as a duplicate, so such commands are only queued with force.
     * Otherwise it matches by beacon ID against the current command, then against each queued
     * command.
     */
    private boolean isDuplicate(BCBeaconCommand command) {
        if (command == null || command.beacon == null)
            return true;

        boolean found = false;

        synchronized (currentLock) {
            found = currentCommand != null
                    && currentCommand.beacon != null
                    && currentCommand.beacon.getBeaconID().equals(command.beacon.getBeaconID());
        }

        if (!found)
            for (BCBeaconCommand currentCommand : commandQueue) {
                if (currentCommand == null || currentCommand.beacon == null)
                    continue;
                found |= currentCommand.beacon.getBeaconID().equals(command.beacon.getBeaconID());
                if (found)
                    break;
            }

        return found;
    }

    public void sendCommand(BCBeaconCommand command) {
        enqueueWithOption(command, false);
    }

    /**
     * Adds the command unless that same object is already queued; without force, it is also
     * dropped when its beacon already has a current or queued command. A dropped command is not
     * reported to anyone.
     */
    public void enqueueWithOption(BCBeaconCommand command, boolean force) {
        synchronized (this.queueLock) {
            if (command != null && !commandQueue.contains(command)
                    && (force || !isDuplicate(command))) {
                commandQueue.add(command);
                LogHelper.Logger.trace("BCBeaconCommandManager", "command added in queue.");
            }
        }
    }

    /**
     * Reports only when the command has a callback; the first argument is always 256.
     */
    private void notifyProgress(BCBeaconCommand command, int progress, String message) {
        if ((command != null) && (command.getCallback() != null)) {
            command.getCallback().onDidUpdateProgress(256, progress, message);
        }
    }

    /**
     * Case-insensitive match against the current command's address; false when nothing is current.
     */
    private boolean isCurrentCommandAddress(String mac_addr) {
        if (currentCommand != null) {
            if (currentCommand.getPeripheralAddress().equalsIgnoreCase(mac_addr)) {
                return true;
            }
        }
        return false;
    }
}
