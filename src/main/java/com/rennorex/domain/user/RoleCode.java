/*
 * The four role codes; ADMIN, MANAGER and ACCOUNTANT appear in the accounting controller's role
 * check.
 */
package com.rennorex.domain.user;

public enum RoleCode {
    ADMIN,
    MANAGER,
    OPERATOR,
    ACCOUNTANT
}
