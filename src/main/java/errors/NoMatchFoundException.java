/*
 * Checked exception for a failed name lookup. Its public constructors chain into private ones that
 * wrap a name in a translated not-found message and store the lookup. causedByProtocol is set when
 * the cause is a ConnectionError or the queried node is unreadable. In those cases a session
 * element, when one is available, is fetched into lockedResult, and any ElementException from that
 * fetch is ignored.
 */
package errors;

import app.access.FileName;

import app.entity.Element;

import app.entity2.FileNode;

import app.entity2.NodeAccessor;

import app.resources.Messages;

import java.util.List;

public class NoMatchFoundException extends Exception
{
	private FileNode query;
	private List<ElementException> candidates;
	private boolean causedByProtocol;
	private NodeAccessor lockedResult;
	public FileName lookup;

	public NoMatchFoundException(FileName lookup)
	{
		this(null, lookup);
	}

	public NoMatchFoundException(Exception cause, FileName lookup)
	{
		// The lookup must not be null, since its name goes into the message.
		this(cause, lookup.getName(), lookup);
	}

	private NoMatchFoundException(Exception cause, String query, FileName lookup)
	{
		this(Messages.translate("Error.NoMatchFoundException.NotFound", query), cause, lookup);
	}

	private NoMatchFoundException(String m, Exception cause, FileName lookup)
	{
		super(m, cause);
		this.lookup = lookup;
		this.causedByProtocol = cause instanceof ConnectionError;
		if(causedByProtocol)
		{
			Element result = ((ConnectionError)cause).getItem();
			if(result != null)
			{
				try
				{
					lockedResult = result.getSessionElement();
				}
				catch(ElementException e) { }
			}
		}
	}

	public NoMatchFoundException(FileNode query, List<ElementException> candidates, FileName lookup)
	{
		this(null, lookup);
		this.query = query;
		this.candidates = candidates;
		if(!query.isReadable())
		{
			causedByProtocol = true;
			try
			{
				lockedResult = query.getSessionElement();
			}
			catch(ElementException e){}
		}
	}

	public NoMatchFoundException(NoMatchFoundException base, String mnemonic)
	{
		// The base becomes the cause, and the mnemonic replaces the lookup name in the message;
		// the candidates list reference is shared with the base.
		this(base, mnemonic, base.lookup);
		this.candidates = base.candidates;
	}
}
