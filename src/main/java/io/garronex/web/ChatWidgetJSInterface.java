package io.garronex.web;

import android.app.Dialog;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * Once added to a WebView, exposes two methods to page JavaScript: one shows a short toast with
 * the page's text, and the other dismisses the dialog given at construction.
 */
public class ChatWidgetJSInterface {
    private Context context;
    private Dialog chatWidgetDialog;


    /** Instantiate the interface and set the context */
    public ChatWidgetJSInterface(Context context, Dialog chatWidgetDialog) {
        this.context = context;
        this.chatWidgetDialog = chatWidgetDialog;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void closePopup() {
        this.chatWidgetDialog.dismiss();
    }
}
