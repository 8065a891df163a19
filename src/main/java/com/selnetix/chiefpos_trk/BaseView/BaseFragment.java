/*
 * Swaps the fragment shown in R.id.frame_fragment_contain through the host activity's support
 * FragmentManager. The three public change methods differ only in the tag and back stack name they
 * pass to replaceFragment, which attaches the arguments, replaces the container's content and adds
 * the change to the back stack in a single commit. When the fragment is already added, it is shown
 * instead and nothing is replaced.
 */
package com.selnetix.chiefpos_trk.BaseView;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.selnetix.chiefpos_trk.R;

/**
 * Base of every page fragment. The three change methods put the given fragment into
 * frame_fragment_contain of the host activity, the same way MainActivity.changeFragment does.
 */
public class BaseFragment extends Fragment {

    /**
     * Replace fragment
     *
     * @param nfragment
     * @param args
     */
    public void changeFragment(Fragment nfragment, Bundle args) {
        // Both the tag and the back stack name are null, so the entry can be popped with Back but
        // cannot be found by name.
        replaceFragment(nfragment, args, null, null);
    }

    /**
     * Same as changeFragment, with the fragment tagged so findFragmentByTag can find it.
     */
    public void changeFragmentWithTag(Fragment nfragment, Bundle args, String tag) {
        replaceFragment(nfragment, args, tag, null);
    }

    /**
     * Same as changeFragment, with the back stack entry named by name, or by the fragment's class
     * name when name is empty.
     */
    public void changeFragmentWithClassName(Fragment nfragment, Bundle args, String name) {
        if (name == null || name.equals("")) {
            name = nfragment.getClass().getName();
        }
        replaceFragment(nfragment, args, null, name);
    }

    private void replaceFragment(Fragment nfragment, Bundle args, String tag, String name) {
        // getActivity is called without a check, so the fragment has to be attached when a change
        // method is called.
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();

        // Replacing with a fragment that is already added is not allowed, so an added one is only
        // shown.
        if (!nfragment.isAdded()) {
            try {
                // 放入argument
                if (args != null) {
                    // Arguments have to be set before the commit, because a fragment whose state
                    // is already saved rejects setArguments.
                    nfragment.setArguments(args);
                }
                trans.replace(R.id.frame_fragment_contain, nfragment, tag);
                // Each replace is put on the back stack, so Back undoes it and restores the
                // previous fragment.
                trans.addToBackStack(name);
                // Any failure inside the try is only printed, which means the screen simply stays
                // on the current fragment.
                trans.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            trans.show(nfragment);
        }
    }
}
