package com.elsario.zoomrx;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The page's side of every WebView: keeps each script the app evaluates, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, resultCallback);
    }
}
