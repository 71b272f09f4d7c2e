/*
 * Shows a list of strings through BaseQuickAdapter, putting each string into the group_txt view.
 * It registers that same view as a child-click target, so taps reach the host's item-child-click
 * listener.
 */
package com.sysato.singledosingpump.utils;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.sysato.singledosingpump.R;

import java.util.List;

public class GroupAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public GroupAdapter(int layoutResId, @Nullable List<String> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        helper.setText(R.id.group_txt,item);
        helper.addOnClickListener(R.id.group_txt);
    }
}
