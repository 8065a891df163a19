/*
 * Shows three kinds of one-button alert dialog. One is built from a custom layout with a title and
 * message; another is a standard non-cancelable dialog that just closes; the third is
 * non-cancelable and its button also clears member data and returns to MainActivity. Each method
 * builds, wires and shows its dialog in one call and returns at once, and the button handlers run
 * later on a click.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Activity.MainActivity;
import com.selnetix.chiefpos_trk.R;

public class AlertDialogUtils {


    // AlertDialogCustomView have title --------------------------------------------------
    public static void alertDialogCustomView_haveTitle( final Context context, String title_Text, String msg_Text ){


        // The custom layout supplies its own title, message and button views, so the TextView
        // wired below acts as the only button; no setCancelable call is made, so the back key can
        // still close this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder( context );
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( context.LAYOUT_INFLATER_SERVICE);
        View CVlayout = inflater.inflate(R.layout.item_alertdialog_customvitw_havetitle, null);
        builder.setView( CVlayout );

        TextView tv_alertdialog_customview_pos_btn = ( TextView ) CVlayout.findViewById( R.id.tv_alertdialog_customview_havetitle_pos_btn );
        TextView tv_alertdialog_customview_msg1 = (TextView) CVlayout.findViewById( R.id.tv_alertdialog_customview_havetitle_msg1 );
        TextView tv_alertdialog_customview_title = (TextView) CVlayout.findViewById( R.id.tv_alertdialog_customview_havetitle_title );

        tv_alertdialog_customview_title.setText( title_Text );

        tv_alertdialog_customview_msg1.setText( msg_Text );


        // The dialog is created before the listener is attached because the click handler needs
        // this final reference to dismiss it.
        final AlertDialog dialog = builder.create();

        tv_alertdialog_customview_pos_btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // dialog 消失 --------------------------------------------------
                dialog.dismiss();

            }
        } );

        dialog.show();


    }








    // AlertDialogNotCustomView --------------------------------------------------
    public static void alertDialogNotCustomView( final Context context, String title, String msg, String pos_btn_name ){
        new AlertDialog.Builder( context )
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(pos_btn_name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // dialog 消失 --------------------------------------------------
                        dialog.dismiss();

                    }
                })
                .show();
    }



    // AlertDialogNotCustomView For Response 14 --------------------------------------------------
    public static void alertDialogNotCustomViewForResponse14( final Context context, String title, String msg, String pos_btn_name, final Activity sourceActivity ){
        // context launches MainActivity, while sourceActivity is the one that gets finished; both
        // may be the same activity.
        new AlertDialog.Builder( context )
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(pos_btn_name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        // dialog 消失 --------------------------------------------------
                        dialog.dismiss();


                        // reset member data --------------------------------------------------
                        MemberInfoData.clearData( context );

                        // intentToMainActivity --------------------------------------------------
                        Intent intent = new Intent();
                        intent.setClass(context, MainActivity.class);
                        context.startActivity(intent);
                        // Finishing sourceActivity after starting MainActivity removes it from the
                        // back stack so back does not return to it, and the dialog was already
                        // dismissed so it does not outlive that activity.
                        sourceActivity.finish();

                    }
                })
                .show();
    }

}
