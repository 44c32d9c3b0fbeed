package app.entity;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.Link;
import app.stamp.StampCallback;

import java.util.Collection;
import java.util.List;

/**
 * The session's source of element stamps: it knows the latest stamp of an owner, fetches newer
 * ones and tells which linked elements need loading.
 */
public interface SessionDispatcher {

  int getStamp(ElementKey owner);

  void fetch(ElementKey owner, StampCallback callback);

  /** Adds to needed the key pairs of children whose stamps say they must be loaded. */
  void filterNeeded(ElementKey self, Collection<ElementKey> memberKeys, Link[] children, List<KeyPair> needed);
}
