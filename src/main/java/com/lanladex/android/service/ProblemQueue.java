/*
 * FIFO of problems for the UI: each enqueue broadcasts the problem action, and receivers drain
 * entries with poll and hasProblems.
 */
package com.lanladex.android.service;

import android.content.Intent;

import com.lanladex.android.ParcelableProblem;

import java.util.LinkedList;
import java.util.Queue;

public final class ProblemQueue {
	private final LanladexService service;
	final Queue<ParcelableProblem> problems;

	public ProblemQueue(LanladexService LanladexService) {
		this.service = LanladexService;
		this.problems = new LinkedList<ParcelableProblem>();
	}

	public void enqueue(Throwable cause, String title, String content, boolean nonFatal) {
		// Adds only while five or fewer are held, so at most six are kept. A seventh is dropped,
		// yet the broadcast below still goes out.
		if (problems.size() > 5) {
			// too many problems queued, this one is dropped
		} else {
			problems.add(new ParcelableProblem(cause, title, content, nonFatal));
		}
		final Intent intent = new Intent();
		intent.setAction("com.lanladex.android.intent.action.problem");
		service.sendBroadcast(intent);
	}

	public void enqueue(Throwable cause) {
		enqueue(cause, null, null, false);
	}

	public ParcelableProblem poll() {
		return problems.poll();
	}

	public boolean hasProblems() {
		return !problems.isEmpty();
	}
}
