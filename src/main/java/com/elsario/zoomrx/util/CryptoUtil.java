/*
 * Turns strings into Base64 ciphertext and back with password-based PBEWithMD5AndDES, using a
 * fixed built-in password, the device's ANDROID_ID as salt and 20 iterations. Because the salt
 * belongs to the device, text encrypted here only decrypts where ANDROID_ID is the same. Both
 * methods rebuild the key and cipher on every call and keep no state. On any failure they log the
 * exception and return their input unchanged.
 */
package com.elsario.zoomrx.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.elsario.zoomrx.log.ZLog;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class CryptoUtil {
    /**
     * This is the password for key derivation, and encrypt and decrypt must use the same chars or
     * decryption fails.
     */
    private static final char[] SECRET = {'C', 'H', 'A', 'N', 'G', 'E', 'M', 'E'};
    private static final String CHARSET_TYPE = "UTF-8";

    public String encrypt(Context context, String input) {
        try {
            // A null input is encrypted as an empty byte array, so it comes back as a ciphertext
            // string rather than null.
            byte decoded[] = input != null ? input.getBytes(CHARSET_TYPE) : new byte[0];
            PBEKeySpec keySpec = new PBEKeySpec(SECRET);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The ANDROID_ID bytes form the salt, and the iteration count 20 must match the value
            // used in decrypt.
            PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(androidId.getBytes(CHARSET_TYPE), 20);
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, pbeParameterSpec);
            byte encoded[] = cipher.doFinal(decoded);
            // NO_WRAP keeps the Base64 on one line; the DEFAULT flag in decrypt accepts that form.
            return new String(Base64.encode(encoded, Base64.NO_WRAP), CHARSET_TYPE);
        } catch (Exception e) {
            ZLog.Companion.exception(e);
            return input;
        }
    }

    public String decrypt(Context context, String encrypted) {
        try {
            byte encoded[] = encrypted != null ? Base64.decode(encrypted, Base64.DEFAULT) : new byte[0];
            PBEKeySpec keySpec = new PBEKeySpec(SECRET);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(androidId.getBytes(CHARSET_TYPE), 20);
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, pbeParameterSpec);
            byte decoded[] = cipher.doFinal(encoded);
            return new String(decoded, CHARSET_TYPE);
        } catch (Exception e) {
            ZLog.Companion.exception(e);
            // A different device, a different password or non-Base64 text all end here and hand
            // back the stored string unchanged.
            return encrypted;
        }
    }
}
