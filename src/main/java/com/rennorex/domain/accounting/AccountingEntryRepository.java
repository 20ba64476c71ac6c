/*
 * Spring Data derives each query from the method's name. The site-filtered methods only return
 * entries for the given site id.
 */
package com.rennorex.domain.accounting;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AccountingEntryRepository extends JpaRepository<AccountingEntry, Long> {
	List<AccountingEntry> findBySiteIdOrderByEntryDateDesc(Long siteId);
	Optional<AccountingEntry> findByIdAndSiteId(Long id, Long siteId);
	/**
	 * No site filter applies here, so it returns the entry with the highest id in the whole table,
	 * or empty when there are none.
	 */
	Optional<AccountingEntry> findTopByOrderByIdDesc();
}
