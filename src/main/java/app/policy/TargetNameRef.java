/*
 * Gives the targets for walking a role's entry pages from the last page back to the first. A group
 * element leads to the last page of the role named by name. Each entry page reached after the
 * initial call leads to its previous page, until the first page is reached. Every element is
 * locked as a target, and any error is rethrown.
 */
package app.policy;

import app.access.ElementKey;
import app.entity.Element;
import errors.ElementException;
import app.group.EntryPage;
import app.group.GroupElement;
import app.group.Role;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import java.util.ArrayList;
import java.util.Collection;

public final class TargetNameRef extends TargetFinder
{
	public ElementKey name;
	
	@Override
	public LockState lockState(Element a_element) {
		return LockState.TARGET;
	}
	@Override
	public void handleError(ElementException e) throws ElementException 
	{
		throw e;
	}

	@Override
	public Collection findTargets(Element a_element, boolean initialElement) {
		ArrayList<ElementKey> a=null;			
		if(a_element instanceof GroupElement)
		{
			GroupElement g=(GroupElement)a_element;
			Role r=g.getGroupRoles().getRole(name);
			a=new ArrayList<>();
			a.add(r.getStore().getLastPage());
		} else if(!initialElement && a_element instanceof EntryPage) {
			EntryPage p=(EntryPage)a_element;
			if(!p.isFirstPage()) {
				a=new ArrayList<>();
				a.add(p.getPrevPage());
			}
		}
		return a;
	}
	public TargetNameRef(ElementKey name) {
		this.name=name;
	}
}
