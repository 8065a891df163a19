/*
 * Regenerates both member codes on a background thread and signals when they are ready.
 * doInBackground writes the new images and the reset countdown into static MemberInfoData fields.
 * onPostExecute runs afterwards on the main thread and sends the broadcast, so a receiver can read
 * those fields as soon as it hears it.
 */
package com.selnetix.chiefpos_trk.ViewControlAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.BarcodeUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.ExtraKeyData;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;

/**
 * Rebuilds the member QR code and barcode from MemberInfoData.dynamicCardNumber off the main
 * thread, resets the countdown, then broadcasts FINISH_BUILD_BARCODE_TASK with the flag given to
 * the constructor (true: MainActivity redraws its drawer QR code; false: it tells the barcode page
 * to reset its timer).
 */
public class BuildBarcodeAsync extends AsyncTask<Void, Void, Void> {

    public Context mContext;
    public boolean isFinishBuildBarcodeTask;

    public BuildBarcodeAsync(Context context, boolean isFinishBuildBarcodeTask) {
        this.mContext = context;
        this.isFinishBuildBarcodeTask = isFinishBuildBarcodeTask;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // If building either code throws, the remaining assignments in this block are skipped, but
        // the broadcast below is still sent.
        try {
            MemberInfoData.QRCode = BarcodeUtils.buildQRcode(mContext, MemberInfoData.dynamicCardNumber);
            MemberInfoData.barcode = BarcodeUtils.buildBarcode(mContext, MemberInfoData.dynamicCardNumber);
            MemberInfoData.dynamicMillis = AppData.app01;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Intent intent = new Intent();
        intent.setAction(BroadcastMSG.FINISH_BUILD_BARCODE_TASK);
        // Receivers read this flag under the same key to decide how to react once the codes are
        // rebuilt.
        intent.putExtra(ExtraKeyData.FINISH_BUILD_BARCODE_TASK, isFinishBuildBarcodeTask);
        mContext.sendBroadcast(intent);
    }
}
