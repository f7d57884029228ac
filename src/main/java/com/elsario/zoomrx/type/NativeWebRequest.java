/*
 * Mutable holder for one web request's URL, post data and send options; authentication is on by
 * default and the other flags are off.
 */
package com.elsario.zoomrx.type;

public class NativeWebRequest {
    public boolean sendLater = false;
    public boolean authenticate = true;
    public boolean overwrite = false;
    public String url;
    public String postData;
}
