package com.obrator.supercarsoundboardfree;

import android.content.Context;

/**
 * The app's share signature, the line a share falls back to when there is no track to name.
 */
public final class SignatureUtil {
    private SignatureUtil() {
    }

    /**
     * The string resource holding the signature.
     */
    public static int getSignatureResId(Context context) {
        return R.string.share_signature;
    }

    public static String getSignature(Context context, int resId) {
        return context.getString(resId);
    }
}
