/*
 * Builds a Structure from the current row of a source ResultSet, copying each column through the
 * MigrationJdbcUtils getters, keyed by column name and the caller's label set. Three display flags
 * get fixed defaults when the column reads as null. Two columns are read only when the label set
 * lists them. The method never moves the cursor, so the caller must put the ResultSet on a row
 * before each call.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.models.Structure;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public final class StructureSourceMapper {

    private StructureSourceMapper() {}

    /**
     * Takes rs already on a row, and labels as the set of column labels that the getters and
     * hasColumn consult. Returns a fresh Structure on each call and keeps no state between calls.
     */
    public static Structure map(ResultSet rs, Set<String> labels) throws SQLException {
        Structure s = new Structure();
        s.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        s.setApiObjetId(MigrationJdbcUtils.getString(rs, labels, "api_objet_id"));
        s.setEmail(MigrationJdbcUtils.getString(rs, labels, "email"));
        s.setEmailsRapport(MigrationJdbcUtils.getString(rs, labels, "emails_rapport"));
        s.setFactureCounter(MigrationJdbcUtils.getInteger(rs, labels, "facture_counter"));
        s.setName(MigrationJdbcUtils.getString(rs, labels, "name"));
        s.setSlogan(MigrationJdbcUtils.getString(rs, labels, "slogan"));
        s.setUrlMediaLogo(MigrationJdbcUtils.getString(rs, labels, "url_media_logo"));
        s.setUrlMediaLogoStructure(MigrationJdbcUtils.getString(rs, labels, "url_media_logo_structure"));
        s.setUrlMediaProformatStructure(MigrationJdbcUtils.getString(rs, labels, "url_media_proformat_structure"));
        s.setUrlMediaCachetStructure(MigrationJdbcUtils.getString(rs, labels, "url_media_cachet_structure"));
        // marge_produit, tva, remise and, further down, the coordinates and message credit are
        // read with getDouble, with no fallback applied in this mapper.
        s.setMargeProduit(MigrationJdbcUtils.getDouble(rs, labels, "marge_produit"));
        s.setTva(MigrationJdbcUtils.getDouble(rs, labels, "tva"));
        // display_tva defaults to true on null, unlike the two price-display flags below, which
        // default to false. A row with all three null yields the TVA shown and both prices hidden.
        Boolean displayTva = MigrationJdbcUtils.getBoolean(rs, labels, "display_tva");
        s.setDisplayTVA(displayTva != null ? displayTva : true);
        Boolean displayPrixUnitaire = MigrationJdbcUtils.getBoolean(rs, labels, "display_prix_unitaire");
        s.setDisplayPrixUnitaire(displayPrixUnitaire != null ? displayPrixUnitaire : false);
        Boolean displayPrixBonCommande = MigrationJdbcUtils.getBoolean(rs, labels, "display_prix_bon_commande");
        s.setDisplayPrixBonCommande(displayPrixBonCommande != null ? displayPrixBonCommande : false);
        s.setRemise(MigrationJdbcUtils.getDouble(rs, labels, "remise"));
        s.setCollaborateurCount(MigrationJdbcUtils.getInteger(rs, labels, "collaborateur_count"));
        s.setAlertStock(MigrationJdbcUtils.getInteger(rs, labels, "alert_stock"));
        s.setAbonnementId(MigrationJdbcUtils.getString(rs, labels, "abonnement_id"));
        s.setFactureBottomText(MigrationJdbcUtils.getString(rs, labels, "facture_bottom_text"));
        s.setModelFacture(MigrationJdbcUtils.getString(rs, labels, "model_facture"));
        s.setSignatureDeLaDirectionPath(MigrationJdbcUtils.getString(rs, labels, "signature_de_la_direction_path"));
        // Each literal must match the source column exactly. These split every capital letter with
        // an underscore, so structureNUI reads structure_n_u_i and catalogueUrlBGImage reads
        // catalogue_url_b_g_image.
        s.setStructureNUI(MigrationJdbcUtils.getString(rs, labels, "structure_n_u_i"));
        s.setStructureNC(MigrationJdbcUtils.getString(rs, labels, "structure_n_c"));
        s.setBoitePostal(MigrationJdbcUtils.getString(rs, labels, "boite_postal"));
        s.setSocieteType(MigrationJdbcUtils.getString(rs, labels, "societe_type"));
        s.setCurrencyName(MigrationJdbcUtils.getString(rs, labels, "currency_name"));
        s.setCurrencyCode(MigrationJdbcUtils.getString(rs, labels, "currency_code"));
        s.setCurrencyFlag(MigrationJdbcUtils.getString(rs, labels, "currency_flag"));
        s.setAdresse(MigrationJdbcUtils.getString(rs, labels, "adresse"));
        s.setPhone(MigrationJdbcUtils.getString(rs, labels, "phone"));
        s.setNumeroGerantWhatsapp(MigrationJdbcUtils.getString(rs, labels, "numero_gerant_whatsapp"));
        // Optional columns: only overwrite when the source table has them
        if (MigrationJdbcUtils.hasColumn(labels, "numero_caissiere_whatsapp")) {
            s.setNumeroCaissiereWhatsapp(MigrationJdbcUtils.getString(rs, labels, "numero_caissiere_whatsapp"));
        }
        if (MigrationJdbcUtils.hasColumn(labels, "storefront_commande_template_id")) {
            s.setStorefrontCommandeTemplateId(MigrationJdbcUtils.getString(rs, labels, "storefront_commande_template_id"));
        }
        s.setVille(MigrationJdbcUtils.getString(rs, labels, "ville"));
        s.setPays(MigrationJdbcUtils.getString(rs, labels, "pays"));
        s.setLatitude(MigrationJdbcUtils.getDouble(rs, labels, "latitude"));
        s.setLongitude(MigrationJdbcUtils.getDouble(rs, labels, "longitude"));
        s.setMessagesCredit(MigrationJdbcUtils.getDouble(rs, labels, "messages_credit"));
        s.setMessageSenderId(MigrationJdbcUtils.getString(rs, labels, "message_sender_id"));
        s.setFermetureDeCaisse(MigrationJdbcUtils.getString(rs, labels, "fermeture_de_caisse"));
        // fermeture_auto_de_caisse gets no null default here, unlike the display flags above.
        s.setFermetureAutoDeCaisse(MigrationJdbcUtils.getBoolean(rs, labels, "fermeture_auto_de_caisse"));
        s.setBusinessId(MigrationJdbcUtils.getString(rs, labels, "business_id"));
        s.setRapportMode(MigrationJdbcUtils.getString(rs, labels, "rapport_mode"));
        s.setCatalogueUrlLogo(MigrationJdbcUtils.getString(rs, labels, "catalogue_url_logo"));
        s.setCatalogueColor(MigrationJdbcUtils.getString(rs, labels, "catalogue_color"));
        s.setCatalogueUrlBGImage(MigrationJdbcUtils.getString(rs, labels, "catalogue_url_b_g_image"));
        s.setCatalogueSlug(MigrationJdbcUtils.getString(rs, labels, "catalogue_slug"));
        s.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        // create_at, update_at and delete_at are copied as they read, so the migrated object keeps
        // the source row's timestamps rather than fresh ones.
        s.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        s.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        s.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        return s;
    }
}
