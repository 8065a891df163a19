/*
 * Lifecycle order drives this page. onCreateView inflates the layout and finds the three views.
 * onViewCreated runs next: it sets the shared page header and then copies the item's fields into
 * those views. onResume and onDestroyView raise and lower the shared detail flag. The context and
 * activity are fetched lazily and cleared in onDestroy, so each callback that needs them fetches
 * them again when they are null.
 */
package com.selnetix.chiefpos_trk.PageFragmentNews;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.R;

/**
 * 最新消息細部資訊 (文字)：
 * 顯示 Bundle "NewsItemBundle" 裡 NewsItem 的標題 (T556203，同列表 NewsListAdapter)、內容 (T556204) 與圖片 (T556205)。
 * 顯示期間 ViewControl.isInNewsDetail 為 true，返回鍵回到最新消息。
 */
public class NewsDetailTextFragment extends BaseFragment {
    /**
     * View references set in onCreateView and cleared in onDestroy, so they are usable only while
     * the view exists.
     */
    public TextView tv_news_detail_subject;
    public TextView tv_news_detail_content;
    public ImageView iv_news_detail_image;
    public Context mContext;
    public Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_detail_text, null);

        tv_news_detail_subject = (TextView) view.findViewById(R.id.tv_news_detail_subject);
        tv_news_detail_content = (TextView) view.findViewById(R.id.tv_news_detail_content);
        iv_news_detail_image = (ImageView) view.findViewById(R.id.iv_news_detail_image);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 離開細部資訊頁面
        ViewControl.isInNewsDetail = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because these are cleared here, onViewCreated and onResume test for null and fetch them
        // again instead of assuming they were set once.
        mContext = null;
        mActivity = null;
        tv_news_detail_subject = null;
        tv_news_detail_content = null;
        iv_news_detail_image = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume may run many times while the fragment lives; the null checks keep references
        // that are already held.
        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }
        // 進入細部資訊頁面
        ViewControl.isInNewsDetail = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onViewCreated runs before onResume, so these first fetches are what the header lookup
        // below relies on.
        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }

        // SwitchLanguage gives the id of the string resource named page_news, so the title follows
        // the chosen language. The shared page-name label is then hidden and the small logo is
        // shown in its place.
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mActivity, "string", "page_news")));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        // With no arguments, or no NewsItem under NewsItemBundle, the fields stay blank. The
        // header changes above have already been applied either way.
        if( getArguments() == null ){
            return;
        }
        NewsItem newsItem = (NewsItem) getArguments().getSerializable("NewsItemBundle");
        if( newsItem == null ){
            return;
        }

        tv_news_detail_subject.setText(newsItem.getT556203());
        tv_news_detail_content.setText(newsItem.getT556204());

        String imageUrl = newsItem.getT556205();
        //--- 預設值 ---
        if (imageUrl == null || imageUrl.equals("")) {
            // A null or empty address is replaced, so Glide is always handed a non-empty string to
            // load.
            imageUrl = "http://";
        }
        //--- 圖片 ---
        Glide.with(mContext).load(imageUrl).into(iv_news_detail_image);
    }
}
