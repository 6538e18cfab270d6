/*
 * Runs a signing flow inside a WebView and hands its outcome back to the launching activity as a
 * result Intent. onCreate reads the launch extras and builds the gateway URL with a random
 * transaction id and query parameters. It then registers this activity and up to three bridge
 * objects as JavaScript interfaces, so page scripts drive the rest. Those scripts report aadhaar
 * status, open URLs in an overlay WebView and start an external fingerprint capture whose signed
 * response is passed back to the page. The flow ends when a script calls sendEvent or
 * sendFailureEvent. While SMS permissions are held, incoming messages and the inbox are scanned
 * for codes and virtual IDs, which injected script types into the page.
 */
package com.torvenor.in.esign2sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.AuthMethod;
import util.DeviceUtils;
import util.Environment;
import util.LoginMode;

import org.json.JSONException;
import org.json.JSONObject;

public class TorvenorEsignActivity extends AppCompatActivity implements FingerprintBridge.FingerprintCallback, StateChangeBridge.StateChangeCallback, RedirectionBridge.RedirectionCallback, VirtualIdDialog.VirtualIdListener {

    /**
     * dialogTitle and idKey are passed to VirtualIdDialog; resolveVirtualId switches both to the
     * aadhaar wording when it falls back to aadhaarId, and nothing switches them back.
     */
    String dialogTitle = "Your Virtual ID";
    String idKey = "virtualId";
    String defaultInputName = "virtualId";
    String cdacInputName = "VirtualNumber";

    String baseUrl;
    String emailId;
    String logo;
    String mode;
    String env;
    String documentId;
    String authMode;
    String txnId;
    String requestType;
    String seedDocumentId;
    String aadhaarId;
    /**
     * Filled from SMS (inbox search or the live receiver), so it takes priority over the
     * VIRTUAL_ID extra held in virtualIdParam.
     */
    String virtualId;
    String tokenId;
    String virtualIdParam;
    /**
     * Opaque string handed in by startFingerprintCapture and echoed back unchanged in the
     * completion JSON.
     */
    String obj;


    /**
     * Caller-supplied query parameters merged into the gateway URL; keys starting with dg_ lose
     * that prefix.
     */
    HashMap<String,String> additionalParams;

    /**
     * Last URL reported by onPageFinished; the OTP, virtual ID and SMS handlers branch on its
     * prefix, so it is null until the first page finishes.
     */
    String currentUrl;
    /**
     * Set by page script through setCancelMessage; until then every cancel path returns a null
     * MESSAGE extra.
     */
    String cancelMessage;


    /**
     * Compile-time constant, which lets onActivityResult use it as a switch case label.
     */
    private final int requestCode = 100;

    WebView webView;
    RelativeLayout loadLayout;

    FingerprintBridge fingerprintBridge;
    StateChangeBridge stateBridge;
    RedirectionBridge redirectionBridge;

    /**
     * Implicit Intent action for the external fingerprint capture app; if no installed app handles
     * it, startFingerprintCapture cancels the flow.
     */
    String fingerprintAction = "com.nsdl.egov.esign.rdservice.fp.CAPTURE";

    BroadcastReceiver smsReceiver;
    /**
     * Both permissions are needed: READ_SMS for the inbox search, RECEIVE_SMS for the receiver
     * registered in onResume.
     */
    String[] smsPermissions = new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS};
    String[] phonePermissions = new String[]{Manifest.permission.READ_PHONE_STATE};


    TextView closeButton;
    WebView overlayWebView;
    RelativeLayout overlayLayout;
    /**
     * Tracks the overlay WebView so the back key and the SMS receiver know whether to hide it
     * before acting.
     */
    boolean overlayVisible = false;

    /**
     * Guard against stacking ID prompts; set when a prompt or dialog opens and cleared by the
     * dialog callbacks or the Deny button.
     */
    boolean dialogShown = false;
    /**
     * Reported by page script through onAadhaarStatus; it gates both the aadhaarId fallback and
     * the SMS consent prompt.
     */
    boolean aadhaarLinked = false;

    boolean smsAccessDenied = false;

    /**
     * True only when every entry in smsPermissions is granted; one missing permission disables
     * both SMS features.
     */
    public boolean hasSmsPermissions(){
        for (String perm : smsPermissions){
            if (ContextCompat.checkSelfPermission(this,perm) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Both extras are always set, so the caller gets DOCUMENT_ID even when MESSAGE is null.
     */
    private void finishWithResult(int resultCode, String msg){
        Intent intent = new Intent();
        intent.putExtra("DOCUMENT_ID", documentId);
        intent.putExtra("MESSAGE", msg);
        setResult(resultCode,intent);
        finish();
    }

    /**
     * Reports a finished fingerprint capture to the page by calling its androidEsignComplete
     * function with a JSON object. requestType must already be set by startFingerprintCapture,
     * otherwise equals throws.
     */
    public void notifyEsignComplete(String msg){
        JSONObject obj = new JSONObject();

        try {
            // In seed mode the page gets the seedDocumentId captured earlier instead of the launch
            // documentId, and seeding is true; for example requestType "seed" yields
            // {"documentId":seedDocumentId,...,"seeding":true,"method":"FP"}.
            if(requestType.equals("seed")){
                obj.put("documentId",seedDocumentId);
            }
            else{
                obj.put("documentId", documentId);
            }

            obj.put("msg", msg);
            obj.put("identifier", this.emailId);
            obj.put("obj", this.obj);
            obj.put("txnId",this.txnId);
            if(requestType.equals("seed")){
                obj.put("seeding", true);
            }
            else{
                obj.put("seeding", false);
            }
            obj.put("method", "FP");
        } catch (JSONException e) {
        }
        // A JSONException is swallowed, so the page may receive only the keys put before the
        // failure.
        String json = obj.toString();
        webView.evaluateJavascript("javascript: androidEsignComplete("+json+")",null);
    }

    public void onSignedResponse(String msg){
        notifyEsignComplete(msg);
    }


    /**
     * Picks the ID to prefill in this priority order: an ID already found in SMS, then the
     * VIRTUAL_ID extra, then aadhaarId but only once the page has reported it linked. An empty
     * string means nothing is known yet.
     */
    public String resolveVirtualId(){
        if(virtualId != null && !"".equals(virtualId)){
            return virtualId;
        }
        else if(virtualIdParam != null && !"".equals(virtualIdParam)){
            return virtualIdParam;
        }
        else if(aadhaarId != null && !"".equals(aadhaarId) && aadhaarLinked){
            // Side effect: the dialog shown next is labelled for an aadhaar ID instead of a
            // virtual ID.
            this.idKey = "aadhaarId";
            this.dialogTitle = "Your Aadhaar ID";
            return aadhaarId;
        }
        else{
            return "";
        }
    }

    /**
     * Builds "<baseUrl>/#/<route>/<documentId>/<txnId>/<identifier>?k=v&..." from the launch
     * values. For example, documentId "DOC1", a txnId of "0.37" and identifier "a b@c" give
     * ".../#/gateway/login/DOC1/0.37/a%20b@c?..." because Uri.encode keeps "@" unescaped.
     */
    public String buildGatewayUrl(String baseUrl, String documentId, String identifier,  String logo, String mode, String tokenId, Map<String,String> additionalParams){
        // Math.random yields a decimal string in [0,1), e.g. "0.4821..."; it is stored on the
        // field so sendEvent can report it later.
        this.txnId = String.valueOf(Math.random());
        HashMap<String,String> params = new HashMap<>();
        StringBuilder url = new StringBuilder(baseUrl);

        // A documentId such as "ENA123AP" uses the mandate route only when no token is supplied;
        // with a token it goes to the login route.
        if(documentId.startsWith("ENA") && documentId.endsWith("AP") && tokenId == null)
            url.append("/#/enach-mandate-direct");
        else
            url.append("/#/gateway/login");

        url.append("/"+documentId)
                .append("/"+txnId)
                .append("/"+Uri.encode(identifier, "@"));

        // Values are percent-encoded one by one, while keys are appended as given.
        if(logo != null && !"".equals(logo))params.put("logo",Uri.encode(logo));


        if(mode.equals(AuthMethod.FP.toString())){
            params.put("method","biometric");
        }


        if(tokenId != null && !"".equals(tokenId)){
            params.put("token_id",Uri.encode(tokenId));
        }

        // Reads this.authMode rather than a parameter, so readIntentExtras must run first; a
        // missing AUTH_MODE extra makes this throw.
        if(this.authMode.equals(LoginMode.IMEI.toString())){
            params.put("IMEILogin","true");
        }

        String androidSdkVersion = DeviceUtils.getSdkVersion(this);
        params.put("android_sdk_version", androidSdkVersion);

        // These entries are put after the fixed ones, so a caller key such as "method", or
        // "dg_method" once stripped, overwrites the built-in value.
        if(additionalParams != null && additionalParams.size() > 0){
            for (Map.Entry<String,String> p : additionalParams.entrySet()){
                String key = p.getKey();
                if(key.startsWith("dg_")){ //dg_ prefixed keys are passed without the prefix
                    key = key.substring(3);
                    params.put(key, Uri.encode(p.getValue()));
                }
                else{
                    params.put(p.getKey(),Uri.encode(p.getValue()));
                }
            }
        }

        // Put last, so it replaces any redirect_url the caller supplied.
        params.put("redirect_url" ,"https://torvenor-redirect.in");


        // Writes "?" before the first pair and "&" before each later one. HashMap iteration order
        // is unspecified, so the parameter order in the URL can vary.
        boolean firstparam = false;
        for(Map.Entry<String,String> e: params.entrySet()){
            if(!firstparam){
                firstparam = true;
                url.append("?");
            }
            else{
                url.append("&");
            }
            url.append(e.getKey())
                    .append("=")
                    .append(e.getValue());
        }
        return url.toString();
    }

    public void hideOverlay(){
        overlayWebView.setVisibility(View.GONE);
        overlayLayout.setVisibility(View.GONE);
        overlayVisible = false;
    }

    /**
     * Used by sendEvent to decide whether the status string can be parsed for extra fields.
     */
    private boolean isValidJson(String s) {
        try {
            new JSONObject(s);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Walks the SMS inbox newest first (the Telephony default sort is by date descending) and
     * returns the first 16-digit ID found in a matching message.
     */
    public String readVirtualIdFromSms(){
        ContentResolver cr = this.getContentResolver();
        String smsNumberColumns[]  = {Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.BODY, Telephony.Sms.THREAD_ID };
        // Only sender addresses ending in ADHAAR whose body contains "Virtual ID" are considered.
        // The ID pattern accepts "1234 5678 9012 3456" or "1234567890123456", with at most one
        // space between groups.
        String sortOrder = Telephony.Sms.DEFAULT_SORT_ORDER;
        Cursor c = cr.query(Telephony.Sms.Inbox.CONTENT_URI,smsNumberColumns
                ,null,null,sortOrder);
        int indAddress = c.getColumnIndex( Telephony.Sms.ADDRESS );
        int indBody= c.getColumnIndex( Telephony.Sms.BODY );
        // moveToNext on a fresh cursor moves to the first row, so an empty inbox goes straight to
        // the else branch.
        if(c.moveToNext()){
            do{
                String sender = c.getString(indAddress);
                String body = c.getString(indBody);
                Pattern pattenADHAAR= Pattern.compile(".*ADHAAR$");
                Matcher matcher;



                if(pattenADHAAR.matcher(sender).find()){
                    if(body.contains("Virtual ID")){
                        Pattern pattenVid = Pattern.compile("[0-9]{4} {0,1}[0-9]{4} {0,1}[0-9]{4} {0,1}[0-9]{4}");
                        matcher = pattenVid.matcher(body);
                        if(matcher.find()){
                            virtualId = matcher.group();
                            c.close();
                            return virtualId;
                        }
                    }
                }
            }while(c.moveToNext());
            // Reached after scanning every row without a match; the toast shows and "" is
            // returned, which showIdDialog still accepts.
            if(virtualId == null || "".equals(virtualId))
                Toast.makeText(this,"Virtual ID not found",Toast.LENGTH_SHORT).show();

        }
        else{
            Toast.makeText(this,"Virtual ID not found",Toast.LENGTH_SHORT).show();
        }
        c.close();
        return "";
    }

    /**
     * The OTP field is found by name on one signing host and by id on the other. The wrapped
     * function is invoked at once, so the field is filled as soon as the javascript: URL is
     * evaluated.
     */
    public void fillOtp(String otp){
        if(currentUrl.startsWith("https://esignservice.cdac")){
            webView.loadUrl("javascript:window.onload = (function(){var inputElement = document.querySelector('input[name=\"OTP\"]');"+
                    "if(inputElement){"+
                    "inputElement.value = \""+otp +"\";"+
                    "}"+
                    "}) ();"
            );
        }
        else{
            webView.loadUrl("javascript:window.onload = (function(){var inputElement = document.querySelector('input[id=\"otpValue\"]');"+
                    "if(inputElement){"+
                    "inputElement.value = \""+otp +"\";"+
                    "}"+
                    "}) ();"
            );
        }
    }

    /**
     * Besides setting the value, this fires the element's input handler through angular.element so
     * the page's model sees the code.
     */
    public void fillSecurityCode(String securityCode){
        webView.loadUrl("javascript:window.onload = (function(){var inputElement = document.querySelector('input[name=\"securitycode\"]');"+
                "if(inputElement){"+
                "inputElement.value = \""+securityCode+"\"; "+"var el2 = angular.element(inputElement); el2.triggerHandler('input'); "+
                "}"+
                "}) ();"
        );
    }

    /**
     * Waits 500 ms before injecting, then writes the ID into the host-specific field.
     * JSONObject.quote turns the ID into a quoted, escaped JS string literal.
     */
    public void fillVirtualIdInput(String virtualId){
        if(currentUrl.startsWith("https://esignservice.cdac")){
            // A Handler built with no looper argument binds to the calling thread's looper, so
            // this must be called from a thread that has one, such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:window.onload = (function(){var inputElement = document.querySelector('input[name=\""+cdacInputName+"\"]');"+
                            "if(inputElement){"+
                            "inputElement.value = "+JSONObject.quote(virtualId)+";"+
                            "}"+
                            "}) ();"
                    );
                }
            }, 500);
        }
        else{
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // defaultInputName can be replaced by the page through onAadhaarStatus, so the
                    // target field follows what the page last reported.
                    webView.loadUrl("javascript:window.onload = (function(){var inputElement = document.querySelector('input[name=\""+defaultInputName+"\"]');"+
                            "if(inputElement){"+
                            "inputElement.value = "+JSONObject.quote(virtualId)+";"+
                            "}"+
                            "}) ();"
                    );

                }
            }, 500);
        }
    }

    /**
     * BASE_URL through AUTH_MODE are read unconditionally; a missing Bundle makes this throw, and
     * missing keys leave nulls that later equals calls dereference.
     */
    public void readIntentExtras(){
        Bundle extras = getIntent().getExtras();
        this.baseUrl = extras.getString("BASE_URL");
        this.emailId = extras.getString("EMAIL_ID");
        this.documentId = extras.getString("DOCUMENT_ID");
        this.logo = extras.getString("LOGO");
        this.mode = extras.getString("MODE");
        this.env = extras.getString("ENV");
        this.authMode = extras.getString("AUTH_MODE");

        // Optional extras are read only when present, so their fields stay null otherwise.
        if(extras.containsKey("AADHAAR_ID")){
            this.aadhaarId = extras.getString("AADHAAR_ID");
        }
        if(extras.containsKey("VIRTUAL_ID")){
            this.virtualIdParam = extras.getString("VIRTUAL_ID");
        }
        if(extras.containsKey("token_Id")){
            this.tokenId = extras.getString("token_Id");
        }
        if(extras.containsKey("additional_params")){
            // The serialized map is cast without type checks; non-String entries would fail only
            // later, when buildGatewayUrl reads them.
            this.additionalParams = (HashMap)extras.getSerializable("additional_params");
        }
    }


    /**
     * Marks a prompt as open and shows VirtualIdDialog with whitespace removed, e.g. "1234 5678
     * 9012 3456" becomes "1234567890123456". The dialog reports back through onVirtualIdReceived,
     * onVirtualIdGenerateRequested or onDialogDismissed.
     */
    public void showIdDialog(String virtualId){
        dialogShown = true;
        String esignId = virtualId.replaceAll("\\s","").trim();
        VirtualIdDialog d = VirtualIdDialog.newInstance(esignId, dialogTitle, idKey);
        d.setListener(this);
        if(!d.isAdded()){
            d.show(getSupportFragmentManager(),d.getTag());
        }
    }


    /**
     * Called from onPageFinished on the signing hosts. A known ID is offered straight away;
     * otherwise, if aadhaar is not linked and SMS permissions are already granted, the user is
     * asked before the inbox is searched. Nothing happens when permissions are missing.
     */
    public void promptSmsAccess(){
        String virtualId= this.resolveVirtualId();
        // Skips everything while a prompt is open, because onPageFinished can fire repeatedly on
        // the same host.
        if(!dialogShown){
            if(virtualId!= null && !"".equals(virtualId)){
                showIdDialog(virtualId);
            }
            else if((virtualId == null || "".equals(virtualId)) && !aadhaarLinked){
                if(this.hasSmsPermissions()){
                    dialogShown = true;
                    new AlertDialog.Builder(this, R.style.TorvenorAlertDialogTheme)
                            .setMessage("Allow Torvenor to search your SMS history to find your last generated Virtual ID?")
                            .setPositiveButton("Allow",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The dialog opens even when no ID is found, in which case it
                                    // starts empty.
                                    String smsVirtualId = readVirtualIdFromSms();
                                    showIdDialog(smsVirtualId);
                                    dialogInterface.dismiss();
                                }
                            })
                            .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Clearing the flag lets the next page load ask again.
                                    dialogShown = false;
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Looks up the overlay views on each call and does the setup in a post on the overlay view, so
     * the UI work runs on the main thread whichever thread calls this.
     */
    public void loadOverlayUrl(String url){
        overlayLayout = findViewById(R.id.web_view2_layout);
        overlayWebView = findViewById(R.id.web_view_2);
        overlayWebView.post(()->{

            WebSettings ws = overlayWebView.getSettings();
            // Only the second call takes effect, leaving overview mode on, which with the wide
            // viewport fits the page to the screen width.
            ws.setLoadWithOverviewMode(false);
            ws.setLoadWithOverviewMode(true);
            ws.setUseWideViewPort(true);
            ws.setBuiltInZoomControls(true);
            ws.setDisplayZoomControls(false);


            overlayWebView.clearFormData();
            overlayWebView.clearCache(true);
            // A scale of 0 selects the WebView's default scaling.
            overlayWebView.setInitialScale(0);
            overlayWebView.loadUrl(url);

            overlayWebView.setVisibility(View.VISIBLE);
            overlayLayout.setVisibility(View.VISIBLE);
            overlayVisible = true;
        });
    }

    /**
     * Reads the device ID and passes it to the page's loginUsingIMEIByAndroid function. Permission
     * is checked again after ensurePhoneStatePermission because that call only requests it; once
     * granted, onRequestPermissionsResult re-enters here.
     */
    public void loginWithImei(){
        if(ensurePhoneStatePermission()){
            TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if(ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                if (mTelephonyManager != null) {
                    String imei;
                    try {
                        imei = mTelephonyManager.getDeviceId();
                    } catch (SecurityException e) { // no IMEI for ordinary apps from Android 10 on
                        // Posted to the main looper because this can run on the JavaScript bridge
                        // thread, and WebView calls must be made on the UI thread.
                        new Handler(this.getMainLooper()).post(() -> webView.loadUrl("javascript:onImeiLoginFailed()"));
                        return;
                    }
                    new Handler(this.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:loginUsingIMEIByAndroid(\""+imei+"\")");
                        }
                    });
                }
            }
        }
    }


    /**
     * Called by VirtualIdDialog once the user confirms; whitespace is stripped again before the
     * delayed injection into the page.
     */
    @Override
    public void onVirtualIdReceived(String virtualId){
        dialogShown = false;
        //remove all spaces from virtualId
        virtualId = virtualId.replaceAll("\\s","");
        fillVirtualIdInput(virtualId);
    }

    /**
     * The generation page opens in the overlay; when the resulting SMS arrives, the receiver hides
     * the overlay and offers the new ID.
     */
    @Override
    public void onVirtualIdGenerateRequested(){
        dialogShown = false;
        loadOverlayUrl("https://resident.uidai.gov.in/web/resident/vidgeneration");
    }

    @Override
    public void setCancelMessage(String msg){
        this.cancelMessage = msg;
    }

    /**
     * Only the exact string "true" counts as linked; any other value clears the flag. The field
     * name is always replaced, even when linked is false.
     */
    @Override
    public void onAadhaarStatus(String linked, String inputName){
        if(linked.equals("true")){
            aadhaarLinked = true;
        }
        else{
            aadhaarLinked = false;
        }

        this.defaultInputName = inputName;
    }

    /**
     * Clearing the guard lets promptSmsAccess run again on the next page load.
     */
    @Override
    public void onDialogDismissed(){dialogShown = false;}

    /**
     * "external" hands the URL to whatever app handles ACTION_VIEW; any other window value loads
     * it in the in-app overlay.
     */
    @Override
    public void onOpenUrl(String url, String window){
        if(window.equals("external")){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        else{
            loadOverlayUrl(url);
        }
    }

    /**
     * Stores the context needed later by notifyEsignComplete, then launches the capture app with
     * the message and environment. Its result arrives in onActivityResult.
     */
    @Override
    public void startFingerprintCapture(String txnId, String id, String msg, String obj, String requestType, String seedDocumentId) {
        this.txnId = txnId;
        this.obj = obj;
        this.requestType = requestType;
        if(requestType.equals("seed")){
            this.seedDocumentId = seedDocumentId;
        }
        // Any env other than the PRODUCTION name, including an unexpected value, maps to
        // "PREPROD".
        String targetEnv = env.equals(Environment.PRODUCTION.toString()) ? "PROD" : "PREPROD";

        Intent intent = new Intent();
        intent.setAction(fingerprintAction);
        intent.putExtra("msg",msg);
        intent.putExtra("env", targetEnv);
        intent.putExtra("returnUrl","com.torvenor.in.esign2sdk");



        // Without an app that handles the capture action, the whole flow ends as cancelled rather
        // than staying on the page.
        try {
            startActivityForResult(intent,requestCode);
        } catch (ActivityNotFoundException e) { // no RD service app installed
            finishWithResult(RESULT_CANCELED,cancelMessage);
        }

    }

    /**
     * Only requestCode 100 is handled. RESULT_OK forwards the signedResponse extra to the page,
     * RESULT_CANCELED ends the flow, and any other result code is ignored.
     */
    @Override
    public void onActivityResult(int receivedRequestCode, int responseCode, Intent intent) {
        super.onActivityResult(receivedRequestCode, responseCode, intent);

        switch (receivedRequestCode){
            case requestCode:
                if(responseCode == RESULT_OK){
                    String signedResponse = intent.getStringExtra("signedResponse");
                    onSignedResponse(signedResponse);
                }
                else{
                    if(responseCode == RESULT_CANCELED) finishWithResult(RESULT_CANCELED,cancelMessage);
                }
                break;
        }
    }

    /**
     * The back key first closes the overlay; only when no overlay is showing does it ask whether
     * to abandon signing.
     */
    @Override
    public void onBackPressed() {
        if(overlayVisible){
            this.hideOverlay();
        }
        else{
            AlertDialog dialog =  new AlertDialog.Builder(this, R.style.TorvenorAlertDialogTheme)
                    .setMessage("Are you sure you want to cancel Signing?")
                    .setPositiveButton("Do not Cancel",new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Returning does nothing more; AlertDialog dismisses itself after a
                            // button click, so the user stays on the page.
                            return;
                        }
                    })
                    .setNegativeButton("Cancel",new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finishWithResult(RESULT_CANCELED,cancelMessage);
                        }
                    })
                    .show();

            // The buttons exist only after show() has created the dialog, which is why styling
            // comes after show().
            Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button noButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            cancelButton.setBackgroundColor(Color.TRANSPARENT); //Button_set_transparent
            noButton.setBackgroundColor(Color.TRANSPARENT); //Button_set_transparent

            noButton.setTextColor(Color.parseColor("#3F51B5"));
            cancelButton.setTextColor(Color.parseColor("#3F51B5"));
        }
    }

    /**
     * Code 1100 comes from ensurePhoneStatePermission. Only the first result is checked because
     * phonePermissions has one entry; a denial tells the page through onImeiLoginFailed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 1100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.loginWithImei();
                }
                else{
                    new Handler(this.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:onImeiLoginFailed()");
                        }
                    });
                }
                break;
        }
    }

    /**
     * Callable from page script as androidListener.onGetImei; it does nothing unless the launch
     * AUTH_MODE was IMEI.
     */
    @JavascriptInterface
    public void onGetImei() {
        if(this.authMode.equals(LoginMode.IMEI.toString())){
            loginWithImei();
        }
    }

    /**
     * Setup order matters: the theme is set before super.onCreate and the no-title feature before
     * setContentView, because requesting a window feature after content is added throws.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.TorvenorEsignSDKTheme);
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.torvenor_activity_esign);

        // Must come before buildGatewayUrl, which reads the extras both as arguments and through
        // this.authMode.
        readIntentExtras();

        String url = buildGatewayUrl(baseUrl, documentId, emailId, logo, mode, tokenId, additionalParams);

        loadLayout = findViewById(R.id.load_layout);
        webView = findViewById(R.id.web_view);


        CookieManager cookieManager = CookieManager.getInstance();
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        else
            cookieManager.setAcceptCookie(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        webView.clearFormData();
        // Exposes this activity's @JavascriptInterface methods (onGetImei, sendEvent,
        // sendFailureEvent) to page script as androidListener.
        webView.addJavascriptInterface(this, "androidListener");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient());


        // Remote debugging of WebView content is enabled only in debuggable builds; the setting is
        // static and applies to every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }



        // The fingerprint bridge is registered only in FP mode, so pages loaded in other modes see
        // no androidEsignListener object.
        if(mode.equals(AuthMethod.FP.toString())){
            fingerprintBridge = new FingerprintBridge(this);
            fingerprintBridge.setListener(this);
            webView.addJavascriptInterface(fingerprintBridge, "androidEsignListener");
        }

        stateBridge = new StateChangeBridge(this);
        stateBridge.setListener(this);
        webView.addJavascriptInterface(stateBridge,"androidStateChangeListener");

        redirectionBridge = new RedirectionBridge(this);
        redirectionBridge.setListener(this);
        webView.addJavascriptInterface(redirectionBridge,"androidRedirectionListener");

        // Links on the vendor's own site open in an external app, and everything else loads in
        // place. Each finished page updates currentUrl, hides the loading layout and, on the two
        // signing-service hosts, triggers the ID prompt.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("https://www.torvenor.in")) {
                    // Start a new activity with the URL's intent
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true; // Consume the overriding
                } else {
                    return false; // Continue WebView loading
                }
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                currentUrl = url;
                loadLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

                if(url.startsWith("https://esign.esign-nsdl") || url.startsWith("https://esignservice.cdac")) {
                    promptSmsAccess();
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set before the first load so HTTP subresources are never loaded into HTTPS pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.loadUrl(url);

        closeButton = findViewById(R.id.close_button);


        // Does the same as hideOverlay, but with null checks, because the overlay views are looked
        // up only once loadOverlayUrl has run.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(overlayWebView != null && overlayLayout != null){
                    overlayWebView.setVisibility(View.GONE);
                    overlayLayout.setVisibility(View.GONE);
                    overlayVisible = false;
                }
            }
        });
    }

    /**
     * Asks for READ_PHONE_STATE with request code 1100 whenever it is missing. The result is
     * reported asynchronously, so the caller rechecks the permission itself.
     */
    private boolean ensurePhoneStatePermission(){
        for (String perm : phonePermissions){
            if(ContextCompat.checkSelfPermission(this,perm) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this,phonePermissions,1100);
            }
        }
        return true;
    }




    /**
     * Ends the flow successfully with RESULT_FIRST_USER and a JSON MESSAGE holding id, txn_id and
     * message. txn_id comes from the field set by buildGatewayUrl or startFingerprintCapture, not
     * from the txnId argument.
     */
    @JavascriptInterface
    public void sendEvent(String txnId, String uuid, String status){
        // A JSON status yields message "Success" and copies npci_txn_id when present. For example
        // {"npci_txn_id":"N1"} gives
        // {"id":uuid,"txn_id":...,"message":"Success","npci_txn_id":"N1"}.
        if(isValidJson(status)){
            try {
                JSONObject statusJson = new JSONObject(status);
                JSONObject responseJson = new JSONObject();
                responseJson.put("id",uuid);
                responseJson.put("txn_id",this.txnId);
                responseJson.put("message", "Success");
                if(statusJson.has("npci_txn_id")){
                    String npciTxnId = statusJson.getString("npci_txn_id");
                    responseJson.put("npci_txn_id",npciTxnId);
                }
                finishWithResult(RESULT_FIRST_USER, responseJson.toString());
            } catch (JSONException e) {
                finishWithResult(RESULT_FIRST_USER, status);
            }
        }
        else{
            // A plain status string is passed through as the message field.
            try {
                JSONObject responseJson = new JSONObject();
                responseJson.put("id",uuid);
                responseJson.put("txn_id",this.txnId);
                responseJson.put("message",status);
                finishWithResult(RESULT_FIRST_USER, responseJson.toString());
            } catch (JSONException e) {
                finishWithResult(RESULT_FIRST_USER, status);
            }
        }
    }

    /**
     * Page script supplies the activity result code as a decimal string, e.g. "0" gives
     * RESULT_CANCELED. A non-numeric status throws NumberFormatException before the activity
     * finishes.
     */
    @JavascriptInterface
    public void sendFailureEvent(String txnId, String uuid, String message, String status){
        finishWithResult(Integer.valueOf(status), message);

    }

    /**
     * Unregisters the receiver registered in onResume; any exception, such as unregistering a
     * receiver that is no longer registered, is swallowed.
     */
    @Override
    public void onPause() {
        super.onPause();
        try{
            if(smsReceiver != null){
                this.unregisterReceiver(smsReceiver);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Registers a fresh receiver on each resume, paired with the unregister in onPause, so SMS are
     * handled only while the screen is in front. It is skipped entirely without both SMS
     * permissions.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(hasSmsPermissions()){
            IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            this.registerReceiver(this.smsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle intentExtras = intent.getExtras();
                    if (intentExtras != null) {
                        //---get the SMS message passed in---
                        try{
                            // The "pdus" extra holds one raw PDU per message part. Any cast or
                            // parse failure lands in the catch below and is only logged.
                            Object[] sms = (Object[]) intentExtras.get("pdus");

                            for (int i = 0; i < sms.length; ++i) {
                                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) sms[i]);

                                String sender = smsMessage.getDisplayOriginatingAddress();
                                String msg = smsMessage.getDisplayMessageBody();
                                Pattern pattenTorvenor= Pattern.compile(".*eTORVENOR$");

                                Pattern pattenADHAAR= Pattern.compile(".*-ADHAAR$");

                                Matcher matcher;



                                // Messages from senders matching the first suffix supply a 6-digit
                                // security code. Handling stops after the first code or ID found
                                // in the broadcast.
                                if(pattenTorvenor.matcher(sender).find()){

                                    String otp = "";
                                    Pattern patternOtp = Pattern.compile("[0-9]{6}");
                                    matcher = patternOtp.matcher(msg);

                                    if(matcher.find()){
                                        otp = matcher.group();
                                        fillSecurityCode(otp);
                                        return;
                                    }
                                }
                                else if(pattenADHAAR.matcher(sender).find()){
                                    // A virtual ID message closes the overlay, where the
                                    // generation page may be open, and offers the ID in a dialog
                                    // only while a signing-service page is current. It is stored
                                    // in virtualId either way, so resolveVirtualId picks it up
                                    // later.
                                    if(msg.contains("Virtual ID")){
                                        Pattern pattenVid = Pattern.compile("[0-9]{4} {0,1}[0-9]{4} {0,1}[0-9]{4} {0,1}[0-9]{4}");
                                        matcher = pattenVid.matcher(msg);
                                        if(matcher.find()){
                                            virtualId = matcher.group();
                                            if(overlayVisible){
                                                hideOverlay();
                                            }
                                            if(currentUrl.startsWith("https://esign.esign-nsdl") || currentUrl.startsWith("https://esignservice.cdac")){
                                                showIdDialog(matcher.group());
                                                return;
                                            }
                                            else{
                                                return;
                                            }
                                        }
                                    }
                                    else{
                                        // Any other message from this sender is treated as an OTP,
                                        // but only while the overlay is hidden, so codes meant for
                                        // the overlay page are not written into the main page.
                                        if(!overlayVisible){
                                            String otp = "";
                                            Pattern patternOtp = Pattern.compile("[0-9]{6}");
                                            matcher = patternOtp.matcher(msg);

                                            if(matcher.find()){
                                                otp = matcher.group();
                                                fillOtp(otp);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.d("Sms Receiver", "Exception caught!");
                        }
                    }
                }
            },intentFilter);
        }
    }
}
