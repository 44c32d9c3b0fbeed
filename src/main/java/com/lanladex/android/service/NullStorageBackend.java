/*
 * ItemStore that holds nothing: every lookup, listDevices and getDevice return null rather than an
 * empty value, and setDevices and clear do nothing. LanladexService hands it out from
 * getStorageBackend when no session storage exists, so callers must still handle null results.
 */
package com.lanladex.android.service;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.fileio.FileAttributes;
import com.lanladex.roof.fileio.IFileIO;

import app.device3.Device2;
import keystore.ItemStore;
import keystore.RoofItemKey;
import torrent.ItemKey;
import torrent.Torrent;

import java.util.List;
import java.util.Map;

public final class NullStorageBackend implements ItemStore {
    public final Torrent lookupBytes(final byte[] checksum) {
        return null;
    }

    public Torrent lookup(ItemKey pieceState) {
        return null;
    }

    public Torrent getOrCreate(RoofItemKey key, RoofItemKey parent, FileAttributes attributes, IFileIO io) {
        return null;
    }

    /**
     * A null lock cannot be synchronized on.
     */
    public Object getLock() {
        return null;
    }

    public List<Device2> listDevices() {
        return null;
    }

    public Device2 getDevice(DeviceId deviceId) {
        return null;
    }

    @Override
    public void setDevices(Map<DeviceId, Device2> map) {}

    public void clear() {
    }
}
