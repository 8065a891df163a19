/*
 * Shows a localised screen that returns to MainActivity either when its button is pressed or when
 * an ALERT_INTENT broadcast arrives. onResume registers alarmReceiver, sets the texts and the
 * listener through findViews, and starts AlarmData.CompleteAddMemberCDTimer. onStop unregisters
 * the receiver. Both exits start MainActivity and finish this activity.
 */
package com.selnetix.chiefpos_trk.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.GlobalUtils.AlarmData;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.R;

/*
 * activity_complete_add_member.xml
 *      */
public class CompleteAddMemberActivity extends AppCompatActivity {

    /**
     * onCreate。
     * @param savedInstanceState 保留最新狀態
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_add_member);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered on every resume and removed in onStop, so only broadcasts
        // arriving while the screen is active lead back to MainActivity.
        BroadcastMSG.registerAppReceiver(this, alarmReceiver, new IntentFilter("ALERT_INTENT"));

        // findViews runs on every resume, not in onCreate, so the texts and the listener are set
        // again each time the screen returns.
        findViews(this);

        // A new timer is created on each resume with 2000L and 1000L, so returning to the screen
        // starts another one.
        new AlarmData.CompleteAddMemberCDTimer(this, 2000L, 1000L).start();
    }

    @Override
    public void onStop() {
        super.onStop();

        if(alarmReceiver != null)
            unregisterReceiver(alarmReceiver);
    }

    /**
    <<findViews>>。
     * 利用在activity_complete_add_member.xml的id來完成自訂文字
     * @param context    通關於訪問應用程序的特定資源，這是一個abstract class實現的類，透過getApplicationContext()方法可以獲得。
     * */
    private void findViews(Context context) {
        Button btn_need_complete = (Button) findViewById(R.id.bt_complete_add_member_back);

        TextView page_add_member = (TextView) findViewById(R.id.page_add_member);
        TextView  text_complete = (TextView) findViewById(R.id.text_complete);
        TextView complete_add_member_msg_2 = (TextView) findViewById(R.id.complete_add_member_msg_2);

        btn_need_complete.setOnClickListener(new MyOnClickListener(context));

        // SwitchLanguage returns a string resource id, which setText(int) resolves.
        btn_need_complete.setText(SwitchLanguage.SwitchLanguage(this, "string", "text_login_1"));
        page_add_member.setText(SwitchLanguage.SwitchLanguage(this, "string", "page_add_member"));
        text_complete.setText(SwitchLanguage.SwitchLanguage(this, "string", "text_complete"));
        complete_add_member_msg_2.setText(SwitchLanguage.SwitchLanguage(this, "string", "complete_add_member_msg_2"));

    }

    /**
     * MyOnClickListener。
     * 當onClick click 時
     * */
    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        /**
         * onClick。
         * @param view view type
         * */
        @Override
        public void onClick(View view) {
            // Only the back button's id is acted on. Any other view passed to this listener is
            // ignored.
            if (view.getId() == R.id.bt_complete_add_member_back) {
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     <<alarmReceiver>>。
     * 等待回傳的訊息
     * */
    public BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        /**
         * onReceive。
         * @param intent 廣播回傳的訊息
         * */
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The intent's contents are not read: any ALERT_INTENT broadcast opens MainActivity
            // and finishes this screen, the same as the button.
            Intent intent1 = new Intent(context, MainActivity.class);
            startActivity(intent1);
            finish();
        }
    };
}
