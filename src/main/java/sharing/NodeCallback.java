package sharing;

import app.access.ElementKey;

/**
 * The injection point to recieve a sharing operation result
 * 
 */
public interface NodeCallback{
	/**
	 * owner is the rights element or FIRST_KEY, depending on the caller.
	 */
	public void complete(ElementKey owner);
}
