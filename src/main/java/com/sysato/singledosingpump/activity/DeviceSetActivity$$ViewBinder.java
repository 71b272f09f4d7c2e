/*
 * Wires DeviceSetActivity's annotated fields to views looked up by id, and sends clicks on four of
 * those views to the activity's Click method. bind runs once the layout exists; unbind later
 * clears the same six fields.
 */
package com.sysato.singledosingpump.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sysato.singledosingpump.R;

public class DeviceSetActivity$$ViewBinder<T extends DeviceSetActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each required view is looked up by id, and a missing view makes the bind fail with the quoted
   * field and method names in the error text. Debouncing listeners drop a click that comes too
   * soon after the previous one, so a quick double tap reaches Click once.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.name_layout, "field 'nameLayout' and method 'Click'");
    target.nameLayout = finder.castView(view, R.id.name_layout, "field 'nameLayout'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.Click(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.calibration_layout, "field 'calibrationLayout' and method 'Click'");
    target.calibrationLayout = finder.castView(view, R.id.calibration_layout, "field 'calibrationLayout'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.Click(p0);
      }
    });
    // The two text views only receive values from the activity, so they get no click listener.
    target.nameContentTxt = finder.castView(finder.findRequiredView(source, R.id.name_content_txt, "field 'nameContentTxt'"), R.id.name_content_txt, "field 'nameContentTxt'");
    target.calibrationContentTxt = finder.castView(finder.findRequiredView(source, R.id.calibration_content_txt, "field 'calibrationContentTxt'"), R.id.calibration_content_txt, "field 'calibrationContentTxt'");
    view = finder.findRequiredView(source, R.id.lit_device, "field 'btnLitDevice' and method 'Click'");
    target.btnLitDevice = finder.castView(view, R.id.lit_device, "field 'btnLitDevice'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.Click(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.remove_device, "field 'btnRemoveDevice' and method 'Click'");
    target.btnRemoveDevice = finder.castView(view, R.id.remove_device, "field 'btnRemoveDevice'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.Click(p0);
      }
    });
  }

  /**
   * Clearing all six fields drops the activity's references to the views; any later access to them
   * sees null.
   */
  @Override public void unbind(T target) {
    target.nameLayout = null;
    target.calibrationLayout = null;
    target.nameContentTxt = null;
    target.calibrationContentTxt = null;
    target.btnLitDevice = null;
    target.btnRemoveDevice = null;
  }
}
