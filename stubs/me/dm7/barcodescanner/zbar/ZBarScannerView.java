// Stand-in for the ZBar barcode scanner view library: it needs the camera (a device) and a native
// decoder built for Android only.
// A plain view that keeps the camera state; deliverResult hands a decoded Result to the handler as
// the camera would: only while the camera runs and the preview is live, which then pauses until
// resumeCameraPreview.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler mResultHandler;
    private List<BarcodeFormat> mFormats = BarcodeFormat.ALL_FORMATS;
    private boolean mCameraStarted;
    private boolean mPreviewing;
    private int mCameraId = -1;
    private boolean mFlash;
    private boolean mAutoFocus = true;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public ZBarScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        mFormats = new ArrayList<BarcodeFormat>(formats);
    }

    /** cameraId -1 means the default (back) camera. */
    public void startCamera(int cameraId) {
        mCameraId = cameraId;
        mCameraStarted = true;
        mPreviewing = true;
    }

    public void stopCamera() {
        mCameraStarted = false;
        mPreviewing = false;
    }

    public void setFlash(boolean flash) {
        mFlash = flash;
    }

    public boolean getFlash() {
        return mFlash;
    }

    public void setAutoFocus(boolean autoFocus) {
        mAutoFocus = autoFocus;
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
        if (mCameraStarted) {
            mPreviewing = true;
        }
    }

    /**
     * A decoded scan, as the camera delivers it. Returns false, delivering nothing, when the camera
     * is stopped, the preview is paused, there is no handler, or the format is not among the set
     * formats.
     */
    public boolean deliverResult(Result result) {
        if (!mCameraStarted || !mPreviewing || mResultHandler == null) return false;
        if (result.getBarcodeFormat() != null && !mFormats.contains(result.getBarcodeFormat())) return false;
        mPreviewing = false;
        // The handler runs at once on the calling thread; the library decodes a preview frame and
        // posts the result to the main looper.
        mResultHandler.handleResult(result);
        return true;
    }
}
