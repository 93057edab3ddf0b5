package com.midanix.tcap.gui.main;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Arranque del programa y configuración de Spring.
 */
@SpringBootApplication(scanBasePackages = {"com.midanix", "app", "torvotor"})
@EntityScan(basePackages = {"entities", "media"})
@EnableJpaRepositories(basePackages = "com.midanix.tcap.db.repository")
public class TCap {
}
