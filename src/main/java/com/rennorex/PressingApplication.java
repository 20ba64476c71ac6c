/*
 * Starts the Spring Boot application from its main method, with auto-configuration, component
 * scanning and JPA auditing enabled for the whole program.
 */
package com.rennorex;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;

@SpringBootApplication
@EnableJpaAuditing
public class PressingApplication {

    public static void main(String[] args) {
        SpringApplication.run(PressingApplication.class, args);
    }
}
