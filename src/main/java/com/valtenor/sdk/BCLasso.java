/*
 * Wraps a beacon and reads a redemption radius from its custom values, defaulting to 0.25. It also
 * declares the keys and the byte and int codes for lasso values, transaction types and functions.
 * The constructor casts the beacon to BCBeaconInternal, so another BCBeacon implementation throws
 * ClassCastException, while a null beacon just keeps the default radius.
 */
package com.valtenor.sdk;

public class BCLasso {
    private static final String TAG = "BCLasso";

    /**
     * The value under this key, parsed as a Double, becomes the radius.
     */
    public static final String BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY = "LassoRedemptionRadius";

    public static final byte LASSO_DATA_TYPE_ALPHA = (byte) 0x01;

    private static final double DEFAULT_REDEMPTION_RADIUS = 0.25;

    public static final String BCK_OFFER_TRANSACTION_TYPE_DISCOUNT_KEY = "Discount";
    public static final String BCK_OFFER_TRANSACTION_TYPE_CODE_KEY = "Code";
    public static final String BCK_OFFER_TRANSACTION_TYPE_VALUE_KEY = "Value";

    public static final String BCK_LASSO_VALUE_TYPE_DEVICE_ID_KEY = "DeviceId";
    public static final String BCK_LASSO_VALUE_TYPE_TRANSACTION_KEY = "Transaction";
    public static final String BCK_LASSO_VALUE_TYPE_AMOUNT_KEY = "Amount";
    public static final String BCK_LASSO_VALUE_TYPE_CODE_KEY = "Code";
    public static final String BCK_LASSO_VALUE_TYPE_OFFER_ID_KEY = "OfferId";
    public static final String BCK_LASSO_VALUE_TYPE_DEVICE_TIME_KEY = "DeviceTime";
    public static final String BCK_LASSO_VALUE_TYPE_REFERENCE_ID_KEY = "ReferenceId";
    public static final String BCK_LASSO_VALUE_TYPE_AUX_DATA_KEY = "AuxData";
    public static final String BCK_LASSO_VALUE_TYPE_ACCOUNT_UID_KEY = "AccountHolderUID";
    public static final String BCK_LASSO_VALUE_TYPE_DIGEST_KEY = "Digest";
    public static final String BCK_LASSO_VALUE_TYPE_RESPONSE_CODE_KEY = "ResponseCode";
    public static final String BCK_LASSO_VALUE_TYPE_MESSAGE_KEY = "Message";
    public static final String BCK_LASSO_VALUE_TYPE_FUNCTION_KEY = "Function";

    public static final String BCK_LASSO_RESPONSE_CODE_APPROVED = "00";

    /**
     * Boxed so getRadius can tell it was never set; setupPropertiesFromCustomValues assigns the
     * default before reading any custom value.
     */
    private Double mRedemptionRadius;
    private BCBeaconInternal mBeacon;

    public BCLasso(BCBeacon beacon) {
        mBeacon = (BCBeaconInternal) beacon;

        setupPropertiesFromCustomValues();
    }

    public BCBeacon getBeacon() {
        return mBeacon;
    }

    public double getRadius() {
        if (mRedemptionRadius == null)
            mRedemptionRadius = DEFAULT_REDEMPTION_RADIUS;
        return mRedemptionRadius;
    }

    /**
     * Only the first custom value with the radius key counts, because the loop breaks after it
     * whether or not it parsed. Example: "0.5" then "1.0" gives 0.5. "abc" keeps 0.25, and a later
     * valid value is never tried.
     */
    protected void setupPropertiesFromCustomValues() {
        mRedemptionRadius = DEFAULT_REDEMPTION_RADIUS;

        if (mBeacon == null)
            return;

        for (BCCustomValue customValue : mBeacon.getCustomValues()) {
            if (BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY.equals(customValue.getKey())) {
                try
                {
                    // Text such as "abc" makes Double.valueOf throw NumberFormatException, which
                    // is caught below so the default stays.
                    mRedemptionRadius = Double.valueOf(customValue.getValue()).doubleValue();
                }
                catch (NumberFormatException e){
                    LogHelper.Logger.trace(TAG, "custom value %s is not a valid Double value, use 0.1 by default."
                            , BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY);
                }

                break;
            }
        }
    }

    /**
     * Each constant pairs an int code with its key string; getByteValue narrows the int to a byte,
     * so a code above 0x7F would come out negative.
     */
    public enum LassoValueType {
        // TLV
        LASSO_VALUE_TYPE_DEVICE_ID(0x20, BCK_LASSO_VALUE_TYPE_DEVICE_ID_KEY),
        LASSO_VALUE_TYPE_TRANSACTION(0x21, BCK_LASSO_VALUE_TYPE_TRANSACTION_KEY),
        LASSO_VALUE_TYPE_AMOUNT(0x22, BCK_LASSO_VALUE_TYPE_AMOUNT_KEY),
        LASSO_VALUE_TYPE_CODE(0x23, BCK_LASSO_VALUE_TYPE_CODE_KEY),
        LASSO_VALUE_TYPE_OFFER_ID(0x24, BCK_LASSO_VALUE_TYPE_OFFER_ID_KEY),
        LASSO_VALUE_TYPE_DEVICE_TIME(0x25, BCK_LASSO_VALUE_TYPE_DEVICE_TIME_KEY),
        LASSO_VALUE_TYPE_REFERENCE_ID(0x26, BCK_LASSO_VALUE_TYPE_REFERENCE_ID_KEY),
        LASSO_VALUE_TYPE_AUX_DATA(0x27, BCK_LASSO_VALUE_TYPE_AUX_DATA_KEY),
        LASSO_VALUE_TYPE_ACCOUNT_HOLDER_UID(0x28, BCK_LASSO_VALUE_TYPE_ACCOUNT_UID_KEY),
        LASSO_VALUE_TYPE_DIGEST(0x29, BCK_LASSO_VALUE_TYPE_DIGEST_KEY),
        LASSO_VALUE_TYPE_RESPONSE_CODE(0x2a, BCK_LASSO_VALUE_TYPE_RESPONSE_CODE_KEY),
        LASSO_VALUE_TYPE_MESSAGE(0x2b, BCK_LASSO_VALUE_TYPE_MESSAGE_KEY),
        LASSO_VALUE_TYPE_FUNCTION(0x04, BCK_LASSO_VALUE_TYPE_FUNCTION_KEY);

        private int mValue = 0;
        private String mKey = null;
        private LassoValueType(int value, String key) {
            mValue = value;
            mKey = key;
        }
        public byte getByteValue() {
            return (byte) mValue;
        }
        public String getName() {
            return mKey;
        }
    }

    /**
     * getValue returns the int code given to each constant, 0x00 to 0x03.
     */
    public enum LassoTransactionType {
        LASSO_TRANSACTION_TYPE_UNKNOWN(0x00),
        LASSO_TRANSACTION_TYPE_VALUE(0x01),
        LASSO_TRANSACTION_TYPE_DISCOUNT(0x02),
        LASSO_TRANSACTION_TYPE_CODE(0x03);

        private int mValue = 0;
        private LassoTransactionType(int value) {
            mValue = value;
        }
        public int getValue() {
            return mValue;
        }
    }

    /**
     * Exposes each code both as the int given and narrowed to a byte.
     */
    public enum LassoFunctionType {
        LASSO_FUNCTION_TYPE_REDEEM(0x01),
        LASSO_FUNCTION_TYPE_QUERY(0x02);

        private int mValue = 0;
        private LassoFunctionType(int value) {
            mValue = value;
        }
        public int getValue() {
            return mValue;
        }
        public byte getByteValue() {
            return (byte) mValue;
        }
    }
}
