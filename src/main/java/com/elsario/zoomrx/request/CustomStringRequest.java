package com.elsario.zoomrx.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.elsario.zoomrx.UserManager;
import com.elsario.zoomrx.ZoomRxApp;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley string request that sends a JSON body and, when authentication is required, the
 * signed-in user's credentials as headers.
 */
public class CustomStringRequest extends StringRequest {
    private final Context appContext;
    private final String body;
    private boolean authenticateRequired;

    public CustomStringRequest(Context appContext, int method, String url, String body,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.appContext = appContext;
        this.body = body;
    }

    public void setAuthenticateRequired(boolean authenticateRequired) {
        this.authenticateRequired = authenticateRequired;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers(appContext, authenticateRequired);
    }

    /** The app's user agent, and with credentials the user id, token and client id. */
    public static Map<String, String> headers(Context appContext, boolean withCredentials) {
        ZoomRxApp app = (ZoomRxApp) appContext.getApplicationContext();
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", app.getAppContainer().getDeviceDetail().getUserAgent());
        UserManager userManager = app.getAppContainer().getUserManager();
        if (withCredentials && userManager.isCredentialSaved()) {
            headers.put("User-Id", userManager.getUserId());
            headers.put("Token", userManager.getToken());
            if (userManager.getClientId() != null) {
                headers.put("Client-Id", userManager.getClientId());
            }
        }
        return headers;
    }
}
