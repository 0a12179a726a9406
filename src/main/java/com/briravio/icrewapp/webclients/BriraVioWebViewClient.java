package com.briravio.icrewapp.webclients;

import android.content.Intent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briravio.icrewapp.Error;

public class BriraVioWebViewClient extends WebViewClient {
    // the main page could not be loaded: show the error screen; failed sub-resources change nothing
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame())
            view.getContext().startActivity(new Intent(view.getContext(), Error.class));
    }
}
