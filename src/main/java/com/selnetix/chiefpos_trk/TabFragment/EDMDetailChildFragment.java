/*
 * Shows one page picture of an EDMInfoItem and opens EDMZoomImageFragment when the picture is
 * tapped. EDMDetailFragment's pager adapter creates these pages through newInstance, which packs
 * the item, this page's URL and the full page list into the arguments. onCreateView unpacks them,
 * loads the URL with Glide and sends all three on under the same keys when the picture is tapped.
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

import java.util.ArrayList;

public class EDMDetailChildFragment extends BaseFragment {
    public static boolean isVisibleToUser = false;
    public Context mContext;
    public String url;

    /**
     * Reads the field at click time, so the zoom page gets whatever URL the fragment holds at that
     * moment.
     */
    private static String getUrl(EDMDetailChildFragment eDMDetailChildFragment) {
        return eDMDetailChildFragment.url;
    }

    /**
     * url1 is this page's picture, and arrayList1 is the item's whole page list, which the zoom
     * screen receives.
     */
    public static EDMDetailChildFragment newInstance(EDMInfoItem edmInfoItem, String url1, ArrayList<String> arrayList1) {
        EDMDetailChildFragment eDMDetailChildFragment = new EDMDetailChildFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("EdmItemBundle", edmInfoItem);
        bundle.putSerializable("EdmItemChooseArraylist", arrayList1);
        bundle.putString("EdmItemChooseUrl", url1);
        eDMDetailChildFragment.setArguments(bundle);
        return eDMDetailChildFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_edm_child, null);
        if (this.mContext == null) {
            this.mContext = getContext();
        }
        EDMInfoItem edmInfoItem = (EDMInfoItem) getArguments().getSerializable("EdmItemBundle");
        this.url = getArguments().getString("EdmItemChooseUrl");
        // Unchecked raw list, captured by the click handler below.
        ArrayList arrayList = (ArrayList) getArguments().getSerializable("EdmItemChooseArraylist");
        ImageView ivEdmChild = (ImageView) inflate.findViewById(R.id.iv_edm_child);
        Glide.with(mContext).load(url).into(ivEdmChild);
        ivEdmChild.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no page list, or an empty one, a tap does nothing and no zoom screen opens.
                if (arrayList != null && arrayList.size() > 0) {
                    Bundle bundle = new Bundle();
                    // The zoom screen receives the same three keys that newInstance used, with the
                    // current URL.
                    bundle.putString("EdmItemChooseUrl", getUrl(EDMDetailChildFragment.this));
                    bundle.putSerializable("EdmItemChooseArraylist", arrayList);
                    bundle.putSerializable("EdmItemBundle", edmInfoItem);
                    changeFragmentWithTag(new EDMZoomImageFragment(), bundle, "");
                }
            }
        });
        return inflate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.mContext = null;
        this.url = null;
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
