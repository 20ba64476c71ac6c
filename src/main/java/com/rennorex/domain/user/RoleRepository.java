/*
 * Looks up a stored Role by its RoleCode value, empty when no role has that code.
 */
package com.rennorex.domain.user;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RoleRepository extends JpaRepository<Role, Long> {

    Optional<Role> findByCode(RoleCode code);
}
