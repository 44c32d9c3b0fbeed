package com.lanladex.android.activity;

import android.os.Bundle;

import app.event2.EventListener;
import app.event2.EventType;
import app.io.RemoteNode;
import app.item.BaseItem;
import app.transfer.TransferListener;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.view.LanladexGallery;
import torrent.Torrent;
import torrent.TorrentSession;
import ui.adapter.FullScreenImageAdapter;

import java.util.EnumSet;

/**
 * Full-screen gallery over the pictures of one folder, opened on one of them. The intent carries
 * the unique keys of the picture ("extra.itemUniqueKey") and of its folder
 * ("extra.parentUniqueKey"); the title follows the picture shown. The slides are taken again when
 * the folder's list has loaded (LIST_ITEMS_REFRESHED) and when the folder's element changes.
 */
public class SlideshowActivity extends BaseActivity implements EventListener {

    LanladexGallery gallery;

    /** The picture shown, or null while none is selected. */
    Torrent currentItem;

    private FullScreenImageAdapter slideAdapter;

    /** Held here as the folder's listener set holds it weakly; removed from the folder at destroy. */
    private final TransferListener updateListener = new SlideshowUpdateListener(this);

    /** The remote folder's item that updateListener is added to, or null. */
    private BaseItem folderItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gallery = new LanladexGallery(this);
        gallery.setOnItemSelectedListener(new SlideshowItemSelectedListener(this));
        setContentView(gallery);
    }

    /**
     * Builds the slides once the service is logged in: the folder's items behind the slideshow
     * filter, starting at the picture from the intent.
     */
    @Override
    public final void reloadItems() {
        if (slideAdapter != null) {
            return;
        }
        LanladexService service = getLanladexService();
        Torrent parent = service.getStorageBackend().lookupBytes(getIntent().getByteArrayExtra("extra.parentUniqueKey"));
        if (!(parent instanceof TorrentSession)) {
            finish();
            return;
        }
        currentItem = service.getStorageBackend().lookupBytes(getIntent().getByteArrayExtra("extra.itemUniqueKey"));
        if (parent instanceof RemoteNode) {
            folderItem = ((RemoteNode) parent).getNative();
            folderItem.addListeners(new TransferListener[] { updateListener });
        }
        getLanladexApplication().getEventManager().register(this, EnumSet.of(EventType.LIST_ITEMS_REFRESHED));
        SlideshowItemFilter provider = new SlideshowItemFilter(this, service, (TorrentSession) parent);
        slideAdapter = new FullScreenImageAdapter(provider);
        gallery.setAdapter(slideAdapter);
        provider.reload();
        refreshSlides();
    }

    final FullScreenImageAdapter getSlideAdapter() {
        return slideAdapter;
    }

    final void updateTitle() {
        setTitle(currentItem != null ? currentItem.getDisplayName() : "");
    }

    /** Reloads the slides and selects the current picture again. */
    final void refreshSlides() {
        new SlideshowSelectRunnable(this).run();
    }

    /** The folder's list has loaded: the slides are taken on the UI thread. */
    @Override
    public final void onEvent(EventType type, Object data) {
        runOnUiThread(new SlideshowSelectRunnable(this));
    }

    @Override
    public void onDestroy() {
        getLanladexApplication().getEventManager().unregister(this, EnumSet.of(EventType.LIST_ITEMS_REFRESHED));
        if (folderItem != null) {
            folderItem.getListeners().remove(updateListener);
        }
        if (slideAdapter != null) {
            slideAdapter.recycleViews(true);
        }
        super.onDestroy();
    }
}
