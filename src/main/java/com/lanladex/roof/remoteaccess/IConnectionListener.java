package com.lanladex.roof.remoteaccess;

import com.lanladex.roof.exception.RoofException;

/**
 * Told when an established connection to a device fails.
 */
public interface IConnectionListener {

    void connectionError(RoofException ex);
}
