/*
 * Passes a page's request to open a URL, with its window target string, from JavaScript straight
 * to the callback stored by setListener. That callback must be set before the page calls.
 */
package com.torvenor.in.esign2sdk;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class RedirectionBridge {

    public interface RedirectionCallback {
        void onOpenUrl(String url, String window);
    }

    RedirectionCallback listener;

    public RedirectionBridge(Context context){
    }

    public void setListener(RedirectionCallback listener){
        this.listener = listener;
    }

    @JavascriptInterface
    public void onOpenUrl(String url, String window){
        listener.onOpenUrl(url, window);
    }
}
