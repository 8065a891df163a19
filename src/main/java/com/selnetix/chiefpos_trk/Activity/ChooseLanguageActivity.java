/*
 * Records the chosen display language and continues to FlashPictureActivity. onCreate stores "zht"
 * under SharedFunctions.mLanguage and reads the setting back. If it is "eng", "jpn" or "zht", it
 * starts FlashPictureActivity and finishes. The buttons are still set up afterwards, because
 * finish does not end onCreate early. Each button saves its code through the shared
 * MyOnClickListener and then moves on the same way.
 */
package com.selnetix.chiefpos_trk.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.R;

/*
 * activity_choose_language.xml
 *      */
public class ChooseLanguageActivity extends AppCompatActivity {

    // Language buttons
    public Button btn_language_english;
    public Button btn_language_zht;
    public Button btn_language_jpn;

    /**
     * Holds "eng", "jpn" or "zht"; it falls back to "zht" when the stored value is none of them.
     */
    public String languageCode;

    /**
     * onCreate。
     * @param savedInstanceState 保留最新狀態
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_language);

        SharePreferencesUtility.setLanguage(this, SharedFunctions.mLanguage, "zht");
        languageCode =  SharePreferencesUtility.getLanguage(this, SharedFunctions.mLanguage);

        // With a known code the picker is skipped by going to FlashPictureActivity; finish takes
        // effect only after onCreate returns.
        if (languageCode.equals("eng") || languageCode.equals("jpn") || languageCode.equals("zht") ) {
            startActivity(new Intent(this, FlashPictureActivity.class));
            finish();
        } else
            languageCode="zht";

        btn_language_english = (Button) findViewById(R.id.btn_language_eng);
        btn_language_zht = (Button) findViewById(R.id.btn_language_zht);
        btn_language_jpn = (Button) findViewById(R.id.btn_language_jpn);

        // The labels are fixed literals, each written in its own language, so they read the same
        // whatever language is active.
        String btn_eng = "English";
        String btn_zht = "中文";
        String btn_jpn = "日本語";

        btn_language_english.setText(btn_eng);
        btn_language_jpn.setText(btn_jpn);
        btn_language_zht.setText(btn_zht);

        MyOnClickListener onClickListener = new MyOnClickListener(this);

        btn_language_english.setOnClickListener(onClickListener);
        btn_language_jpn.setOnClickListener(onClickListener);
        btn_language_zht.setOnClickListener(onClickListener);
    }
    
    /**
    <<MyOnClickListener>>。
     * 於button-onClick
     * */
    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        /**
         * onClick。
         * @param v view type
         * */
        @Override
        public void onClick(View v) {
            // An unknown view id leaves languageCode unchanged, so the previous value is saved.
            switch (v.getId()) {
                case R.id.btn_language_eng:
                    languageCode = "eng";
                    break;
                case R.id.btn_language_jpn:
                    languageCode = "jpn";
                    break;
                case R.id.btn_language_zht:
                    languageCode = "zht";
                    break;
            }
            SharePreferencesUtility.setLanguage(context, SharedFunctions.mLanguage, languageCode);
            Intent intent = new Intent(context, FlashPictureActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
