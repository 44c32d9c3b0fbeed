package app.action;

/**
 * Different types of scopes
 */
public enum NotifyScope
{
	/** Notify when a subfolder contains a new file */
	NEW_FILE_IN_ANY_SUBFOLDER,
	/** Notify on a new comment at the target */
	NEW_COMMENT_AT_TARGET, 
	/** Notify on a new comment in any subfolder */
	NEW_COMMENT_IN_ANY_SUBFOLDER
	;
	
	/**
	 * Ordinals follow declaration order, so reordering the constants changes this mapping. An
	 * out-of-range ordinal throws ArrayIndexOutOfBoundsException.
	 */
	static NotifyScope fromOrdinal(int ordinal) {
        return values()[ordinal];
    }

	/**
	 * Types not listed here, such as the -1 of an unowned ItemAction, apply to no scope.
	 */
	public final boolean appliesTo(short type) {
		boolean result = false;
				
		switch (type) {
		case 103:
			//Counts towards either in the folder or at the target
			result = this == NEW_COMMENT_AT_TARGET || this == NEW_COMMENT_IN_ANY_SUBFOLDER;
			break;
		
		case 110:
		case 114:
		case 116:
		case 118:
		case 121:
		case 127:
		case 153:
		case 163:	
			result = this == NEW_FILE_IN_ANY_SUBFOLDER; 
			break;
			
		// ItemAction reports 2000 when owned.
		case 2000:	
			result = this == NEW_COMMENT_IN_ANY_SUBFOLDER;
			break;
		}
		
		return result;
	}
}
