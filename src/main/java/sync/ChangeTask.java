/*
 * Runs on the session's user pool and dispatches on the record's type code. Depending on the code,
 * it updates group room membership, upload data and pair nodes, or passes folder changes to the
 * handler's listener.
 */
package sync;

import app.access.KeyPair;
import app.shares.SharedFolders;
import app.upload2.UploadManager;
import protocol.BaseRuntimeException;

/**
 * Applies a received record to the session according to its type.
 */
final class ChangeTask implements Runnable {

  ChangeTask(final ChangeHandler owner, final KeyPair stub) {
    this.owner = owner;
    this.message = stub;
  }

  @Override
  public final void run() {
    switch (message.getType()) {
      case 11:
        // If the record's element is the session's own user, the task throws instead of updating
        // any state.
        if (owner.context.getSelfUser().equals(message.getElement())) {
          throw new BaseRuntimeException(message + " has been deleted. Shutting down...");
        }
        owner.context.getGroupRoom().kickIfNeeded(message.getElement());
        owner.context.getUserDataManager().getUploads().removeCompany(message.getElement());
        owner.context.getPairManager().refreshNode(message.getElement());
        break;
      case 12:
      case 13:
      case 36:
        owner.context.getGroupRoom().updateMember(message.getElement());
        owner.context.getUserDataManager().getUploads().removeCompany(message.getElement());
        owner.context.getPairManager().refreshNode(message.getElement());
        break;
      case 18:
        // This case resets the shared folders and dispatches the upload, then continues into the
        // folder-change notification below.
        SharedFolders.reset();
        UploadManager.dispatch(message.getElement());
        // falls through
      case 15:
        // The handler's listener may be unset, and then the change is not forwarded.
        if(owner.listener != null){
          owner.listener.onFolderChanged(message);
        }
        break;
      case 35:
        owner.context.getUserDataManager().getUploads().removeCompany(message.getElement());
        break;
      // Type codes without a case are ignored.
      default:
        break;
    }
  }

  private final  KeyPair message;

  final  ChangeHandler owner;
}
