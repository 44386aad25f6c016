/*
 * Static helpers that pass a message unchanged to Android's Log at error, warning, debug or info
 * level, each under the same fixed tag.
 */
package com.dalnotix.arviewer.logging;

import android.util.Log;

public class DebugLog {

    //TAG for LogCat so you can filter just this app.
    private static final String LOGTAG = "SampleClientARViewer";

    public final static void LOGE(String nMessage)
    {
        Log.e(LOGTAG, nMessage);
    }


    public final static void LOGW(String nMessage)
    {
        Log.w(LOGTAG, nMessage);
    }


    public final static void LOGD(String nMessage)
    {
        Log.d(LOGTAG, nMessage);
    }


    public final static void LOGI(String nMessage)
    {
        Log.i(LOGTAG, nMessage);
    }

}
