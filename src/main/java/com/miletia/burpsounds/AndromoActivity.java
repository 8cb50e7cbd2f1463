/*
 * Gives every screen the same start-up sequence: the subclass's layout, the toolbar wired as the
 * action bar, Up shown or hidden, then the toolbar colour handed back after creation and one
 * deferred callback once the screen is running. The toolbar found in onCreate is kept in a field
 * and reused by onPostCreate, setToolbarTitle and the menu tinting, and each of them copes with it
 * being null. The posted Runnable is shared between onCreate, which queues it, and onDestroy,
 * which removes it so nothing runs for a destroyed screen. Up is handled by finishing the screen,
 * never by starting the parent.
 */
package com.miletia.burpsounds;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content view through setContentView(), makes the
 * layout's R.id.toolbar the support action bar and shows Up when a reachable parent screen is
 * listed. After onCreate the toolbar's colour goes to onToolbarSwatchReady, and once the screen
 * is running onDelayedAdLoad is called. Subclasses override the hooks below; each one is called
 * here.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen's parent can be reached with Up.
     */
    static class NavigationHelper {

        /**
         * A parent is reachable when the activity is not the root of its task, so that finishing
         * it returns to the screen below. The style names the caller's navigation style (such as
         * "material"); every style follows the same rule.
         */
        boolean isReachable(Activity activity, String style) {
            // A null activity is never reachable, and a task root has no screen beneath it, so
            // finishing it would close the task instead of going back.
            return (activity != null) && !activity.isTaskRoot();
        }
    }

    /**
     * Null when the layout has no R.id.toolbar; every use checks for that.
     */
    private Toolbar toolbar;

    /**
     * Bound to the main looper, so the deferred callback runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Skips the callback when the screen is already finishing, for example when finish() was
     * called during onCreate.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * Sets the screen's layout; called once from onCreate, before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * The kind of screen, for a screen-view record.
     */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * The screen's title, for a screen-view record.
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Class names of the screens above this one; an empty array means no parent and no Up.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Whether Up can go back to a listed parent.
     */
    protected boolean isParentReachable() {
        return new NavigationHelper().isReachable(this, "material");
    }

    /**
     * When true, the layout's R.id.toolbar becomes the support action bar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * When true (and on API 21 or later), the status bar takes a darker shade of the toolbar's
     * colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A detail screen is opened from a list screen, so it always shows Up, even with no parent
     * listed.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Receives the toolbar's colours after onCreate. primary is the toolbar's background colour,
     * or -1 when it has none (no toolbar, or a background that is not a plain colour). accent is
     * always -1 here: the subclass derives it from the theme.
     */
    protected void onToolbarSwatchReady(int primary, int accent) {
    }

    /**
     * Called once after onCreate, when the screen is running. There is no ad service here (see
     * AdManager), so the base does nothing.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before findViewById, because the toolbar exists only once the layout is set.
        setContentView();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // With the toolbar disabled or missing, getSupportActionBar may still return an action bar
        // from the theme, or null, and the Up setting below applies to whichever it is.
        if (isToolbarEnabled() && (toolbar != null)) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            String[] parents = getParentClassNamesArray();
            // Up needs both a listed parent and that parent lying below in the task; for example,
            // parents {"MainActivity"} on a task root gives false, unless isDetailActivity()
            // forces Up on.
            boolean hasParent = (parents != null) && (parents.length > 0) && isParentReachable();

            actionBar.setDisplayHomeAsUpEnabled(hasParent || isDetailActivity());
        }

        // Runs after onCreate, onStart and onResume have returned.
        handler.post(delayedAdLoad);
    }

    /**
     * The swatch is handed over here rather than in onCreate, so the subclass has finished
     * building its views (such as inflating view stubs) when it applies the colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // -1 is the "no colour" marker, kept when the toolbar is missing or its background is not
        // a plain colour.
        int primary = -1;

        if (toolbar != null) {
            Drawable background = toolbar.getBackground();

            if (background instanceof ColorDrawable) {
                primary = ((ColorDrawable) background).getColor();
            }
        }

        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if (getHandleCustomWindowColor() && (primary != -1) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            float[] hsv = new float[3];
            Color.colorToHSV(primary, hsv);
            // Scales the value (brightness) to 80%: a colour with V = 0.5 gives V = 0.4, while hue
            // and saturation are kept and the original alpha is put back.
            hsv[2] *= 0.8f;
            getWindow().setStatusBarColor(Color.HSVToColor(Color.alpha(primary), hsv));
        }

        // Called even when primary stays -1, so a subclass always gets exactly one call after
        // creation.
        onToolbarSwatchReady(primary, -1);
    }

    /**
     * No analytics service is built in; this is where a screen view would be logged, with the
     * screen's type and title.
     */
    @Override
    protected void onResume() {
        super.onResume();

        getActivityTypeForAnalytics();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending callback so it cannot run after the screen is destroyed.
        handler.removeCallbacks(delayedAdLoad);

        super.onDestroy();
    }

    /**
     * Sets the title on the activity and on the toolbar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);

        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu), which has inflated its items with inflater.
     * With tintIcons the item icons take the toolbar's text colour (the theme's
     * android:textColorPrimary in the toolbar's context). Returns true, so the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons && (menu != null)) {
            // Uses the toolbar's context so a theme overlay on the toolbar decides the colour;
            // without a toolbar the activity's own theme is used.
            int color = ThemeUtils.getForegroundColor((toolbar != null) ? toolbar.getContext() : this);

            for (int i = 0, n = menu.size(); i < n; i++) {
                Drawable icon = menu.getItem(i).getIcon();

                if (icon != null) {
                    // mutate() gives this icon its own drawable state, so the filter does not tint
                    // other users of the same drawable resource.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }

        return true;
    }

    /**
     * Up (android.R.id.home) finishes the screen, which returns to its parent below it in the
     * task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Never starts the parent; it relies on the parent being below in the task, which is what
        // isParentReachable checked.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
