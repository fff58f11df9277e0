package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Pays;
import com.pelralio.suite.store.models.Ville;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Every lookup except findByNomAndPays keeps only active cities, sorted by ordre ascending.
 */
@Repository
public interface VilleRepository extends JpaRepository<Ville, Long> {
	// Villes d'un pays donné, actives, triées par ordre
	List<Ville> findByPaysAndActifTrueOrderByOrdreAsc(Pays pays);
	
	// Villes par ID de pays
	List<Ville> findByPaysIdAndActifTrueOrderByOrdreAsc(Long paysId);
	
	// Villes par nom de pays
	@Query("SELECT v FROM Ville v JOIN v.pays p WHERE p.nom = :nomPays AND v.actif = true ORDER BY v.ordre")
	List<Ville> findByPaysNomAndActifTrueOrderByOrdreAsc(@Param("nomPays") String nomPays);
	
	// Ville par nom exact et pays
	Optional<Ville> findByNomAndPays(String nom, Pays pays);
	
	// Villes capitales actives, tous pays confondus
	List<Ville> findByCapitaleTrueAndActifTrueOrderByOrdreAsc();
}
