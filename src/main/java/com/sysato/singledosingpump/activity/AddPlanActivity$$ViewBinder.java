/*
 * Binds the add/edit plan screen's views into the target activity's fields and routes taps on the
 * time row, the duration row, the confirm button and the delete button to the activity's single
 * Click method. bind must run after the content view exists, because every lookup is required.
 * unbind clears each field that bind set.
 */
package com.sysato.singledosingpump.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sysato.singledosingpump.R;

public class AddPlanActivity$$ViewBinder<T extends AddPlanActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with an exception naming the quoted field and method if the id is
        // missing from source, so a layout without this view cannot bind silently.
        view = finder.findRequiredView(source, R.id.set_time_layout, "field 'setTimeLayout' and method 'Click'");
        target.setTimeLayout = finder.castView(view, R.id.set_time_layout, "field 'setTimeLayout'");
        // DebouncingOnClickListener drops a second tap that arrives before the main thread has run
        // again, so a double tap cannot open two dialogs or finish twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.Click(clicked);
            }
        });
        view = finder.findRequiredView(source, R.id.set_volume_layout, "field 'setVolumeLayout' and method 'Click'");
        target.setVolumeLayout = finder.castView(view, R.id.set_volume_layout, "field 'setVolumeLayout'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.Click(clicked);
            }
        });
        // The two text views only get fields and no listener; taps on them reach Click only
        // through their enclosing layouts.
        view = finder.findRequiredView(source, R.id.time_txt, "field 'timeTxt'");
        target.timeTxt = finder.castView(view, R.id.time_txt, "field 'timeTxt'");
        view = finder.findRequiredView(source, R.id.volume_txt, "field 'volumeTxt'");
        target.volumeTxt = finder.castView(view, R.id.volume_txt, "field 'volumeTxt'");
        view = finder.findRequiredView(source, R.id.btn_sure, "field 'btnSure' and method 'Click'");
        target.btnSure = finder.castView(view, R.id.btn_sure, "field 'btnSure'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.Click(clicked);
            }
        });
        view = finder.findRequiredView(source, R.id.btn_delete, "field 'btnDelete' and method 'Click'");
        target.btnDelete = finder.castView(view, R.id.btn_delete, "field 'btnDelete'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.Click(clicked);
            }
        });
    }

    @Override
    public void unbind(T target) {
        // Nulling the fields lets the activity drop its view references after unbind; Click must
        // not run after this point, because it dereferences these fields.
        target.setTimeLayout = null;
        target.setVolumeLayout = null;
        target.timeTxt = null;
        target.volumeTxt = null;
        target.btnSure = null;
        target.btnDelete = null;
    }
}
