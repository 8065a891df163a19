/*
 * Shows one picture from an EDMInfoItem and opens EDMDetailFragment for that item when the picture
 * is tapped. newInstance stores the item in the arguments under "EdmItemBundle", and onCreateView
 * reads it back from there. Glide loads the picture, and the click handler hands the same item on
 * through readItem.
 */
package com.selnetix.chiefpos_trk.TabFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.InfoItem.EDMInfoItem;
import com.selnetix.chiefpos_trk.R;

public class EDMChildFragment extends BaseFragment {
    /**
     * Static, so every instance writes the same flag; it keeps the value from the most recent
     * setUserVisibleHint call on any of them.
     */
    public static boolean isVisibleToUser = false;
    public EDMInfoItem edmInfoItem;
    public Context mContext;
    public String url;

    /**
     * Reads the field when it is called, so a click after onDestroy would pass null.
     */
    private static EDMInfoItem getEdmInfoItem(EDMChildFragment eDMChildFragment) {
        return eDMChildFragment.edmInfoItem;
    }

    /**
     * Use this factory, because onCreateView reads the item from the arguments it sets and would
     * fail on a fragment without them.
     */
    public static EDMChildFragment newInstance(EDMInfoItem edmInfoItem2) {
        EDMChildFragment eDMChildFragment = new EDMChildFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("EdmItemBundle", edmInfoItem2);
        eDMChildFragment.setArguments(bundle);
        return eDMChildFragment;
    }


    /**
     * Sends the item under "EdmItemBundle", the key that EDMDetailFragment reads its item from.
     */
    private void readItem(EDMInfoItem edmInfoItem2) {
        EDMDetailFragment eDMDetailFragment = new EDMDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("EdmItemBundle", edmInfoItem2);
        changeFragmentWithClassName(eDMDetailFragment, bundle, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_edm_child, null);
        if (this.mContext == null) {
            this.mContext = getContext();
        }
        this.edmInfoItem = (EDMInfoItem) getArguments().getSerializable("EdmItemBundle");

        this.url = edmInfoItem.getT555301();//GetPic
        ImageView ivEdmChild = (ImageView) inflate.findViewById(R.id.iv_edm_child);
        // Glide fetches the picture off the main thread and places it in the view once it arrives.
        Glide.with(getActivity()).load(url).into(ivEdmChild);
        ivEdmChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readItem(EDMChildFragment.getEdmInfoItem(EDMChildFragment.this));
            }
        });
        return inflate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.url = null;
        this.mContext = null;
        this.edmInfoItem = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mContext == null) {
            this.mContext = getContext();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser2) {
        super.setUserVisibleHint(isVisibleToUser2);
        isVisibleToUser = isVisibleToUser2;
    }
}
