/*
 * Renders a string as a Code 128 barcode or a QR code bitmap sized from the screen width. ZXing
 * builds a bit matrix, which is then copied pixel by pixel into a black-and-white ARGB_8888
 * bitmap. Both methods return null when ZXing throws WriterException, so callers must check before
 * displaying the result.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class BarcodeUtils {

    // build BarcodeCode128 --------------------------------------------------
    public static Bitmap buildBarcode(Context mContext , String barcodeString) {

        // setting BarcodeCode128 ------------------------------------------------------------------

        // 螢幕大小
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // 螢幕寬
        int width = (int) ( dm.widthPixels * 0.85 );
        // barCode 高
        int height = width / 4;
        //new Code128Writer
        OneDimensionalCodeWriter writer = new Code128Writer();
        // Width is 85% of the screen width and height a quarter of that; e.g. a screen 1080 pixels
        // wide gives 918 by 229 (918 / 4 = 229.5, truncated).
        BitMatrix result = null;

        try {

            // 產生條碼資訊
            result = writer.encode(barcodeString, BarcodeFormat.CODE_128,width,height);

        } catch (WriterException e) {

            e.printStackTrace();
            return null;
        }

        // 產生條碼bitmap
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Each matrix cell within the requested width and height becomes one pixel, black where
        // the cell is set and white elsewhere.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, result.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }

        return bitmap;

    }










    // buildQRcode --------------------------------------------------
    public static Bitmap buildQRcode(Context mContext , String qrcodeString) {


        // 螢幕大小
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // 螢幕寬


        double for_int = dm.widthPixels * 0.6;
        // The QR side is 60% of the screen width and the image is square; e.g. 1080 pixels gives
        // 648 by 648.
        int width = (int) for_int;

        // QRcode 高
        int height = width;

        // encode hints
        Map< EncodeHintType, Object > hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // UTF-8 lets non-ASCII text, such as Chinese, be carried in the QR payload.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

        // new MultiFormatWriter
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix matrix = null;

        try {

            // Level H is the highest QR error correction, letting about 30% of the symbol be
            // damaged and still read, at the cost of holding fewer data characters.
            hints.put( EncodeHintType.ERROR_CORRECTION , ErrorCorrectionLevel.H );

            // 產生條碼資訊
            matrix = writer.encode( qrcodeString , BarcodeFormat.QR_CODE, width,height, hints);

        } catch (WriterException e) {

            e.printStackTrace();
            return null;
        }

        // 產生條碼bitmap
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }

        return bitmap;

    }



}
