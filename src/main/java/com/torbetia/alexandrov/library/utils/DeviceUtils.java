/*
 * Device helpers: the device id read from the system settings, and random promo codes.
 */
package com.torbetia.alexandrov.library.utils;

import android.content.Context;
import android.provider.Settings;

import java.security.SecureRandom;

public class DeviceUtils {
    private static final String PROMO_CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int PROMO_CODE_LENGTH = 8;

    /**
     * The device's id, the key of the device in the database.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Each of the 8 characters is picked independently and evenly from the 32, giving 32^8 = 2^40
     * possible codes. Duplicates are not checked here.
     */
    public static String generatePromoCode() {
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder();
        for (int cnt = 0; cnt < PROMO_CODE_LENGTH; cnt++) {
            code.append(PROMO_CODE_CHARS.charAt(random.nextInt(PROMO_CODE_CHARS.length())));
        }
        return code.toString();
    }
}
