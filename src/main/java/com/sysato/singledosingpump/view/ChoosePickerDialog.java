/*
 * Shows a dialog with one tappable row per string in contents, plus an optional header and a
 * cancel view. The constructors that take contents store their arguments, inflate
 * dialog_choose_picker and call initView, which builds the rows inside content_layout. Each row is
 * tagged with its index. MyclickListener sends taps to the listener given to setClick: cancel for
 * tv_cancel, and sure(index) for a row. The constructors without contents inflate nothing, so
 * setColor and setTitle depend on fields that only initView sets.
 */
package com.sysato.singledosingpump.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.singledosingpump.R;
import com.sysato.singledosingpump.utils.AppUtil;

public class ChoosePickerDialog extends RxDialog {

    private View dialog_view = null;
    private String[] contents;
    private LinearLayout headLayout, contentLayout;
    private TextView titleTxt, cancelTxt;
    private boolean showTitle;
    /**
     * Optional text color for each row, indexed like contents; only the Activity path of initView
     * reads it.
     */
    int[] colors;

    private ChoosePickerDialog.OnClickListener mListener;

    public interface OnClickListener {
        public void sure(int which);

        public void cancel();
    }

    /**
     * These constructors leave dialog_view and every view field null, so setColor would throw and
     * setTitle does nothing.
     */
    public ChoosePickerDialog(Context context) {
        super(context);
    }

    public ChoosePickerDialog(Context context, float alpha, int gravity) {
        super(context, alpha, gravity);
    }

    public ChoosePickerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public ChoosePickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * The Fragment path draws every row in dark grey, 50dp tall, with a separator after each row,
     * including the last, and ignores colors.
     */
    public ChoosePickerDialog(Fragment fragment, boolean showTitle, String[] contents) {
        super(fragment.getContext());
        this.showTitle = showTitle;
        this.contents = contents;
        dialog_view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.dialog_choose_picker, null);
        initView(fragment);
    }

    public ChoosePickerDialog(Activity activity, boolean showTitle, String[] contents) {
        super(activity);
        this.showTitle = showTitle;
        this.contents = contents;
        dialog_view = LayoutInflater.from(activity).inflate(R.layout.dialog_choose_picker, null);
        initView(activity);
    }

    public ChoosePickerDialog(Activity activity, boolean showTitle, String[] contents,int[] colors) {
        super(activity);
        this.showTitle = showTitle;
        this.contents = contents;
        dialog_view = LayoutInflater.from(activity).inflate(R.layout.dialog_choose_picker, null);
        this.colors= colors;
        initView(activity);
    }

    /**
     * Rows sit at even child indices because each row is followed by a separator: position 2 maps
     * to child 4. This holds in both paths, because the Activity path only drops the separator
     * after the last row. Positions past the end are ignored.
     */
    public void setColor(int position,int color){
        if (position*2 < contentLayout.getChildCount()) {
            TextView textView = (TextView) contentLayout.getChildAt(position * 2);
            textView.setTextColor(color);
        }
    }


    @SuppressLint("ResourceAsColor")
    private void initView(Fragment fragment) {
        setCanceledOnTouchOutside(true);

        headLayout = dialog_view.findViewById(R.id.head_layout);
        titleTxt = dialog_view.findViewById(R.id.pick_title);
        contentLayout = dialog_view.findViewById(R.id.content_layout);
        cancelTxt = dialog_view.findViewById(R.id.tv_cancel);

        if (showTitle) {
            headLayout.setVisibility(View.VISIBLE);
        } else {
            headLayout.setVisibility(View.GONE);
        }

        cancelTxt.setOnClickListener(MyclickListener);

        // With null contents, the children declared in the layout XML are left untouched.
        if (contents != null) {
            // Clears any children from the layout so that child index 0 is the first row, which
            // setColor's position*2 mapping relies on.
            contentLayout.removeAllViews();
            for (int i = 0; i < contents.length; i++) {
                TextView txt = new TextView(fragment.getActivity());
                txt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp2px(fragment.getActivity(), 50)));
                txt.setGravity(Gravity.CENTER);
                txt.setText(contents[i]);
                // The index stored here is what MyclickListener passes to sure, so it must stay an
                // Integer.
                txt.setTag(i);
                txt.setOnClickListener(MyclickListener);
                txt.setTextColor(Color.rgb(0X44, 0X44, 0X44));
                txt.setTextSize(16);

                // The separator is 1dp tall with 3dp side margins, in the light grey set below.
                View view = new View(fragment.getActivity());
                view.setPadding(0, 1, 0, 0);
                LinearLayout.LayoutParams lp = new LinearLayout
                        .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp2px(fragment.getActivity(), 1));
                lp.setMargins(AppUtil.dp2px(fragment.getActivity(), 3), 0,
                        AppUtil.dp2px(fragment.getActivity(), 3), 0);
                view.setLayoutParams(lp);
                view.setBackgroundColor(Color.parseColor("#e0e0e3"));
                contentLayout.addView(txt);
                contentLayout.addView(view);
            }
        }

        setContentView(dialog_view);
        // Bottom gravity is set through the inherited mLayoutParams after the content view.
        mLayoutParams.gravity = Gravity.BOTTOM;

    }

    @SuppressLint("ResourceAsColor")
    private void initView(Activity activity) {
        setCanceledOnTouchOutside(true);

        headLayout = dialog_view.findViewById(R.id.head_layout);
        titleTxt = dialog_view.findViewById(R.id.pick_title);
        contentLayout = dialog_view.findViewById(R.id.content_layout);
        cancelTxt = dialog_view.findViewById(R.id.tv_cancel);

        if (showTitle) {
            headLayout.setVisibility(View.VISIBLE);
        } else {
            headLayout.setVisibility(View.GONE);
        }

        cancelTxt.setOnClickListener(MyclickListener);

        if (contents != null) {
            contentLayout.removeAllViews();
            for (int i = 0; i < contents.length; i++) {
                TextView txt = new TextView(activity);
                // Rows in this path are 48dp tall, where the Fragment path uses 50dp.
                txt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp2px(activity, 48)));
                txt.setGravity(Gravity.CENTER);
                txt.setText(contents[i]);
                txt.setTag(i);
                txt.setOnClickListener(MyclickListener);
                // A colors array shorter than contents colors only the first rows: with 3 contents
                // and 1 color, row 0 gets colors[0] and rows 1 and 2 fall back to #00aeff.
                if(colors!=null&&colors.length>i) {
                    txt.setTextColor(colors[i]);
                }else{
                    txt.setTextColor(Color.parseColor("#00aeff"));
                }
                txt.setTextSize(16);

                View view = new View(activity);
                view.setPadding(0, 1, 0, 0);
                LinearLayout.LayoutParams lp = new LinearLayout
                        .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dp2px(activity, 1));
                lp.setMargins(AppUtil.dp2px(activity, 3), 0,
                        AppUtil.dp2px(activity, 3), 0);
                view.setLayoutParams(lp);
                view.setBackgroundColor(Color.parseColor("#e0e0e3"));
                contentLayout.addView(txt);
                // The separator after the last row is skipped, so n rows give 2n-1 children.
                if (i != contents.length - 1) {
                    contentLayout.addView(view);
                }
            }
        }

        setContentView(dialog_view);
        mLayoutParams.gravity = Gravity.BOTTOM;

    }

    /**
     * Has no effect before initView has run; the title is only visible when showTitle made the
     * header visible.
     */
    public void setTitle(String title) {
        if (titleTxt != null) {
            titleTxt.setText(title);
        }
    }

    public void setClick(ChoosePickerDialog.OnClickListener mListener) {
        this.mListener = mListener;
    }


    /**
     * setClick must be called before any tap, because mListener is dereferenced without a null
     * check. Any view other than tv_cancel must carry an Integer tag for the unboxing cast to
     * succeed.
     */
    public View.OnClickListener MyclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.tv_cancel) {
                mListener.cancel();
            } else {
                mListener.sure((int) view.getTag());
            }

        }
    };
}
