package com.pelralio.suite.store.dto;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Contexte métier transmis aux règles d'écritures comptables.
 *
 * <p>
 * Les champs sont regroupés par famille métier : commun (date, structure,
 * source), Dépense, Vente, Stock.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ComptaOperationContext {

	// ---- Commun ---------------------------------------------------------

	/** Structure propriétaire (multi-tenant). */
	private String structureId;

	/** Date de l'opération. */
	private OffsetDateTime dateOperation;

	/** Référence pièce justificative (ex. n° facture). */
	private String reference;

	/** Numéro de dossier. */
	private String numeroDossier;

	// ---- Spécifique Dépense --------------------------------------------

	/** Catégorie du poste de dépense. */
	private String categorieDepenseId;

	/** Montant total de la dépense. */
	private Double montantDepense;

	/** Mode de paiement. */
	private String modePaiement;

	/** Compte tiers fournisseur. */
	private String fournisseurCompteTiersId;

	// ---- Spécifique Vente ----------------------------------------------

	/** Compte tiers client. */
	private String clientCompteTiersId;

	/** Taux de TVA appliqué. */
	private Double tauxTva;

	/** Lignes articles de la vente. */
	private List<LigneVente> lignesVente;

	// ---- Spécifique Stock ----------------------------------------------

	/** Mouvements de stock à comptabiliser. */
	private List<MouvementStock> mouvementsStock;

	// ---- Référence au module source ------------------------------------

	/** Module d'origine de l'opération. */
	private String sourceModule;

	/** Identifiant externe du record source (ex. id de la dépense). */
	private String sourceId;

	/** Auteur de l'opération. */
	private String userId;

	/**
	 * Sous-DTO — une ligne d'article d'une vente.
	 */
	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	public static class LigneVente {

		/** Produit vendu. */
		private String produitId;

		/** Service vendu. */
		private String serviceId;

		/** Identifiant de la catégorie du produit ou du service. */
		private String categorieId;

		/** Compte de revenus pour ce produit. */
		private String compteRevenuPlanId;

		/** Quantité vendue (en unités). */
		private Double quantite;

		/** Prix unitaire HT. */
		private Double prixUnitaireHt;

		/** Remise appliquée en %. */
		private Double remisePourcent;

		/** Indique si la ligne porte sur un article stocké. */
		private Boolean stockable;

		/** Coût de revient unitaire du produit. */
		private Double coutRevientUnitaire;

		/** Compte de stock de la ligne. */
		private String compteStockPlanId;
	}

	/** Sous-DTO — mouvement de stock. */
	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	public static class MouvementStock {

		/** Produit concerné. */
		private String produitId;

		/** Quantité (en unités). */
		private Double quantite;

		/** Coût unitaire. */
		private Double coutUnitaire;

		/** Compte de stock. */
		private String compteStockPlanId;
	}
}
