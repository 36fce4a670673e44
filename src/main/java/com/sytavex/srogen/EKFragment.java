/*
 * Base for the tab fragments: each supplies a tab icon and title, can hold a navigation fragment
 * to push onto, and on start shows a title given to setTitle in its title_bar_title view.
 */
package com.sytavex.srogen;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

public abstract class EKFragment extends Fragment {
    protected NavigationFragment _navigationFragment = null;
    private String __title;

    public void setNavigationFragment(NavigationFragment navFragment) {
        _navigationFragment = navFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        View v = getView();
        if (v != null) {
            TextView title_view = (TextView) this.getView().findViewById(R.id.title_bar_title);
            // A title set after onStart is not shown until the next onStart.
            if (title_view != null && __title != null) {
                title_view.setText(__title);
            }
        }
    }

    public void setTitle(String title) {
        __title = title;
    }

    abstract public int tabbarIcon();

    abstract public String tabbarTitle();

    public int tabbarIconSelected() {
        return this.tabbarIcon();
    }

    public boolean onBackPressed() {
        return false;
    }
}
