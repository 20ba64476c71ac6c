/*
 * Manages the current site's accounting entries and settings. Each read, update and delete is
 * scoped to the site id from DomainSupport, so an id from another site acts as not found. Create
 * sets the site id and an ECR entry number, then fills the remaining fields through apply, which
 * update also uses. Only creating an entry writes an audit record. Reports group the site's
 * entries by journal and total them in memory.
 */
package com.rennorex.modules.accounting;

import com.rennorex.common.exception.ApiException;
import com.rennorex.domain.accounting.AccountingEntry;
import com.rennorex.domain.accounting.AccountingEntryRepository;
import com.rennorex.domain.accounting.AccountingSetting;
import com.rennorex.domain.accounting.AccountingSettingRepository;
import com.rennorex.modules.audit.AuditService;
import com.rennorex.modules.common.DomainSupport;

import jakarta.validation.constraints.NotBlank;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AccountingService {
    private final AccountingEntryRepository entryRepository;
    private final AccountingSettingRepository settingRepository;
    private final DomainSupport domainSupport;
    private final AuditService auditService;

    public AccountingService(
            AccountingEntryRepository entryRepository,
            AccountingSettingRepository settingRepository,
            DomainSupport domainSupport,
            AuditService auditService) {
        this.entryRepository = entryRepository;
        this.settingRepository = settingRepository;
        this.domainSupport = domainSupport;
        this.auditService = auditService;
    }

    /**
     * Only journalCode, accountCode and label must be non-blank; every other field may be null and
     * gets a default in apply.
     */
    public record EntryRequest(LocalDate entryDate, @NotBlank String journalCode, @NotBlank String accountCode,
            @NotBlank String label, BigDecimal debit, BigDecimal credit, String status, String notes) {
    }

    public record EntryResponse(Long id, String entryNumber, LocalDate entryDate, String journalCode,
            String accountCode, String label, BigDecimal debit, BigDecimal credit, String status, String notes) {
    }

    /**
     * Key and value must be non-blank; description may be null.
     */
    public record SettingRequest(@NotBlank String settingKey, @NotBlank String settingValue, String description) {
    }

    public record SettingResponse(Long id, String settingKey, String settingValue, String description) {
    }

    /**
     * One row per journal code, with the sums of debit and credit over that journal's entries.
     */
    public record ReportRow(String journalCode, BigDecimal totalDebit, BigDecimal totalCredit) {
    }

    /**
     * Newest entry date first; reports reuses this list, so both see the same site scope.
     */
    public List<EntryResponse> entries() {
        return entryRepository.findBySiteIdOrderByEntryDateDesc(domainSupport.siteId()).stream().map(this::toEntry)
                .toList();
    }

    @Transactional
    public EntryResponse create(EntryRequest req) {
        AccountingEntry entity = new AccountingEntry();
        entity.setSiteId(domainSupport.siteId());
        // The sequence is shared by every site, as the number is unique across the whole table:
        // after ECR-...-00041 comes 42.
        entity.setEntryNumber(domainSupport.nextNumber("ECR",
                domainSupport.sequenceAfter(entryRepository.findTopByOrderByIdDesc().map(AccountingEntry::getEntryNumber))));
        // Fills the remaining fields and their defaults before the save, so non-null values are in
        // place when the row is written.
        apply(entity, req);
        AccountingEntry saved = entryRepository.save(entity);
        // Logged after the save because the audit record needs the generated id.
        auditService.log("ACCOUNTING_ENTRY", "Pièce " + saved.getEntryNumber(), "AccountingEntry", saved.getId());
        return toEntry(saved);
    }

    @Transactional
    public EntryResponse update(Long id, EntryRequest req) {
        // Id and site are matched together, so another site's entry raises the same not-found
        // error as a missing one.
        AccountingEntry entity = entryRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Pièce introuvable"));
        // Every field is overwritten; a request without a status, for example, sets the entry back
        // to DRAFT.
        apply(entity, req);
        return toEntry(entryRepository.save(entity));
    }

    @Transactional
    public void delete(Long id) {
        AccountingEntry entity = entryRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Pièce introuvable"));
        entryRepository.delete(entity);
    }

    /**
     * Groups the entries by journal code and adds debits and credits starting from zero. For
     * example, two VT entries with debits 100 and 50 and credits 0 and 30 give the row VT, 150,
     * 30. Rows come out in the order of the HashMap built by groupingBy, with no sorting, and a
     * site with no entries gives an empty list.
     */
    public List<ReportRow> reports() {
        return entries().stream().collect(Collectors.groupingBy(EntryResponse::journalCode)).entrySet().stream()
                .map(e -> new ReportRow(e.getKey(),
                        e.getValue().stream().map(EntryResponse::debit).reduce(BigDecimal.ZERO, BigDecimal::add),
                        e.getValue().stream().map(EntryResponse::credit).reduce(BigDecimal.ZERO, BigDecimal::add)))
                .toList();
    }

    /**
     * The current site's settings, sorted by key in ascending order.
     */
    public List<SettingResponse> settings() {
        return settingRepository.findBySiteIdOrderBySettingKeyAsc(domainSupport.siteId()).stream()
                .map(this::toSetting).toList();
    }

    @Transactional
    public SettingResponse createSetting(SettingRequest req) {
        AccountingSetting entity = new AccountingSetting();
        entity.setSiteId(domainSupport.siteId());
        entity.setSettingKey(req.settingKey());
        entity.setSettingValue(req.settingValue());
        entity.setDescription(req.description());
        return toSetting(settingRepository.save(entity));
    }

    @Transactional
    public SettingResponse updateSetting(Long id, SettingRequest req) {
        // Site-scoped lookup, the same as for entries.
        AccountingSetting entity = settingRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Paramètre introuvable"));
        // Key, value and description are all replaced, so a null description clears the stored
        // one.
        entity.setSettingKey(req.settingKey());
        entity.setSettingValue(req.settingValue());
        entity.setDescription(req.description());
        return toSetting(settingRepository.save(entity));
    }

    /**
     * Shared by create and update, so both apply the same defaults from the request.
     */
    private void apply(AccountingEntry entity, EntryRequest req) {
        // A missing date becomes today's date, taken from LocalDate.now() in the JVM's default
        // time zone.
        entity.setEntryDate(req.entryDate() == null ? LocalDate.now() : req.entryDate());
        entity.setJournalCode(req.journalCode());
        entity.setAccountCode(req.accountCode());
        entity.setLabel(req.label());
        // Zero is stored instead of null, so the additions in reports never meet a null amount for
        // entries saved through this method.
        entity.setDebit(req.debit() == null ? BigDecimal.ZERO : req.debit());
        entity.setCredit(req.credit() == null ? BigDecimal.ZERO : req.credit());
        // A missing status becomes DRAFT; any other text is stored as sent.
        entity.setStatus(req.status() == null ? "DRAFT" : req.status());
        entity.setNotes(req.notes());
    }

    private EntryResponse toEntry(AccountingEntry e) {
        return new EntryResponse(e.getId(), e.getEntryNumber(), e.getEntryDate(), e.getJournalCode(),
                e.getAccountCode(), e.getLabel(), e.getDebit(), e.getCredit(), e.getStatus(), e.getNotes());
    }

    private SettingResponse toSetting(AccountingSetting s) {
        return new SettingResponse(s.getId(), s.getSettingKey(), s.getSettingValue(), s.getDescription());
    }
}
