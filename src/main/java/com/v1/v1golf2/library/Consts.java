package com.v1.v1golf2.library;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants shared by the screens and by the in-app billing code.
 */
public class Consts {

    /**
     * Packages that keep the theme their manifest gives instead of the Holo theme the screens
     * set on themselves. This app's screens are AppCompat activities, which need its AppCompat
     * theme.
     */
    public static final Set<String> appsWithCutomTheme = new HashSet<>(Arrays.asList("com.v1.v1golf2"));

    /** The state of an in-app purchase, by the number the store sends. */
    public enum PurchaseState {
        /**
         * The order is the store's numbering: PURCHASED 0, CANCELED 1, REFUNDED 2. Reordering
         * changes the mapping.
         */
        PURCHASED,
        CANCELED,
        REFUNDED;

        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            // An unknown number counts as CANCELED, so it never reads as a purchase.
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }

    /** The store's answer to a billing request, by the number the store sends. */
    public enum ResponseCode {
        /**
         * The order is the store's numbering, from RESULT_OK 0 to RESULT_ERROR 6. Reordering
         * changes the mapping.
         */
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = ResponseCode.values();
            // An unknown number becomes RESULT_ERROR.
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }
}
