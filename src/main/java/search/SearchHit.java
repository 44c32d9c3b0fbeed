/*
 * One matching element, with its parent link when the index stores one.
 */
package search;

import app.access.Link;

public final class SearchHit {
	Link link;
	private Link parentLink;

	public SearchHit(Link link, Link parentLink) {
		this.link = link;
		this.parentLink = parentLink;
	}
}
