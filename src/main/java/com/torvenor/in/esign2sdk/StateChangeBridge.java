/*
 * Forwards two page events from JavaScript, a cancel message and a linked status with an input
 * name, to the one callback stored by setListener. Both methods read that field, so it must be set
 * before the page calls either.
 */
package com.torvenor.in.esign2sdk;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class StateChangeBridge {

    public interface StateChangeCallback {
        void setCancelMessage(String msg);

        void onAadhaarStatus(String linked, String inputName);
    }

    StateChangeCallback listener;

    public StateChangeBridge(Context context){
    }

    public void setListener(StateChangeCallback listener){
        this.listener = listener;
    }

    @JavascriptInterface
    public void setCancelMessage(String msg){
        listener.setCancelMessage(msg);
    }

    @JavascriptInterface
    public void onAadhaarStatus(String linked, String inputName){
        listener.onAadhaarStatus(linked, inputName);
    }
}
