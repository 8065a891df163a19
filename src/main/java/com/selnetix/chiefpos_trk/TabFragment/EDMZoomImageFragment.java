/*
 * Shows one chosen EDM image full-size with pinch zoom from PhotoViewAttacher, above a single row
 * of thumbnails. The image URL, the thumbnail source list and the item all come from the
 * fragment's arguments. Tapping a thumbnail loads its URL into the large view. It also highlights
 * that thumbnail and resets the one stored in lastView.
 */
package com.selnetix.chiefpos_trk.TabFragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.bumptech.glide.Glide;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.InfoItem.EDMInfoItem;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class EDMZoomImageFragment extends BaseFragment {

    public Context mContext;
    public PhotoViewAttacher mAttacher;
    /**
     * Thumbnail container tapped last, so the next tap can remove its highlight.
     */
    public View lastView;
    public static boolean isVisibleToUser = false;
    /**
     * Static, so it holds the item of the most recently created instance until onDestroy clears
     * it.
     */
    public static EDMInfoItem edmInfoItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edm_zoom_image, null);
        if (mContext == null)
            mContext = getContext();
        // getArguments() must hold these three keys; the list is required, since its size drives
        // the loop below.
        String edmItemChooseUrl = getArguments().getString("EdmItemChooseUrl");
        ArrayList<String> edmItemArrayList = (ArrayList<String>) getArguments().getSerializable("EdmItemChooseArraylist");
        edmInfoItem = (EDMInfoItem) getArguments().getSerializable("EdmItemBundle");
        final ImageView imageView = (ImageView) view.findViewById(R.id.iv_edm_zoom_image);
        Glide.with(mContext).load(edmItemChooseUrl).into(imageView);
        // The attacher wraps the same ImageView that later taps reload, so zoom stays on the
        // current image.
        mAttacher = new PhotoViewAttacher(imageView);
        TableLayout tableLayout = (TableLayout) view.findViewById(R.id.tl_edm_zoom_image);
        TableRow tableRow = new TableRow(mContext);
        tableRow.setLayoutParams(new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        for (int i = 0; i < edmItemArrayList.size(); i++) {
            // Each entry is passed through StringParser.getSubstringEDMPageString with false, and
            // the resulting URL serves both the thumbnail and its tap.
            final String url = StringParser.getSubstringEDMPageString(edmItemArrayList.get(i), false);
            // Each thumbnail takes a ninth of the screen width at a 4:5 aspect: on a 1080 px wide
            // screen, 120 px wide and (int)(120 * 1.25) = 150 px high.
            int divideWidthPx = displayMetrics.widthPixels / 9;
            int divideHeightPx = (int) (divideWidthPx * 1.250);
            LinearLayout linearLayout = new LinearLayout(mContext);
            linearLayout.setLayoutParams(new TableRow.LayoutParams(divideWidthPx, divideHeightPx));
            linearLayout.setPadding(5, 5, 5, 5);
            linearLayout.setGravity(Gravity.CENTER);
            // Containers are made focusable so the tap handler's isFocusable check passes and the
            // highlight is applied.
            linearLayout.setFocusable(true);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Glide.with(mContext).load(url).into(imageView);
                    // Asks the attacher to recompute its scaling after the image view's content is
                    // replaced.
                    mAttacher.update();
                    if (lastView != null){
                        lastView.setBackgroundColor(Color.TRANSPARENT);
                        lastView.setPadding(5, 5, 5, 5);
                    }
                    lastView = view;
                    if (view.isFocusable()){
                        // The selected container gets a red background and 15 px padding, so the
                        // thumbnail shrinks and the red shows as a frame.
                        view.setBackgroundColor(Color.parseColor("#AC0000"));
                        view.setPadding(15, 15, 15, 15);
                    }
                }
            });
            ImageView thumbnail = new ImageView(mContext);
            thumbnail.setLayoutParams(new LinearLayout.LayoutParams(divideWidthPx, divideHeightPx));
            thumbnail.setPadding(10, 5, 10, 5);
            Glide.with(mContext).load(url).into(thumbnail);
            linearLayout.addView(thumbnail);
            tableRow.addView(linearLayout);
        }
        // All thumbnails go into one TableRow, so they form a single horizontal line.
        tableLayout.addView(tableRow);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isVisibleToUser = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mAttacher = null;
        lastView = null;
        edmInfoItem = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisibleToUser = true;
    }

}
