/*
 * Builds the check-in hall list from the StringTools.DK_NAME entries plus one extra challenge row.
 * Tapping a row opens either Home3Activity with a time-slot extra or HomeActivity. The list
 * position is the only link between a shown name and its STIME entry, so DK_NAME and STIME must
 * keep the same order and length.
 */
package com.quavebex.dkb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavebex.dkb.util.StringTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 打卡大厅：各时段打卡（Home3Activity）和早起日/周挑战（HomeActivity） */
public class Home2Activity extends Activity {
    /** 与 StringTools.DK_NAME 一一对应的打卡时段 */
    private static final String[] STIME = {"0600", "0700", "1200", "1300", "1800", "2100"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home2);
        ((TextView) findViewById(R.id.title)).setText("打卡大厅");
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list, and the add
        // below would throw on it.
        List<String> names = new ArrayList<>(Arrays.asList(StringTools.DK_NAME));
        names.add("打卡挑战 06:00-08:00");
        ListView list = (ListView) findViewById(R.id.listview);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // Positions 0 to 5 map straight to STIME, so position 2 sends "1200". Any position
                // at or past STIME.length is the appended challenge row.
                if (position < STIME.length) {
                    intent = new Intent(Home2Activity.this, Home3Activity.class);
                    intent.putExtra("stime", STIME[position]);
                } else {
                    intent = new Intent(Home2Activity.this, HomeActivity.class);
                }
                startActivity(intent);
            }
        });
    }
}
