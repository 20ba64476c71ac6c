/*
 * Records audit entries for the current tenant site, stamping each with the current time and the
 * operator taken from TenantContext.
 */
package com.rennorex.modules.audit;

import com.rennorex.domain.audit.AuditLog;
import com.rennorex.domain.audit.AuditLogRepository;
import com.rennorex.tenant.TenantContext;

import java.time.LocalDateTime;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AuditService {

    private final AuditLogRepository repository;

    public AuditService(AuditLogRepository repository) {
        this.repository = repository;
    }

    @Transactional
    public void log(String action, String details, String entityType, Long entityId) {
        Long siteId = TenantContext.getSiteId();
        // Without a site in TenantContext nothing is saved and no error is raised, so calls made
        // outside a site scope are dropped.
        if (siteId == null) return;
        AuditLog log = new AuditLog();
        log.setSiteId(siteId);
        log.setEventDateTime(LocalDateTime.now());
        log.setAction(action);
        log.setDetails(details);
        // A null username yields the operator name "system", while operatorId on the next line
        // stays null.
        log.setOperatorName(TenantContext.getUsername() != null ? TenantContext.getUsername() : "system");
        log.setOperatorId(TenantContext.getUsername());
        log.setEntityType(entityType);
        log.setEntityId(entityId);
        repository.save(log);
    }
}
