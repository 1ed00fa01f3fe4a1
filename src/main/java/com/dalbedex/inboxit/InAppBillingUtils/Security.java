/*
 * Checks a purchase's signed data against its signature with an RSA public key given as Base64
 * text. verifyPurchase rejects empty inputs and logs which ones were empty. Otherwise it decodes
 * the key as an X.509-encoded RSA key and hands it to verify, which checks a SHA1withRSA signature
 * over the data's bytes. verify logs bad Base64 and crypto errors and returns false, while a
 * malformed key throws from generatePublicKey instead.
 */
package com.dalbedex.inboxit.InAppBillingUtils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dalbedex.inboxit.ErrorLogger;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class Security {
    private static final String TAG = "IABUtil/Security";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature, Context context) {
        boolean signedDataEmpty = TextUtils.isEmpty(signedData);
        boolean publicKeyEmpty = TextUtils.isEmpty(base64PublicKey);
        boolean signatureEmpty = TextUtils.isEmpty(signature);
        // TextUtils.isEmpty treats both null and "" as empty. If any of the three is empty,
        // nothing is decoded and false is returned.
        if (!signedDataEmpty && !publicKeyEmpty && !signatureEmpty) {
            PublicKey key = generatePublicKey(base64PublicKey);
            boolean result = verify(key, signedData, signature);
            return result;

        } else {
            String message = "Purchase verification failed, signedDataEmpty=" + signedDataEmpty + ", publicKeyEmpty=" + publicKeyEmpty + ", signatureEmpty=" + signatureEmpty;
            ErrorLogger.log(context, "IABUtil/Security", message, true);
            return false;
        }
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // Flag 0 is Base64.DEFAULT.
            byte[] decodedKey = Base64.decode(encodedPublicKey, 0);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Crashlytics.log(Log.ERROR, "IABUtil/Security", "Invalid key specification");
            // A bad key leaves verifyPurchase as an IllegalArgumentException rather than a false
            // result, so its callers see the exception.
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // Android's Base64 decoder throws IllegalArgumentException on malformed input, which
            // is counted as a failed check.
            signatureBytes = Base64.decode(signature, 0);
        } catch (IllegalArgumentException e) {
            ErrorLogger.log(null, "IABUtil/Security", "Base64 decoding failed.", e);
            return false;
        }

        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes() uses the platform default charset, so the bytes verified are the signed
            // text in that encoding.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                Crashlytics.log(Log.ERROR, "IABUtil/Security", "Signature verification failed");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            ErrorLogger.log(null, "IABUtil/Security", "NoSuchAlgorithmException", e);
        } catch (InvalidKeyException e) {
            ErrorLogger.log(null, "IABUtil/Security", "Invalid key specification", e);
        } catch (SignatureException e) {
            ErrorLogger.log(null, "IABUtil/Security", "Signature exception", e);
        }

        // Reached only after one of the three caught exceptions, each already logged.
        return false;
    }
}
