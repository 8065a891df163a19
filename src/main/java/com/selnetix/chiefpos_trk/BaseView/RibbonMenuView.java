/*
 * Sliding side menu inflated from menu_rbm into this layout. The inner menu view slides in from
 * the left on showMenu and out to the left on hideMenu. Both run 50 ms later on a Handler made on
 * the calling thread, so they must be called from a thread with a Looper, normally the UI thread.
 * Any touch on the menu hides it.
 */
package com.selnetix.chiefpos_trk.BaseView;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.selnetix.chiefpos_trk.R;

/**
 * <p> Ribbon Menu View Class
 * <p> 選單頁面.
 */

public class RibbonMenuView extends LinearLayout {

    public LinearLayout menu;

    public RibbonMenuView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        LayoutInflater.from(paramContext).inflate(R.layout.menu_rbm, this,
                true);
        this.menu = ((LinearLayout) findViewById(R.id.menu));
        // Returning false leaves the touch unconsumed, so the menu's items still receive it while
        // the menu starts to hide.
        this.menu.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View paramAnonymousView,
                                   MotionEvent paramAnonymousMotionEvent) {
                RibbonMenuView.this.justHideMenu();
                return false;
            }
        });
    }

    public void hideMenu() {
        if (this.menu != null) {
            // The visibility change and the slide-out animation both happen inside the delayed
            // task, so isMenuShowing still reports true for those 50 ms.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    RibbonMenuView.this.menu.setVisibility(View.GONE);
                    RibbonMenuView.this.menu.startAnimation(AnimationUtils
                            .loadAnimation(RibbonMenuView.this.getContext(),
                                    R.anim.rbm_out_to_left));
                }
            }, 50L);
        }
    }

    public void justHideMenu() {
        if (this.menu == null)
            return;
        // Only GONE counts as hidden here, so an INVISIBLE menu is still sent through hideMenu.
        if (this.menu.getVisibility() != View.GONE)
            hideMenu();
    }

    public void showMenu() {
        if (this.menu != null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    RibbonMenuView.this.menu.setVisibility(View.VISIBLE);
                    RibbonMenuView.this.menu.startAnimation(AnimationUtils
                            .loadAnimation(RibbonMenuView.this.getContext(),
                                    R.anim.rbm_in_from_left));
                }
            }, 50L);
        }
    }

    public boolean isMenuShowing() {
        if ((this.menu != null) && (this.menu.getVisibility() == View.VISIBLE))
            return true;
        return false;
    }

    public void toggleMenu() {
        if (this.menu != null) {
            // Any state other than GONE, including INVISIBLE, is treated as open and toggles to
            // hidden.
            if (this.menu.getVisibility() == View.GONE) {
                showMenu();
            } else {
                hideMenu();
            }
        }
    }
}
