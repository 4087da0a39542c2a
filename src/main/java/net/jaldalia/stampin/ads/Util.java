/*
 * Turns the device's ANDROID_ID into a 32-character uppercase hex MD5 hash.
 */
package net.jaldalia.stampin.ads;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {
    public static String getDeviceID(Context context){
        String deviceID = "";
        deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(deviceID.getBytes(), 0, deviceID.length());
            // BigInteger(1, …) reads the 16 digest bytes as a positive number. The %032X format
            // then adds back any leading zeros, so a digest that starts with 0x00 still yields 32
            // digits.
            deviceID = String.format("%032X", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException e) {
            // MD5使えない場合、意味ないかもだけど一応入れとく
            deviceID = deviceID.substring(0, 32);
        }
        return deviceID;
    }
}
