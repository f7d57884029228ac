/*
 * AlertDialog that takes its message and title as text or a string resource id. It is never
 * cancelable and has helpers for positive, negative and do-nothing dismiss buttons.
 */
package com.elsario.zoomrx.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import com.elsario.zoomrx.R;

public class ZoomRxAlertDialog extends AlertDialog {

    public ZoomRxAlertDialog(Context context) {
        super(context);
    }

    public void setAttributes(Object message, Object title){
        if(message instanceof String){
            // String messages are parsed as HTML with legacy mode flags 0; a message of any other
            // type leaves the message unset.
            setMessage(Html.fromHtml((String)message,0));
        }else if(message instanceof Integer){
           setMessage(getContext().getString((Integer)message));
        }
        if (title == null) {
            setTitle(R.string.alert_default_title);
        } else  if(title instanceof String){
            setTitle((String)title);
        } else if(title instanceof Integer){
            setTitle((Integer)title);
        }
        setCancelable(false);
    }

    public void setPositiveButton(String name, DialogInterface.OnClickListener listener){
        setButton(BUTTON_POSITIVE,name,listener);
    }

    public void setNegativeButton(String name, DialogInterface.OnClickListener listener){
        setButton(BUTTON_NEGATIVE,name,listener);
    }

    /**
     * A null name adds no button. The dismiss button uses the negative slot, so it replaces any
     * negative button set earlier.
     */
    public void setDismissButton(String name){
        if(name == null){
            return;
        }
        setButton(BUTTON_NEGATIVE,name,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // handled automatically
            }
        });
    }
}
