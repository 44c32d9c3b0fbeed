/*
 * Admin check results; they are sent by ordinal, so their order must not change.
 */
package messages4;

public enum CompanyAdminCheckResult {
    UNKNOWN,
    ALREADY_GOOD,
    HAS_NO_GROUPS,
    WRONG_USER,
    NO_POSSIBLE_COMPANY_ADMIN,
    MULTIPLE_POSSIBLE_COMPANY_ADMINS,
    CORRUPT_ADMIN_LIST
}
