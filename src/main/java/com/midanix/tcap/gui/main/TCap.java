package com.midanix.tcap.gui.main;

import javax.annotation.PostConstruct;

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

	private static TCap instance;

	@PostConstruct
	void registrar() {
		instance = this;
	}

	public static TCap getInstance() {
		return instance;
	}

	/**
	 * @return el lector de códigos de barras conectado; no hay ninguno (null)
	 */
	public Object getLector() {
		return null;
	}
}
