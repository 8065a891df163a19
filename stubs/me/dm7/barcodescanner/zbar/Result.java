// Stand-in for the ZBar barcode scanner view library: it needs the camera (a device) and a native
// decoder built for Android only.
// A decoded scan: its text and format.
package me.dm7.barcodescanner.zbar;

public class Result {

    private final String mContents;
    private final BarcodeFormat mBarcodeFormat;

    public Result(String contents, BarcodeFormat barcodeFormat) {
        mContents = contents;
        mBarcodeFormat = barcodeFormat;
    }

    public String getContents() {
        return mContents;
    }

    public BarcodeFormat getBarcodeFormat() {
        return mBarcodeFormat;
    }
}
