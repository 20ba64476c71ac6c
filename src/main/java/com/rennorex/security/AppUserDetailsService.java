/*
 * Lets Spring Security load a user for authentication by matching the login text against either
 * the username or the email, ignoring case. The found user is wrapped in a UserPrincipal.
 */
package com.rennorex.security;

import com.rennorex.domain.user.AppUserRepository;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class AppUserDetailsService implements UserDetailsService {

    private final AppUserRepository userRepository;

    public AppUserDetailsService(AppUserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Override
    public UserDetails loadUserByUsername(String username) {
        // The same input goes to both parameters so one string can match either field. An empty
        // result throws UsernameNotFoundException with a French message.
        return userRepository
                .findByUsernameIgnoreCaseOrEmailIgnoreCase(username, username)
                .map(UserPrincipal::new)
                .orElseThrow(() -> new UsernameNotFoundException("Utilisateur introuvable"));
    }
}
