/*
 * Set of key pairs that RecentsUploader merges and uploads together.
 */
package recents;

import app.access.KeyPair;

import java.util.HashSet;

public final class RecentsBatch {

    HashSet<KeyPair> items;

}
