/*
 * Base activity whose lifecycle calls subclass hooks in a fixed order. onCreate sets the layout,
 * onPostCreate colours the control bar from two theme attributes, and every onResume refreshes ads
 * when the subclass reports content ads. Subclasses supply the abstract hooks; refreshAds and
 * createOptionsMenu have defaults that they may override or call.
 */
package com.sytaza.maesmadrina;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's content layout, colours its control bar from the
 * theme and shows content ads when the screen has them.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A value worked out once: resolved tells whether value holds it yet.
     */
    public static class AdState {
        public boolean resolved;
        public boolean value;
    }

    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract boolean hasContentAds();

    /**
     * Sets the content view, so the subclass finds its views right after super.onCreate.
     */
    protected abstract void setContentLayout();

    /**
     * Colours the control bar; -1 stands for a colour the theme does not give.
     */
    protected abstract void applyControlColors(int background, int foreground);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs inside super.onCreate of the subclass, so the layout is in place before the
        // subclass's own onCreate body goes on.
        this.setContentLayout();
    }

    /**
     * Runs after the subclass's onCreate, once its control bar has been inflated.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Both attributes are resolved again on every creation, so a screen rebuilt after a
        // configuration change gets its colours again.
        this.applyControlColors(ThemeUtils.resolveColor(this, R.attr.controls_background),
                ThemeUtils.resolveColor(this, R.attr.controls_foreground));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, not only the first, so ads are shown again after the
        // screen was left.
        if (this.hasContentAds()) {
            this.refreshAds();
        }
    }

    /**
     * Shows the content ads again; subclasses with ads put them into their layout.
     */
    public void refreshAds() {
    }

    /**
     * The result for onCreateOptionsMenu once the subclass has filled the menu.
     */
    protected boolean createOptionsMenu(MenuInflater menuInflater, Menu menu) {
        // Calls the AppCompatActivity implementation, not this class's subclass, so a subclass can
        // return this from its own onCreateOptionsMenu without calling itself again.
        return super.onCreateOptionsMenu(menu);
    }
}
