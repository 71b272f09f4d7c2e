/*
 * Shows a dialog with two labelled inputs, one for text and one for digits, and two buttons, at
 * 90% of the screen width. The six-argument constructor stores the label and button texts and
 * sizes the window. onCreate then inflates edit_dailog, binds the views, applies the texts and
 * wires both buttons to MyclickListener. That listener forwards to the listener given to setClick,
 * and callers read the inputs through getEdit1 and getEdit2. The soft keyboard is requested 200ms
 * after the views are bound.
 */
package com.sysato.singledosingpump.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sysato.singledosingpump.R;

import java.util.Timer;
import java.util.TimerTask;

public class EditDialog extends Dialog {

    private TextView name1Txt,name2Txt;
    private EditText content1Edit,content2Edit;
    private Button btnCancel,btnSure;
    /**
     * name1, name2, cancel and sure hold the texts that initData puts on the labels and buttons.
     */
    String content,name1,name2,cancel,sure,editNum;
    int type;
    boolean isfloat;
    Context context;

    private EditDialog.OnClickListener mListener;

    public interface OnClickListener{
        public void sure();
        public void cancel();
    }

    public EditDialog(Context context) {
        super(context);
        this.context = context;
    }

    public EditDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    protected EditDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }
    /**
     * The window width is set here, before onCreate: on a screen 1080px wide, p.width becomes
     * (int)(972.0) = 972.
     */
    public EditDialog(Context context, String name1,String name2,String cancel,String sure,int type) {
        super(context, R.style.CustomDialog);
        this.context = context;
        this.name1=name1;
        this.name2=name2;
        this.cancel=cancel;
        this.sure=sure;
        this.type=type;
        Window window = this.getWindow();
        //获取对话框当前的参数值
        WindowManager.LayoutParams p = window.getAttributes(); //获取对话框当前的参数值
        p.width = (int) (context.getResources().getDisplayMetrics().widthPixels*0.9); //宽度设置为屏幕宽度的0.9
        window.setAttributes(p);    // 设置生效

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come first so the findViewById calls in initView can find the views.
        // initData and initListener must follow initView because they use the fields it sets.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_dailog);
        initView();
        initData();
        initListener();
    }

    private void initData() {
        name1Txt.setText(name1);
        name2Txt.setText(name2);
        btnSure.setText(sure);
        btnCancel.setText(cancel);
    }
    /**
     * Returns the first input with surrounding whitespace trimmed. It only works after onCreate
     * has bound content1Edit.
     */
    public String getEdit1(){
        return content1Edit.getText().toString().trim();
    }
    public int getEdit2(){
        // Blank input returns -1 and "  42 " returns 42. Digits beyond the int range make parseInt
        // throw NumberFormatException.
        return content2Edit.getText().toString().trim().equals("")?-1: Integer.parseInt(content2Edit.getText().toString().trim());
    }

    private void initView() {
        name1Txt=findViewById(R.id.name1_txt);
        name2Txt=findViewById(R.id.name2_txt);
        content1Edit=findViewById(R.id.edit_content1);
        content2Edit=findViewById(R.id.edit_content2);
        btnCancel=findViewById(R.id.cancel) ;
        btnSure=findViewById(R.id.sure);
        content1Edit.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        // Number input type limits the second field to digits, which getEdit2 parses as an int.
        content2Edit.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        // The TimerTask runs on the Timer's own background thread after 200ms. timer.cancel()
        // inside it ends that thread after this single run.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(content1Edit, 0);
                // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, as the sure
                // branch of MyclickListener does.
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                timer.cancel();
            }
        }, 200);
    }
    private void judge(Editable s){
        String content = s.toString();
        //查找字符串中是否有小数点
        if (content.contains(".")){
            //根据小数点的位置，舍弃后面的数
            int posDot = content.indexOf(".");
            //如果小数点后面有超过1位数，则进行舍弃
            if (content.length()-posDot-1>1)
            {
                //将小数点后第二位删除
                s.delete(posDot+1+1,posDot+1+2);
            }
        }
    }
    public void initListener() {
        btnCancel.setOnClickListener(MyclickListener);
        btnSure.setOnClickListener(MyclickListener);
    }

    public void setClick(EditDialog.OnClickListener listener){
        mListener = listener;
    }

    public View.OnClickListener MyclickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case  R.id.sure:
                    // getCurrentFocus is null when no view has focus, so the keyboard is hidden
                    // only when there is a focused window token to use.
                    if(getCurrentFocus()!=null){

                        (( InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                     // setClick must have been called first; mListener is used without a null
                     // check on both buttons.
                     mListener.sure();

                    break;
                case R.id.cancel:
                    mListener.cancel();
                    break;
            }
        }
    };
}
