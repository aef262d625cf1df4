/*
 * Returns the empty string on every call; no hardware address is read.
 */
package com.daldaza.common.functions;

public class GetMacAddress {
    public static String getMacAddress() {
        return "";
    }
}
