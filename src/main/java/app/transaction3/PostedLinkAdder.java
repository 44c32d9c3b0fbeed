/*
 * Adds a source's posted links to the posted-files folder of the session room's super room. run
 * locates that folder, creating it through GroupPostingTransaction if absent, then finds or
 * creates the source's link entry in it. A PostItemsTransaction carrying the files is started on
 * that entry without waiting for it. Element and facade errors are logged with the file count, an
 * interrupt restores the thread's flag, and AbortException is dropped.
 */
package app.transaction3;

import app.access.ElementKey;
import app.entity.SessionView;
import app.entity2.ChildLink;
import app.entity2.PostGroup;
import app.entity2.SecureElement;
import app.fault.AbortException;
import app.fault.FacadeBaseException;
import app.fault.SilentAbortException;
import app.access.KeyPair;
import app.group.GroupElement;
import errors.NoMatchFoundException;
import errors.ElementException;

import java.util.Collection;

/**
 * Adds links to posted files to the posted files folder; scheduled by
 * {@link PostedLinkScheduler}.
 */
final class PostedLinkAdder implements Runnable {

  private final SessionView session;
  private final ElementKey source;
  private final ChildLink[] files;

  PostedLinkAdder(SessionView session, ElementKey source, ChildLink[] files) {
    this.session = session;
    this.source = source;
    this.files = files;
  }

  @Override
  public final void run() {
    try {
      SecureElement self = session.getRoom()
       .getSuperRoom();
      ElementKey postFolderId = findOrCreateFile(self);
      // Loads the folder found or created above as a PostGroup, so findChildByKey can search it
      // for the source.
      PostGroup rec = (PostGroup) self.getMetaProvider()
       .load(self, new KeyPair(self.getOwner(), postFolderId), true);

      ElementKey linkId = ensureLink(source, self, rec);

      PostGroup linked = (PostGroup) self.getMetaProvider()
       .load(self, new KeyPair(self.getOwner(), linkId), true);
      assert linked.getOriginKey()
       .equals(source) : linked.getOriginKey() + ", " + source + ", " + linkId;
      // Started but not awaited; run returns once it is activated.
      new PostItemsTransaction(linked, files).activate();
    } catch (ElementException e) {
      PostedLinkScheduler.log.warn("Could not add link to " + files.length +
       " posted files to the posted files folder.", e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so the executor thread can still see the interruption.
      Thread.currentThread()
       .interrupt();

    } catch (AbortException ignore) {
      // not important
    } catch (FacadeBaseException e) {
      PostedLinkScheduler.log.warn("Could not add link to " + files.length +
       " posted files to the posted files folder.", e);
    }
  }

  private static ElementKey ensureLink(ElementKey source, SecureElement self, PostGroup row)
   throws ElementException, InterruptedException, FacadeBaseException {
    ElementKey linkId;
    try {
      // A missing child raises NoMatchFoundException, and a CreatePostingTransaction is then run
      // with the source's group info.
      linkId = row.findChildByKey(source);
    } catch (NoMatchFoundException e) {
      GroupElement org = (GroupElement) self.getMetaProvider()
       .load(null, new KeyPair(source), true);

      CreatePostingTransaction addTag = new CreatePostingTransaction(row, org.getGroupInfo(),
       source);
      addTag.activate();
      try {
        // A silent abort is swallowed, so isSettled is read whatever the outcome.
        addTag.awaitFinished();
      } catch (SilentAbortException ignore) {}
      linkId = addTag.isSettled();
    }
    return linkId;
  }

  /**
   * Gets the posted files folder, creating it if there is none.
   *
   * @return key of the folder
   */
  private static ElementKey findOrCreateFile(SecureElement self) throws ElementException,
   InterruptedException, FacadeBaseException {
    ElementKey postFolderId;
    // If several children match, only the first is used; with none, one is created and its settled
    // key returned.
    Collection<ElementKey> existing = self.fetchChildren(true, new byte[] { 25 });
    if (existing.size() == 0) {
      GroupPostingTransaction addCopy = new GroupPostingTransaction(self);
      try {
        addCopy.activate();
        addCopy.awaitFinished();
      } catch (SilentAbortException ignore) {}
      postFolderId = addCopy.isSettled();
    } else {
      postFolderId = existing.iterator()
       .next();
    }
    return postFolderId;
  }

}
