/*
 * Relays a fingerprint-capture request from page JavaScript to the callback stored by setListener,
 * passing all six strings unchanged. The callback must be set before the page calls in.
 */
package com.torvenor.in.esign2sdk;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class FingerprintBridge {

    public interface FingerprintCallback {
        void startFingerprintCapture(String txnId, String id, String msg, String obj, String requestType, String seedDocumentId);
    }

    FingerprintCallback listener;

    public FingerprintBridge(Context context){
    }

    public void setListener(FingerprintCallback listener){
        this.listener = listener;
    }

    @JavascriptInterface
    public void startFingerprintCapture(String txnId, String id, String msg, String obj, String requestType, String seedDocumentId){
        listener.startFingerprintCapture(txnId, id, msg, obj, requestType, seedDocumentId);
    }
}
