/*
 * Shows the scanner layout and publishes its reminder TextView and switch Button through static
 * fields on ViewControl, so code outside this activity can reach them. The reminder starts with
 * the QR-detecting text, and a back press finishes the activity.
 */
package com.selnetix.chiefpos_trk.ScannerUtils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.R;

public class ScannerActivity extends AppCompatActivity {
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        // These static references are replaced each time the activity is created.
        ViewControl.tv_scanner_remind_text = (TextView) findViewById(R.id.tv_scanner_remind_text);
        ViewControl.bt_scanner_switch = (Button) findViewById(R.id.bt_scanner_switch);

        ViewControl.tv_scanner_remind_text.setText(R.string.text_qr_code_detecting);

    }


}
