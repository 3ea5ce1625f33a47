/*
 * qr_png's picture: the text's QR code as a PNG, drawn from Pairing's matrix, so the app has one
 * QR encoder.
 */
package com.norrezo.rounds;

import android.graphics.Bitmap;
import android.util.Base64;

import com.elrorel.sync.Pairing;
import com.elrorel.sync.SyncException;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;

/** QR codes for the page. */
public final class Qr {

    private Qr() {}

    /**
     * A PNG of the text's QR code, about size pixels square, as base64 without line breaks. Text
     * that cannot be encoded (empty, or too long for a QR code) gives the page an empty string.
     */
    public static String pngBase64(String text, int size) {
        try {
            BitMatrix m = Pairing.qrMatrix(text, size);
            Bitmap bm = Bitmap.createBitmap(Pairing.pixels(m), m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (SyncException e) {
            return "";
        }
    }
}
