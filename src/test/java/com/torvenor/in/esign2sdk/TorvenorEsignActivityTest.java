/*
 * Robolectric tests that launch TorvenorEsignActivity from a host-style intent and drive it only
 * through what it exposes: the JavaScript bridges registered on its WebView, page-finished
 * callbacks, dialogs, permission results, activity results and SMS broadcasts. Each test builds
 * the intent with intent() and starts the activity with launch(), which resets the shared activity
 * and webView fields. It then asserts on the last URL or script the WebView received, the
 * fragments shown, or the finish result. Work the activity posts to the main looper runs only
 * after idle() or idleFor, so helpers that trigger such work call one before returning.
 */
package com.torvenor.in.esign2sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.telephony.GsmAlphabet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TorvenorEsignActivityTest {

    /**
     * Page URLs whose load completion the tests report to start page-specific handling; the two
     * pages differ in which inputs get filled, such as virtualId, securitycode and otpValue here,
     * against VirtualNumber and OTP on the other.
     */
    static final String NSDL_PAGE = "https://esign.esign-nsdl.com/esign/otp";
    static final String CDAC_PAGE = "https://esignservice.cdac.in/esign2.1/OTP";

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch(); a second launch in one test replaces both, so later helper calls act on the
     * newest activity.
     */
    TorvenorEsignActivity activity;
    WebView webView;

    /** The host app's intent: sample extras, then the given key/value pairs over them. */
    static Intent intent(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TorvenorEsignActivity.class)
                .putExtra("BASE_URL", "https://gateway.test")
                .putExtra("EMAIL_ID", "signer@mail.in")
                .putExtra("DOCUMENT_ID", "DOC1")
                .putExtra("LOGO", "logo.png")
                .putExtra("MODE", "FP")
                .putExtra("ENV", "PRODUCTION")
                .putExtra("AUTH_MODE", "IMEI");
        // Pairs are read two at a time and putExtra overwrites, so intent("ENV", "UAT") replaces
        // only ENV; an odd count throws ArrayIndexOutOfBoundsException when it reads the value for
        // the last key.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    void launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the first URL
        // load and bridge registration have already happened when get() returns.
        activity = Robolectric.buildActivity(TorvenorEsignActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.web_view);
    }

    static void idle() {
        // Runs every task queued on the paused main looper, such as posted UI updates, scripts and
        // dialog callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Object page(String bridge) {
        // Returns the object registered under that JavaScript name, or null when none was added;
        // the mandate test relies on the null.
        return shadowOf(webView).getJavascriptInterface(bridge);
    }

    TorvenorEsignActivity listener() {
        // The activity registers itself under this name, so the cast gives direct calls to its
        // page-facing methods, such as sendEvent and onGetImei.
        return (TorvenorEsignActivity) page("androidListener");
    }

    StateChangeBridge stateBridge() {
        return (StateChangeBridge) page("androidStateChangeListener");
    }

    RedirectionBridge redirectionBridge() {
        return (RedirectionBridge) page("androidRedirectionListener");
    }

    String loaded() {
        // Fill scripts and page callbacks also go through loadUrl as javascript: URLs, so this
        // returns either the last page URL or the last injected script.
        return shadowOf(webView).getLastLoadedUrl();
    }

    void pageFinished(String url) {
        // Calls the activity's WebViewClient directly as if the page had loaded, then drains the
        // looper so any dialog or script it posts is in place.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    View idDialog(int id) {
        // reduce((a, b) -> b) keeps the last matching fragment, so the newest VirtualIdDialog is
        // used; get() throws NoSuchElementException when none is attached.
        VirtualIdDialog dialog = (VirtualIdDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VirtualIdDialog).reduce((a, b) -> b).get();
        return dialog.requireView().findViewById(id);
    }

    String idDialogText(int id) {
        return ((TextView) idDialog(id)).getText().toString();
    }

    void useIdAfterDelay() {
        // The fill script is expected only after a delay; idleFor advances the paused looper's
        // clock by 500 ms, so tasks posted with up to that delay run.
        idDialog(R.id.use_id_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    static List<String> query(String url) {
        // Takes everything after the first '?' and splits it on '&', leaving values still encoded,
        // such as %20; a URL without '?' gives indexOf -1, so the start is 0 and the whole URL
        // becomes one entry.
        return Arrays.asList(url.substring(url.indexOf('?') + 1).split("&"));
    }

    /**
     * Checks that the activity is finishing with the given code and echoes DOCUMENT_ID, then
     * parses MESSAGE as JSON; the JSONObject constructor throws JSONException when MESSAGE is not
     * JSON.
     */
    JSONObject result(int code) throws Exception {
        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("DOC1", data.getStringExtra("DOCUMENT_ID"));
        return new JSONObject(data.getStringExtra("MESSAGE"));
    }

    JSONObject esignComplete() throws Exception {
        // Completion is read from the last evaluateJavascript call, not from loadUrl. The argument
        // is cut from the first '{' to the last '}', so "javascript:
        // androidEsignComplete({"a":1})" gives {"a":1}.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript: androidEsignComplete({"));
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }

    /** Allows the SMS history search on an eSign page, with the inbox holding these rows. */
    void searchSmsHistory(Object[][] inbox) {
        // Granted before launch() so both are already held whenever the activity checks them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        launch(intent());
        RoboCursor cursor = new RoboCursor();
        // RoboCursor returns the rows in exactly the given order, so any choice among them is made
        // by the activity.
        cursor.setColumnNames(List.of("address", "date", "body", "thread_id"));
        cursor.setResults(inbox);
        // Any query on the inbox URI now gets this cursor.
        shadowOf(activity.getContentResolver()).setCursor(Telephony.Sms.Inbox.CONTENT_URI, cursor);
        pageFinished(NSDL_PAGE);
        // The prompt that appears when the eSign page finishes is confirmed here; that starts the
        // history search, whose result shows in the newest VirtualIdDialog.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** An SMS_RECEIVED broadcast with one SMS-DELIVER PDU from an alphanumeric sender, GSM 7-bit text. */
    void receiveSms(String sender, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The first byte of the packed array is the septet count, which the address field does not
        // use, so only the bytes after it are written below.
        byte[] address = GsmAlphabet.stringToGsm7BitPacked(sender);
        pdu.write(0);                                  // no service centre address
        pdu.write(0x04);                               // SMS-DELIVER
        // For example, "VM-eTORVENOR" has 12 characters, which take 84 bits, and (84 + 3) / 4 =
        // 21.
        pdu.write((sender.length() * 7 + 3) / 4);      // address length in semi-octets
        pdu.write(0xD0);                               // alphanumeric address
        pdu.write(address, 1, address.length - 1);
        pdu.write(new byte[]{0, 0, 0x11, 0x11, 0x11, 0, 0, 0, 0}, 0, 9); // PID, DCS, timestamp 2011-11-11
        // Here the packed bytes are written whole, because their leading septet count is the
        // user-data length that must follow the timestamp.
        byte[] userData = GsmAlphabet.stringToGsm7BitPacked(body);
        pdu.write(userData, 0, userData.length);
        // Sent through the application, so a receiver registered for this action gets it; idle()
        // then runs the delivery.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new byte[][]{pdu.toByteArray()}));
        idle();
    }

    @Test
    public void opensGatewayWithItsParametersAndShowsItWhenLoaded() {
        // The token and e-mail contain '+', '/', '=' and a space, to check how each is encoded in
        // the URL.
        Intent intent = intent("token_Id", "tok+7/a==", "EMAIL_ID", "signer one@mail.in");
        // Wrapped in a HashMap because Map.of returns a plain Map, which matches no putExtra
        // overload; HashMap is Serializable, so it is stored as a Serializable extra.
        intent.putExtra("additional_params", new HashMap<>(Map.of("dg_lang", "en", "theme", "dark & bold")));
        launch(intent);

        String url = loaded();
        // After gateway/login the path holds DOCUMENT_ID, then a generated transaction id, then
        // the e-mail.
        assertTrue(url, url.startsWith("https://gateway.test/#/gateway/login/DOC1/"));
        assertTrue(url, url.contains("/signer%20one@mail.in?"));
        List<String> params = query(url);
        // In the query the space becomes %20 rather than +, and '+', '/' and '=' become %2B, %2F
        // and %3D. The dg_lang entry is sent as lang, MODE FP appears as method=biometric, and
        // AUTH_MODE IMEI appears as IMEILogin=true.
        assertTrue(url, params.containsAll(List.of("logo=logo.png", "method=biometric", "token_id=tok%2B7%2Fa%3D%3D",
                "IMEILogin=true", "android_sdk_version=35", "lang=en", "theme=dark%20%26%20bold",
                "redirect_url=https://torvenor-redirect.in")));
        // Exactly the eight listed parameters, so ENV and the other extras add nothing to the
        // query.
        assertEquals(url, 8, params.size());
        // The WebView stays hidden until its first page finishes loading.
        assertEquals(View.INVISIBLE, webView.getVisibility());

        pageFinished(url);
        assertEquals(View.GONE, activity.findViewById(R.id.load_layout).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void enachDocumentWithoutTokenOrOptionsOpensMandatePage() {
        // With this DOCUMENT_ID, an empty LOGO, MODE OTP and AUTH_MODE PASSWORD, the URL takes the
        // mandate path.
        launch(intent("DOCUMENT_ID", "ENA42AP", "LOGO", "", "MODE", "OTP", "AUTH_MODE", "PASSWORD"));

        String url = loaded();
        assertTrue(url, url.startsWith("https://gateway.test/#/enach-mandate-direct/ENA42AP/"));
        // Sorted because parameter order is not asserted; the empty LOGO and the absent token and
        // options add nothing.
        assertEquals(List.of("android_sdk_version=35", "redirect_url=https://torvenor-redirect.in"),
                query(url).stream().sorted().toList());
        // No fingerprint bridge is registered for this launch.
        assertNull(page("androidEsignListener"));

        // Asking for the IMEI here changes nothing the WebView shows.
        listener().onGetImei();
        assertEquals(url, loaded());
    }

    @Test
    public void successFinishesWithCodeOneAndTransactionJson() throws Exception {
        launch(intent());
        String txnId = loaded().split("/")[7];

        // The third argument is JSON holding npci_txn_id, which is copied into the result message.
        listener().sendEvent(txnId, "uuid-1", "{\"npci_txn_id\":\"NPCI9\"}");

        JSONObject message = result(1);
        assertEquals("uuid-1", message.getString("id"));
        assertEquals(txnId, message.getString("txn_id"));
        assertEquals("Success", message.getString("message"));
        assertEquals("NPCI9", message.getString("npci_txn_id"));
    }

    @Test
    public void successStatusWithoutNpciIdOrNotJson() throws Exception {
        launch(intent());
        // JSON without npci_txn_id still reports "Success" and adds no such key.
        listener().sendEvent("t", "uuid-2", "{\"status\":\"ok\"}");
        JSONObject message = result(1);
        assertEquals("Success", message.getString("message"));
        assertFalse(message.has("npci_txn_id"));

        // Relaunching gives a fresh, unfinished activity, and the helpers now refer to it.
        launch(intent());
        // A third argument that is not JSON becomes the message text itself.
        listener().sendEvent("t", "uuid-3", "signed");
        assertEquals("signed", result(1).getString("message"));
    }

    @Test
    public void failureFinishesWithThePagesStatusCode() {
        launch(intent());

        // The status arrives as the string "5" and becomes result code 5; MESSAGE is plain text
        // here, not JSON.
        listener().sendFailureEvent("t", "uuid-4", "Signature failed", "5");

        assertTrue(activity.isFinishing());
        assertEquals(5, shadowOf(activity).getResultCode());
        assertEquals("Signature failed", shadowOf(activity).getResultIntent().getStringExtra("MESSAGE"));
    }

    @Test
    public void backAsksBeforeCancellingWithThePagesMessage() {
        launch(intent());
        // The page sets the text that a confirmed cancel later returns.
        stateBridge().setCancelMessage("Signing cancelled by user");

        activity.onBackPressed();
        TextView question = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Are you sure you want to cancel Signing?", question.getText().toString());
        // In this prompt the positive button keeps the session going; only the negative button
        // cancels with RESULT_CANCELED and the stored message.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Signing cancelled by user", shadowOf(activity).getResultIntent().getStringExtra("MESSAGE"));
    }

    @Test
    public void fingerprintCaptureResultGoesBackToThePage() throws Exception {
        launch(intent());

        ((FingerprintBridge) page("androidEsignListener"))
                .startFingerprintCapture("txn-9", "id", "<PidOptions/>", "obj-1", "sign", null);

        // The shadow records the started intent instead of resolving an app, so its extras can be
        // checked.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.nsdl.egov.esign.rdservice.fp.CAPTURE", capture.intent.getAction());
        assertEquals("<PidOptions/>", capture.intent.getStringExtra("msg"));
        // ENV PRODUCTION is sent to the capture as PROD; the next test shows UAT becoming PREPROD.
        assertEquals("PROD", capture.intent.getStringExtra("env"));
        assertEquals("com.torvenor.in.esign2sdk", capture.intent.getStringExtra("returnUrl"));

        // RESULT_OK with signedResponse makes the activity evaluate the completion script. It
        // takes documentId from DOCUMENT_ID, identifier from EMAIL_ID and method from MODE, with
        // seeding false for requestType "sign".
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().putExtra("signedResponse", "SIGNED-XML"));
        JSONObject complete = esignComplete();
        assertEquals("DOC1", complete.getString("documentId"));
        assertEquals("SIGNED-XML", complete.getString("msg"));
        assertEquals("signer@mail.in", complete.getString("identifier"));
        assertEquals("obj-1", complete.getString("obj"));
        assertEquals("txn-9", complete.getString("txnId"));
        assertFalse(complete.getBoolean("seeding"));
        assertEquals("FP", complete.getString("method"));
    }

    @Test
    public void fingerprintSeedingOutsideProductionAndItsCancel() throws Exception {
        launch(intent("ENV", "UAT"));
        FingerprintBridge bridge = (FingerprintBridge) page("androidEsignListener");

        // requestType "seed" with a seedDocumentId makes that id the documentId and sets seeding
        // to true.
        bridge.startFingerprintCapture("txn-1", "id", "msg", "obj", "seed", "SEED7");
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("PREPROD", capture.getStringExtra("env"));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("signedResponse", "S"));
        JSONObject complete = esignComplete();
        assertEquals("SEED7", complete.getString("documentId"));
        assertTrue(complete.getBoolean("seeding"));

        bridge.startFingerprintCapture("txn-2", "id", "msg", "obj", "sign", null);
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelling the capture ends the whole activity with RESULT_CANCELED.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        launch(intent());
        // With checkActivities on, starting an intent that no app resolves throws
        // ActivityNotFoundException, and the activity then finishes as cancelled.
        shadowOf(app).checkActivities(true); // no RD service app installed
        ((FingerprintBridge) page("androidEsignListener")).startFingerprintCapture("txn-3", "id", "msg", "obj", "sign", null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void virtualIdDialogFillsTheEsignPagesInput() {
        launch(intent("VIRTUAL_ID", "1234 5678 9012 3456"));

        // The first page finish raises a prompt; cancelling it and finishing the page again brings
        // up the ID dialog.
        pageFinished(NSDL_PAGE);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        pageFinished(NSDL_PAGE);
        assertEquals("Your Virtual ID", idDialogText(R.id.virtual_id_title));
        // Spaces are stripped from VIRTUAL_ID before display.
        assertEquals("1234567890123456", idDialogText(R.id.virtual_id_input));

        // The fill script targets the input named virtualId on this page.
        useIdAfterDelay();
        String js = loaded();
        assertTrue(js, js.contains("input[name=\"virtualId\"]") && js.contains("\"1234567890123456\""));
    }

    @Test
    public void cdacPageGetsVirtualNumberAndGenerateOpensUidai() {
        launch(intent("VIRTUAL_ID", "1234567890123456"));

        // On CDAC_PAGE the ID dialog appears at once, and the fill script targets VirtualNumber.
        pageFinished(CDAC_PAGE);
        useIdAfterDelay();
        assertTrue(loaded(), loaded().contains("input[name=\"VirtualNumber\"]"));

        // Another finish shows the dialog again; its generate button opens the overlay WebView at
        // the resident ID generation page.
        pageFinished(CDAC_PAGE);
        idDialog(R.id.generate_id_button).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_view2_layout).getVisibility());
        WebView overlay = activity.findViewById(R.id.web_view_2);
        assertEquals("https://resident.uidai.gov.in/web/resident/vidgeneration", shadowOf(overlay).getLastLoadedUrl());
    }

    @Test
    public void linkedAadhaarIsOfferedIntoThePagesInputName() {
        launch(intent("AADHAAR_ID", "9999 8888 7777"));

        // With status "false", no fragment is shown at all after the page finishes.
        stateBridge().onAadhaarStatus("false", "uid");
        pageFinished(NSDL_PAGE);
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        // After "true", the dialog offers AADHAAR_ID without spaces, and the fill script targets
        // the input name given here, "uid".
        stateBridge().onAadhaarStatus("true", "uid");
        pageFinished(NSDL_PAGE);
        assertEquals("Your Aadhaar ID", idDialogText(R.id.virtual_id_title));
        assertEquals("999988887777", idDialogText(R.id.virtual_id_input));
        useIdAfterDelay();
        assertTrue(loaded(), loaded().contains("input[name=\"uid\"]") && loaded().contains("\"999988887777\""));
    }

    @Test
    public void smsHistoryOffersTheLastVirtualIdFromAadhaarOrNone() {
        // The expected pick is the 5555 row, not the newer 1111 row from AD-UIDAIX, the OTP-only
        // VM-ADHAAR row or the oldest AX-ADHAAR row.
        searchSmsHistory(new Object[][]{
                {"AD-UIDAIX", 4L, "Your Virtual ID is 1111 2222 3333 4444", 1},
                {"VM-ADHAAR", 3L, "OTP 123456 for Aadhaar", 1},
                {"BZ-ADHAAR", 2L, "Your Virtual ID is 5555 6666 7777 8888", 1},
                {"AX-ADHAAR", 1L, "Virtual ID 9999000011112222", 1}});
        assertEquals("5555666677778888", idDialogText(R.id.virtual_id_input));

        // With only the AD-UIDAIX row nothing qualifies: a toast says so, and the dialog still
        // opens with an empty input.
        searchSmsHistory(new Object[][]{{"AD-UIDAIX", 1L, "Your Virtual ID is 1111 2222 3333 4444", 1}});
        assertEquals("Virtual ID not found", ShadowToast.getTextOfLatestToast());
        assertEquals("", idDialogText(R.id.virtual_id_input));
    }

    @Test
    public void incomingSmsFillsCodesAndOffersVirtualId() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        launch(intent());
        pageFinished(NSDL_PAGE);

        // A security code from this sender fills the input named securitycode.
        receiveSms("VM-eTORVENOR", "Your security code is 482913");
        assertTrue(loaded(), loaded().contains("input[name=\"securitycode\"]") && loaded().contains("\"482913\""));

        // On NSDL_PAGE an OTP fills the input whose id is otpValue; after CDAC_PAGE finishes, the
        // same kind of message fills the input named OTP.
        receiveSms("AD-ADHAAR", "Your OTP is 735106 for eSign");
        assertTrue(loaded(), loaded().contains("input[id=\"otpValue\"]") && loaded().contains("\"735106\""));

        // A Virtual ID message opens the ID dialog with the spaces removed.
        receiveSms("AD-ADHAAR", "Your Virtual ID is 1234 5678 9012 3456");
        assertEquals("1234567890123456", idDialogText(R.id.virtual_id_input));

        pageFinished(CDAC_PAGE);
        receiveSms("AD-ADHAAR", "Your OTP is 246810");
        assertTrue(loaded(), loaded().contains("input[name=\"OTP\"]") && loaded().contains("\"246810\""));
    }

    @Test
    public void incomingSmsWhileOverlayIsOpen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        launch(intent("VIRTUAL_ID", "1234567890123456"));
        pageFinished(NSDL_PAGE);
        // The generate button makes the overlay visible before any SMS arrives.
        idDialog(R.id.generate_id_button).performClick();
        idle();
        String before = loaded();

        // While the overlay is open, an OTP message leaves the main WebView untouched.
        receiveSms("AD-ADHAAR", "Your OTP is 735106 for eSign");
        assertEquals(before, loaded());

        // A Virtual ID message still gets through: it closes the overlay and offers the new ID.
        receiveSms("AD-ADHAAR", "Your Virtual ID is 4321 8765 2109 6543");
        assertEquals(View.GONE, activity.findViewById(R.id.web_view2_layout).getVisibility());
        assertEquals("4321876521096543", idDialogText(R.id.virtual_id_input));
    }

    @Test
    public void linksOpenOutsideOrInTheOverlay() {
        launch(intent());
        View overlay = activity.findViewById(R.id.web_view2_layout);

        // Window "external" starts an ACTION_VIEW intent for the URL.
        redirectionBridge().onOpenUrl("https://example.org/terms", "external");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/terms", view.getDataString());

        // "_self" shows the overlay and loads the URL in web_view_2; close_button hides the
        // overlay again.
        redirectionBridge().onOpenUrl("https://example.org/help", "_self");
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("https://example.org/help", shadowOf((WebView) activity.findViewById(R.id.web_view_2)).getLastLoadedUrl());
        activity.findViewById(R.id.close_button).performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        redirectionBridge().onOpenUrl("https://example.org/help", "_self");
        idle();
        // Back with the overlay open only hides it; no cancel prompt is ever shown in this test.
        activity.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        // This privacy URL is handed to an outside viewer, and true stops the WebView loading it;
        // a URL under BASE_URL returns false, so the WebView loads it itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.torvenor.in/privacy"));
        assertEquals("https://www.torvenor.in/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://gateway.test/next"));
    }

    @Test
    public void imeiLoginAsksForPhoneStateThenLogsIn() {
        launch(intent());
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(TelephonyManager.class);
        // The device id the shadow TelephonyManager returns once the permission is held.
        shadowOf(telephony).setDeviceId("356938035643809");

        listener().onGetImei();
        // Asking for the IMEI first requests READ_PHONE_STATE alone.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE), List.of(asked));

        // A denied result makes the page's onImeiLoginFailed() run.
        activity.onRequestPermissionsResult(1100, asked, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("javascript:onImeiLoginFailed()", loaded());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once the permission is granted, the IMEI is passed to the page as a quoted string.
        activity.onRequestPermissionsResult(1100, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("javascript:loginUsingIMEIByAndroid(\"356938035643809\")", loaded());

        // The shadow then throws SecurityException when the id is read, and the page again gets
        // onImeiLoginFailed().
        shadowOf(telephony).setReadPhoneStatePermission(false); // Android 10 on: no IMEI for ordinary apps
        listener().onGetImei();
        idle();
        assertEquals("javascript:onImeiLoginFailed()", loaded());
    }
}
