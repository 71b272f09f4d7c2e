/*
 * A full-width, centered dialog shows a privacy text in which two fixed character ranges are
 * colored, clickable links. Each link opens UserProtocolActivity with extra "type" set to 1 or 2.
 * Back and outside taps cannot dismiss it, so only its two buttons close it. The "later" button
 * stores true under "privacy" in the "sp_name" preferences and then calls the OnLaterListener, and
 * "agree" stores false.
 */
package com.sysato.singledosingpump.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sysato.singledosingpump.R;
import com.sysato.singledosingpump.activity.UserProtocolActivity;
import com.sysato.singledosingpump.utils.SharePreferenceUtil;

public class PrivacyPolicyDialog extends RxDialog implements View.OnClickListener {

    /**
     * Without a listener the later button does nothing, not even dismiss.
     */
    private OnLaterListener onLater;
    private SharePreferenceUtil spUtil = null;

    public PrivacyPolicyDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    public PrivacyPolicyDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_dialog);
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        // Created here, so onClick only works after onCreate has run.
        spUtil = new SharePreferenceUtil(getContext(), "sp_name");
        initView();
    }

    private void initView() {
        findViewById(R.id.tv_later).setOnClickListener(this);
        findViewById(R.id.tv_agree).setOnClickListener(this);
        TextView tvPrivacy = findViewById(R.id.tv_privacy);
        // The language code selects which hard-coded offsets are used below.
        String language = getContext().getResources().getConfiguration().locale.getLanguage();
        String privacy = getContext().getResources().getString(R.string.privacy_policies);
        // The link offsets are counted from the end of the privacy part. For "zh", link 1 covers
        // privacy.length()+5 up to +18 (exclusive) and link 2 covers +19 up to +30. For any other
        // language they cover 11 to 42 and 45 to 68. Editing either string resource requires
        // updating these numbers.
        String personal = privacy+getContext().getResources().getString(R.string.privacy_personal);
        SpannableString text = new SpannableString(personal);
        ForegroundColorSpan color_Privacy = new ForegroundColorSpan(getContext().getResources().getColor(R.color.emphasize_function));
        // The color span covers the same range as the click span that follows.
        text.setSpan(color_Privacy,privacy.length()+(language.equals("zh")?5:11),privacy.length()+(language.equals("zh")?18:42), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                getContext().startActivity(new Intent(getContext(), UserProtocolActivity.class).putExtra("type",1));
            }
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Removes the default link underline, so only the color marks the link.
                ds.setUnderlineText(false);
            }
        },privacy.length()+(language.equals("zh")?5:11),privacy.length()+(language.equals("zh")?18:42),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan color_Do = new ForegroundColorSpan(getContext().getResources().getColor(R.color.emphasize_function));
        text.setSpan(color_Do,privacy.length()+(language.equals("zh")?19:45),privacy.length()+(language.equals("zh")?30:68), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                getContext().startActivity(new Intent(getContext(), UserProtocolActivity.class).putExtra("type",2));
            }
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);
            }
        },privacy.length()+(language.equals("zh")?19:45),privacy.length()+(language.equals("zh")?30:68),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvPrivacy.setText(text);
        // Without LinkMovementMethod, ClickableSpans in a TextView do not receive taps.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_later:
                // The value is stored before dismissing, and the listener is called last.
                if (onLater != null) {
                    spUtil.putBoolean("privacy", true);
                    this.dismiss();
                    onLater.onBack();
                }
                break;
            case R.id.tv_agree:
                // Agree stores false and only dismisses; no callback is made.
                spUtil.putBoolean("privacy", false);
                this.dismiss();
                break;
        }
    }

    public void setOnLater(OnLaterListener onLaterListener) {
        this.onLater = onLaterListener;
    }

    public interface OnLaterListener {
        void onBack();
    }
}
