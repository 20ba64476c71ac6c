/*
 * Lists, creates, updates and deletes sites through the repository, and turns each entity into a
 * response record. Reads run in the class's read-only transaction, while the three writing methods
 * open their own read-write transaction. Before a create or update is saved, a non-blank code must
 * not already belong to another site. Every write then goes through applySite, which copies each
 * request field onto the entity and fills in defaults.
 */
package com.rennorex.modules.sites;

import com.rennorex.common.exception.ApiException;
import com.rennorex.domain.site.Site;
import com.rennorex.domain.site.SiteRepository;
import com.rennorex.modules.sites.dto.SiteDtos;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
@RequiredArgsConstructor
public class SiteService {
    private final SiteRepository siteRepository;

    /**
     * A null or blank q gives an always-true predicate, so every site is returned. Otherwise q is
     * trimmed and lower-cased, and a site matches when its lower-cased name, code, address or
     * email contains it; for example, "  Lyon " becomes "%lyon%".
     */
    public List<SiteDtos.SiteResponse> sites(String q) {
        Specification<Site> spec = (root, query, cb) -> {
            if (q == null || q.isBlank()) return cb.conjunction();
            String search = "%" + q.trim().toLowerCase() + "%";
            
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.like(cb.lower(root.get("name")), search));
            predicates.add(cb.like(cb.lower(root.get("code")), search));
            predicates.add(cb.like(cb.lower(root.get("address")), search));
            predicates.add(cb.like(cb.lower(root.get("email")), search));
            
            return cb.or(predicates.toArray(new Predicate[0]));
        };
        return siteRepository.findAll(spec).stream().map(this::toSite).toList();
    }

    @Transactional
    public SiteDtos.SiteResponse createSite(SiteDtos.SiteRequest req) {
        // The uniqueness check runs only for a non-blank code, so sites with a null or blank code
        // are never rejected here.
        if (req.code() != null && !req.code().isBlank() && siteRepository.existsByCode(req.code())) {
            throw ApiException.badRequest("Le code entreprise '" + req.code() + "' existe déjà.");
        }
        return toSite(siteRepository.save(applySite(new Site(), req)));
    }

    @Transactional
    public SiteDtos.SiteResponse updateSite(Long id, SiteDtos.SiteRequest req) {
        Site site = siteRepository.findById(id).orElseThrow(() -> ApiException.notFound("Site introuvable"));
        // Leaving out the site's own id lets an update keep its current code. The not-found check
        // above runs first, so an unknown id is reported before any code conflict.
        if (req.code() != null && !req.code().isBlank() && siteRepository.existsByCodeAndIdNot(req.code(), id)) {
            throw ApiException.badRequest("Le code entreprise '" + req.code() + "' est déjà utilisé.");
        }
        return toSite(siteRepository.save(applySite(site, req)));
    }

    @Transactional
    public void deleteSite(Long id) {
        // Checking first turns an unknown id into a not-found error instead of leaving the outcome
        // to deleteById.
        if (!siteRepository.existsById(id)) {
            throw ApiException.notFound("Site introuvable");
        }
        siteRepository.deleteById(id);
    }

    /**
     * Every field is overwritten, nulls included, so an update replaces the whole site. A missing
     * or blank activity domain becomes PRESSING and a null active becomes true, so an update that
     * omits active reactivates the site.
     */
    private Site applySite(Site site, SiteDtos.SiteRequest req) {
        site.setName(req.name());
        site.setCode(req.code());
        site.setPhone(req.phone());
        site.setEmail(req.email());
        site.setAddress(req.address());
        site.setLogoUrl(req.logoUrl());
        site.setActivityDomain(req.activityDomain() != null && !req.activityDomain().isBlank() ? req.activityDomain() : "PRESSING");
        site.setActive(req.active() == null || req.active());
        return site;
    }

    private SiteDtos.SiteResponse toSite(Site s) {
        return new SiteDtos.SiteResponse(s.getId(), s.getName(), s.getCode(), s.getPhone(), s.getEmail(), 
                s.getAddress(), s.getLogoUrl(), s.getActivityDomain(), s.isActive());
    }
}
