/*
 * Holds one BLE advertisement seen during a scan and splits its raw bytes into the advertising
 * fields it carries. The constructor copies the bytes and runs parse, which walks
 * length-type-value elements and fills the service UUID list, the service data map, the
 * manufacturer data list, the local name and the TX power; the getters then read those results.
 * getDeviceName prefers the parsed name over the one given to the constructor. A malformed record
 * stops parsing at the bad element and keeps whatever was filled before it.
 */
package com.valtenor.sdk;

import com.valtenor.sdk.LogHelper.Logger;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class ScanRecord {

    private UUID uuid;
    private String name;
    private Date timestamp;
    private String address;
    private int rssi;
    private byte[] rawBytes;

    private Map<ParcelUuid,byte[]> serviceData;
    private List<ParcelUuid> serviceUuids;
    private List<byte[]> manufacturerData;
    private String parsedName;
    /**
     * Integer.MIN_VALUE means no TX power element was found.
     */
    private int txPowerLevel = Integer.MIN_VALUE;

    public ScanRecord(UUID uuid, Date timestamp, String name, String address, int rssi, byte[] bytes) {
        this.uuid = uuid;
        this.timestamp = timestamp;
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        // The record keeps its own copy, so later changes to the caller's array do not affect it.
        this.rawBytes = bytes.clone();

        serviceData = new HashMap<ParcelUuid,byte[]>();
        serviceUuids = new ArrayList<ParcelUuid>();
        manufacturerData = new ArrayList<byte[]>();
        parse();
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getRawBytes() {
        // Returns the held array itself, so changing it changes this record's raw data.
        return rawBytes;
    }


    public Map<ParcelUuid, byte[]> getServiceData() {
        return serviceData;
    }

    public String getDeviceName() {
        // Falls back to the constructor name when the parsed name is blank by StringUtils.isBlank,
        // which includes no name element at all.
        if (StringUtils.isBlank(parsedName)) return name;
        return parsedName;
    }

    public byte[] getManufacturerData() {
        // Only the first manufacturer-specific element is returned; later ones stay in the list.
        // Returns null when there were none.
        if (manufacturerData != null && manufacturerData.size() > 0) {
            return manufacturerData.get(0);
        } else {
            return null;
        }
    }

    public void parse() {

        if (rawBytes == null) return;

        try {
            int currentPos = 0; //bleHciEvent lays fields into AdvData sequentially
            // Example: bytes 02 01 06 give length 2 and type 0x01 with a 1-byte value; the
            // position moves from 2 to 3 and the loop ends.
            while (currentPos < rawBytes.length) {

                // bleAdvertisingReport.AdvFieldLen - an unsigned one-byte value
                int advFieldLen = (int) (rawBytes[currentPos++] & 0xFF); //process next advertising data element
                // A zero length ends the walk, so zero bytes padding the end of the buffer are not
                // read as elements.
                if (advFieldLen == 0) {
                    break;  //end of data reached
                }

                // bleAdvertisingReport.AdvFieldType - an unsigned one-byte element
                int advFieldType = (int) (rawBytes[currentPos++] & 0xFF);

                // minus one because AdvFieldType counts towards the field length
                int advFieldValueLen = advFieldLen - 1;

                // Cases read from currentPos without moving it; the step after the switch moves
                // past the whole value, whatever a case read.
                switch (advFieldType) { //switch on fieldType

                    case BLE_GAP_AD_TYPE_16BIT_SERVICE_UUID_MORE_AVAILABLE:
                    case BLE_GAP_AD_TYPE_16BIT_SERVICE_UUID_COMPLETE:
                        parseUuids(rawBytes, currentPos, advFieldValueLen, 2, serviceUuids);
                        break;

                    case BLE_GAP_AD_TYPE_32BIT_SERVICE_UUID_MORE_AVAILABLE:
                    case BLE_GAP_AD_TYPE_32BIT_SERVICE_UUID_COMPLETE:
                        parseUuids(rawBytes, currentPos, advFieldValueLen, 4, serviceUuids);
                        break;

                    case BLE_GAP_AD_TYPE_128BIT_SERVICE_UUID_MORE_AVAILABLE:
                    case BLE_GAP_AD_TYPE_128BIT_SERVICE_UUID_COMPLETE:
                        parseUuids(rawBytes, currentPos, advFieldValueLen, 16, serviceUuids);
                        break;

                    case BLE_GAP_AD_TYPE_SHORT_LOCAL_NAME:
                    case BLE_GAP_AD_TYPE_COMPLETE_LOCAL_NAME:
                        // a 15-byte name starting with "BC" is cut to 9 bytes; parsing resumes right after them
                        boolean isStupidHack = advFieldValueLen == 15 && rawBytes[currentPos] == 'B' && rawBytes[currentPos+1] == 'C';
                        if (isStupidHack) advFieldValueLen = 9;
                        parsedName = new String(copyBytes(rawBytes, currentPos, advFieldValueLen));
                        break;

                    case BLE_GAP_AD_TYPE_FLAGS:
                        byte flags = rawBytes[currentPos];
                        break;

                    case BLE_GAP_AD_TYPE_TX_POWER_LEVEL:
                        // The signed byte is stored as is, so a value such as 0xF4 becomes -12.
                        txPowerLevel = rawBytes[currentPos];
                        break;

                    case BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA:
                        int companyIdentifier = rawBytes[currentPos + 1] << 8 | rawBytes[currentPos];
                        // The copy starts at the value's first byte, so the two company identifier
                        // bytes stay at the front of what getManufacturerData returns.
                        byte[] manufacturerSpecificData = copyBytes(rawBytes, currentPos, advFieldValueLen);
                        manufacturerData.add(manufacturerSpecificData);
                        break;

                    case BLE_GAP_AD_TYPE_SERVICE_DATA:
                        ParcelUuid serviceUuid = AbstractBeaconScanner.toParcelUuid(copyBytes(rawBytes, currentPos, 2));
                        // The first two value bytes become the map key and the rest the content; a
                        // later element with the same UUID replaces the earlier one.
                        byte[] serviceDataContent = copyBytes(rawBytes, currentPos + 2, advFieldValueLen - 2);
                        serviceData.put(serviceUuid,serviceDataContent);
                        break;

                    default:

                        break;
                }


                // increment in advDataBytes to the next Advertisement Data field
                currentPos += advFieldValueLen;
            }

            if (serviceUuids.isEmpty()) {
                serviceUuids = null;
            }
        } catch (Exception e) {
            // The full raw bytes are logged so the record that failed can be examined.
            Logger.error("BCScanRecord", "unable to parse scan record: %s", Arrays.toString(rawBytes));
        }

    }

    @Override
    public String toString() {
        // Joins name, address, RSSI and the raw bytes as spaced hex, separated by commas.
        return String.format("%s, %s, %d, %s", getDeviceName(), getAddress(), getRssi(), HexUtils.toSpacedHexString(getRawBytes()));
    }

    // Bluetooth4 constants
    private static final int BLE_GAP_AD_TYPE_FLAGS = 0x01;
    private static final int BLE_GAP_AD_TYPE_16BIT_SERVICE_UUID_MORE_AVAILABLE = 0x02;
    private static final int BLE_GAP_AD_TYPE_16BIT_SERVICE_UUID_COMPLETE = 0x03;
    private static final int BLE_GAP_AD_TYPE_32BIT_SERVICE_UUID_MORE_AVAILABLE = 0x04;
    private static final int BLE_GAP_AD_TYPE_32BIT_SERVICE_UUID_COMPLETE = 0x05;
    private static final int BLE_GAP_AD_TYPE_128BIT_SERVICE_UUID_MORE_AVAILABLE = 0x06;
    private static final int BLE_GAP_AD_TYPE_128BIT_SERVICE_UUID_COMPLETE = 0x07;
    private static final int BLE_GAP_AD_TYPE_SHORT_LOCAL_NAME = 0x08;
    private static final int BLE_GAP_AD_TYPE_COMPLETE_LOCAL_NAME = 0x09;
    private static final int BLE_GAP_AD_TYPE_TX_POWER_LEVEL = 0x0A;
    private static final int BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;
    private static final int BLE_GAP_AD_TYPE_SERVICE_DATA = 0x16;

    private int parseUuids(byte[] scanRecordBytes, int startPosition, int length, int uuidLength, List<ParcelUuid> list) {
        // Cuts the value into uuidLength-byte pieces. For example, a 4-byte list of 16-bit UUIDs
        // gives two UUIDs, read at startPosition and startPosition + 2.
        while (length > 0) {
            ParcelUuid uuid = AbstractBeaconScanner.toParcelUuid(copyBytes(scanRecordBytes, startPosition, uuidLength));
            list.add(uuid);
            length -= uuidLength;
            startPosition += uuidLength;
        }
        return startPosition;
    }

    private byte[] copyBytes(byte[] src, int start, int length) {
        byte[] bytes = new byte[length];
        // Throws on a negative length or a range past the source; parse catches this.
        System.arraycopy(src, start, bytes, 0, length);
        return bytes;
    }
}
