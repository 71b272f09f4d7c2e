/*
 * Shows a one-row list holding the device's current group name from the "groups" extra. When the
 * adapter reports a click on a child view of that row, it blanks the groups column of the table
 * rows matching the "mac" extra and closes. The writable database is opened in onCreate and kept
 * in a field because the click listener writes through it later.
 */
package com.sysato.singledosingpump.activity;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.sysato.singledosingpump.R;
import com.sysato.singledosingpump.utils.GroupAdapter;
import com.sysato.singledosingpump.utils.SQLiteHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the group of the device given by the "mac" extra; tapping it clears the device's group and
 * returns RESULT_OK so MainActivity reloads.
 */
public class RemoveGroupActivity extends BaseActivity {

    String mac;
    List<String> groupList = new ArrayList<>();
    GroupAdapter groupAdapter;
    SQLiteDatabase sqLiteDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_group);
        initMainToolBar(getString(R.string.group));
        mac = getIntent().getStringExtra("mac");
        String groups = getIntent().getStringExtra("groups");
        // A null or empty extra leaves the list empty, so nothing can be tapped and the stored
        // group is left alone.
        if (!TextUtils.isEmpty(groups)) {
            groupList.add(groups);
        }
        sqLiteDatabase = new SQLiteHelper(this).getWritableDatabase();

        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        groupAdapter = new GroupAdapter(R.layout.item_group, groupList);
        groupAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                ContentValues values = new ContentValues();
                values.put("groups", "");
                // Every row with this mac is updated, and the tapped position is not used, since
                // the list has at most one entry.
                sqLiteDatabase.update(SQLiteHelper.table_name, values, "mac=?", new String[]{mac});
                setResult(RESULT_OK);
                finish();
            }
        });
        recyclerView.setAdapter(groupAdapter);
    }
}
