/*
 * Adds specification queries to the standard CRUD methods, so callers can build filtered audit
 * searches at run time.
 */
package com.rennorex.domain.audit;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface AuditLogRepository extends JpaRepository<AuditLog, Long>, JpaSpecificationExecutor<AuditLog> {
}
