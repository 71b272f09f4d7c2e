/*
 * Screen for adding or editing one plan entry, which pairs a time of day with a drip duration in
 * seconds. onCreate reads the mode, list position, duration and time from the launching intent and
 * shows them. Click opens a 24-hour time picker or a numeric dialog to change either value. It
 * then returns the values to the caller with RESULT_OK, with an is_delete flag when the delete
 * button was used. The time lives only in timeTxt, while the duration is kept both in volume and
 * in volumeTxt as a number followed by "s".
 */
package com.sysato.singledosingpump.activity;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sysato.singledosingpump.R;
import com.sysato.singledosingpump.view.EditDialogSingle;

public class AddPlanActivity extends BaseActivity {
    @Bind(R.id.set_time_layout)
    LinearLayout setTimeLayout;
    @Bind(R.id.set_volume_layout)
    LinearLayout setVolumeLayout;
    @Bind(R.id.time_txt)
    TextView timeTxt;
    @Bind(R.id.volume_txt)
    TextView volumeTxt;
    @Bind(R.id.btn_sure)
    Button btnSure;
    @Bind(R.id.btn_delete)
    Button btnDelete;

    Context mContext;
    /**
     * Drip duration in seconds; the dialog only accepts values from 1 to 60000.
     */
    int volume;
    /**
     * hour and minutes hold the zero-padded parts of the last picked time; time holds the value
     * passed in by the caller.
     */
    String time, hour, minutes;
    /**
     * Passed back unchanged in the result so the caller knows which entry was edited or deleted.
     */
    int position;
    /**
     * Any other value, including the default 0, skips the toolbar setup and leaves the delete
     * button as the layout defines it.
     */
    int planSetType;//1：添加；2：编辑


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_plan);
        ButterKnife.bind(this);

        planSetType = getIntent().getIntExtra("plan_set_type", 0);
        if (planSetType == 1) {
            initMainToolBar(getString(R.string.add_plan));
        } else if (planSetType == 2) {
            initMainToolBar(getString(R.string.edit_plan));
        }
        position = getIntent().getIntExtra("position", 0);
        mContext = this;
        if (planSetType == 1) {
            btnDelete.setVisibility(View.GONE);
        } else if (planSetType == 2) {
            btnDelete.setVisibility(View.VISIBLE);
        }
        volume = getIntent().getIntExtra("volume", 0);
        time = getIntent().getStringExtra("time");
        // With no volume extra this shows "0s", which the confirm check later rejects as a zero
        // duration.
        volumeTxt.setText(volume + "s");
        timeTxt.setText(time);
    }

    @OnClick({R.id.set_time_layout, R.id.set_volume_layout, R.id.btn_sure, R.id.btn_delete})
    public void Click(View view) {
        switch (view.getId()) {
            case R.id.set_time_layout:
                // The picker always opens at 00:00 in 24-hour mode rather than at the current
                // entry's time.
                TimePickerDialog dialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Each part is padded to two digits, so 9 hours and 5 minutes give
                        // "09:05".
                        if (hourOfDay < 10) {
                            hour = "0" + hourOfDay;
                        } else {
                            hour = hourOfDay + "";
                        }
                        if (minute < 10) {
                            minutes = "0" + minute;
                        } else {
                            minutes = minute + "";
                        }
                        timeTxt.setText(hour + ":" + minutes);
                    }
                }, 0, 0, true);
                dialog.show();
                dialog.setCanceledOnTouchOutside(true);
                break;
            case R.id.set_volume_layout:
                // The dialog starts with an empty input and shows the localized cancel and confirm
                // labels.
                final EditDialogSingle editDialogSingle = new EditDialogSingle(mContext, getString(R.string.drip_time_), "", getString(R.string.cancel), getString(R.string.sure), 0);
                editDialogSingle.setCanceledOnTouchOutside(true);
                editDialogSingle.setClick(new EditDialogSingle.OnClickListener() {
                    @Override
                    public void sure() {
                        // A result of -1 is treated as non-numeric input; only values from 1 to
                        // 60000 are accepted and close the dialog, while every rejected value
                        // keeps the dialog open after the toast.
                        int editNum = editDialogSingle.getEditNum();
                        if (editNum == -1) {
                            showToast(mContext, getString(R.string.value_is_num));
                        } else if (editNum == 0) {
                            showToast(mContext, getString(R.string.value_is_zero));
                        } else if (editNum > 60000) {
                            showToast(mContext, getString(R.string.time_is_too_large));
                        } else {
                            volume = editNum;
                            volumeTxt.setText(volume + "s");
                            editDialogSingle.dismiss();
                        }
                    }

                    @Override
                    public void cancel() {
                        editDialogSingle.dismiss();
                    }
                });
                editDialogSingle.show();
                break;
            case R.id.btn_sure:
                // The check reads the displayed text rather than volume, so it only passes while
                // the text still has the "s" form set by onCreate or by the dialog.
                if (volumeTxt.getText().toString().equals("") || !volumeTxt.getText().toString().contains("s")) {
                    showToast(mContext, getString(R.string.not_set_drip_time));
                    return;
                }
                // Removing the "s" and parsing the rest catches a zero duration that came in
                // through the intent, for example "0s" gives 0 and blocks the save.
                if (volumeTxt.getText().toString().contains("s") && Integer.parseInt(volumeTxt.getText().toString().replace("s", "")) == 0) {//滴定时间不能为0
                    showToast(mContext, getString(R.string.drip_time_is_zero));
                    return;
                }
                // The result carries the picked time as shown, the duration and the original
                // position.
                Intent intent = new Intent();
                intent.putExtra("time", timeTxt.getText().toString());
                intent.putExtra("volume", volume);
                intent.putExtra("position", position);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.btn_delete:
                // Delete skips the duration checks; the caller tells a deletion from an edit only
                // by the is_delete extra.
                Intent intent1 = new Intent();
                intent1.putExtra("time", timeTxt.getText().toString());
                intent1.putExtra("volume", volume);
                intent1.putExtra("position", position);
                intent1.putExtra("is_delete", true);
                setResult(RESULT_OK, intent1);
                finish();
                break;
        }
    }
}
