/*
 * Names how an element is shared, from private to public, including mixed states whose
 * sub-elements are shared more widely, plus deprecated right kinds and UNKNOWN.
 */
package app.access;

public enum SharingLevel 
{
    PRIVATE, 
    SHARED,
    GROUP_SHARED,
    PUBLIC, 
    PRIVATE_WITH_SHARED_SUBS, 
    PRIVATE_WITH_PUBLIC_SUBS,
    PRIVATE_WITH_SHARED_AND_PUBLIC_SUBS,
    SHARED_WITH_PUBLIC_SUBS, 
    SHARED_BY_PASSWORD, 
    SHARED_BY_PASSWORD_WITH_PUBLIC_SUBS, 
    @Deprecated EXPLICIT_RIGHT, 
    @Deprecated INHERITED_RIGHT,
    @Deprecated TRAVERSAL_RIGHT,
    UNKNOWN,
}
