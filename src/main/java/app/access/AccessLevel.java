/*
 * Defines the access levels an element can grant and decides, per level, which Privilege values
 * each one allows. allows and allowsAll answer permission checks. The to* methods derive a related
 * level: posting removed, invite right added, write restricted, or reader only. write and read
 * carry a level through a ByteBuffer as one byte holding the ordinal plus 10, so the order of the
 * constants is part of the binary form.
 */
package app.access;

import java.nio.ByteBuffer;
import protocol.BaseRuntimeException;
import protocol.SilentRuntimeException;

public enum AccessLevel
{
    NONE,
    READER,
    OWNER,
    GROUP_WRITER,
    GROUP_POSTER,
    GROUP_ADMIN,
    FAVORITES,
    GROUP_POSTS,
    GROUP_WRITER_INVITOR,
    GROUP_POSTER_INVITOR,
    GROUP_READER_INVITOR,
    GROUP_READER,
    WRITE_RESTRICTED_FOLDER,
    WRITE_RESTRICTED_ROOT,
    RECYCLE;

    /**
     * Checks each right in turn and stops at the first one refused; an empty argument list yields
     * true.
     */
    public final boolean allowsAll(Privilege... rights)
    {
        for (Privilege right : rights)
        {
            if (!allows(right))
            {
                return false;
            }
        }
        return true;
    }

    /** Returns whether this access level grants the given privilege. */
    public final boolean allows(Privilege right)
    {
        // Every constant has a case, so the default throw only fires for a constant added without
        // one. Each *_INVITOR case grants INVITE_MEMBERS and otherwise falls through into its base
        // level's switch. That check must come first, since GROUP_WRITER itself refuses
        // INVITE_MEMBERS.
        switch (this)
        {
        case FAVORITES:
            return right != Privilege.ADD_FILES;
        case NONE:
            return false;
        case GROUP_POSTS:
            switch (right)
            {
            case COMMENT:
            case CONFIRM_MEMBERS:
            case DELETE_ANY_COMMENTS:
            case EDIT_ELEMENT:
            case CLEAR_TRASH:
            case WRITE:
                return true;
            default:
                return false;
            }
        case OWNER:
            return true;
        case GROUP_ADMIN:
            return true;
        case GROUP_POSTER_INVITOR:
            if (right == Privilege.INVITE_MEMBERS)
            {
                return true;
            }
        case GROUP_POSTER:
            switch (right)
            {
            case COMMENT:
            case ADD_FILES:
            case CONFIRM_MEMBERS:
            case CREATE_FOLDERS:
            case ADD_LINKS:
                return true;
            default:
                return false;
            }
        case READER:
            return right == Privilege.COMMENT;
        case GROUP_WRITER_INVITOR:
            if (right == Privilege.INVITE_MEMBERS)
            {
                return true;
            }
        case GROUP_WRITER:
            switch (right)
            {
            case INVITE_MEMBERS:
            case MANAGE_ACCESS_RIGHTS:
            case FULL:
                return false;
            default:
                return true;
            }
        case GROUP_READER_INVITOR:
            if (right == Privilege.INVITE_MEMBERS)
            {
                return true;
            }
        case GROUP_READER:
            switch (right)
            {
            case COMMENT:
            case CONFIRM_MEMBERS:
                return true;
            default:
                return false;
            }
        case RECYCLE:
            switch (right)
            {
            case MOVE:
                return true;
            default:
                return false;
            }
        case WRITE_RESTRICTED_FOLDER:
            // Refuses exactly the six rights Privilege.isModifying names and allows all others,
            // FULL and MANAGE_ACCESS_RIGHTS included.
            return !right.isModifying();
        case WRITE_RESTRICTED_ROOT:
        {
            switch (right)
            {
            case ADD_FILES:
                return false;
            default:
                return true;
            }
        }
        default:
            throw new SilentRuntimeException();
        }
    }

    public final void write(ByteBuffer to)
    {
        // OWNER (ordinal 2) is written as 12; the highest ordinal, 14, becomes 24.
        to.put((byte) (ordinal() + 10));
    }

    /** Codes from 10 upwards are ordinals offset by 10; a few lower codes map to fixed levels. */
    public static AccessLevel read(ByteBuffer from)
    {
        // The byte is signed, so negative codes also take the below-10 branch and throw, while
        // codes above 24 fail on the array index. Example: 12 gives values[2], OWNER.
        final int ordinal = from.get();
        if (ordinal < 10)
        {
            switch (ordinal)
            {
            case 6:
                return GROUP_WRITER_INVITOR;
            case 9:
                return GROUP_ADMIN;
            case 3:
                return GROUP_POSTER;
            default:
                throw new SilentRuntimeException();
            }
        } else
        {
            final AccessLevel[] values = values();
            return values[ordinal - 10];
        }
    }
    
    /**
     * Poster levels become the writer level with the same invite right; every other level is
     * returned unchanged.
     */
    public final AccessLevel toNonPosting()
    {
        if (this == GROUP_POSTER)
        {
            return GROUP_WRITER;
        } else if (this == GROUP_POSTER_INVITOR)
        {
            return GROUP_WRITER_INVITOR;
        }
        return this;
    }
    
    /**
     * Only the three plain group levels have an invitor form; any other level, including one that
     * already invites, throws.
     */
    public final AccessLevel toInvitor()
    {
        if (this == GROUP_POSTER)
        {
            return GROUP_POSTER_INVITOR;
        } else if (this == GROUP_WRITER)
        {
            return GROUP_WRITER_INVITOR;
        } else if (this == GROUP_READER)
        {
            return GROUP_READER_INVITOR;
        } throw new BaseRuntimeException();
    }

    /**
     * Like toRootRestricted, this collapses every level other than NONE to one restricted level,
     * so the previous level cannot be recovered from the result.
     */
    public final AccessLevel toFolderRestricted()
    {
        return this == NONE ? NONE : WRITE_RESTRICTED_FOLDER;
    }

    public final AccessLevel toRootRestricted()
    {
        return this == NONE ? NONE : WRITE_RESTRICTED_ROOT;
    }

    /**
     * Admin and invitor levels keep the invite right as GROUP_READER_INVITOR, and poster and
     * writer drop to GROUP_READER. Any other level, OWNER included, is returned as is.
     */
    public final AccessLevel toReader()
    {
        if (this == GROUP_POSTER_INVITOR || this == GROUP_WRITER_INVITOR
                || this == GROUP_ADMIN)
        {
            return GROUP_READER_INVITOR;
        } else if (this == GROUP_POSTER || this == GROUP_WRITER)
        {
            return GROUP_READER;
        } 
        return this;
    }
}
