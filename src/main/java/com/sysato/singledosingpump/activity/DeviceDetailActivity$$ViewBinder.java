/*
 * Looks up the device detail screen's mode-selection text and main layout in source and stores
 * them in the target's fields, without attaching any listeners. unbind clears both fields.
 */
package com.sysato.singledosingpump.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.sysato.singledosingpump.R;

public class DeviceDetailActivity$$ViewBinder<T extends DeviceDetailActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Both lookups are required, so a layout without either id fails when bind runs.
        view = finder.findRequiredView(source, R.id.mode_select_txt, "field 'modeSelectTxt'");
        target.modeSelectTxt = finder.castView(view, R.id.mode_select_txt, "field 'modeSelectTxt'");
        view = finder.findRequiredView(source, R.id.main_layout, "field 'mainLayout'");
        target.mainLayout = finder.castView(view, R.id.main_layout, "field 'mainLayout'");
    }

    @Override
    public void unbind(T target) {
        // The target no longer holds these views after unbind.
        target.modeSelectTxt = null;
        target.mainLayout = null;
    }
}
