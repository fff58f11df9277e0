/*
 * CRUD endpoints for ProspectQualification under /api/prospect-qualification that call
 * ProspectQualificationRepository directly. Listing is filtered by structureId. Read, update and
 * delete each look the record up by id and answer 404 "Qualification introuvable" when it is
 * absent. Delete is soft: it stamps a deletion time and saves the record instead of removing it.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.ProspectQualification;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.repositories.ProspectQualificationRepository;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/prospect-qualification")
@CrossOrigin(origins = "*")
public class ProspectQualificationController {

	/**
	 * The repository is field-injected and serves as both the data source and the only dependency.
	 */
	@Autowired private ProspectQualificationRepository repository;

	@GetMapping
	public ResponseEntity<?> findAll(@RequestParam String structureId){
		try {
			// Only this handler and create catch exceptions. Errors in the other handlers go to
			// Spring's default error handling.
			List<ProspectQualification> list = repository.findAllByStructureId(structureId);
			return ResponseEntity.ok(list);
		}catch (Exception e){
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,e.getMessage()));
		}
	}

	@GetMapping("/{id}")
	public ResponseEntity<?> findById(@PathVariable String id){
		// The explicit <ResponseEntity<?>> type on map lets the found branch and the 404 branch
		// share one type. Without it, orElseGet would need a
		// ResponseEntity<ProspectQualification>.
		return repository.findById(id)
				.<ResponseEntity<?>>map(ResponseEntity::ok)
				.orElseGet(()-> ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ReponseError(HttpStatus.NOT_FOUND,"Qualification introuvable")));
	}

	@PostMapping
	public ResponseEntity<?> create(@RequestBody ProspectQualification body){
		try {
			// The body is saved exactly as received, with no validation of its fields.
			ProspectQualification saved = repository.save(body);
			return ResponseEntity.status(HttpStatus.CREATED).body(saved);
		}catch (Exception e){
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,e.getMessage()));
		}
	}

	@PutMapping("/{id}")
	public ResponseEntity<?> update(@PathVariable String id , @RequestBody ProspectQualification body){
		// This is a partial update: a null titre, color or description in the body leaves the
		// stored value unchanged.
		return repository.findById(id).<ResponseEntity<?>>map(existing->{
			if(body.getTitre()!=null) existing.setTitre(body.getTitre());
			if(body.getColor()!=null) existing.setColor(body.getColor());
			if(body.getDescription()!=null) existing.setDescription(body.getDescription());
			// Priority is copied unconditionally, so a body that omits it overwrites the stored
			// priority with the body's default for that field.
			existing.setPriority(body.getPriority());
			return ResponseEntity.ok(repository.save(existing));
		}).orElseGet(()-> ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ReponseError(HttpStatus.NOT_FOUND,"Qualification introuvable")));
	}

	@DeleteMapping("/{id}")
	public ResponseEntity<?> delete(@PathVariable String id){
		return repository.findById(id).<ResponseEntity<?>>map(existing->{
			// The deletion timestamp comes from the server clock and includes its current offset.
			existing.setDeleteAt(OffsetDateTime.now());
			repository.save(existing);
			// Answers with the plain text "Supprimé" rather than the entity or a ReponseError.
			return ResponseEntity.ok("Supprimé");
		}).orElseGet(()-> ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ReponseError(HttpStatus.NOT_FOUND,"Qualification introuvable")));
	}

}
