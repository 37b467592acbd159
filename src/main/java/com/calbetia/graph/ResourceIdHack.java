/*
 * Builds and parses opaque resource IDs that pair a ResourceType name with a numeric ID, encoded
 * as unpadded Base64 over US-ASCII bytes.
 */
package com.calbetia.graph;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ResourceIdHack {
    public enum ResourceType {
        /**
         * toString returns these names, and the names become the prefix inside each encoded ID.
         */
        ACCOUNT("Account") , USER("User"), MEMBERSHIP("Membership");

        private String value;

        ResourceType(String name) {
            value = name;
        }

        public String toString() {
            return value;
        }
    }

    private static String splitter = Character.toString((char) 31);


    /**
     * Return Base64(type name | ASCII 31 | argument)
     */
    public static String stringFromLong(Long l, ResourceType type) {
        return buildResourceID(l.toString(), type);
    }

    public static String buildResourceID(String id, ResourceType type) {
        String s = type.toString() + splitter + id;
        return Base64.getEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Account IDs starting with "wtest" are returned unchanged
     */
    public static String resourceIdFromAccountID(String accountID) {
        if (accountID.startsWith("wtest")) return accountID;
        // Any other value must parse as a long; otherwise a NumberFormatException reaches the
        // caller.
        return stringFromLong(Long.parseLong(accountID), ResourceType.ACCOUNT);
    }

    /**
     * Decodes an ID built by buildResourceID; returns -1 if it cannot be parsed
     */
    public static Long longFromString(String s, ResourceType type) throws Exception {
        try {
            // The decoder accepts the unpadded form that buildResourceID produces.
            s = new String(Base64.getDecoder().decode(s), StandardCharsets.US_ASCII);
            // Strips only the given type's prefix, so an ID built for another type leaves text
            // that fails to parse.
            s = s.replaceFirst("^" + type.toString() + splitter, "");
            return new Long(s);
        } catch (Exception e) {
            return -1L;
        }
    }
}
