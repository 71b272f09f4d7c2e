/*
 * Binds AddDeviceActivity's four view fields by id and routes clicks on the scan image and both
 * buttons to target.Click. bind looks each view up as required, casts it to the field's type and
 * attaches a debouncing listener, while unbind only clears the fields.
 */
package com.sysato.singledosingpump.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sysato.singledosingpump.R;

public class AddDeviceActivity$$ViewBinder<T extends AddDeviceActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with the given description when the layout lacks the id, so a renamed
   * id shows up here. The DebouncingOnClickListener drops rapid repeated taps before they reach
   * Click.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_scan, "field 'imgScan' and method 'Click'");
    target.imgScan = finder.castView(view, R.id.img_scan, "field 'imgScan'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.Click(p0);
      }
    });
    target.hintTxt = finder.castView(finder.findRequiredView(source, R.id.add_hint_txt, "field 'hintTxt'"), R.id.add_hint_txt, "field 'hintTxt'");
    view = finder.findRequiredView(source, R.id.solution_method_btn, "field 'btnMethod' and method 'Click'");
    target.btnMethod = finder.castView(view, R.id.solution_method_btn, "field 'btnMethod'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.Click(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.turn_on_bluetooth_btn, "field 'btnOnBluetooth' and method 'Click'");
    target.btnOnBluetooth = finder.castView(view, R.id.turn_on_bluetooth_btn, "field 'btnOnBluetooth'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.Click(p0);
      }
    });
  }

  /**
   * The click listeners stay attached to the views; only the activity's references to them are
   * cleared.
   */
  @Override public void unbind(T target) {
    target.imgScan = null;
    target.hintTxt = null;
    target.btnMethod = null;
    target.btnOnBluetooth = null;
  }
}
