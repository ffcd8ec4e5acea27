package com.ixlerel.dev28802.app918679;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content through setContentView(), shows the title on
 * the action bar and tells the screen the toolbar's colours once they are known.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's theme is of a kind, by its resource name.
     */
    public static class ThemeChecker {
        public boolean hasTheme(Context context, String kind) {
            try {
                int theme = context.getPackageManager().getActivityInfo(
                        new ComponentName(context, context.getClass()), 0).getThemeResource();
                return (theme != 0) && context.getResources().getResourceEntryName(theme).toLowerCase().contains(kind);
            }
            catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * Ads are loaded by the screens themselves; see AdManager.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && (getParentClassNamesArray().length > 0));
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
    }

    /**
     * The toolbar's colour is the theme's primary colour, known once the screen is created.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called by a screen once it has inflated its own menu; the screens here add no common items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
