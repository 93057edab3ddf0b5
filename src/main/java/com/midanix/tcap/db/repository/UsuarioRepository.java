/*
 * Spring Data repository of users, with a derived finder by the usuario property. The class-level
 * read-only transaction covers the methods it declares.
 */
package com.midanix.tcap.db.repository;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import entities.Usuario;

/**
 * Usuarios del programa.
 */
@Repository
@Transactional(readOnly = true)
public interface UsuarioRepository extends JpaRepository<Usuario, Long> {

	Optional<Usuario> findByUsuario(String usuario);
}
