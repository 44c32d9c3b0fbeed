/*
 * Callback that visitChildren invokes once for each ChangeKey it lets through.
 */
package app.journal;

interface ChildVisitor {

	void accept(ChangeKey ce);

}
