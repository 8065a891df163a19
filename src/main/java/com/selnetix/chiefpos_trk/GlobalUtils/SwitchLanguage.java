/*
 * Resolves an Android resource id for a language-specific variant of a resource name. It reads the
 * stored language from the SharedFunctions.mLanguage file, under that same name as the key, turns
 * it into a name prefix, and looks up the prefixed name with Resources.getIdentifier.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.content.Context;

public class SwitchLanguage {
    public static int SwitchLanguage(Context context,String identifier, String defaultResourceId){
        String language = SharePreferencesUtility.getLanguage(context,SharedFunctions.mLanguage);
        String resId = defaultResourceId;
        // For example, with "jpn" stored and "title" passed, resId becomes "jpn_title". Any value
        // not listed keeps the name "title" unchanged.
        switch (language){

            case "myan_zawgyi":
                resId = "myan_zawgyi_"+defaultResourceId;
                break;
            case "myan_uni":
                resId = "myan_uni_"+defaultResourceId;
                break;
            case "zht":
                resId = "zht_"+defaultResourceId;
                break;
            case "jpn":
                resId = "jpn_"+defaultResourceId;
                break;
            case "eng":
                resId = "eng_"+defaultResourceId;
                break;
        }

        // getIdentifier returns 0 when no resource of that name and type exists, so a missing
        // variant yields 0 and does not fall back to the default name.
        return context.getResources().getIdentifier(resId, identifier, context.getPackageName());

    }
}
