/*
 * Captures the before and after signatures of a type-11 node during a lock walk and uses them to
 * build send, upload and seed operations from the domain's upload cache. The first findTargets
 * call returns the element's user. Later calls on a NodeAccessor record its parent signature as
 * before and its root signature as after. The build, apply and comparison methods read those
 * signatures, so findTargets must first have seen a NodeAccessor.
 */
package app.policy;

import app.domain.DomainApplication;

import app.access.ElementKey;

import app.entity.Element;

import app.entity2.NodeAccessor;

import app.fault.FacadeException;

import app.lock.request.Signature2;

import app.lock.rule.TargetFinder;

import app.ops.DeleterList;
import app.ops.Operation;

import blobs.Piece;

import stream.transfer.StreamParser;

import torrent.cache.UploadCache;

import errors.ConnectionError;

import java.util.Collection;
import java.util.Collections;

public class KeyedSelector extends TargetFinder {
    private boolean first;
    private ElementKey node;
    private UploadCache factory;
    private Signature2 before;
    private Signature2 after;

    public KeyedSelector(final ElementKey node) {
        this.first = true;
        this.node = node;
        assert node.isType11();
        // The upload cache is fetched once at construction and reused by every operation builder.
        this.factory = DomainApplication.getCache().getUploadCache();
    }

    @Override
    public final Collection<ElementKey> findTargets(final Element element, final boolean b) throws ConnectionError, FacadeException {
        Collection<ElementKey> singleton = null;
        if (this.first) {
            this.first = false;
            singleton = Collections.singleton(element.getUser());
        }
        else if (element instanceof NodeAccessor) {
            final NodeAccessor nodeAccessor = (NodeAccessor)element;
            this.before = nodeAccessor.getParentNode();
            this.after = nodeAccessor.getRootNode();
        }
        return singleton;
    }

    private DeleterList createDelta() {
        // A DeleterList for the old signer is produced only when the signer differs between before
        // and after; an unchanged signer gives null, which is the same condition isUnchanged
        // tests.
        return this.before.getSigner().equals(this.after.getSigner()) ? null : new DeleterList(this.before.getSigner());
    }

    public final ElementKey getNode() {
        return this.node;
    }

    public final ElementKey getCurrent() {
        return this.after.getSigner();
    }

    public final Operation buildWithContext(final Piece piece, final StreamParser list, final byte b) {
        Operation operation;
        // Without a StreamParser a plain sender is built, and with one an upload sender that also
        // takes the parser; both carry the delta and the after signature, while buildWithFlag and
        // both applyTo methods use the before signature.
        if (list == null) {
            operation = this.factory.createSender(piece, this.createDelta(), b, this.after);
        }
        else {
            operation = this.factory.createUploadSender(piece, list, this.createDelta(), b, this.after);
        }
        return operation;
    }

    public final Operation buildWithFlag(final Piece piece, final byte b) {
        return this.factory.createSeedSender(piece, b, this.before);
    }

    public final void applyTo(final Operation operation) {
        this.factory.createSender(operation, this.before);
    }

    public final Operation applyTo(final Piece piece) {
        return this.factory.createSender(piece, this.before);
    }

    public final boolean isUnchanged() {
        return this.before.getSigner().equals(this.after.getSigner());
    }
}
