/*
 * Lists the rights that AccessLevel.allows checks, marks the six that change content as modifying,
 * and maps raw codes to the one privilege each requires.
 */
package app.access;

public enum Privilege
{
    COMMENT,
    CONFIRM_MEMBERS,
    DELETE_ANY_COMMENTS,
    EDIT_ELEMENT,
    ADD_LINKS,
    RENAME,
    CREATE_FOLDERS,
    MOVE,
    ADD_FILES,
    INVITE_MEMBERS,
    CLEAR_TRASH,
    WRITE,
    MANAGE_ACCESS_RIGHTS,
    FULL;

    public final boolean isModifying()
    {
        return this == MOVE || this == ADD_FILES || this == ADD_LINKS || this == WRITE || this == CREATE_FOLDERS
                || this == RENAME;
    }

    /** Maps a raw access code to the privilege it requires. */
    public static Privilege fromCode(byte code)
    {
        // Only the listed codes map elsewhere; any other code, negative ones included, requires
        // WRITE.
        switch (code)
        {
        case 1:
        case 2:
        case 5:
        case 6:
        case 67:
        case 66:
            return MANAGE_ACCESS_RIGHTS;
        case 15:
        case 26:
        case 54:
        case 36:
        case 18:
        case 51:
        case 46:
        case 52:
        case 13:
        case 53:
        case 23:
        case 12:
            return ADD_FILES;
        }
        return WRITE;
    }
}
