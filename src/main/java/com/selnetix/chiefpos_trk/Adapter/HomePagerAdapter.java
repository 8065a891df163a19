/*
 * Builds one full-size ImageView page per entry of imageList for a ViewPager, loading each image
 * with Glide. imageList and linkList are parallel: the page at position n opens linkList entry n
 * when tapped. openLink scrolls the ScrollView to the top, records an analytics visit event, loads
 * the link in the shared WebView and makes it visible, and then installs a touch listener that
 * swallows every touch so the ScrollView no longer scrolls.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.bumptech.glide.Glide;
import com.selnetix.chiefpos_trk.GlobalUtils.GAUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;

import java.util.ArrayList;

/**
 * <pre>
 *     module     : 首頁輪播圖 (AppData.app05，每筆 "圖片網址,連結網址")。
 * </pre>
 * One page per image. Tapping a page opens its link in the home WebView and locks the home
 * ScrollView, as a tap on a home news row does; a null link list or an empty link does nothing.
 */
public class HomePagerAdapter extends PagerAdapter {

    public Context mContext;
    public WebView webView;
    public ScrollView scrollView;
    public ArrayList<String> imageList;
    public ArrayList<String> linkList;

    public HomePagerAdapter(Context context, WebView webView, ScrollView scrollView,
                            ArrayList<String> imageList, ArrayList<String> linkList) {
        this.mContext = context;
        this.webView = webView;
        this.scrollView = scrollView;
        this.imageList = imageList;
        this.linkList = linkList;
    }

    @Override
    public int getCount() {
        // The page count comes from imageList alone, so linkList is expected to have at least as
        // many entries.
        return imageList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so a page belongs to a key
        // only when the two are the same object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        String imageUrl = imageList.get(position);
        //--- 預設值 ---
        if (imageUrl == null || imageUrl.equals("")) {
            imageUrl = "http://";
        }
        //--- 圖片 ---
        Glide.with(mContext).load(imageUrl).into(imageView);

        // position is final so the listener keeps the page's own index; every tap on this page
        // opens the same link entry.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink(position);
            }
        });

        // The page has to be added to the container before it is returned, because the ViewPager
        // shows only views that the adapter has added.
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the ImageView returned by instantiateItem, so this removes exactly that page.
        container.removeView((View) object);
    }

    //依照位置開啟連結
    private void openLink(int position) {
        if (linkList == null) {
            return;
        }
        String fullPathURL = linkList.get(position);
        if (fullPathURL == null || fullPathURL.equals("")) {
            return;
        }

        if (scrollView != null) {
            // The page is scrolled back to the top before the WebView is shown, so the WebView
            // appears from the top of the layout.
            scrollView.smoothScrollTo(0, 0);
        }

        //開啟
        GAUtils.sendGAEvent(mContext, StringParser.MerchantIndexToGAString(mContext) + "_visit");
        // The analytics event is sent before the URL starts loading, so a visit is counted even
        // when loading fails.
        webView.loadUrl(fullPathURL);
        webView.setVisibility(View.VISIBLE);

        //鎖屏
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }
}
