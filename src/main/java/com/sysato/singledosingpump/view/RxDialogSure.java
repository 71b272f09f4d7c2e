/*
 * Message dialog built on RxDialog: the constructor inflates dialog_sure and keeps its content and
 * button views, so setContent and getSureView can be used as soon as the dialog exists.
 */
package com.sysato.singledosingpump.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sysato.singledosingpump.R;

/**
 * A message with a single sure button; the caller sets what the button does through getSureView.
 */
public class RxDialogSure extends RxDialog {

    private TextView mTvContent, mTvSure;

    public RxDialogSure(Context context) {
        super(context);
        initView();
    }

    public void setContent(String content) {
        mTvContent.setText(content);
    }

    public TextView getSureView() {
        return mTvSure;
    }

    /**
     * Private, so it does not override RxDialog's own initView; the base one runs inside
     * super(context), and this one runs after it.
     */
    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sure, null);
        mTvContent = view.findViewById(R.id.tv_content);
        mTvSure = view.findViewById(R.id.tv_sure);
        setContentView(view);
    }
}
