/*
 * A dialog built in its constructor from a layout with a logo, title, content text, an edit field
 * and sure/cancel text views. The window is centered horizontally near the top of the screen.
 * Because the views exist right after construction, callers can set texts, a length limit and
 * click listeners through the getters before showing it. The num value chooses the field's input
 * type: 1 is text, 2 is integer, and 3 is decimal limited to one digit after the point.
 */
package com.sysato.singledosingpump.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.singledosingpump.R;

import java.util.Timer;
import java.util.TimerTask;

/***
 * rxDialog封装
 * 可设置logo，标题，确定按钮，取消按钮，编辑框
 */

public class RxDialogEditSureCancel extends RxDialog {

    private TextView mTvTitle, mTvSure, mTvCancel;
    private EditText editText;
    private ImageView mIvLogo;

    private TextView mTvContent;
/**
 * Only the (Context, int) constructor sets this. In every other constructor it stays 0, which
 * matches no case, so the layout's own input type applies.
 */
private int num;
    public RxDialogEditSureCancel(Context context,int num) {
        super(context);
        // Must be assigned before initView, because the switch there reads it.
        this.num=num;
        initView();
    }

    /**
     * Forces the content view visible whatever the layout declares, then sets its text.
     */
    public void setContent(String content) {
        mTvContent.setVisibility(View.VISIBLE);
        mTvContent.setText(content);
    }

    public RxDialogEditSureCancel(Context context, boolean cancel, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancel, cancelListener);
        initView();
    }

    public RxDialogEditSureCancel(Context context) {
        super(context);
        initView();
    }

    public RxDialogEditSureCancel(Activity context) {
        super(context);
        initView();
    }

    public RxDialogEditSureCancel(Context context, float alpha, int gravity) {
        super(context, alpha, gravity);
        initView();
    }

    /**
     * No listeners are attached here, so callers use these getters to react to the sure and cancel
     * views.
     */
    public ImageView getLogoView() {
        return mIvLogo;
    }

    /**
     * 设置title
     *
     * @param msg
     */
    public void setTitle(String msg) {
            mTvTitle.setText(msg);
        }

    public TextView getTitleView() {
        return mTvTitle;
    }

    public EditText getEditText() {
        return editText;
    }

    public TextView getSureView() {
        return mTvSure;
    }

    public void setSure(String msg){
        mTvSure.setText(msg);
    }public  TextView getCancelView(){
        return mTvCancel;
    }
    public void setCancel(String msg){
        mTvCancel.setText(msg);
    }
    private void initView() {
        // Inflated with no parent and set as the content view after the window attributes are
        // adjusted.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edittext_sure_false, null);
        mIvLogo = view.findViewById(R.id.iv_logo);

        mTvTitle = view.findViewById(R.id.tv_title);
        mTvSure = view.findViewById(R.id.tv_sure);
        mTvCancel = view.findViewById(R.id.tv_cancle);
        editText = view.findViewById(R.id.editText);
        mTvContent = view.findViewById(R.id.tv_content);
        // Lets the user select and copy the content text.
        mTvContent.setTextIsSelectable(true);

        //设置位置
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // With TOP gravity, lp.y is a downward offset of 500 pixels from the top of the screen.
        dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        lp.y = 500;
        dialogWindow.setAttributes(lp);

        setContentView(view);
        //设置输入类型
        switch (num){
            case 1:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);

                break;
            case 2:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 3:
                // Decimal input is paired with a watcher that trims extra fraction digits.
                editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        judgedecimal(s);
                    }
                });

                break;
        }

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
            }

        }, 300);

    }

    public void showKey(Activity context){

    }
    // 小数点后只保留一位
    private void judgedecimal(Editable s) {
        // When more than one digit follows the point, the character at index+2 is deleted.
        // Deleting re-fires the watcher, so a pasted "12.345" becomes "12.35" and then "12.3".
        if (s.toString().contains(".")) {
            int index = s.toString().indexOf(".");
            int size = s.toString().length();
            if (size - index - 1 > 1) {
                s.delete(index + 2, index + 3);
            }
        }
    }

    /**
     * Maximum length last applied to the edit field.
     */
    private int txtNumLimt;
    // 限制输入的最大长度
    public void setTxtNumLimt(int txtNumLimt) {
        this.txtNumLimt = txtNumLimt;
        // Replaces any existing input filters with a single length filter. For example, 4 caps
        // input at four characters, and 0 blocks all input.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(txtNumLimt)});
    }
}
