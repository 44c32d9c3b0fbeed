package app.group;

/**
 * Thrown when a role reference of a group names no role that can be resolved; the group then
 * starts a repair of that role.
 */
public class RoleResolveException extends Exception {

	public RoleResolveException(String message) {
		super(message);
	}
}
