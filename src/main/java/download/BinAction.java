/*
 * Defines four constants for choosing a bin action, with NONE first.
 */
package download;

public enum BinAction {
	NONE,
	
	DIRECT,
	
	MOVE_TO_BIN,
	
	REMOVE_FROM_BIN
	
}
