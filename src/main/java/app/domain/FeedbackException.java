package app.domain;

import app.resources.Messages;
import protocol.StorageException;
import rpc.errors.DeadlineException;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Exception carrying a 'feedback' friendly error message in addition to the
 * standard message and cause. You can access the cause with
 * {@link #getCause()} and the feedback with {@link #getFeedback()}.
 */
public class FeedbackException
extends Exception {

  /**
   * Child exceptions consulted after this one's own cause chain. Null means none, and
   * getErrorReport and getMessage then skip the child pass.
   */
  private ArrayList<FeedbackException> causes;

  /**
   * Defaults to true. Only the message-only constructor, the marker constructor and an explicit
   * false argument turn it off.
   */
  private boolean showFeedback = true;
  private String feedback;


  /**
   * Constructor for message-less exceptions without causes.
   */
  private FeedbackException() {

    // Message has to stay null
    super((String)null);
  }


  /**
   * Constructs a {@link FeedbackException} that should not show feedback to users.
   * 
   * @param message
   *          The message.
   */
  public FeedbackException(String message) {
    // Plain message without a cause is meant for logs, so user feedback is suppressed.
    super(message);
    showFeedback = false;
  }


  /**
   * Constructs a {@link FeedbackException} with an explicit feedback message.
   * 
   * @param feedback
   *          The feedback specific to user context.
   * @param message
   *          The normal message for this exception.
   */
  public FeedbackException(String feedback, String message) {
    super(message);
    this.feedback = feedback;
    // Checked only when assertions are enabled. Otherwise a null feedback silently falls back to
    // the default text in getFeedback.
    assert (feedback != null);
  }

  /**
   * Constructs a {@link FeedbackException} with a message and a cause exception.
   * 
   * @param message
   *          The message for this exception.
   * @param cause
   *          This is the exception that caused this one.
   */
  public FeedbackException(String message, Throwable cause) {
    // Leaves feedback null and showFeedback true, so getFeedback returns the translated default.
    super(message, cause);
  }


  public FeedbackException(String message, Throwable cause, boolean showFeedback) {
    super(message, cause);
    this.showFeedback = showFeedback;
  }

  /**
   * Constructs a {@link FeedbackException} with a cause. Use this if you have an
   * exception caught (a method throwing a checked exception) by a method which
   * cannot itself throw a checked exception (either due to interface
   * implementation restrictions or for convenience).
   * 
   * @param cause
   *          The exception that caused this exception.
   */
  public FeedbackException(Throwable cause) {
    // The explicit null selects Exception(String, Throwable). Exception(Throwable) would copy
    // cause.toString() into the message, and getMessage would then show it as an own message.
    super((String)null, cause);
  }


  /**
   * Constructs a {@link FeedbackException} with a cause that should not show
   * feedback to users.
   * 
   * @param cause
   *          The exception that caused this exception.
   * @param _marker
   *          Just there to distinguish this constructor from the Throwable
   *          constructor defined above.
   */
  public FeedbackException(Throwable cause, byte _marker) {
    // Same as the Throwable constructor, but with showFeedback cleared. The byte value is ignored.
    super((String)null, cause);
    showFeedback = false;
  }


  /**
   * Specific user feedback giving context to the error and how to handle it. If
   * not set, a default message is used.
   * 
   * @return The user feedback.
   */
  public final String getFeedback() {
    // A null feedback is replaced on each call by the translated default, so this never returns
    // the stored null.
    return (feedback == null) ? Messages.translate("Error.FeedbackFacade.Feedback") : feedback;
  }


  /**
   * Error report of this exception if there is one. Otherwise, null.
   * 
   * @return The error report.
   */
  public final DeadlineException getErrorReport() {
    // Looks for deadline exceptions in the stack of causes,
    // then looks in children by deep search
    DeadlineException report = null;
    // Walks the cause chain and stops at the first report found. A StorageException is wrapped in
    // a new DeadlineException on every call, so repeated calls return distinct objects.
    Throwable cause = this.getCause();
    search: while (cause != null) {
      if (cause instanceof DeadlineException) {
        report = (DeadlineException) cause;
        break search;
      }
      else if (cause instanceof StorageException) {
        report = new DeadlineException(cause);
        break search;
      }
      // A throwable whose cause is itself ends the walk instead of looping on the same object.
      Throwable newCause = cause.getCause();
      if (newCause == cause)
        cause = null;
      else
        cause = newCause;
    }

    // Children are searched depth-first, in list order, only when this chain gave nothing. The
    // first non-null report wins.
    if (report == null && causes != null) {
      for (FeedbackException e : causes) {
        DeadlineException r = e.getErrorReport();
        if (r != null) {
          report = r;
          break;
        }
      }
    }

    return report;
  }


  /**
   * Get own message, without messages from causes.
   * 
   * @return This exception's own message.
   */
  public final String getOwnMessage() {
    // Calls the base implementation directly, bypassing the merging override of getMessage.
    return super.getMessage();
  }


  /**
   * Gets user message to display to user as "reason".
   * 
   * @return The user message.
   */
  private String getCauseMessage() {
    // Descends through nested FeedbackException causes and skips their own messages. Example:
    // A("x", cause B("y", cause IOException("disk"))) yields "disk".
    String feedback;
    Throwable c = this.getCause();
    if (c instanceof FeedbackException) {
      // Reuse another user message
      feedback = ((FeedbackException)c).getCauseMessage();
    }
    else
      feedback = ((c == null) ? null : c.getLocalizedMessage());

    // An empty localized message counts as absent.
    return (feedback != null && feedback.length() > 0) ? feedback : null;
  }


  @Override
  public String getMessage() {
    // Sets drop duplicate texts, but HashSet iteration order is unspecified, so line order in the
    // result can vary.
    HashSet<String> ownMessages = new HashSet<String>();
    HashSet<String> causeMessages = new HashSet<String>();
    collectMessages(ownMessages, causeMessages, this);
    if (causes != null) {
      for (FeedbackException child : causes) {
        collectMessages(ownMessages, causeMessages, child);
      }
    }

    String message = joinLines(null, ownMessages);

    if (!causeMessages.isEmpty()) {
      // Without any own message, cause messages are shown alone, without the reason heading.
      if (message == null)
        message = joinLines(null, causeMessages);
      else {
        String causeMessageSection;
        // One reason is fed into the single-reason template. Several get a header line followed by
        // one reason per line.
        if (causeMessages.size() == 1) {
          String causeMessage = causeMessages.iterator().next();
          causeMessageSection = Messages.translate("Error.dialog.Reason", causeMessage);
        }
        else {
          String causeMessageSectionHeader = Messages.translate("Error.FeedbackException.Reasons");
          String causeMessageSectionList = joinLines(null, causeMessages);
          causeMessageSection = causeMessageSectionHeader + "\n" + causeMessageSectionList;
        }

        message += "\n\n" + causeMessageSection;
      }
    }

    // Returns the translated fallback only when no own or cause message exists anywhere.
    return (message == null) ? Messages.translate("Error.FeedbackException.UnspecifiedProblem") : message;
  }


  /**
   * Returns the starting message unchanged, here null, when the set is empty.
   */
  private static String joinLines(String message, HashSet<String> lines) {
    for (String line : lines) {
      if (message == null)
        message = line;
      else
        message += "\n" + line;
    }
    return message;
  }


  private static void collectMessages(HashSet<String> ownMessages, HashSet<String> causeMessages, FeedbackException source) {
    if (source.getOwnMessage() != null) {
      ownMessages.add(source.getOwnMessage());
    }
    if (source.getCauseMessage() != null) {
      causeMessages.add(source.getCauseMessage());
    }
  }
}
