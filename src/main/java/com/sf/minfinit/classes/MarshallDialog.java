/*
 * An AlertDialog.Builder that remembers the dialog it last showed, so the caller can later dismiss
 * it or rename its negative button through the builder.
 */
package com.sf.minfinit.classes;

import android.content.Context;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

public class MarshallDialog extends AlertDialog.Builder {

    private AlertDialog alertDialog;

    public MarshallDialog(Context context) {
        super(context);
    }

    public MarshallDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Builds a new dialog on each call; the title feature is dropped before show() because window
     * features must be requested before the content is set.
     */
    public AlertDialog show(){
        alertDialog = create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //ausblenden der Titel
        alertDialog.show();
        return alertDialog;

    }

    public void dismiss(){
        if (alertDialog!=null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog=null;
        }
    }

    public void setNegativeTitle(String s){
        if (alertDialog!=null && alertDialog.isShowing()) {
            alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setText(s);
        }
    }
}
