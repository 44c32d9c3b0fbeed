/*
 * Indexes pair relations in three maps under one lock. Relations of a node for which isTypeC holds
 * are grouped per node; all others go to a link map or a simple map, depending on whether the
 * relation's other end is isTypeC. Every method is synchronized on the cache, so the maps change
 * together.
 */
package app.change;

import app.access.ElementKey;

import java.util.HashMap;

public class RelationCache {
  private HashMap<PairKey, PairRelation> simpleRelations = new HashMap<>();
  private HashMap<PairKey, PairRelation> linkRelations = new HashMap<>();
  private HashMap<ElementKey, HashMap<PairKey, PairRelation>> nodeRelations = new HashMap<>();

  public final synchronized void clear() {
    simpleRelations.clear();
    linkRelations.clear();
    nodeRelations.clear();
  }

  /**
   * The flat maps are touched only for keys with type code 11, and the map is chosen by whether
   * the relation has a result node. The per-node map is checked for any key and dropped once
   * empty, so nodeRelations holds no empty maps.
   */
  public final synchronized void removeRelation(PairRelation rel, PairKey host, ElementKey key) {
    if (key.getTypeCode() == 11) {
      if (rel.getResultNode() == null) {
        simpleRelations.remove(host);
      } else {
        linkRelations.remove(host);
      }
    }

    HashMap<PairKey, PairRelation> entry = nodeRelations.get(key);
    if (entry != null) {
      entry.remove(host);
      if (entry.isEmpty()) {
        nodeRelations.remove(key);
      }
    }
  }

  public final synchronized boolean addRelation(ElementKey node, PairKey key, PairRelation relation) {
    boolean modified = false;
    if (node.isTypeC()) {
      HashMap<PairKey, PairRelation> instances = nodeRelations.get(node);
      if (instances == null) {
        instances = new HashMap<PairKey, PairRelation>();
        nodeRelations.put(node, instances);
      }
      // True only when nothing was stored under this pair before; replacing an existing relation
      // returns false.
      modified = instances.put(key, relation) == null;
    } else {
      ElementKey other = relation.getOtherNode(node);
      boolean isLink = other.isTypeC();

      if (isLink) {
        modified = linkRelations.put(key, relation) == null;
      } else {
        modified = simpleRelations.put(key, relation) == null;
      }
    }
    return modified;
  }

  /**
   * Drops k2's whole per-node map and the (k1, k2) entry from both flat maps; returns true if any
   * of the three held something.
   */
  public final synchronized boolean removeBetween(ElementKey k1, ElementKey k2) {
    boolean removed = nodeRelations.remove(k2) != null;
    Object relation = simpleRelations.remove(new PairKey(k1, k2));
    removed |= relation != null;

    relation = linkRelations.remove(new PairKey(k1, k2));
    removed |= relation != null;

    return removed;
  }
}
