/*
 * Sets up a toolbar titled with the tutorial string and a ListView that shows each entry of the
 * tutorial_list string array as one plain text row; no click listener is set, so the rows are
 * display only.
 */
package com.sysato.singledosingpump.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sysato.singledosingpump.R;

/**
 * Help screen: the how-to entries of the tutorial_list array.
 */
public class TutorialListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_list);
        initMainToolBar(getString(R.string.tutorial));
        ListView listView = findViewById(R.id.tutorial_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.tutorial_list)));
    }
}
