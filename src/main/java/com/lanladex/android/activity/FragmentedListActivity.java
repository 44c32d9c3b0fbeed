/*
 * Runs a folder browser: a list fragment shows the current folder's items and, when the layout
 * declares one, a tree fragment beside it is shown only in landscape, with two draggable dividers.
 * openItem swaps in a new list fragment and writes the item key and scope into the launching
 * intent, which getScope, onBackPressed and the title logic read back later. onPrepareOptionsMenu
 * decides which menu actions appear from the scope, the folder type and the user's privileges, and
 * onOptionsItemSelected carries them out. Four event types are registered in onResume and
 * unregistered in onDestroy, and onEvent hands each one to the UI thread. Files chosen in a picker
 * return through onActivityResult and are queued for upload, or an overwrite dialog opens first
 * when an item with that name already exists.
 */
package com.lanladex.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ui.adapter.FileBrowserAdapter;
import ui.adapter.TreeItemAdapter;
import async.BackgroundTask;
import app.access.ElementEvent;
import app.access.FileName;
import app.access.Privilege;
import app.access.SharingLevel;
import app.domain.FeedbackException;
import protocol.ConnectionException;
import app.error.FlaggedException;
import app.event2.EventListener;
import app.event2.EventType;
import app.io.FolderEntry;
import app.io.OwnerElementKey;
import app.io.RemoteNode;
import app.item.OwnedNode;
import app.item.ParentItem;
import app.item.RootContainer;
import app.item.ShareableNode;
import app.item.SharedElement;
import keystore.ItemKeyParser;
import torrent.TorrentSession;
import torrent.ItemKey;
import torrent.Torrent;
import app.resources.Messages;
import util.UriResolver;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.AccessChecker;
import com.lanladex.android.GlobalFlags;
import com.lanladex.android.ParcelableProblem;
import com.lanladex.android.R;
import com.lanladex.android.Receivers;
import com.lanladex.android.TitleFormatter;
import com.lanladex.android.dialog.CreateFolderDialog;
import com.lanladex.android.view.LanladexListView;

import java.io.File;
import java.util.EnumSet;

/**
 * Filebrowser using the Android fragment api.
 */
public class FragmentedListActivity extends LanladexListFragmentActivity implements
      EventListener
{

   /**
    * The fragment showing the current folder. onCreate sets it, and openItem and setListFragment
    * replace it. Most menu actions read its current parent.
    */
   ItemListFragment listFragment;
   /**
    * Null when the layout has no tree fragment or it is not added. Every use checks for null
    * first.
    */
   TreeFragment treeFragment;
   private static final String tag = "lanladex.FragmentedListActivity";
   /**
    * Always false, so onPrepareOptionsMenu hides the search item whatever folder is shown.
    */
   private static final Boolean searchEnabled = false;

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Create and populate the menu
      MenuInflater inflater = getMenuInflater();
      // The inflation order sets the order of the items in the menu. Every item is inflated here,
      // and onPrepareOptionsMenu then hides the ones the current folder does not allow.
      inflater.inflate(R.menu.create_folder_menu_item, menu);
      inflater.inflate(R.menu.upload_file_menu_item, menu);
      inflater.inflate(R.menu.weblink_menu_item, menu);
      inflater.inflate(R.menu.refresh_menu_item, menu);
      inflater.inflate(R.menu.sort_menu_item, menu);
      inflater.inflate(R.menu.search_menu_item, menu);
      inflater.inflate(R.menu.jobs_menu_item, menu);
      inflater.inflate(R.menu.preferences_menu_item, menu);
      inflater.inflate(R.menu.sign_out_menu_item, menu);
      return true;
   }

   /** Menu Creation */
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Each handled case returns true to consume the selection. Any other id goes to the
      // superclass.
      switch (item.getItemId())
      {
         case R.id.menu_sort:
         {
            // give the user a sort order choice
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The listener receives the clicked position in this array's order: 0 for sort by
            // name, 1 for sort by date.
            builder.setTitle(R.string.dialog_sort_title).setItems(new String[] {
                  getString(R.string.dialog_sort_by_name),
                  getString(R.string.dialog_sort_by_date)
            }, new ViewModeDialogListener(this));

            builder.show();
            return true;
         }
         case R.id.menu_upload_file:
         {

            final String[] typeLabels = {
                  getString(R.string.item_type_image),
                  getString(R.string.item_type_audio),
                  getString(R.string.item_type_video),
                  getString(R.string.item_type_any_file)
            };
            // Matches typeLabels by index. The listener gets this array and the clicked position,
            // so choosing the fourth label passes null instead of a MIME wildcard.
            final String[] typeRefs = {
                  "image/*", "audio/*", "video/*", null
            };

            // give the user a file type choice on your device
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.upload_what));
            builder.setItems(typeLabels, new FilePickerClickListener(this, typeRefs));

            builder.show();

            return true;
         }

         case R.id.menu_create_folder:
         {
            // Show the pop-up dialog to retrieve the name
            Intent i = new Intent(this, CreateFolderDialog.class);
            // This item is made visible in onPrepareOptionsMenu only when a current parent exists,
            // so getCurrentParent() is not null here. The dialog activity gets the parent's key
            // bytes and its name as extras.
            i.putExtra("extra.itemUniqueKey", listFragment
                  .getCurrentParent().getInfoHash().toBytes());
            i.putExtra("extra.parentName", listFragment.getCurrentParent()
                  .getName());
            startActivity(i);
            return true;
         }
         case R.id.menu_search:
         {
            // show dialog to ask for search term
            LayoutInflater factory = getLayoutInflater();

            // SearchDialogListener gets the edit box itself, so it reads the text the user typed
            // when the positive button is pressed.
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.dialog_search_title);
            View view = factory.inflate(R.layout.search_dialog, null);
            EditText searchBox = view.findViewById(R.id.search_input);
            alertDialog.setView(view);
            alertDialog.setPositiveButton(R.string.dialog_search_button,
                  new SearchDialogListener(this, searchBox));
            alertDialog.setNegativeButton(android.R.string.cancel, new NoopDialogListener(
                  this));
            alertDialog.show();

            return true;
         }
         case R.id.menu_refresh:
         {
            // Reloads the shown folder, then fires a GENERAL event with null data on it. The tree,
            // if present, is fully collapsed whether or not a folder is shown.
            if (listFragment.getCurrentParent() != null)
            {
               listFragment.getCurrentParent().refresh();
               listFragment.getCurrentParent().fireEvent(ElementEvent.GENERAL, null);
            }
            if (treeFragment != null)
            {
               treeFragment.collapseAll();
            }
            return true;
         }
         case R.id.menu_weblink:
            try
            {
               // This repeats the folder-type checks of isWeblinkShareable but not its
               // sharing-level check. Every path that does not copy a non-empty URL ends at the
               // error toast below, including a FlaggedException.
               TorrentSession folder = listFragment.getCurrentParent();
               if (folder instanceof FolderEntry)
               {
                  ParentItem nativeFolder = ((FolderEntry) folder).getFolder();
                  if (nativeFolder != null
                        && (nativeFolder instanceof ShareableNode
                              || nativeFolder instanceof OwnedNode || nativeFolder instanceof SharedElement))
                  {
                     String url = nativeFolder.getUrl();
                     if (url != null && !"".equals(url))
                     {
                        // This is the older, text-only clipboard API. setText replaces whatever
                        // the clipboard held.
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(url);
                        Toast.makeText(FragmentedListActivity.this,
                              R.string.weblink_copied, Toast.LENGTH_LONG).show();
                        return true;
                     }
                  }
               }

            }
            catch (FlaggedException e)
            {
               // The exception is logged only in debuggable builds. The user always gets the error
               // toast.
               if (GlobalFlags.debuggable)
               {
                  Log.w(tag, "could not copy weblink", e);
               }
            }
            Toast.makeText(FragmentedListActivity.this, R.string.weblink_copy_error,
                  Toast.LENGTH_LONG).show();
            return true;
         case android.R.id.home:

            // With CLEAR_TOP, if a DashboardActivity is already in the task, the activities above
            // it are finished and it comes to the front instead of a new copy being stacked.
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;

         default:
            return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Null until onCreate has set the list fragment.
    */
   final FileBrowserAdapter getFolderState()
   {
      return listFragment == null ? null : listFragment.getAdapter();
   }

   /**
    * The framework keeps the returned adapter across a configuration change and offers it to the
    * next instance of this activity.
    */
   @Override
   public final Object onRetainCustomNonConfigurationInstance()
   {
      return getFolderState();
   }

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The layout must be set before findFragmentById and findViewById below, because the tree
      // fragment and both dividers come from it.
      super.onCreate(savedInstanceState);
      setContentView(R.layout.list_item_view);

      // start list fragment.
      // the treefragment is created through the xml layout
      ItemListFragment listFragment = new ItemListFragment();

      // The list fragment is added in code into the container view, while the tree fragment comes
      // from the layout.
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.add(
            R.id.fragmentlist_containerlayout, listFragment);
      ft.commit();
      // commit() is asynchronous, so the fragment may not be attached yet when onCreate returns.
      this.listFragment = listFragment;

      // update the activity to use the new fragment for the tree
      treeFragment = (TreeFragment) getSupportFragmentManager().findFragmentById(R.id.tree_fragment);
      // A tree fragment that is missing or not added is stored as null, so later code needs only a
      // null check.
      if (treeFragment == null || !treeFragment.isAdded())
      {
         treeFragment = null;
      }
      else
      {
         treeFragment.reload();
      }

      // Registration happens only in debuggable builds. onResume and onDestroy use the same guard
      // for resume and unregister.
      if (GlobalFlags.debuggable)
         Receivers.getInstance(this).register(this);

      // One touch listener instance serves both dividers. Either divider may be missing from the
      // layout, which is why each is null-checked.
      ResizeTouchListener l = new ResizeTouchListener(this);

      leftDivider = findViewById(R.id.fragmentDividerLeft);
      if (leftDivider != null)
         leftDivider.setOnTouchListener(l);

      rightDivider = findViewById(R.id.fragmentDividerRight);
      if (rightDivider != null)
         rightDivider.setOnTouchListener(l);
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);

      // Recomputes tree and divider visibility for the new orientation when the activity receives
      // the change without being recreated.
      updateDividers(newConfig);
   }

   /**
    * Shows the tree and the dividers in landscape and hides them otherwise.
    */
   private void updateDividers(Configuration config)
   {
      // Without a tree fragment nothing happens, and the dividers keep their current visibility.
      if (treeFragment != null)
      {
         FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
         if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
         {
            transaction.show(treeFragment);
            if (leftDivider != null)
            {
               leftDivider.setVisibility(View.VISIBLE);
            }
            if (rightDivider != null)
            {
               rightDivider.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            transaction.hide(treeFragment);
            if (leftDivider != null)
            {
               leftDivider.setVisibility(View.GONE);
            }
            if (rightDivider != null)
            {
               rightDivider.setVisibility(View.GONE);
            }
         }
         // commit() throws once state has been saved, and this method also runs from configuration
         // changes. If a show or hide is lost this way, the next onPostResume call recomputes it.
         transaction.commitAllowingStateLoss();
      }

   }

   /**
    * Switches the divider images between their focused and normal state.
    */
   private void setDividersFocused(boolean focused)
   {
      // Each divider is handled on its own, because either may be absent from the layout.
      if (leftDivider != null)
      {
         if (focused)
         {
            leftDivider.setImageResource(R.drawable.fragment_divider_left_focused);
         }
         else
         {
            leftDivider.setImageResource(R.drawable.fragment_divider_left);
         }
      }
      if (rightDivider != null)
      {
         if (focused)
         {
            rightDivider.setImageResource(R.drawable.fragment_divider_right_focused);
         }
         else
         {
            rightDivider.setImageResource(R.drawable.fragment_divider_right);
         }
      }
   }

   boolean isIntentAvailable(Intent intent)
   {
      // True when at least one installed activity resolves the intent. Flags of 0 add no extra
      // match filtering.
      return getPackageManager().queryIntentActivities(intent, 0).size() > 0;
   }

   private LanladexListView getCurrentListView()
   {
      return listFragment.getItemListView();
   }

   TreeItemAdapter getTreeAdapter()
   {
      // Null when there is no tree, so callers must accept a missing adapter.
      return treeFragment != null ? treeFragment.getTreeAdapter() : null;
   }

   @Override
   protected void onDestroy()
   {
      // Pops the navigation stack's top only if it equals the shown folder's key. This drops the
      // entry for this folder and leaves other entries alone. Example: with the stack top equal to
      // the shown folder's key, one entry is removed. With the top equal to another key, nothing
      // is removed.
      if (listFragment.getCurrentParent() != null
            && !getLanladexApplication().getNavigationStack().isEmpty())
      {
         final TorrentSession currentItem = listFragment.getCurrentParent();

         if (!getLanladexApplication().getNavigationStack().isEmpty()
               && getLanladexApplication().getNavigationStack().peek().equals(
                     currentItem.getInfoHash()))
         {
            getLanladexApplication().getNavigationStack().pop();
         }

      }
      if (listFragment != null)
      {
         if (listFragment.getCurrentParent() != null)
         {
            // itemObserver must be the same instance that onPrepareOptionsMenu added, or
            // removeListener would not match it.
            listFragment.getCurrentParent().removeListener(itemObserver);
         }
      }
      // This event set must stay identical to the one subscribed in onResume, or some types stay
      // subscribed after the activity is gone.
      // the application's event manager: the service may not be connected yet
      getLanladexApplication().getEventManager()
            .unregister(
                  this,
                  EnumSet.of(EventType.LIST_ITEM_UPDATE, EventType.LIST_ITEMS_REFRESHED,
                        EventType.TREE_ITEM_UPDATE, EventType.TREE_ITEMS_REFRESHED));
      // Dropping the reference keeps later callbacks from reaching a tree fragment that belongs to
      // a destroyed activity.
      treeFragment = null;
      if (GlobalFlags.debuggable)
         Receivers.getInstance(this).unregister(this);

      super.onDestroy();
   }

   @Override
   protected void onStop()
   {
      super.onStop();
   }

   public final HomeScope getScope()
   {
      // openItem writes "extra.scope". If the extra is missing, the scope defaults to
      // MY_FILES_HOME.
      return HomeScope.fromId(getIntent().getIntExtra("extra.scope",
            HomeScope.MY_FILES_HOME.getId()));
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // These are the items inflated in onCreateOptionsMenu. Their visibility is reset on every
      // call, so an earlier folder's state never carries over.
      MenuItem cf = menu.findItem(R.id.menu_create_folder);
      MenuItem uf = menu.findItem(R.id.menu_upload_file);
      MenuItem st = menu.findItem(R.id.menu_sort);
      MenuItem cp = menu.findItem(R.id.menu_weblink);
      MenuItem sh = menu.findItem(R.id.menu_search);

      TorrentSession currentFile = listFragment.getCurrentParent();

      /* search needs to be enabled */
      if (searchEnabled && currentFile instanceof FolderEntry)
      {
         sh.setVisible(true);
      }
      else
      {
         sh.setVisible(false);
      }

      // The copy item appears only for folder entries whose folder type and sharing level pass
      // isWeblinkShareable.
      if (isWeblinkShareable(currentFile))
      {
         cp.setVisible(true);
      }
      else
      {
         // copy weblink menu is only allowed for shareable elements
         cp.setVisible(false);
      }
      // hidden unless permitted below
      cf.setVisible(false);
      uf.setVisible(false);

      // root containers do not allow sorting operations
      if (currentFile == null
            || (currentFile instanceof RemoteNode && ((RemoteNode) currentFile).getNative() instanceof RootContainer))
      {
         st.setVisible(false);
      }
      else
      {
         st.setVisible(true);
      }

      // enable the menu items depending on the permissions granted

      switch (getScope())
      {
         case GROUPS_HOME:
         {
            try
            {
               // The break here comes before the listener is attached, so in GROUPS_HOME a null
               // folder or a root container shows neither item.
               if (currentFile == null || currentFile instanceof RootContainer)
               {
                  break;
               }
               // itemObserver is attached only while the privileges are checked. Both the normal
               // path and the FlaggedException path remove it again.
               currentFile.addListener(itemObserver);
               if (AccessChecker.hasPrivilege(currentFile,
                     Privilege.ADD_FILES))
               {
                  uf.setVisible(true);
               }
               if (AccessChecker.hasPrivilege(currentFile,
                     Privilege.CREATE_FOLDERS))
               {
                  cf.setVisible(true);
               }
               currentFile.removeListener(itemObserver);
            }
            catch (FlaggedException e)
            {
               currentFile.removeListener(itemObserver);
            }
            break;
         }
         case MY_FILES_HOME:
         {
            try
            {
               if (currentFile == null)
               {
                  // Returning false skips the superclass and keeps the menu from being shown while
                  // no folder is open in My Files.
                  return false;
               }
               // An own folder gets create-folder without any privilege lookup, and upload stays
               // hidden.
               if (AccessChecker.isOwnFolder(currentFile))
               {
                  cf.setVisible(true);
               }
               else
               {
                  currentFile.addListener(itemObserver);
                  if (AccessChecker.hasPrivilege(currentFile,
                        Privilege.ADD_FILES))
                  {
                     uf.setVisible(true);
                  }
                  if (AccessChecker.hasPrivilege(currentFile,
                        Privilege.CREATE_FOLDERS))
                  {
                     cf.setVisible(true);
                  }
                  currentFile.removeListener(itemObserver);
               }
            }
            catch (FlaggedException e)
            {
               currentFile.removeListener(itemObserver);
            }
            break;
         }
         case DEVICES_FOLDER:
         {
            if (currentFile == null)
            {
               break;
            }
            try
            {
               // No listener is attached here. If the first check succeeds and the second throws
               // FlaggedException, create-folder stays visible and upload stays hidden.
               if (AccessChecker.hasPrivilege(currentFile,
                     Privilege.CREATE_FOLDERS))
               {
                  cf.setVisible(true);
               }
               if (AccessChecker.hasPrivilege(currentFile,
                     Privilege.ADD_FILES))
               {
                  uf.setVisible(true);
               }
            }
            catch (FlaggedException e)
            {
               // should never happen
            }
            break;
         }
         // Other scopes, such as CONTACTS_HOME, keep create-folder and upload hidden.
         default:
         {
            break;
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * @param currentItem the folder shown in the list, may be null
    * @return whether a weblink can be copied for the given folder
    */
   private static boolean isWeblinkShareable(TorrentSession currentItem)
   {
      // weblinks can only be copied for natives
      if (currentItem instanceof FolderEntry)
      {
         // A null item fails the instanceof test and gives false. A FlaggedException from
         // getContainer also ends in false.
         ParentItem folder = ((FolderEntry) currentItem).getFolder();
         if (folder != null
               && (folder instanceof ShareableNode || folder instanceof OwnedNode || folder instanceof SharedElement))
         {
            try
            {
               SharingLevel level = folder.getContainer();
               // Only these three sharing levels allow copying. Any other level, including null,
               // gives false.
               if (SharingLevel.PUBLIC.equals(level)
                     || SharingLevel.SHARED_BY_PASSWORD.equals(level)
                     || SharingLevel.SHARED_BY_PASSWORD_WITH_PUBLIC_SUBS.equals(level))
               {
                  return true;
               }
            }
            catch (FlaggedException e)
            {
               // cannot happen
            }
         }
      }
      return false;
   }

   @Override
   protected void onResume()

   {
      // The same four event types are unregistered in onDestroy.
      super.onResume();
      if (GlobalFlags.debuggable)
         Receivers.getInstance(this).resume(this);
      // the application's event manager: the service may not be connected yet
      getLanladexApplication().getEventManager()
            .register(
                  this,
                  EnumSet.of(EventType.LIST_ITEM_UPDATE, EventType.LIST_ITEMS_REFRESHED,
                        EventType.TREE_ITEM_UPDATE, EventType.TREE_ITEMS_REFRESHED));
   }

   @Override
   protected void onPostResume()
   {
      super.onPostResume();
      // Runs after every resume, so the tree and dividers match the current orientation whenever
      // the activity returns to the foreground.
      updateDividers(getResources().getConfiguration());
   }

   @Override
   public final void onEvent(EventType event, Object data)
   {
      // Each case passes its work to runOnUiThread, which runs it at once on the UI thread and
      // queues it from any other thread. Views are therefore touched only on the UI thread.
      switch (event)
      {
         case LIST_ITEM_UPDATE:
         {
            // An update with null data is ignored.
            if (data != null)
            {
               runOnUiThread(new UpdateItemViewRunnable(this, data));
            }
            break;
         }
         case LIST_ITEMS_REFRESHED:
         {
            runOnUiThread(new HideLoadingRunnable(this));
            break;
         }
         case TREE_ITEM_UPDATE:
         {
            String m = "event: " + "" + event + " data:" + data;
            if (data != null)
            {
               // The data must be an Integer here. It is cast and unboxed, so any other type
               // throws ClassCastException and null never reaches this line.
               int hashcode = (Integer) data;
               runOnUiThread(new FragmentedListSelectRunnable(this, hashcode));
            }
            break;
         }
         case TREE_ITEMS_REFRESHED:
         {
            String m = "event: " + "" + event;
            runOnUiThread(new RefreshTreeRunnable(this));
            break;

         }

      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      try
      {

         // The two request codes differ in what counts as a pick. abstractFilePath accepts any
         // result except cancelled, while advancedFilePath needs RESULT_OK. Example: resultCode
         // RESULT_FIRST_USER (1) uploads for code 2 but not for code 3. Both refresh the transfer
         // list whatever the result.
         if (requestCode == abstractFilePath)
         {
            if (resultCode != RESULT_CANCELED && getLanladexApplication() != null
                  && data != null && data.getData() != null)
            {
               String path = UriResolver.resolvePath(this, data.getData());
               uploadFile(path);
            }

            getLanladexService().getTransfers().refresh();
         }
         else if (requestCode == advancedFilePath)
         {
            if (resultCode == RESULT_OK && getLanladexApplication() != null
                  && data != null && data.getData() != null)
            {
               String path = UriResolver.resolvePath(this, data.getData());
               uploadFile(path);
            }

            getLanladexService().getTransfers().refresh();
         }
         else
         {
            super.onActivityResult(requestCode, resultCode, data);
         }
      }
      catch (FeedbackException e)
      {
         // A FeedbackException from either branch is wrapped with its feedback and message and
         // shown to the user, so this method does not rethrow it.
         ParcelableProblem problem = new ParcelableProblem(e, e.getFeedback(), e
               .getMessage(), false);
         showProblem(problem);
      }
   }

   /**
    * Looks up the sanitized form of the name, the same form uploadFile uses when it fetches the
    * existing item.
    */
   static boolean hasItemNamed(TorrentSession parent, String filename)
         throws FlaggedException, InterruptedException
   {
      // sanitize the name before the lookup
      return parent.findTorrent(FileName.sanitize(filename)) != null;
   }

   /**
    * Request codes matched in onActivityResult. A superclass request that reused either value
    * would be handled here and never reach super.
    */
   public static final int abstractFilePath = 2;
   public static final int advancedFilePath = 3;

   /**
    * A null path means the picked URI could not be resolved to a file path. The user gets a toast
    * and nothing is queued.
    */
   private void uploadFile(final String filePath)
   {
      if (filePath != null)
      {
         File f = new File(filePath);
         try
         {
            // Three outcomes. An existing same-named item that isReplaceable allows is replaced
            // through queueUploadIfAbsent. An existing item that is not replaceable opens the
            // overwrite dialog. A new name is queued with queueUpload.
            if (hasItemNamed(listFragment.getCurrentParent(), f.getName()))
            {
               // replace the existing item if that is allowed
               Torrent job = listFragment.getCurrentParent().findTorrent(
                     FileName.sanitize(f.getName()));
               if (job != null
                     && AccessChecker.isReplaceable(job))
               {
                  getLanladexService().getUploadManager().queueUploadIfAbsent(
                        listFragment.getCurrentParent(), f, f.getName(),
                        new OwnerElementKey(getLanladexService().getAccount()
                              .getBackend().getRootKey(), getLanladexService().getAccount()
                              .getBackend().getRootKey()), false);
               }
               else
               {
                  showOverwriteDialog(f);
               }
            }
            else
            {
               getLanladexService().getUploadManager().queueUpload(listFragment.getCurrentParent(),
                     f, false,
                     new OwnerElementKey(getLanladexService().getAccount()
                           .getBackend().getRootKey(), getLanladexService().getAccount()
                           .getBackend().getRootKey()), true);            
            }
         }
         catch (FlaggedException e)
         {
            // FlaggedException and InterruptedException both show the same connection-failure
            // toast, and nothing is queued.
            Toast.makeText(this, getString(R.string.upload_failed_connection),
                  Toast.LENGTH_LONG).show();
         }
         catch (InterruptedException e)
         {
            Toast.makeText(this, getString(R.string.upload_failed_connection),
                  Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.upload_failed_not_found_no_name),
               Toast.LENGTH_LONG).show();
      }
   }

   void showOverwriteDialog(final File fileToUpload)
   {
      final String fileName = fileToUpload.getName();
      // An invalid name gets a different title and message and hides the replace option. An
      // existing valid name offers to replace it.
      final boolean filenameIsNotValid = !FileName.isValid(fileName);
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
      LayoutInflater factory = getLayoutInflater();
      final View view = factory.inflate(R.layout.file_already_exists_dialog, null);
      final EditText newFileNameEditText = view.findViewById(R.id.newfilename);
      if (filenameIsNotValid)
      {
         alertDialog.setTitle(R.string.share_invalid_filename_title);
      }
      else
      {
         alertDialog.setTitle(R.string.share_already_exists_title);
      }
      TextView messageTextView = view.findViewById(R.id.text);
      messageTextView.setText(String.format(filenameIsNotValid ? getString(R.string.share_invalid_filename_message)
                  : getString(R.string.share_already_exists_message), fileName));
      // The edit box starts with the original name, so the user can rename it before confirming.
      newFileNameEditText.setText(fileName);
      final CheckBox replaceFileCheckBox = view.findViewById(R.id.replace_file);
      // Checked by default. When it is hidden for an invalid name, it still reports checked to
      // DeleteConfirmListener.
      replaceFileCheckBox.setChecked(true);
      if ( filenameIsNotValid )
      {
         replaceFileCheckBox.setVisibility(View.GONE);
      }
      alertDialog.setNegativeButton(android.R.string.cancel, new DismissDialogListener(this));
      alertDialog.setPositiveButton(android.R.string.ok, new DeleteConfirmListener(this, replaceFileCheckBox, newFileNameEditText, fileToUpload));
      alertDialog.setView(view);
      alertDialog.create().show();

   }


   /**
    * Dialog ids that onCreateDialog handles. Each must be distinct from the others and from any id
    * the superclass handles, or the wrong dialog would be built.
    */
   public static final int REMOVE_ITEM_CONFIRMATION = 10; //
   public static final int REMOVE_ITEM_PROGRESS = 11;

   /**
    * Task references kept by the activity. restoreTask is created in onCreateDialog and cleared by
    * resetRestoreState.
    */
   BackgroundTask<byte[], Void, Boolean> restoreAllTask;
   BackgroundTask<byte[], Void, Boolean> trashTask;
   BackgroundTask<byte[], Void, Boolean> restoreTask;
   BackgroundTask<byte[], Void, Boolean> clearTrashTask;
   public static final int RESTORE_ITEMS_CONFIRMATION = 25; //
   public static final int RESTORE_ITEMS_PROGRESS = 24; //
   public static final int FAILED_FILE_ACCESS = 13;

   public static final int CANCEL_UPLOAD_TASK_PROGRESS = 27;
   public static final int CLEAR_TRASH_TASK_PROGRESS = 26; //
   public static final int CLEAR_TRASH_TASK_INITIATING = 29; //
   public static final int CLEAR_TRASH_TASK_CONFIRMATION = 28; //

   /**
    * Managed dialogs are built once per id and reused until removeDialog. Text taken from the
    * bundle therefore reflects the bundle passed when the dialog was first created.
    */
   @Override
   protected Dialog onCreateDialog(int id, Bundle bundle)
   {
      Dialog dialog;
      switch (id)
      {
         // This dialog and the clear-trash and restore progress dialogs cannot be dismissed with
         // back. Only their cancel buttons stop the work.
         case CLEAR_TRASH_TASK_INITIATING:
         {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setCancelable(false);
            pd.setTitle(Messages.translate("FileClearTrashAction.Name")); //$NON-NLS-1$
            pd.setMessage(Messages.translate("FileClearTrashAction.ClearingTrash")); //$NON-NLS-1$
            pd.setButton2(getString(android.R.string.cancel), new CancelClearTrashListener(this));
            dialog = pd;
            break;
         }
         case RESTORE_ITEMS_CONFIRMATION:
         {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.delete_from_trash_title);
            // These cases read extras from the bundle, so showDialog must pass a non-null bundle
            // with "extra.itemName".
            builder.setMessage(String.format(getString(R.string.delete_from_trash_sure),
                  bundle.getString("extra.itemName")));
            builder.setNegativeButton(android.R.string.cancel, new RemoveDialog25Listener(this));
            builder.setPositiveButton(android.R.string.ok, new RestoreAllListener(this, bundle));
            dialog = builder.create();
            break;
         }
         case CLEAR_TRASH_TASK_PROGRESS:
         {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setCancelable(false);
            pd.setTitle(R.string.delete_from_trash_title);
            pd.setMessage(getString(R.string.deleting_from_trash));
            pd.setButton2(getString(android.R.string.cancel), new CancelRestoreListener(this));
            dialog = pd;
            break;
         }
         case CANCEL_UPLOAD_TASK_PROGRESS:
         {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setTitle(R.string.menu_cancel_upload);
            pd.setMessage(String.format(getString(R.string.cancel_upload),
                  bundle.getString("extra.itemName")));
            dialog = pd;
            break;
         }
         case CLEAR_TRASH_TASK_CONFIRMATION:
         {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Messages.translate("FileClearTrashAction.ClearTrash")); //$NON-NLS-1$
            builder.setMessage(Messages.translate("FileClearTrashAction.AskAgain")); //$NON-NLS-1$
            builder.setNegativeButton(android.R.string.cancel, new RemoveDialog28Listener(this));
            builder.setPositiveButton(android.R.string.ok, new ClearTrashListener(this,
                  bundle));
            dialog = builder.create();
            break;
         }
         case REMOVE_ITEM_PROGRESS:
         {
            ProgressDialog pd = new ProgressDialog(this);
            // When the navigation stack's top is an OwnerElementKey, the dialog says delete.
            // Otherwise it says move to trash. An empty stack gives move to trash.
            boolean permanentDeletion = !getLanladexApplication().getNavigationStack().isEmpty()
                  && getLanladexApplication().getNavigationStack().peek() instanceof OwnerElementKey;
            pd
                  .setTitle(permanentDeletion ? R.string.delete_item
                        : R.string.move_item_to_trash);
            pd.setMessage(String.format(
                  getString(permanentDeletion ? R.string.delete_file
                        : R.string.move_file_to_trash), bundle
                        .getString("extra.itemName")));
            dialog = pd;
            break;
         }
         case RESTORE_ITEMS_PROGRESS:
         {
            // The task is started from inside dialog creation with the item key bytes from the
            // bundle. Because the dialog is cached, asking for it again does not start another
            // task.
            restoreTask = new RestoreItemTask(FragmentedListActivity.this,
                  FragmentedListActivity.this, bundle);
            restoreTask.execute(bundle.getByteArray("extra.itemUniqueKey"));

            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setCancelable(false);
            pd.setTitle(R.string.menu_restore);
            pd.setMessage(getString(R.string.restoring));
            pd
                  .setButton2(getString(android.R.string.cancel),
                        new CancelTaskListener(this));
            break;
         }
         case REMOVE_ITEM_CONFIRMATION:
         {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(bundle.getString("extra.itemName"));
            // kind 18 denotes a file
            builder.setMessage(ItemKeyParser.parse(
                  bundle.getByteArray("extra.itemUniqueKey")).getType() == 18 ? getString(R.string.delete_file_sure)
                  : getString(R.string.delete_folder_sure));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.menu_list_delete),
                  new DeleteTaskStarter(this, bundle));
            builder.setNegativeButton(getString(android.R.string.cancel),
                  new RemoveDialog10Listener(this));
            dialog = builder.create();
            break;
         }
         case FAILED_FILE_ACCESS:
         {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.open_failed_title));
            builder.setMessage(String.format(getString(R.string.open_failed_msg), bundle
                  .getString("extra.itemName")));
            builder.setCancelable(true);
            builder.setNegativeButton(getString(android.R.string.cancel),
                  new RemoveDialog13Listener(this));
            // The positive button is labelled download but is wired to RestoreItemListener with
            // the same bundle.
            builder.setPositiveButton(getString(R.string.menu_list_download),
                  new RestoreItemListener(this, bundle));
            dialog = builder.create();
            break;
         }

         default:
         {
            // Ids not handled here, including unknown ones, go to the superclass.
            dialog = super.onCreateDialog(id, bundle);
            break;
         }

      }
      return dialog;
   }

   /**
    * Both dividers are looked up in onCreate and stay null when the layout lacks them.
    */
   ImageView rightDivider;
   ImageView leftDivider;

   /** While a divider is dragged both show their pressed state. */
   void setResizing(boolean resizing)
   {
      if (leftDivider != null)
         leftDivider.setPressed(resizing);
      if (rightDivider != null)
         rightDivider.setPressed(resizing);
   }

   /**
    * After a cancelled restore: the task is dropped and its managed progress dialog removed, so
    * the next restore builds the dialog again and with it starts a new task.
    */
   void resetRestoreState()
   {
      restoreTask = null;
      removeDialog(RESTORE_ITEMS_PROGRESS);
   }

   @Override
   public final void reloadItems()
   {
      // After the superclass reload, the list fragment, the title and the tree are refreshed in
      // that order.
      super.reloadItems();

      listFragment.onFragmentReady();
      setTitle(buildTitle(listFragment.getCurrentParent(), getScope()));
      if (treeFragment != null)
      {
         treeFragment.reload();
      }

   }

   @Override
   public void onBackPressed()
   {
      // The superclass runs first and may finish the activity. The stack pop compares the top
      // entry with the item key that openItem stored in the intent.
      super.onBackPressed();
      if (getIntent().hasExtra("extra.itemKey")
            && !getLanladexApplication().getNavigationStack().isEmpty())
      {
         final ItemKey currentItem = ItemKeyParser.parse(getIntent()
               .getByteArrayExtra("extra.itemKey"));

         if (!getLanladexApplication().getNavigationStack().isEmpty()
               && getLanladexApplication().getNavigationStack().peek().equals(currentItem))
         {
            getLanladexApplication().getNavigationStack().pop();
         }

      }
      // Replaces the default back transition with a slide to the right.
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
      String m = "onBackPressed:" + listFragment.hashCode();
      // The title and the tree selection are updated only while a folder is shown and the service
      // has a session.
      if (listFragment != null
            && listFragment.getCurrentParent() != null
            && getLanladexService().hasSession())
      {
         setTitle(buildTitle(listFragment.getCurrentParent(), getScope()));
         // when the tree is present it follows the shown folder
         if (treeFragment != null)
         {
            treeFragment.openNode(listFragment.getCurrentParent());
         }
      }
   }

   public final void setListFragment(ItemListFragment listFragment)
   {
      String m = "setListFragment:" + listFragment.hashCode();

      // Only swaps the reference, with no fragment transaction, so the given fragment must already
      // be attached by its caller.
      this.listFragment = listFragment;
   }

   /**
    * @param currentParent may be null
    * @param scope value not null
    * @return new title for the current folder
    */
   private String buildTitle(TorrentSession currentParent, HomeScope scope)
   {
      String result = null;
      try
      {
         // With no folder, the title names the scope's home. Otherwise the folder is formatted by
         // TitleFormatter.
         if (currentParent == null || currentParent.getInfoHash().equals(currentParent))
         {
            switch (scope)
            {
               case DEVICES_HOME:
               {
                  result = getString(R.string.dashboard_devices);
                  break;
               }
               case CONTACTS_HOME:
               {
                  result = getString(R.string.dashboard_mycontacts);
                  break;
               }
               case GROUPS_HOME:
               {
                  result = getString(R.string.dashboard_mygroups);
                  break;
               }
               case DEVICES_FOLDER:
               {
                  result = TitleFormatter.format(currentParent);
                  break;
               }
               // MY_FILES_HOME and any scope not listed show the stored user name.
               case MY_FILES_HOME:
               default:
               {
                  // the account's user name, as stored at login
                  result = AppPreferences.getUsername(this);
               }
            }
         }
         else
         {
            result = TitleFormatter.format(currentParent);
         }

      }
      catch (ConnectionException e1)
      {
         // When the title cannot be built, a fallback is chosen. In the last group, a null or
         // empty user name falls back to the app name. Example: user name "" gives
         // R.string.app_name.
         switch (scope)
         {
            case CONTACTS_HOME:
            {
               result = Messages.translate("EPerspective.1"); //$NON-NLS-1$
               break;
            }
            case GROUPS_HOME:
            {
               result = Messages.translate("EPerspective.2"); //$NON-NLS-1$
               break;
            }
            case DEVICES_FOLDER:
            case MY_FILES_HOME:
            default:
            {
               String userName = AppPreferences.getUsername(this);
               result = (userName != null && userName.length() > 0) ? userName
                     : getString(R.string.app_name);
            }
         }

      }
      return result;
   }

   @Override
   protected final void openScope(ItemKey itemKey, HomeScope scope)
   {
      // Opening a scope always tries to select the opened item in the tree.
      openItem(itemKey, scope, true);
   }

   /**
    * @see LanladexListFragmentActivity#openItem(ItemKey, HomeScope)
    */
   protected final void openItem(ItemKey itemKey, HomeScope scope,
         boolean selectInTree)
   {
      // A null key leaves dir null and removes "extra.itemKey". onBackPressed then pops nothing,
      // and the title comes from the scope alone.
      TorrentSession dir = null;
      if (itemKey != null)
      {
         dir = (TorrentSession) getLanladexService().getStorageBackend().lookup(itemKey);
         getIntent().putExtra("extra.itemKey", itemKey.toBytes());
      }
      else
      {
         getIntent().removeExtra("extra.itemKey");
      }
      // Stored so getScope returns this scope afterwards, including for menu preparation.
      getIntent().putExtra("extra.scope", scope.getId());
      ItemListFragment frag = new ItemListFragment();

      String m = "changing listFragment. old:" + listFragment.hashCode() + " new:"
            + frag.hashCode();
      FragmentManager supportManager = getSupportFragmentManager();
      FragmentTransaction transaction = supportManager.beginTransaction();
      transaction.replace(R.id.fragmentlist_containerlayout, frag);
      // Replaced list fragments are not kept on the fragment back stack. Back navigation relies on
      // the application's navigation stack instead.
      transaction.disallowAddToBackStack();
      listFragment = frag;

      transaction.commit();
      // Runs the replace at once, so the new fragment is attached before onFragmentReady is called
      // below.
      supportManager.executePendingTransactions();

      frag.onFragmentReady();
      setTitle(buildTitle(dir, scope));
      // when the tree is present it follows the opened folder
      if (treeFragment != null && selectInTree && dir != null)
      {
         // The tree follows only when asked to and a folder was found for the key.
         treeFragment.openNode(dir);
      }
   }
   
   /**
    * One shared instance, so removeListener in onPrepareOptionsMenu and onDestroy matches the
    * listener that addListener registered.
    */
   final app.callback.EventListener itemObserver = new TaskCompletionListener(this);


}
