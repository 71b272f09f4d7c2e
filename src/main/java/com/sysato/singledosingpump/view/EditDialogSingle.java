/*
 * A dialog with a title, an editable field preloaded with a value, and sure/cancel buttons. The
 * constructors store the texts and input type and size the window to 90% of the screen width.
 * onCreate then binds the views, fills them and wires one shared click handler that forwards taps
 * to the listener given to setClick. The type chooses the input mode: 1 is decimal limited to one
 * digit after the point, 2 is text, 3 hides the field, and any other value is integer. The getters
 * read the field back as an int, float or trimmed string.
 */
package com.sysato.singledosingpump.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sysato.singledosingpump.R;

import java.util.Timer;
import java.util.TimerTask;

public class EditDialogSingle extends Dialog {
    /*
     * 显示标题
     */
    String editNum;
    String title;
    private TextView titleTxt;
    /**
     * 显示内容
     */

    String content;
private EditText contentEdit;
    /**
     * 确定按钮和取消按钮
     */
    private Button btnSure, btnCancel;
//设置类型
    int type;


    /**
     * 按钮监听器
     *
     */
    public interface OnClickListener {
        /**
         * 点击确定按钮事件
         */
        public void sure();

        /**
         * 点击取消按钮事件
         */
        public void cancel();
    }

    /**
     * Receives the sure and cancel taps; setClick must be called before the user taps a button,
     * because the handler calls it without a null check.
     */
    private OnClickListener mListener;
    /**
     * One handler serves both buttons and tells them apart by view id.
     */
    public View.OnClickListener MyclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {//点击监听
                case R.id.sure:
                    // The keyboard is hidden before sure is reported, and only when some view
                    // holds focus, since getCurrentFocus can return null.
                    if (getCurrentFocus() != null) {
                        InputMethodManager manager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));//隐藏键盘
                        manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);//隐藏键盘
                    }
                    mListener.sure();
                    break;
                case R.id.cancel:
                    mListener.cancel();
                    break;
            }
        }
    };
    /**
     * Kept so the keyboard code can reach the input method service.
     */
    Context context;

    /**
     * With this constructor the title, editNum and button labels stay null and type stays 0, so
     * the field takes integer input.
     */
    public EditDialogSingle(Context context) {
        super(context);
        this.context = context;

    }
    public void initListener() {
        btnCancel.setOnClickListener(MyclickListener);
        btnSure.setOnClickListener(MyclickListener);
    }


    /**
     * The order matters: initView needs the layout set, and initData and initListener need the
     * views that initView binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_dailog);
        initView();
        initData();
        initListener();

    }

    private void initData() {
        titleTxt.setText(title);
        // Concatenating with an empty string turns a null editNum into the text "null".
        contentEdit.setText(editNum+"");
        btnSure.setText(sure);
        btnCancel.setText(cancel);
    }
//获取设置的值
    public int getEditNum() {//转化为数字

        // Blank or whitespace-only text gives -1. Otherwise the untrimmed text goes to parseInt,
        // so "12" gives 12, while "2.5" or text with surrounding spaces throws
        // NumberFormatException.
        return contentEdit.getText().toString().trim()!=null&&!contentEdit.getText().toString().trim().equals("")? Integer.parseInt(contentEdit.getText().toString()) :-1;
    }
    public float getFloatEditNum() {//转化为数字

        // Only exactly empty text gives -1; "2.5" gives 2.5f.
        return contentEdit.getText().toString()!=null&&!contentEdit.getText().toString().equals("")? Float.parseFloat(contentEdit.getText().toString()) :-1f;
    }
    public String getStringEdit() {

        return contentEdit.getText().toString().trim()+"";
    }
    private void initView() {
        titleTxt = findViewById(R.id.title);
        contentEdit = findViewById(R.id.edit_content);
        btnCancel = findViewById(R.id.cancel);
        btnSure = findViewById(R.id.sure);
        titleTxt.setVisibility(View.VISIBLE);
        contentEdit.setVisibility(View.VISIBLE);
        // Integer input is the default; the switch below overrides it for types 1 and 2.
        contentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
//输入类型判断
            switch (type){
                case 1:
                    contentEdit.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                    contentEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                    // Runs after every edit, so the one-decimal rule is enforced as the user
                    // types.
                    judge(s);
                        }
                    });

                    break;
                case 2:
                    contentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case 3:
                    // Type 3 leaves a message-only dialog, and the keyboard step below is skipped
                    // for it.
                    contentEdit.setVisibility(View.GONE);
                    break;

            }
        if (type!=3){

        // A one-shot Timer waits 200 ms and then asks the input method to show the keyboard for
        // contentEdit. The task cancels its own timer, so the timer thread ends after one run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);//弹出键盘
                inputManager.showSoftInput(contentEdit, 0);
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                timer.cancel();
            }

        }, 200);}
    }

    // 小数点后只保留一位
    private void judge(Editable s) {
                // When more than one digit follows the point, the character at index+2 is deleted.
                // For example "3.45" has index 1 and size 4, so 4-1-1 = 2, and deleting 3..4 gives
                // "3.4". Deleting re-fires the watcher, so a pasted "3.456" becomes "3.46" and
                // then "3.4".
                if (s.toString().contains(".")) {
                    int index = s.toString().indexOf(".");
                    int size = s.toString().length();
                    if (size - index - 1 > 1) {
                        s.delete(index + 2, index + 3);
                    }
                }
    }

    /**
     * 设置按钮监听器
     *
     * @param listener
     */
    public void setClick(OnClickListener listener) {
        mListener = listener;
    }

    public EditDialogSingle(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }
    String cancel;

    String sure;
    /**
     * Takes the texts shown by onCreate and leaves type at 0, so the field is integer.
     */
    public EditDialogSingle(Context context, String title,  String editNum, String cancel, String sure) {
        super(context, R.style.CustomDialog);
        this.context = context;
        this.title = title;
        this.editNum = editNum;
        this.cancel = cancel;
        this.sure = sure;
        android.view.WindowManager.LayoutParams lp;
        Window dialogWindow;
        dialogWindow= this.getWindow();
        lp = dialogWindow.getAttributes();
        // Only this constructor sets the window type to TYPE_TOAST.
        dialogWindow.setType(WindowManager.LayoutParams.TYPE_TOAST);

        int screenwidth = context.getResources().getDisplayMetrics().widthPixels;//屏幕大小

        // 90% of the screen width. For example, 1080 px becomes 972 px.
        double dialogWidth = screenwidth * 0.9;
        lp.width = (int) dialogWidth;

        dialogWindow.setAttributes(lp);
    }
    /**
     * Same as the previous constructor, but it stores the input type and leaves the window type
     * unchanged.
     */
    public EditDialogSingle(Context context, String title,  String editNum, String cancel, String sure, int type) {
        super(context, R.style.CustomDialog);
        this.context = context;
        this.title = title;
        this.editNum = editNum;
        this.cancel = cancel;
        this.sure = sure;
        this.type=type;

        android.view.WindowManager.LayoutParams lp;
        Window dialogWindow;
        dialogWindow= this.getWindow();
        lp = dialogWindow.getAttributes();

        int screenwidth = context.getResources().getDisplayMetrics().widthPixels;//屏幕大小

        double dialogWidth = screenwidth * 0.9;
        lp.width = (int) dialogWidth;

        dialogWindow.setAttributes(lp);
    }


    protected EditDialogSingle(Context context, boolean cancelable,
                          DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    boolean isfloat;
}
