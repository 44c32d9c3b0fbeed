/*
 * Element exception that collects several element exceptions, starting with the one passed to the
 * constructor, which also becomes its cause and supplies its item. Its message is a translated
 * header with the count, followed by each collected exception on its own tab-indented line.
 * getTypeId throws, so it cannot be sent.
 */
package errors;

import app.entity.Element;

import app.resources.Messages;

import java.util.ArrayList;

public class MultipleElementException extends ElementException
{
	private final ArrayList<ElementException> causes = new ArrayList<>();
	private final ArrayList<Element> items = new ArrayList<>();

	public MultipleElementException(ElementException e)
	{
		super(e.item, e);
		addCause(e);
	}

	public final void addCause(ElementException e)
	{
		assert(!(e instanceof MultipleElementException));
		causes.add(e);
	}

	@Override
	public String getMessage()
	{
		return toString();
	}

	@Override
	public String toString()
	{
		String s = Messages.translate("Error.MultipleElementException.ContainingOthers", MultipleElementException.class.getName(), causes.size());
		for(ElementException e : causes)
			s += "\n\t" + e.toString();
		return s;
	}

	public final void addItems(ArrayList<? extends Element> items)
	{
		this.items.addAll(items);
	}

	@Override
	public final short getTypeId()
	{
		throw new RuntimeException("Serialization methods not implemented");
	}
}
