/*
 * Gives fragment-based activities a common base that hands lifecycle callbacks, activity results,
 * menu items, dialogs and service access to an ActivityDelegate created in onCreate. onCreate must
 * run before any other delegate call, because delegate is null until then; only getLanladexService
 * checks for that and returns null. onPause, onResume, onStop, onDestroy, onUserLeaveHint and
 * onBackPressed call the delegate before the superclass method, while onCreate, onUserInteraction
 * and onActivityResult call the superclass first. Menu items and dialogs are offered to the
 * delegate first, with the framework as the fallback.
 */
package com.lanladex.android.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.lanladex.android.GlobalFlags;
import com.lanladex.android.ParcelableProblem;
import com.lanladex.android.LanladexApplication;
import com.lanladex.android.service.LanladexService;

import torrent.ItemKey;
import torrent.Torrent;

public abstract class BaseFragmentActivity extends FragmentActivity
    implements ListHost
{

    /**
     * Null until onCreate runs; subclasses reach it directly or through getDelegate.
     */
    protected ActivityDelegate delegate;
    /**
     * Checks the login state through the delegate.
     */
    @Override
    public void refresh()
    {
        delegate.checkLogin();
    }

    @Override
    public final void showProgress()
    {
    }

    @Override
    public void reloadItems()
    {
    }

    @Override
    public final Activity getActivity()
    {
        return this;
    }

    public final ActivityDelegate getDelegate()
    {
        return delegate;
    }

    @Override
    @TargetApi(value=9)
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(GlobalFlags.debuggable && Build.VERSION.SDK_INT >= 9)
        {
        }
        // The delegate is created first because the service bind and the context registration that
        // follow both go through it.
        delegate = ActivityDelegate.create(this);
        delegate.bindLanladexService();
        // The activity is registered with the application under its class's canonical name.
        delegate.getLanladexApplication().putContext(getClass().getCanonicalName(), this);
    }

    @Override
    protected void onPause()
    {
        delegate.logout();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        delegate.onResume();
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        delegate.pauseSync();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        delegate.unbindLanladexService();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
        delegate.resumeSync();
        super.onUserLeaveHint();
    }

    @Override
    public void onBackPressed()
    {
        delegate.stopSync();
        super.onBackPressed();
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        ActivityDelegate.notifyUserInteraction();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request and result codes reach the delegate; the returned Intent is not passed
        // on.
        delegate.handleResult(requestCode, resultCode);
    }

    public final LanladexService getLanladexService()
    {
        // Null-safe, so a caller such as a fragment can ask for the service before onCreate has
        // created the delegate.
        if(delegate != null)
        {
            return delegate.getService();
        } else
        {
            return null;
        }
    }

    protected final void showDetails(Torrent transferjob)
    {
        delegate.showDetails(transferjob);
    }

    protected final void openScope(HomeScope homescope)
    {
        // Passes a null key, so the delegate receives no item for the scope.
        openScope(null, homescope);
    }

    protected void openScope(ItemKey itemuniquekey, HomeScope scope)
    {
        delegate.openFileList(itemuniquekey, scope);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // True from the delegate means it consumed the item, and the framework handler is skipped.
        boolean flag = delegate.onOptionsItemSelected(item);
        if(!flag)
        {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    protected Dialog onCreateDialog(int i, Bundle bundle)
    {
        // A null dialog from the delegate hands the id to the framework's own dialog creation.
        Dialog dialog = delegate.createDialog(i, bundle);
        if(dialog == null)
        {
            dialog = super.onCreateDialog(i, bundle);
        }
        return dialog;
    }

    protected final LanladexApplication getLanladexApplication()
    {
        return delegate.getLanladexApplication();
    }

    @Override
    public final void syncWithService()
    {
        delegate.showPendingProblem();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the newest intent instead of
        // the one that started the activity.
        setIntent(intent);
    }

    protected final void showProblem(ParcelableProblem parcelableproblem)
    {
        delegate.showProblem(parcelableproblem);
    }

}
