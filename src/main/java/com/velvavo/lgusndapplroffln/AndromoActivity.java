package com.velvavo.lgusndapplroffln;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

// Base of every screen: the toolbar and its title, the content view hook and the parent menu
public abstract class AndromoActivity extends AppCompatActivity {

    // Menu group of the parent menu entries; an entry's id is its index in getParentClassNamesArray()
    private static final int PARENT_MENU_GROUP = 1000;

    // Tells whether the parent menu can take the user somewhere: it lists at least one screen
    public static class ParentChecker {
        public boolean isReachable(final AndromoActivity activity, final String menuStyle) {
            final String[] classNames = activity.getParentClassNamesArray();
            return ((classNames != null) && (classNames.length > 0));
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isParentReachable() && !isDetailActivity()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    // Once the screen has built its views, hand it the toolbar colour to match its controls to
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    // Adds the parent menu, the screens of getParentClassNamesArray(), unless the caller has shown it
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean parentMenuShown) {
        if (!parentMenuShown && isParentReachable() && !isDetailActivity()) {
            final String[] classNames = getParentClassNamesArray();
            final SubMenu parentMenu = menu.addSubMenu(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, R.string.app_name);
            for (int i = 0; i < classNames.length; i++) {
                parentMenu.add(PARENT_MENU_GROUP, i, i, getScreenTitle(this, classNames[i]));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getGroupId() == PARENT_MENU_GROUP) {
            startActivity(new Intent().setClassName(this, getPackageName() + "." + getParentClassNamesArray()[item.getItemId()]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The title a screen shows (its string <class name>_activity_title), or its class name
    static String getScreenTitle(final Context context, final String className) {
        final int titleId = context.getResources().getIdentifier(className + "_activity_title", "string", context.getPackageName());
        return (titleId != 0) ? context.getString(titleId) : className;
    }

    protected void setToolbarTitle(final int titleId) {
        setTitle(titleId);
    }

    // Called after onCreate with the toolbar colour; buttonColor -1 means take it from the theme
    protected void onToolbarSwatchReady(final int swatchColor, final int buttonColor) {
    }

    // The screens' receivers hear this app's own broadcasts only: not exported, or before Android 13
    // guarded by a signature permission that only this app holds
    @Override
    public Intent registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(receiver, filter, getPackageName() + ".permission.OWN_BROADCAST", null);
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();
}
