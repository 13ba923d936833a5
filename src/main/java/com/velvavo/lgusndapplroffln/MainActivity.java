/*
 * Shows the screens named in R.array.activity_000_classes as a list of titles, and a tap starts
 * the activity for that entry. classNames is filled in onCreate and read again in onListItemClick,
 * so the two must run in that order.
 */
package com.velvavo.lgusndapplroffln;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The start: lists the screens of R.array.activity_000_classes by title and opens the one picked
public class MainActivity extends ListActivity {

    private String[] classNames;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        final String[] titles = new String[classNames.length];
        // titles[i] belongs to classNames[i], so a list position is also an index into classNames.
        for (int i = 0; i < classNames.length; i++) {
            titles[i] = AndromoActivity.getScreenTitle(this, classNames[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
        // Each entry is a simple class name: the app's package name and a dot are put in front of
        // it to form the class to start.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + classNames[position]));
    }
}
