/*
 * Plain public fields describing an error to show the user, plus constants naming the maintenance
 * type and its message key.
 */
package com.elsario.zoomrx.type;

public class ErrorMessage {

    public String type;
    public int code;
    public String name;
    public String message;
    public String url;
    public String buttonName;

    public static final String TYPE_MAINTENANCE = "maintenance";
    public static final String MAINTENANCE_MSG_KEY = "server_maintenance_msg";

}
