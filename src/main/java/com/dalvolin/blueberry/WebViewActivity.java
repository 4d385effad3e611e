/*
 * Loads the page named by the launching intent's "url" extra into a JavaScript-enabled WebView and
 * follows the payment flow inside it. Every page load shows a fresh CustomDialog in onPageStarted,
 * which onPageFinished hides. URLs are matched by substring. Success addresses clear the local
 * cart and open PaymentSucess when the page finishes. Failure addresses open PaymentFail as soon
 * as loading starts. Either way this activity finishes.
 */
package com.dalvolin.blueberry;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Delete;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.utilities.CustomDialog;

public class WebViewActivity extends AppCompatActivity {
    private WebView webView;
    private CustomDialog customDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_screen);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.WHITE);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);}
        customDialog = new CustomDialog(this);
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClientDemo());
        webView.getSettings().setJavaScriptEnabled(true);
        Bundle data = getIntent().getExtras();
        // The launching intent must carry a "url" extra; with no extras at all, data is null and
        // the next call throws.
        String url = data.getString("url");
        webView.loadUrl(url);
    }
    public void onCloseClick(View view) {
        onBackPressed();
    }
    private void clearCart() {
        try {
            // Removes every CartProduct row; any failure is swallowed, so the success screen still
            // opens.
            new Delete().from(CartProduct.class).execute();}
        catch (Exception e) {
        }
    }
    private class WebViewClientDemo extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            customDialog.hide();
            // This is a substring test, so an address such as .../success.php?order=7 also counts
            // as success.
            if (url.contains("success.php")) {
                clearCart();
                Intent intent = new Intent(WebViewActivity.this, PaymentSucess.class);
                intent.putExtra("invoice_no", " mailed to you.");
                intent.putExtra("message", "Order has been successfully placed!");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // CLEAR_TOP closes any activities above an existing PaymentSucess instance in its
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finishing removes the payment page so Back does not return to it.
                finish();
            } else if (url.contains("checkout_success")) {
                clearCart();
                Intent intent = new Intent(WebViewActivity.this, PaymentSucess.class);
                intent.putExtra("invoice_no", " mailed to you.");
                intent.putExtra("message", "Order has been successfully placed!");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The previous dialog is dismissed before a new one is shown, so redirects do not
            // stack spinners; on the first load that is the dialog built in onCreate.
            customDialog.dismiss();
            customDialog = new CustomDialog(WebViewActivity.this);
            customDialog.show();
            if (url.contains("failure.php")) {
                Intent intent = new Intent(WebViewActivity.this, PaymentFail.class);
                intent.putExtra("reason", "Error occurred while Processing your Payment.");
                startActivity(intent);
                finish();
            } else if (url.contains("checkout_failure.php")) {
                Intent intent = new Intent(WebViewActivity.this, PaymentFail.class);
                intent.putExtra("reason", "Error occurred while Processing your Payment.");
                startActivity(intent);
                finish();
            }
        }
    }
}
