package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

class StringUtils {
    /**
     * Checks if the string is {@code null} or a whitespace-only string.
     *
     * @param s The string to check
     * @return
     * {@code true} if {@code s} is either {@code null} or a whitespace-only string; otherwise {@code false}.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        // trim() removes only characters up to U+0020, so other Unicode spaces count as content.
        return (s == null) || (s.trim().length() == 0);
    }

    /**
     * Zero UUID
     *
     * @return Zero UUID string
     */
    private static String getZeroUuid() {
        return "00000000-0000-0000-0000-000000000000";
    }

    /**
     * Checks if the string is a zero UUID
     *
     * @param uuidString UUID string to check
     * @return boolean value is a zero UUID
     */
    public static boolean isZeroUuid(String uuidString) {
        // Exact, case-sensitive match; a null argument throws NullPointerException.
        return uuidString.equals(getZeroUuid());
    }

    /**
     * Checks if the string is a valid UUID
     *
     * @param uuidString String to check
     * @return boolean value is a UUID
     */
    public static boolean isUuid(String uuidString) {
        // Any parse failure, including null input, returns false instead of throwing.
        try {
            UUID.fromString(uuidString);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Checks if the Collections have the same content
     *
     * @param collection  The first collection to check
     * @param collection2 The second collection to check
     * @param <T>         Type
     * @return boolean value if both collections have the same content otherwise false
     */
    public static <T> boolean hasSameElements(Collection<T> collection, Collection<T> collection2) {
        // removeAll drops every equal element, so duplicate counts are not compared: [a, a, b] and
        // [a, b, b] match.
        if (collection.size() == collection2.size()) {
            ArrayList<T> collectionCopy = new ArrayList<T>(collection);
            collectionCopy.removeAll(collection2);
            if (collectionCopy.size() == 0)
                return true;
        }

        return false;
    }

    /**
     * Compares software versions.
     *
     * @param version1 The first version to compare
     * @param version2 The second version to compare
     * @return 0 if version1 == version2, -1 if version1 < version2, 1 if version1 > version2
     */
    public static int compareVersions(String version1, String version2) {
        List<String> v1 = new ArrayList<String>(Arrays.asList(version1.split("\\.")));
        List<String> v2 = new ArrayList<String>(Arrays.asList(version2.split("\\.")));

        // The shorter version is padded with "0" parts, so "1.2" equals "1.2.0".
        if (v1.size() < v2.size()) {
            while (v1.size() != v2.size())
                v1.add("0");
        } else if (v1.size() > v2.size()) {
            while (v1.size() != v2.size())
                v2.add("0");
        }

        for (int i = 0; i < v1.size(); i++) {
            // Each part must be a decimal integer; "1.2b" throws NumberFormatException.
            int x = Integer.parseInt(v1.get(i));
            int y = Integer.parseInt(v2.get(i));
            if (x != y) {
                if (x > y)
                    return 1;

                if (x < y)
                    return -1;
            }
        }

        return 0;
    }
}
