package app.access2;

import app.security.SymmetricKey;

/**
 * The node of a group that every member belongs to. Its members are the group's member links
 * (KeyedChild), and the clearance lists give it read access to the group's folders.
 */
@Deprecated
public final class AllMembersGroup extends KeyedNode {

	public AllMembersGroup() {}

	public AllMembersGroup(GroupElement group, long version, SymmetricKey key) {
		super(group.keyForType((byte) 71), group, group.getName(), version, key);
	}

	@Override
	public final short getTypeId() {
		return 35;
	}
}
