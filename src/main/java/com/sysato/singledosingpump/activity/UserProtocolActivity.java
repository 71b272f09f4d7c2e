/*
 * Reads the "type" extra once and uses it to pick both the toolbar title and the body text from
 * two pairs of string resources.
 */
package com.sysato.singledosingpump.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.sysato.singledosingpump.R;

/**
 * Shows the user agreement for the "type" extra 1 and the privacy policy for 2.
 */
public class UserProtocolActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_protocol);
        // A missing extra counts as 1; any value other than 1, not just 2, shows the privacy
        // policy.
        boolean agreement = getIntent().getIntExtra("type", 1) == 1;
        initMainToolBar(getString(agreement ? R.string.user_agreement : R.string.privacy_policy));
        TextView protocolTxt = findViewById(R.id.protocol_txt);
        protocolTxt.setText(agreement ? R.string.user_agreement_content : R.string.privacy_policy_content);
    }
}
