package com.lanladex.android.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import app.access.ElementKey;
import app.io.OwnerElementKey;
import torrent.ItemKey;

import com.lanladex.android.GlobalFlags;
import com.lanladex.android.LanladexApplication;
import com.lanladex.android.service.LanladexService;

/**
 * Base class for the activities; lifecycle events and common actions
 * are forwarded to an {@link ActivityDelegate}.
 */

public abstract class BaseActivity
    extends Activity
    implements ListHost
{
    public ActivityDelegate delegate;
    /**
     * Checks the login state through the delegate.
     */
    @Override
    public void refresh()
    {
        delegate.checkLogin();
    }

    @Override
    public void showProgress()
    {
    }

    @Override
    public void reloadItems()
    {
    }

    /**
     * Lets ListHost users reach the activity itself.
     */
    @Override
    public final Activity getActivity()
    {
        return this;
    }

    @Override
    @TargetApi(value=9)
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(GlobalFlags.debuggable && Build.VERSION.SDK_INT >= 9)
        {
        }
        // The delegate must exist before any other lifecycle call, since every override below uses
        // it.
        delegate = ActivityDelegate.create(this);
        delegate.bindLanladexService();
        // The context is registered under the class's canonical name.
        delegate.getLanladexApplication().putContext(getClass().getCanonicalName(), this);
    } 

    @Override
    public void onPause()
    {
        delegate.logout();
        super.onPause();
    } 

    @Override
    public void onResume()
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
    public void onDestroy()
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
        // Reported statically for every touch or key event.
        ActivityDelegate.notifyUserInteraction();
    }
    /**
    * Takes place when user returns from another activity back to the
    * current activity. The requestCode identifies the method that started
    * the subActivity, the resultCode identifies the status quo.
    */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        delegate.handleResult(requestCode, resultCode);
    }
    /**
     * Returns the service held by the delegate, or null if there is no delegate.
     */
    public final LanladexService getLanladexService()
    {
        if(delegate != null)
        {
            return delegate.getService();
        } else
        {
            return null;
        }
    }
    /**
     * Opens the devices home
     */
    protected final void showDevicesHome()
    {
        // Fixed negative ids mark the built-in homes: devices -4, groups -3, contacts -2.
        openScope(null, HomeScope.DEVICES_HOME, Integer.valueOf(-4));
    }
    /**
     * Opens the groups home
     */
    protected final void showGroupsHome()
    {
        openScope(null, HomeScope.GROUPS_HOME, Integer.valueOf(-3));
    }
    // Opens the contacts home
    protected final void showContactsHome()
    {
        openScope(null, HomeScope.CONTACTS_HOME, Integer.valueOf(-2));
    }
    // Opens the user's own files, if there is a session
    protected final void showMyFilesHome()
    {
        // Does nothing without a session.
        if(getLanladexService() != null && getLanladexService().hasSession())
        {
            ElementKey elementkey = getLanladexService().getAccount().getBackend().getRootKey();
            OwnerElementKey ownerelementkey = new OwnerElementKey(elementkey, elementkey);
            // The my-files home uses the key's hash code as its id instead of a fixed value.
            openScope(ownerelementkey, HomeScope.MY_FILES_HOME, Integer.valueOf(ownerelementkey.hashCode()));
        }
    }
    // Opens the file list of the given scope through the delegate
    private void openScope(ItemKey itemuniquekey, HomeScope homescope, Integer integer)
    {
        delegate.openFileList(itemuniquekey, homescope, integer);
    }
    /**
     * Lets the delegate handle the menu item first
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean flag = delegate.onOptionsItemSelected(item);
        if(!flag)
        {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    public Dialog onCreateDialog(int i, Bundle bundle)
    {
        // The delegate gets the first chance. Ids it does not create fall back to the Activity
        // default.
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
    // Shows a pending problem through the delegate
    @Override
    public void syncWithService()
    {
        delegate.showPendingProblem();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Without setIntent, getIntent() would keep returning the intent that first started the
        // activity.
        setIntent(intent);
    }

}
