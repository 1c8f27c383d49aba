package com.lorredex.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.MRR.NZV.NZV.NZV.XTU;
import com.MRR.NZV.NZV.NZV_2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Callback for deleting the installation on the server, plus the static helpers that describe the
 * app's signing certificate and the device's mobile operator for installation requests.
 */
class DeviceSignatureCallback implements XTU {
    /**
     * Raw Callback: onSuccess receives the installation object itself.
     */
    private final Callback callback;
    private final NZV_2 installation;

    /** The client is not needed for the result; the callback is told with the installation. */
    DeviceSignatureCallback(AdpPushClient client, Callback callback, NZV_2 installation) {
        this.callback = callback;
        this.installation = installation;
    }

    @Override
    public final void onSuccess() {
        Logger.d(AdpPushClient.TAG, "installation.destroy().onSuccess()");
        // The installation is handed back only after the delete succeeds.
        this.callback.onSuccess(this.installation);
    }

    @Override
    public final void onError(Throwable t) {
        Logger.e(AdpPushClient.TAG, "Cannot delete installation, Reason: " + t.getMessage(), t);
        this.callback.onFailure(t);
    }

    /**
     * Hex SHA-256 digest of the app's first signing certificate, or null when the package has no
     * signature.
     */
    static String getAppSignature(Context context) throws PackageManager.NameNotFoundException {
        // Unlike base64CreateFingerprint, a missing package is passed to the caller here rather
        // than logged.
        byte[] digest = signatureDigest(context, "SHA-256");
        if (digest == null) return null;
        // Two hex characters per byte: 64 characters for the 32-byte SHA-256 digest.
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The mask removes sign extension: byte 0xAB (-85) gives 'a' and then 'b'.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /**
     * Base64 (no wrap) SHA-1 fingerprint of the app's first signing certificate, or null when it
     * cannot be read.
     */
    static String base64CreateFingerprint(Context context) {
        try {
            byte[] digest = signatureDigest(context, "SHA-1");
            // The 20-byte SHA-1 digest encodes to 28 characters, including one '='.
            return digest == null ? null : Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(AdpPushClient.TAG, "Cannot read app signature", e);
            return null;
        }
    }

    /**
     * Name of the current registered network operator, or null without telephony.
     */
    static String getMobileOperator(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ? null : telephony.getNetworkOperatorName();
    }

    @SuppressWarnings("deprecation")
    private static byte[] signatureDigest(Context context, String algorithm) throws PackageManager.NameNotFoundException {
        // Only signatures[0] is used, so with several signers the others are ignored.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        Signature[] signatures = info.signatures;
        if (signatures == null || signatures.length == 0) return null;
        try {
            return MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray());
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm gives null, the same as an unsigned package.
            Logger.e(AdpPushClient.TAG, algorithm + " is not available", e);
            return null;
        }
    }
}
