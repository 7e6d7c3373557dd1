package com.brineria.mobilelegendsringtone;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the screen through the setContentView() hook, sets up the
 * action bar and tells the screen its toolbar colours and when to load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent screen to go Up to. */
    public static class ParentChecker {
        /** navigationStyle names the kind of Up navigation; the check is the same for each. */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Any other Activity, and any screen whose getParentClassNamesArray() is empty, counts
            // as having no parent to go Up to.
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    private boolean adsLoaded;

    /** Lays out the screen; called from onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // Read only after setContentView(). getSupportActionBar() is null when the theme and
        // layout give no action bar, and then none of the settings below apply.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // isParentReachable() is false unless a subclass overrides it, so the Up arrow is
                // off by default.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only the primary colour is resolved here, so the light colour is always passed as -1.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag belongs to the instance, so ads load once per created screen, not on every
        // resume; a recreated screen loads them again.
        if (!adsLoaded) {
            adsLoaded = true;
            // Posting runs onDelayedAdLoad on a later pass of the main loop, after onPostResume
            // has returned.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screens this one can go Up to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Called once, shortly after the screen first shows, to load its ads. */
    public void onDelayedAdLoad() {
    }

    /**
     * The toolbar's dark and light colours are known; -1 stands for a colour that is not.
     */
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
    }
}
