package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.InventaireStats;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.MouvementStockRepository;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.util.ColumnFilterUtils;
import jakarta.persistence.Query;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class MouvementStockServiceImpl implements MouvementStockService {

    @Autowired
    private MouvementStockRepository mouvementStockRepository;

    @Autowired
    private ClientRepository clientRepository;

    /**
     * Appends one "AND …" clause per usable filter to a native SQL string that already has a WHERE
     * clause. Each clause uses a named parameter "cf<idx>" that bindMouvementColumnFilterParams
     * fills later. The aliases e, m, ua and c must exist in the outer query. ua and c are only
     * referenced when the matching join flag is true.
     */
    private void appendMouvementColumnFilters(
            StringBuilder sql,
            List<com.pelralio.suite.store.dto.ColumnFilterDTO> columnFilters,
            boolean needsEmployerJoin,
            boolean needsClientJoin
    ) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }

        int idx = 0;
        for (com.pelralio.suite.store.dto.ColumnFilterDTO columnFilter : columnFilters) {
            // Null filters, and filters with a blank column or blank value, are ignored entirely.
            // The binding method uses the same test, which keeps parameter numbering in step.
            if (columnFilter == null
                    || columnFilter.getColumn() == null
                    || columnFilter.getColumn().trim().isEmpty()
                    || columnFilter.getValue() == null
                    || columnFilter.getValue().trim().isEmpty()) {
                continue;
            }

            String column = columnFilter.getColumn().trim();
            String operator = columnFilter.getOperator();
            String param = "cf" + idx;
            boolean applied = false;

            switch (column) {
                case "reference":
                    // Filtrer par référence d'équipement ou référence de mouvement
                    if (ColumnFilterUtils.isExactText(operator)) {
                        // A single parameter is used twice, so a row matches if either the
                        // equipment barcode or the movement reference matches. COALESCE turns NULL
                        // columns into '' so the LOWER comparison still gives a boolean.
                        sql.append("AND (LOWER(COALESCE(e.code_bar, '')) = LOWER(:")
                                .append(param).append(") OR LOWER(COALESCE(m.reference, '')) = LOWER(:")
                                .append(param).append(")) ");
                    } else {
                        sql.append("AND (LOWER(COALESCE(e.code_bar, '')) LIKE LOWER(CONCAT('%', :")
                                .append(param).append(", '%')) OR LOWER(COALESCE(m.reference, '')) LIKE LOWER(CONCAT('%', :")
                                .append(param).append(", '%'))) ");
                    }
                    applied = true;
                    break;
                case "createAt":
                    ColumnFilterUtils.appendNativeDateFilter(sql, "m.create_at", param, operator);
                    applied = true;
                    break;
                case "employerId":
                    // Without the employer join the alias ua does not exist, so the filter is
                    // dropped silently instead of producing invalid SQL.
                    if (needsEmployerJoin) {
                        if (ColumnFilterUtils.isExactText(operator)) {
                            sql.append("AND (LOWER(COALESCE(ua.first_name, '')) = LOWER(:")
                                    .append(param).append(") ")
                                    .append("OR LOWER(COALESCE(ua.last_name, '')) = LOWER(:")
                                    .append(param).append(") ")
                                    .append("OR LOWER(TRIM(CONCAT(COALESCE(ua.first_name, ''), ' ', COALESCE(ua.last_name, '')))) = LOWER(:")
                                    .append(param).append(")) ");
                        } else {
                            sql.append("AND (LOWER(COALESCE(ua.first_name, '')) LIKE LOWER(CONCAT('%', :")
                                    .append(param).append(", '%')) ")
                                    .append("OR LOWER(COALESCE(ua.last_name, '')) LIKE LOWER(CONCAT('%', :")
                                    .append(param).append(", '%')) ")
                                    .append("OR LOWER(TRIM(CONCAT(COALESCE(ua.first_name, ''), ' ', COALESCE(ua.last_name, '')))) LIKE LOWER(CONCAT('%', :")
                                    .append(param).append(", '%'))) ");
                        }
                        applied = true;
                    }
                    break;
                case "clientId":
                    // Same as for employerId: without the client join, alias c is absent and the
                    // filter is skipped.
                    if (needsClientJoin) {
                        if (ColumnFilterUtils.isExactText(operator)) {
                            sql.append("AND LOWER(COALESCE(c.nom_complet, '')) = LOWER(:")
                                    .append(param).append(") ");
                        } else {
                            sql.append("AND LOWER(COALESCE(c.nom_complet, '')) LIKE LOWER(CONCAT('%', :")
                                    .append(param).append(", '%')) ");
                        }
                        applied = true;
                    }
                    break;
                case "equipementId":
                    if (ColumnFilterUtils.isExactText(operator)) {
                        sql.append("AND LOWER(COALESCE(e.name, '')) = LOWER(:")
                                .append(param).append(") ");
                    } else {
                        sql.append("AND LOWER(COALESCE(e.name, '')) LIKE LOWER(CONCAT('%', :")
                                .append(param).append(", '%')) ");
                    }
                    applied = true;
                    break;
                case "quantite":
                    String normalizedOperator = ColumnFilterUtils.normalizeOperator(operator);
                    if ("contains".equals(normalizedOperator)) {
                        // With "contains", the quantity is compared as text, so a value of "5"
                        // matches 5, 15 and 50. The parameter stays a string here, which matches
                        // the trimmed string bound for this case.
                        sql.append("AND CAST(m.quantite AS text) LIKE CONCAT('%', :")
                                .append(param).append(", '%') ");
                    } else {
                        // Any operator other than contains becomes a numeric comparison. A NULL
                        // quantity is treated as 0, and the operator text comes from
                        // ColumnFilterUtils.sqlNumberOperator rather than from the request.
                        sql.append("AND COALESCE(m.quantite, 0) ")
                                .append(ColumnFilterUtils.sqlNumberOperator(operator))
                                .append(" :").append(param).append(" ");
                    }
                    applied = true;
                    break;
                case "categorie":
                    if (ColumnFilterUtils.isExactText(operator)) {
                        sql.append("AND LOWER(COALESCE(e.category, '')) = LOWER(:")
                                .append(param).append(") ");
                    } else {
                        sql.append("AND LOWER(COALESCE(e.category, '')) LIKE LOWER(CONCAT('%', :")
                                .append(param).append(", '%')) ");
                    }
                    applied = true;
                    break;
                case "mouvementRaisonType":
                    // Filtrer par motif (raison) du mouvement
                    if (ColumnFilterUtils.isExactText(operator)) {
                        // The motif column and the enum cast to text are both searched, so a
                        // free-text reason or a reason type name can match.
                        sql.append("AND (LOWER(COALESCE(m.motif, '')) = LOWER(:")
                                .append(param).append(") OR LOWER(COALESCE(m.mouvement_raison_type::text, '')) = LOWER(:")
                                .append(param).append(")) ");
                    } else {
                        sql.append("AND (LOWER(COALESCE(m.motif, '')) LIKE LOWER(CONCAT('%', :")
                                .append(param).append(", '%')) OR LOWER(COALESCE(m.mouvement_raison_type::text, '')) LIKE LOWER(CONCAT('%', :")
                                .append(param).append(", '%'))) ");
                    }
                    applied = true;
                    break;
                default:
                    break;
            }

            // idx advances only when a clause was written, so skipped or unknown columns leave no
            // gap. For example, filters [unknown, quantite, clientId without join, categorie]
            // produce cf0 for quantite and cf1 for categorie.
            if (applied) {
                idx++;
            }
        }
    }

    /**
     * Binds the parameters named by appendMouvementColumnFilters and must skip exactly the same
     * filters in the same order. Both methods count idx only for applied filters, so "cf0", "cf1"…
     * line up only if the two switch statements agree on which columns apply. A column added to
     * one switch but not the other shifts every later index, and binding fails or binds values to
     * the wrong placeholder.
     */
    private void bindMouvementColumnFilterParams(
            Query query,
            List<com.pelralio.suite.store.dto.ColumnFilterDTO> columnFilters,
            boolean needsEmployerJoin,
            boolean needsClientJoin
    ) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return;
        }

        int idx = 0;
        for (com.pelralio.suite.store.dto.ColumnFilterDTO columnFilter : columnFilters) {
            if (columnFilter == null
                    || columnFilter.getColumn() == null
                    || columnFilter.getColumn().trim().isEmpty()
                    || columnFilter.getValue() == null
                    || columnFilter.getValue().trim().isEmpty()) {
                continue;
            }

            String column = columnFilter.getColumn().trim();
            boolean applied = false;
            switch (column) {
                case "reference":
                case "createAt":
                case "equipementId":
                case "categorie":
                case "mouvementRaisonType":
                    applied = true;
                    break;
                case "employerId":
                    applied = needsEmployerJoin;
                    break;
                case "clientId":
                    applied = needsClientJoin;
                    break;
                case "quantite":
                    applied = true;
                    break;
                default:
                    break;
            }

            if (applied) {
                // A numeric quantite filter gets a Double. An unparsable value binds 0, so "abc"
                // with ">" behaves like "> 0". A "contains" quantite falls through to the trimmed
                // string bind further down.
                if ("quantite".equals(column) && !"contains".equals(ColumnFilterUtils.normalizeOperator(columnFilter.getOperator()))) {
                    Double value = ColumnFilterUtils.parseNumber(columnFilter.getValue());
                    query.setParameter("cf" + idx, value != null ? value : 0D);
                } else if ("createAt".equals(column)) {
                    // Dates are converted according to the operator, matching the clause that
                    // appendNativeDateFilter wrote for the same parameter.
                    query.setParameter("cf" + idx, ColumnFilterUtils.bindDateParamValue(columnFilter.getValue(), columnFilter.getOperator()));
                } else {
                    query.setParameter("cf" + idx, columnFilter.getValue().trim());
                }
                idx++;
            }
        }
    }

    /**
     * Sets a Client on every movement, never null, using one findAllById call instead of one
     * lookup per row. Movements without a clientId, or whose client was not found, get an empty
     * Client.
     */
    private void hydrateClients(List<MouvementStock> mouvements) {
        if (mouvements == null || mouvements.isEmpty()) {
            return;
        }

        // Récupérer tous les clientIds uniques
        Set<String> clientIds = mouvements.stream()
                .map(MouvementStock::getClientId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // Si aucun clientId, créer des Client vides pour tous
        if (clientIds.isEmpty()) {
            mouvements.forEach(m -> m.setClient(new Client()));
            return;
        }

        // Charger tous les clients en une seule requête
        Map<String, Client> clientMap = clientRepository.findAllById(clientIds).stream()
                .collect(Collectors.toMap(Client::getId, Function.identity()));

        // Assigner les Client à chaque MouvementStock
        mouvements.forEach(mouvement -> {
            Client client = mouvement.getClientId() != null
                    ? clientMap.getOrDefault(mouvement.getClientId(), new Client())
                    : new Client();
            mouvement.setClient(client);
        });
    }

    /**
     * Pages the movements of one type for a structure. The default order is newest create_at
     * first. A missing or false isAscending means descending. The date bounds are passed through
     * as given, including null.
     */
    @Override
    public Page<MouvementStock> findMouvementStockByMouvementType(MouvementStockType mouvementType, String structureId, int page, int size, String sortBy, Boolean isAscending, OffsetDateTime startDate, OffsetDateTime endDate) {
        // Validation des paramètres
        if (mouvementType == null) {
            throw new IllegalArgumentException("Le type de mouvement est requis");
        }
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (page < 0) {
            throw new IllegalArgumentException("Le numéro de page doit être supérieur ou égal à 0");
        }
        if (size <= 0) {
            throw new IllegalArgumentException("La taille de la page doit être supérieure à 0");
        }

        // Construction du tri
        Sort sort;
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            Sort.Direction direction = isAscending != null && isAscending ? Sort.Direction.ASC : Sort.Direction.DESC;
            // sortBy arrives in camelCase and is converted to a snake_case column name, for
            // example "createAt" becomes "create_at". This suggests the repository query sorts on
            // column names.
            sort = Sort.by(direction, Utils.camelToSnakeCase(sortBy));
        } else {
            // Tri par défaut si aucun n'est spécifié
            sort = Sort.by(Sort.Direction.DESC, "create_at");
        }

        // Création de l'objet Pageable avec les paramètres de pagination et de tri
        Pageable pageable = PageRequest.of(page, size, sort);

        // Appel à la méthode du repository avec les paramètres définis
        return mouvementStockRepository.findByMouvementType(structureId, mouvementType, startDate, endDate, pageable);
    }

    /**
     * Same as the type-only lookup, but the reason type is also required.
     */
    @Override
    public Page<MouvementStock> findMouvementStockByMouvementTypeAndMouvementRaisonType(MouvementStockType mouvementType, MouvementStockRaisonType mouvementRaisonType, String structureId, int page, int size, String sortBy, Boolean isAscending, OffsetDateTime startDate, OffsetDateTime endDate) {
        // Validation des paramètres
        if (mouvementType == null) {
            throw new IllegalArgumentException("Le type de mouvement est requis");
        }
        if (mouvementRaisonType == null) {
            throw new IllegalArgumentException("Le type de raison du mouvement est requis");
        }
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (page < 0) {
            throw new IllegalArgumentException("Le numéro de page doit être supérieur ou égal à 0");
        }
        if (size <= 0) {
            throw new IllegalArgumentException("La taille de la page doit être supérieure à 0");
        }

        // Construction du tri
        Sort sort;
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            Sort.Direction direction = isAscending != null && isAscending ? Sort.Direction.ASC : Sort.Direction.DESC;
            sort = Sort.by(direction, Utils.camelToSnakeCase(sortBy));
        } else {
            // Tri par défaut si aucun n'est spécifié
            sort = Sort.by(Sort.Direction.DESC, "create_at");
        }

        // Création de l'objet Pageable avec les paramètres de pagination et de tri
        Pageable pageable = PageRequest.of(page, size, sort);

        // Appel à la méthode du repository avec les paramètres définis
        return mouvementStockRepository.findByMouvementTypeAndMouvementRaisonType(structureId, mouvementType, mouvementRaisonType, startDate, endDate, pageable);
    }

    /**
     * Pages all movements of a structure within the optional date range.
     */
    @Override
    public Page<MouvementStock> findMouvementStockByStructureId(String structureId, int page, int size, String sortBy, Boolean isAscending, OffsetDateTime startDate, OffsetDateTime endDate) {
        // Validation des paramètres
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (page < 0) {
            throw new IllegalArgumentException("Le numéro de page doit être supérieur ou égal à 0");
        }
        if (size <= 0) {
            throw new IllegalArgumentException("La taille de la page doit être supérieure à 0");
        }

        // Construction du tri : utiliser Utils.camelToSnakeCase pour convertir correctement les noms de propriétés
        Sort sort;
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            Sort.Direction direction = isAscending != null && isAscending ? Sort.Direction.ASC : Sort.Direction.DESC;
            sort = Sort.by(direction, Utils.camelToSnakeCase(sortBy));
        } else {
            // Tri par défaut si aucun n'est spécifié
            sort = Sort.by(Sort.Direction.DESC, "updateAt");
        }

        // Création de l'objet Pageable avec les paramètres de pagination et de tri
        Pageable pageable = PageRequest.of(page, size, sort);

        // Appel à la méthode du repository avec les paramètres définis
        return mouvementStockRepository.findByStructureId(structureId, startDate, endDate, pageable);
    }

    /**
     * Convenience overload that forwards every argument and passes null for the trailing parameter
     * of the fuller overload.
     */
    @Override
    public Page<InventaireStats> findAllInventaireStats(OffsetDateTime start, OffsetDateTime end, String structureId, int page, int size, String sortBy, Boolean isAscending, String filter, List<String> categoryIds, List<String> departementIds, List<String> fourniseurIds) {
        return findAllInventaireStats(start, end, structureId, page, size, sortBy, isAscending, filter, categoryIds, departementIds, fourniseurIds, null);
    }

}
