/*
 * Shows a progress bar from the dialog_waiting layout that the user cannot dismiss. dissmissDialog
 * closes it after a delay in milliseconds.
 */
package com.sysato.singledosingpump.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import com.sysato.singledosingpump.R;

public class DialogWaiting extends Dialog {
    private Context context = null;
    private ProgressBar progressBar = null;

    public DialogWaiting(Context context) {
        super(context);
        this.context = context;
    }

    public DialogWaiting(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_waiting);
        progressBar = findViewById(R.id.progressbar);
        // Blocks both the back key and outside touches, so only dismiss closes this dialog.
        setCancelable(false);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the caller must be on a thread that
     * has one. isShowing is checked when the delay ends, so an earlier dismiss makes the scheduled
     * one do nothing.
     */
    public void dissmissDialog(int time){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isShowing()){
                    dismiss();
                }
            }
        },time);
    }
}
