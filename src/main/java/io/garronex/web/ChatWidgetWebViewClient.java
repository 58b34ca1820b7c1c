package io.garronex.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps navigation inside the widget: each requested URL is loaded into the same WebView, and
 * returning true marks the request as handled.
 */
public class ChatWidgetWebViewClient extends WebViewClient {

    public ChatWidgetWebViewClient() {
        super();
    }

    @Override
    public boolean shouldOverrideUrlLoading (WebView view, final String url)
    {
        view.loadUrl(url);
        return true;
    }
}
