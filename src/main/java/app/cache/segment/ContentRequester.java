/*
 * Asks where one piece can be fetched; the answer arrives through a permission visitor.
 */
package app.cache.segment;

import app.piece.PieceHash;
import visitor.PermissionVisitor;

public interface ContentRequester {
    void requestLocation(PermissionVisitor out, PieceHash piece);
}
