/*
 * Implements the catalog operations behind the REST routes, keeping every record inside the
 * current site given by DomainSupport.siteId(). Reads list a site's rows through ordered
 * repository queries and map each entity to a response DTO with a to* helper. Creates stamp the
 * site id on a new entity, while updates and deletes first load the row by id and site; creates
 * and updates then copy request fields through an apply* helper before saving. Lookups that miss,
 * including ids from another site, end in a not-found ApiException, and some creates plus the
 * location delete write an audit entry.
 */
package com.rennorex.modules.catalog;

import com.rennorex.common.exception.ApiException;
import com.rennorex.domain.catalog.Article;
import com.rennorex.domain.catalog.ArticleColor;
import com.rennorex.domain.catalog.ArticleColorRepository;
import com.rennorex.domain.catalog.ArticleRepository;
import com.rennorex.domain.catalog.ArticleType;
import com.rennorex.domain.catalog.ArticleTypeRepository;
import com.rennorex.domain.catalog.Pricing;
import com.rennorex.domain.catalog.PricingRepository;
import com.rennorex.domain.catalog.ServiceOffering;
import com.rennorex.domain.catalog.ServiceOfferingRepository;
import com.rennorex.domain.catalog.StorageLocation;
import com.rennorex.domain.catalog.StorageLocationRepository;
import com.rennorex.modules.audit.AuditService;
import com.rennorex.modules.catalog.dto.CatalogDtos;
import com.rennorex.modules.common.DomainSupport;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CatalogService {

    private final ArticleTypeRepository articleTypeRepository;
    private final ArticleRepository articleRepository;
    private final ArticleColorRepository colorRepository;
    private final StorageLocationRepository locationRepository;
    private final ServiceOfferingRepository serviceRepository;
    private final PricingRepository pricingRepository;
    /**
     * Supplies the current site id; every query and every new entity here is keyed by it, which
     * keeps one site's catalog apart from another's.
     */
    private final DomainSupport domainSupport;
    /**
     * Called with an action code, a message, an entity name and an id; used only when creating
     * types, articles, locations and services and when deleting a location.
     */
    private final AuditService auditService;

    public CatalogService(
            ArticleTypeRepository articleTypeRepository,
            ArticleRepository articleRepository,
            ArticleColorRepository colorRepository,
            StorageLocationRepository locationRepository,
            ServiceOfferingRepository serviceRepository,
            PricingRepository pricingRepository,
            DomainSupport domainSupport,
            AuditService auditService
    ) {
        this.articleTypeRepository = articleTypeRepository;
        this.articleRepository = articleRepository;
        this.colorRepository = colorRepository;
        this.locationRepository = locationRepository;
        this.serviceRepository = serviceRepository;
        this.pricingRepository = pricingRepository;
        this.domainSupport = domainSupport;
        this.auditService = auditService;
    }

    /**
     * Sorted by label ascending in the query; a site with no types gives an empty list.
     */
    public List<CatalogDtos.ArticleTypeResponse> articleTypes() {
        return articleTypeRepository.findBySiteIdOrderByLabelAsc(domainSupport.siteId()).stream()
                .map(this::toType)
                .toList();
    }

    @Transactional
    public CatalogDtos.ArticleTypeResponse createType(CatalogDtos.ArticleTypeRequest req) {
        ArticleType entity = new ArticleType();
        // The site id is set before applyType so the saved row belongs to the caller's site; the
        // audit entry reads label and id from the instance returned by save.
        entity.setSiteId(domainSupport.siteId());
        applyType(entity, req);
        ArticleType saved = articleTypeRepository.save(entity);
        auditService.log("CREATE_ARTICLE_TYPE", "Création type " + saved.getLabel(), "ArticleType", saved.getId());
        return toType(saved);
    }

    @Transactional
    public CatalogDtos.ArticleTypeResponse updateType(Long id, CatalogDtos.ArticleTypeRequest req) {
        // findByIdAndSiteId makes an id from another site look missing, so the caller gets the
        // same not-found error as for an unknown id; the site id itself is never changed on
        // update.
        ArticleType entity = articleTypeRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Type d'article introuvable"));
        applyType(entity, req);
        return toType(articleTypeRepository.save(entity));
    }

    @Transactional
    public void deleteType(Long id) {
        ArticleType entity = articleTypeRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Type d'article introuvable"));
        articleTypeRepository.delete(entity);
    }

    public List<CatalogDtos.ArticleResponse> articles(Long typeId) {
        Long siteId = domainSupport.siteId();
        // A null typeId selects every article of the site, otherwise only that type's, both sorted
        // by label; the type id is not checked for existence here.
        List<Article> list = typeId == null
                ? articleRepository.findBySiteIdOrderByLabelAsc(siteId)
                : articleRepository.findBySiteIdAndArticleTypeIdOrderByLabelAsc(siteId, typeId);
        return list.stream().map(this::toArticle).toList();
    }

    @Transactional
    public CatalogDtos.ArticleResponse createArticle(CatalogDtos.ArticleRequest req) {
        Article entity = new Article();
        entity.setSiteId(domainSupport.siteId());
        // applyArticle resolves the article type within the site and throws not-found before any
        // field is set, so a bad articleTypeId leaves the new entity unsaved.
        applyArticle(entity, req);
        Article saved = articleRepository.save(entity);
        auditService.log("CREATE_ARTICLE", "Création article " + saved.getLabel(), "Article", saved.getId());
        return toArticle(saved);
    }

    @Transactional
    public CatalogDtos.ArticleResponse updateArticle(Long id, CatalogDtos.ArticleRequest req) {
        Article entity = articleRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Article introuvable"));
        applyArticle(entity, req);
        return toArticle(articleRepository.save(entity));
    }

    @Transactional
    public void deleteArticle(Long id) {
        Article entity = articleRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Article introuvable"));
        articleRepository.delete(entity);
    }

    public List<CatalogDtos.ColorResponse> colors() {
        return colorRepository.findBySiteIdOrderByLabelAsc(domainSupport.siteId()).stream()
                .map(this::toColor)
                .toList();
    }

    @Transactional
    public CatalogDtos.ColorResponse createColor(CatalogDtos.ColorRequest req) {
        ArticleColor entity = new ArticleColor();
        entity.setSiteId(domainSupport.siteId());
        applyColor(entity, req);
        // Colors are saved without an audit entry, unlike types and articles.
        return toColor(colorRepository.save(entity));
    }

    @Transactional
    public CatalogDtos.ColorResponse updateColor(Long id, CatalogDtos.ColorRequest req) {
        ArticleColor entity = colorRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Couleur introuvable"));
        applyColor(entity, req);
        return toColor(colorRepository.save(entity));
    }

    @Transactional
    public void deleteColor(Long id) {
        ArticleColor entity = colorRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Couleur introuvable"));
        colorRepository.delete(entity);
    }

    public List<CatalogDtos.LocationResponse> locations() {
        // Sorted by row code first and then by label within a row, so all of row A1 comes before
        // row B1.
        return locationRepository.findBySiteIdOrderByRowCodeAscLabelAsc(domainSupport.siteId()).stream()
                .map(this::toLocation)
                .toList();
    }

    @Transactional
    public CatalogDtos.LocationResponse createLocation(CatalogDtos.LocationRequest req) {
        StorageLocation entity = new StorageLocation();
        entity.setSiteId(domainSupport.siteId());
        applyLocation(entity, req);
        StorageLocation saved = locationRepository.save(entity);
        auditService.log("CREATE_LOCATION", "Création emplacement " + saved.getLabel(), "StorageLocation", saved.getId());
        return toLocation(saved);
    }

    @Transactional
    public CatalogDtos.LocationResponse updateLocation(Long id, CatalogDtos.LocationRequest req) {
        StorageLocation entity = locationRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Emplacement introuvable"));
        applyLocation(entity, req);
        return toLocation(locationRepository.save(entity));
    }

    @Transactional
    public void deleteLocation(Long id) {
        StorageLocation entity = locationRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Emplacement introuvable"));
        locationRepository.delete(entity);
        // The log runs after delete yet still reads the label from the in-memory entity and uses
        // the path id; if delete throws, no entry is written.
        auditService.log("DELETE_LOCATION", "Suppression emplacement " + entity.getLabel(), "StorageLocation", id);
    }

    private void applyLocation(StorageLocation entity, CatalogDtos.LocationRequest req) {
        // Row code is upper-cased and then trimmed, so " a1 " becomes "A1"; rowCode is
        // dereferenced directly and must be non-null. It is set first because the label fallback
        // on the next line reads it back.
        entity.setRowCode(req.rowCode().toUpperCase().trim());
        // A null or blank label falls back to the normalized row code, so rowCode " a1 " with
        // label "  " stores label "A1"; a real label is only trimmed.
        entity.setLabel(req.label() != null && !req.label().isBlank() ? req.label().trim() : entity.getRowCode());
        // Missing active defaults to true; the null test comes first so the Boolean is only
        // unboxed when present.
        entity.setActive(req.active() == null || req.active());
    }

    private CatalogDtos.LocationResponse toLocation(StorageLocation l) {
        return new CatalogDtos.LocationResponse(l.getId(), l.getRowCode(), l.getLabel(), l.isActive());
    }


    public List<CatalogDtos.ServiceResponse> services() {
        return serviceRepository.findBySiteIdOrderByLabelAsc(domainSupport.siteId()).stream()
                .map(this::toService)
                .toList();
    }

    @Transactional
    public CatalogDtos.ServiceResponse createService(CatalogDtos.ServiceRequest req) {
        ServiceOffering entity = new ServiceOffering();
        entity.setSiteId(domainSupport.siteId());
        applyService(entity, req);
        ServiceOffering saved = serviceRepository.save(entity);
        auditService.log("CREATE_SERVICE", "Création service " + saved.getLabel(), "Service", saved.getId());
        return toService(saved);
    }

    @Transactional
    public CatalogDtos.ServiceResponse updateService(Long id, CatalogDtos.ServiceRequest req) {
        ServiceOffering entity = serviceRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Service introuvable"));
        applyService(entity, req);
        return toService(serviceRepository.save(entity));
    }

    @Transactional
    public void deleteService(Long id) {
        ServiceOffering entity = serviceRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Service introuvable"));
        serviceRepository.delete(entity);
    }

    public List<CatalogDtos.PricingResponse> pricings() {
        // Highest id first, unlike the other lists, which sort by label.
        return pricingRepository.findBySiteIdOrderByIdDesc(domainSupport.siteId()).stream()
                .map(this::toPricing)
                .toList();
    }

    @Transactional
    public CatalogDtos.PricingResponse createPricing(CatalogDtos.PricingRequest req) {
        Pricing entity = new Pricing();
        entity.setSiteId(domainSupport.siteId());
        applyPricing(entity, req);
        return toPricing(pricingRepository.save(entity));
    }

    @Transactional
    public CatalogDtos.PricingResponse getPricingForServiceAndType(Long serviceId, Long articleTypeId) {
        // Expects at most one pricing per site, service and article type; no match gives a
        // not-found error instead of an empty result.
        return pricingRepository.findBySiteIdAndServiceIdAndArticleTypeId(domainSupport.siteId(), serviceId, articleTypeId)
                .map(this::toPricing)
                .orElseThrow(() -> ApiException.notFound("Aucun tarif configuré pour ce service et ce type d'article"));
    }

    @Transactional
    public CatalogDtos.PricingResponse updatePricing(Long id, CatalogDtos.PricingRequest req) {
        Pricing entity = pricingRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Tarif introuvable"));
        applyPricing(entity, req);
        return toPricing(pricingRepository.save(entity));
    }

    @Transactional
    public void deletePricing(Long id) {
        Pricing entity = pricingRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Tarif introuvable"));
        pricingRepository.delete(entity);
    }

    private void applyType(ArticleType entity, CatalogDtos.ArticleTypeRequest req) {
        // Label and description are copied as sent, without the trimming that applyLocation does.
        entity.setLabel(req.label());
        entity.setDescription(req.description());
        entity.setActive(req.active() == null || req.active());
    }

    private void applyArticle(Article entity, CatalogDtos.ArticleRequest req) {
        // The article type must belong to the same site, otherwise not-found is thrown before any
        // setter runs and the entity stays untouched.
        ArticleType type = articleTypeRepository.findByIdAndSiteId(req.articleTypeId(), domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Type d'article introuvable"));
        entity.setArticleType(type);
        entity.setLabel(req.label());
        entity.setActive(req.active() == null || req.active());
    }

    private CatalogDtos.ArticleResponse toArticle(Article a) {
        // Reads the linked type for its id and label, so the article must have a type set, which
        // applyArticle ensures before every save.
        return new CatalogDtos.ArticleResponse(a.getId(), a.getArticleType().getId(), a.getArticleType().getLabel(), a.getLabel(), a.isActive());
    }

    private void applyColor(ArticleColor entity, CatalogDtos.ColorRequest req) {
        entity.setLabel(req.label());
        entity.setHexCode(req.hexCode());
        entity.setActive(req.active() == null || req.active());
    }

    private void applyService(ServiceOffering entity, CatalogDtos.ServiceRequest req) {
        // A null id marks an entity not yet saved, so create rejects any existing service with
        // this code, while update excludes its own id: service 7 keeping code WASH passes, but
        // taking a code held by service 9 fails.
        if (entity.getId() == null) {
            // Each site has its own services, so a service code is unique within the current site.
            if (serviceRepository.existsByCodeAndSiteId(req.code(), domainSupport.siteId())) {
                throw ApiException.badRequest("Le code service '" + req.code() + "' existe déjà.");
            }
        } else {
            if (serviceRepository.existsByCodeAndSiteIdAndIdNot(req.code(), domainSupport.siteId(), entity.getId())) {
                throw ApiException.badRequest("Le code service '" + req.code() + "' est déjà utilisé.");
            }
        }
        // Fields are set only after the code check passes, so a rejected request changes nothing
        // on the entity.
        entity.setCode(req.code());
        entity.setLabel(req.label());
        entity.setDescription(req.description());
        entity.setActive(req.active() == null || req.active());
    }

    private void applyPricing(Pricing entity, CatalogDtos.PricingRequest req) {
        // Both references are resolved within the current site before anything is set, so a
        // service or type from another site counts as missing; the unit price is stored exactly as
        // sent.
        ServiceOffering service = serviceRepository.findByIdAndSiteId(req.serviceId(), domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Service introuvable"));
        ArticleType type = articleTypeRepository.findByIdAndSiteId(req.articleTypeId(), domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Type d'article introuvable"));
        entity.setService(service);
        entity.setArticleType(type);
        entity.setUnitPrice(req.unitPrice());
    }

    private CatalogDtos.ArticleTypeResponse toType(ArticleType t) {
        return new CatalogDtos.ArticleTypeResponse(t.getId(), t.getLabel(), t.getDescription(), t.isActive());
    }

    private CatalogDtos.ColorResponse toColor(ArticleColor c) {
        return new CatalogDtos.ColorResponse(c.getId(), c.getLabel(), c.getHexCode(), c.isActive());
    }

    private CatalogDtos.ServiceResponse toService(ServiceOffering s) {
        return new CatalogDtos.ServiceResponse(s.getId(), s.getCode(), s.getLabel(), s.getDescription(), s.isActive());
    }

    private CatalogDtos.PricingResponse toPricing(Pricing p) {
        // Flattens the pricing with the linked service and type ids and labels, so the client gets
        // readable names without further lookups.
        return new CatalogDtos.PricingResponse(
                p.getId(),
                p.getService().getId(),
                p.getService().getLabel(),
                p.getArticleType().getId(),
                p.getArticleType().getLabel(),
                p.getUnitPrice()
        );
    }
}
