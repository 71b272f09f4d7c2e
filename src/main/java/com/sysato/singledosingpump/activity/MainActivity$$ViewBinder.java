/*
 * Connects each view field of MainActivity to the view with the matching id in the given source,
 * and unbind clears the same seven fields again. The Finder does both the lookup and the cast.
 */
package com.sysato.singledosingpump.activity;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.sysato.singledosingpump.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
	/**
	 * Each field takes two steps. findRequiredView looks the id up in source, then castView
	 * converts the view to the field's type. The quoted field name is only text used to describe
	 * that field if the lookup or the cast fails.
	 */
	@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.refreshLayout, "field 'refreshLayout'");
		target.refreshLayout = finder.castView(view, R.id.refreshLayout, "field 'refreshLayout'");
		view = finder.findRequiredView(source, R.id.expand_listview, "field 'eListView'");
		target.eListView = finder.castView(view, R.id.expand_listview, "field 'eListView'");
		view = finder.findRequiredView(source, R.id.version_txt, "field 'versionTxt'");
		target.versionTxt = finder.castView(view, R.id.version_txt, "field 'versionTxt'");
		view = finder.findRequiredView(source, R.id.plan_set, "field 'addTxt'");
		target.addTxt = finder.castView(view, R.id.plan_set, "field 'addTxt'");
		view = finder.findRequiredView(source, R.id.add_device_hint, "field 'addDeviceHintTxt'");
		target.addDeviceHintTxt = finder.castView(view, R.id.add_device_hint, "field 'addDeviceHintTxt'");
		view = finder.findRequiredView(source, R.id.add_device, "field 'addDviceImg'");
		target.addDviceImg = finder.castView(view, R.id.add_device, "field 'addDviceImg'");
		view = finder.findRequiredView(source, R.id.iv_help, "field 'iv_help'");
		target.iv_help = finder.castView(view, R.id.iv_help, "field 'iv_help'");
	}

	/**
	 * Clears exactly the fields that bind set, so the activity no longer holds its views after
	 * unbinding.
	 */
	@Override public void unbind(T target) {
		target.refreshLayout = null;
		target.eListView = null;
		target.versionTxt = null;
		target.addTxt = null;
		target.addDeviceHintTxt = null;
		target.addDviceImg = null;
		target.iv_help = null;
	}
}
