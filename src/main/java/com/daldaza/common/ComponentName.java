package com.daldaza.common;

/**
 * Keys under which the activity registers its components.
 */
public final class ComponentName {
    /**
     * Names must be distinct, since adding a component under a used name replaces the earlier one.
     */
    public static final String FACEBOOK = "facebook";
    public static final String FCM = "fcm";
    public static final String GOOGLE_PAY = "googlePay";
    public static final String APPLOVIN = "applovin";
    public static final String ADJUST = "adjust";

    private ComponentName() {
    }
}
