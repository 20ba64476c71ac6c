/*
 * Spring Data repository for storage assignments whose derived queries filter by site: a listing
 * newest first by assignedAt, and an id lookup that is empty when the id belongs to another site.
 */
package com.rennorex.domain.storage;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StorageAssignmentRepository extends JpaRepository<StorageAssignment, Long> {

    List<StorageAssignment> findBySiteIdOrderByAssignedAtDesc(Long siteId);

    Optional<StorageAssignment> findByIdAndSiteId(Long id, Long siteId);
}
