/*
 * Base activity whose subclasses supply the layout, toolbar choice and parent reachability, which
 * onCreate uses to install a platform Toolbar as the action bar. After creation it hands the
 * theme's primary colour to a hook and queues a deferred ad-load hook. Those hooks, and the
 * retained-instance hook, do nothing unless a subclass overrides them.
 */
package com.cyviria.spanishmo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

public abstract class AndromoActivity extends Activity
{
    public static class ParentActivityResolver
    {
        /**
         * Up navigation is offered only where the activity has a parent activity to go back to.
         */
        public boolean canNavigateUp(Activity activity, String style)
        {
            // The result depends only on whether the platform can build a parent intent for the
            // activity.
            return activity.getParentActivityIntent() != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before the toolbar lookup, since findViewById only finds views once the subclass
        // has set its layout.
        setContentView();

        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view skips setActionBar and the up-button setup.
            if (toolbar != null)
            {
                setActionBar(toolbar);
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view queues the ad load on the UI thread, so it runs after the
        // current creation callbacks have returned.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showSearch)
    {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad()
    {
    }

    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
    {
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Routes the platform callback to the overridable hook; the default returns null, so
        // nothing is retained across configuration changes.
        return onRetainCustomNonConfigurationInstance();
    }
}
