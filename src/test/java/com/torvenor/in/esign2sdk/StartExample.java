package com.torvenor.in.esign2sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts TorvenorEsignActivity as a host app would, under Robolectric, and prints the URL
 * that its WebView loads. Each extra may be given as a -D property, e.g. -DDOCUMENT_ID=ENA42AP.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TorvenorEsignActivity.class);
        String[][] samples = {{"BASE_URL", "https://gateway.example"}, {"EMAIL_ID", "signer@mail.in"},
                {"DOCUMENT_ID", "DOC1"}, {"LOGO", "logo.png"}, {"MODE", "FP"}, {"ENV", "PRODUCTION"},
                {"AUTH_MODE", "IMEI"}};
        for (String[] extra : samples) intent.putExtra(extra[0], System.getProperty(extra[0], extra[1]));
        for (String optional : new String[]{"AADHAAR_ID", "VIRTUAL_ID", "token_Id"}) {
            if (System.getProperty(optional) != null) intent.putExtra(optional, System.getProperty(optional));
        }
        TorvenorEsignActivity activity = Robolectric.buildActivity(TorvenorEsignActivity.class, intent).setup().get();
        System.out.println(shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
