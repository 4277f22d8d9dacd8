/*
 * Shows the privacy policy HTML bundled in the app's assets in a WebView with JavaScript enabled;
 * the back icon closes the page through normal back handling.
 */
package com.mitero.armyman.page;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.mitero.armyman.R;

public class PrivacyPolicyPage extends AppCompatActivity {

    ImageView backButton;
    WebView policyWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_privacy_policy);

        backButton=findViewById(R.id.imgPrv);
        policyWebView=findViewById(R.id.webPrivacyPolicy);
        policyWebView.getSettings().setJavaScriptEnabled(true);
        policyWebView.loadUrl("file:///android_asset/privacypolicy.html");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to onBackPressed so the icon and the system back key behave the same.
                onBackPressed();
            }
        });

    }
}
