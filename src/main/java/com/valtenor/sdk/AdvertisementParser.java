/*
 * Turns the Eddystone entry of a scan's service data into a map of strings. parseServiceData takes
 * the entry stored under the Eddystone service UUID, and detectFrameType reads its first byte. The
 * matching fill method then copies fields from fixed byte offsets into a fresh frame holder, and a
 * to-map method converts that holder into key/value strings. Unrecognised or rejected packets
 * yield null. No state is shared between calls except the constant lookup tables.
 */
package com.valtenor.sdk;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses Eddystone service data received from beacon advertisements.
 */
class AdvertisementParser {

    private static String serviceUuidString = "0000FEAA-0000-1000-8000-00805F9B34FB";
    /**
     * Key used to find the Eddystone entry in the service data map; it is built from the two bytes
     * 0xAA, 0xFE.
     */
    private static ParcelUuid eddystoneServiceUuid = AbstractBeaconScanner.toParcelUuid(new byte[] {
            (byte) 0xAA,(byte) 0xFE});

    /**
     * Maps the scheme byte at offset 2 of a URL frame to the start of the URL; codes outside 0..4
     * add no prefix.
     */
    private static final SparseArray<String> URL_PREFIXES = new SparseArray<String>() {
        {
            put(0, "http://www.");
            put(1, "https://www.");
            put(2, "http://");
            put(3, "https://");
            put(4, "urn:uuid:");
        }
    };

    /**
     * Maps single encoded URL bytes 0..13 to text expansions; for example 'a', 'b', 0x07 decode to
     * "ab.com".
     */
    private static final SparseArray<String> URL_SUFFIXES = new SparseArray<String>() {
        {
            put(0, ".com/");
            put(1, ".org/");
            put(2, ".edu/");
            put(3, ".net/");
            put(4, ".info/");
            put(5, ".biz/");
            put(6, ".gov/");
            put(7, ".com");
            put(8, ".org");
            put(9, ".edu");
            put(10, ".net");
            put(11, ".info");
            put(12, ".biz");
            put(13, ".gov");
        }
    };

    /**
     * Parses Eddystone service data.
     * @param serviceDataMap service data
     * @return map containing info about Eddystone service data.
     */
    static Map<String, String> parseServiceData(Map<ParcelUuid, byte[]> serviceDataMap) {
        // A missing entry gives null, which detectFrameType reports as UNKNOWN, so null is
        // returned; the map argument itself must not be null.
        byte[] packet = serviceDataMap.get(eddystoneServiceUuid);
        FrameType frameType = detectFrameType(packet);
        // Stays null for UNKNOWN frames and when the fill step rejects the packet.
        Map<String, String> data = null;
        if (frameType == FrameType.TELEMETRY) {
            data = parseTelemetry(packet);
        } else if (frameType == FrameType.UID) {
            data = parseUid(packet);
        } else if (frameType == FrameType.URL) {
            data = parseUrl(packet);
        }
        return data;
    }

    /**
     * Each parse method uses a fresh holder and converts it only when the fill step accepts the
     * packet's layout; otherwise it returns null.
     */
    private static Map<String, String> parseTelemetry(byte[] packet) {
        TelemetryFrame frame = new TelemetryFrame();
        return fillTelemetry(frame, packet) ? toTelemetryMap(frame) : null;
    }

    private static Map<String, String> parseUid(byte[] packet) {
        UidFrame frame = new UidFrame();
        return fillUid(frame, packet) ? toUidMap(frame) : null;
    }

    private static Map<String, String> parseUrl(byte[] packet) {
        UrlFrame frame = new UrlFrame();
        return fillUrl(frame, packet) ? toUrlMap(frame) : null;
    }

    /**
     * Detects frame type for eddystone packet.
     * @param packet packet
     * @return detected frame type, UNKNOWN if not recognized
     */
    private static FrameType detectFrameType(byte[] packet) {
        FrameType frameType = FrameType.UNKNOWN;
        // Needs at least two bytes, so an empty or one-byte packet is UNKNOWN even when its first
        // byte is a known code.
        if (packet != null && packet.length > 1) {
            if (packet[0] == FrameType.UID.getFrameCode()) {
                frameType = FrameType.UID;
            } else if (packet[0] == FrameType.TELEMETRY.getFrameCode()) {
                frameType = FrameType.TELEMETRY;
            } else if (packet[0] == FrameType.URL.getFrameCode()) {
                frameType = FrameType.URL;
            }
        }
        return frameType;
    }

    /**
     * Parses telemetry frame.
     * @param frame frame
     * @param packet packet
     * @return true if frame is of telemetry type, else - otherwise
     */
    private static boolean fillTelemetry(TelemetryFrame frame, byte[] packet) {
        boolean isTelemetryFrameType = false;
        // Layout is byte 0 type, 1 version, 2-3 battery, 4-5 temperature, 6-9 advertisement count
        // and 10-13 uptime, 14 bytes in all; any other length is rejected.
        if (packet != null && packet.length == 14
                && packet[0] == FrameType.TELEMETRY.getFrameCode()) {
            frame.frameType = packet[0];
            frame.version = (char) packet[1];
            // The index advances by each array's length, so the offsets follow the array sizes
            // declared in TelemetryFrame.
            int index = 2;
            System.arraycopy(packet, index, frame.batteryLevel, 0, frame.batteryLevel.length);
            index += frame.batteryLevel.length;

            System.arraycopy(packet, index, frame.temperature, 0, frame.temperature.length);
            index += frame.temperature.length;

            System.arraycopy(packet, index, frame.advertisementCount, 0, frame.advertisementCount.length);
            index += frame.advertisementCount.length;

            System.arraycopy(packet, index, frame.uptime, 0, frame.uptime.length);
            isTelemetryFrameType = true;
        }

        return isTelemetryFrameType;
    }

    /**
     * Parses UID frame.
     * @param frame frame
     * @param packet packet
     * @return true if frame is of UID type, else - otherwise
     */
    private static boolean fillUid(UidFrame frame, byte[] packet) {
        if (packet == null || frame == null || packet[0] != FrameType.UID.getFrameCode()) {
            return false;
        }
        // Accepts 20 bytes, or 18 (20 minus the 2-byte instanceId array); the 16 namespace bytes
        // at offsets 2-17 fit in either length.
        boolean isValidFrame = (packet.length == 20 || packet.length == 20 - frame.instanceId.length);
        if (isValidFrame) {
            frame.frameType = packet[0];
            // A negative byte becomes a sign-extended char here; toUidMap casts it back to byte to
            // recover the signed value.
            frame.txPower = (char) packet[1];
            System.arraycopy(packet, 2, frame.namespaceId, 0, frame.namespaceId.length);
        }
        return isValidFrame;
    }

    /**
     * Parses URL frame.
     * @param frame frame
     * @param packet packet
     * @return true if frame is a valid URL frame, false otherwise
     */
    private static boolean fillUrl(UrlFrame frame, byte[] packet) {
        if (packet == null || frame == null || packet[0] != FrameType.URL.getFrameCode()) {
            return false;
        }
        // Bytes from offset 3 onward are the encoded URL; a 3-byte packet has none but is still
        // accepted.
        int encodedUrlLength = packet.length - 3;
        boolean isValidFrame = encodedUrlLength >= 0;
        if (isValidFrame) {
            frame.frameType = packet[0];
            frame.txPower = (char) packet[1];
            frame.urlSchemeCode = packet[2];
            // With zero or one encoded byte, encodedUrl stays null and urlEncodedLength stays 0,
            // so toUrlMap outputs only the prefix.
            if (encodedUrlLength > 1) {
                frame.encodedUrl = new byte[encodedUrlLength];
                frame.urlEncodedLength = (byte) encodedUrlLength;
                System.arraycopy(packet, 3, frame.encodedUrl, 0, encodedUrlLength);
            }
        }
        return isValidFrame;
    }

    private static Map<String, String> toTelemetryMap(TelemetryFrame frame) {
        // The high byte is the signed whole part and the low byte is an unsigned fraction in 1/256
        // steps: 0x15, 0x80 gives 21 + 128/256 = 21.5, and 0xFF, 0x80 gives -1 + 0.5 = -0.5.
        float temperature = frame.temperature[0] +  (frame.temperature[1] & 0xFF) / 256.0f;
        // Unsigned big-endian 16 bits: 0x0B, 0xB8 gives 2816 + 184 = 3000.
        int batteryLevel = ((frame.batteryLevel[0] & 0xFF) << 8) | (frame.batteryLevel[1] & 0xFF);
        // Unsigned big-endian 32 bits; masking the top byte with 0xFFL makes the expression a
        // long, so a top byte of 0x80 or more stays positive.
        long uptime = ((frame.uptime[0] & 0xFFL) << 24) | ((frame.uptime[1] & 0xFF) << 16) | ((frame.uptime[2] & 0xFF) << 8) | (frame.uptime[3] & 0xFF);
        long advertisementCount = ((frame.advertisementCount[0] & 0xFFL) << 24) | ((frame.advertisementCount[1] & 0xFF) << 16) |
                ((frame.advertisementCount[2] & 0xFF) << 8) | (frame.advertisementCount[3] & 0xFF);

        Map<String, String> data = new HashMap<>();
        data.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY");
        data.put("BC_AD_DATA_TEMP_KEY", String.valueOf(temperature));
        data.put("BC_AD_DATA_BATTERY_LEVEL_KEY", String.valueOf(batteryLevel));
        data.put("BC_AD_DATA_AD_COUNT_KEY", String.valueOf(advertisementCount));
        data.put("BC_AD_DATA_UPTIME_KEY", String.valueOf(uptime));
        return data;
    }

    private static Map<String, String> toUidMap(UidFrame frame) {
        String namespaceId = HexUtils.toHexString(frame.namespaceId, false);
        Map<String, String> data = new HashMap<>();
        data.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY");
        // Casting the char back to byte and then to int restores the sign: byte -20, stored as
        // char 0xFFEC, is output as "-20".
        data.put("BC_AD_DATA_TX_POWER_LEVEL_KEY", String.valueOf((int) (byte) frame.txPower));
        data.put("BC_AD_DATA_EDDYSTONE_UID_STRING_KEY", namespaceId);
        return data;
    }

    private static Map<String, String> toUrlMap(UrlFrame frame) {
        byte scheme = frame.urlSchemeCode;
        // The byte widens to int for the lookup; any code outside 0..4, including a negative one,
        // returns null and adds no prefix.
        String urlPrefix = URL_PREFIXES.get(scheme);
        StringBuilder urlBuilder = new StringBuilder();

        if (urlPrefix != null) {
            urlBuilder.append(urlPrefix);
        }
        for(int i = 0; i < frame.urlEncodedLength; i++) {
            byte character = frame.encodedUrl[i];
            // Only codes 0..13 expand; every other byte is appended as a raw character.
            String encodedPart = URL_SUFFIXES.get(character);
            if (encodedPart != null) {
                urlBuilder.append(encodedPart);
            } else {
                urlBuilder.append((char)character);
            }
        }

        Map<String, String> data = new HashMap<>();
        data.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY");
        data.put("BC_AD_DATA_EDDYSTONE_URL_STRING_KEY", urlBuilder.toString());
        // The scheme is output as its signed decimal code, for example "3", whether or not a
        // prefix was found.
        data.put("BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY", String.valueOf(scheme));
        return data;
    }

// ----- Eddystone frame packets -------------------------------------------------------------- //

    // Eddystone frame types
    enum FrameType {
        /**
         * UNKNOWN's code is (byte) 0xFF, which is -1; detectFrameType never compares against it
         * and only uses it as the fallback value.
         */
        UNKNOWN ((byte) (0xFF)),
        UID ((byte) 0x00),
        URL ((byte) 0x10),
        TELEMETRY ((byte) 0x20);

        private byte frameCode;

        FrameType(byte frameCode) {
            this.frameCode = frameCode;
        }

        public byte getFrameCode() {
            return frameCode;
        }
    }

    // Known frames
    static class UidFrame {
        byte frameType;
        char txPower;
        /**
         * These sizes set how many bytes fillUid copies, and the instanceId length also sets the
         * shorter accepted UID length.
         */
        byte[] namespaceId = new byte[16];
        byte[] instanceId = new byte[2];
    }

    static class UrlFrame {
        byte frameType;
        char txPower;
        byte urlSchemeCode;
        byte urlEncodedLength;
        byte[] encodedUrl;
    }

    static class TelemetryFrame {
        byte frameType;
        char version;
        /**
         * The array sizes drive the offsets in fillTelemetry, so changing one shifts every later
         * field and must still match the 14-byte length check.
         */
        byte[] batteryLevel = new byte[2];
        byte[] temperature = new byte[2];
        byte[] advertisementCount = new byte[4];
        byte[] uptime = new byte[4];
    }

}
