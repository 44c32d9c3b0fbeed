/*
 * Queues a PostedLinkAdder for a source's links on the shared TaskExecutor.
 */
package app.transaction3;

import app.access.CodeSets;
import app.access.ElementKey;
import app.entity.SessionView;
import app.entity2.ChildLink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pool.TaskExecutor;

/**
 * Schedules adding links to posted files to the posted files folder.
 */
public class PostedLinkScheduler {

  static final Logger log = LoggerFactory.getLogger(PostedLinkScheduler.class);

  public static void schedulePost(SessionView session, ElementKey source, ChildLink... targets) {
    assert source.matchesType(CodeSets.POST_SOURCES);
    // Sources of type code 14 are skipped; all others are scheduled with arguments 0L and 5 * 1000
    // = 5000.
    if (!source.isType((byte) 14)) {
      PostedLinkAdder copy = new PostedLinkAdder(session, source, targets);
      TaskExecutor.instance.schedule(0L, 5 * 1000, copy);
    }
  }
}
