/*
 * Overrides nothing, so each callback keeps WebChromeClient's default behaviour.
 */
package com.briravio.icrewapp.webclients;

import android.webkit.WebChromeClient;

public class BriraVioWebChromeClient extends WebChromeClient {
}
