package tree;

import app.access.ElementKey;
import errors.ElementException;

/*
 * Receives a child key together with an ElementException.
 */
public interface ChildVisitor
{
	/**
	 * ex is the ElementException that goes with this child.
	 */
	void visit(ElementKey child, ElementException ex) throws ElementException;
}
