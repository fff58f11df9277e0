package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.dto.MouvementStockRequest;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.repositories.MouvementStockRepository;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.MouvementStockService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MouvementStockServiceImpl implements MouvementStockService {

    @Autowired
    private MouvementStockRepository mouvementStockRepository;
    @Autowired
    private EquipementService equipementService;
    @PersistenceContext
    private EntityManager entityManager;
    @Autowired
    private EquipementDeclinaisonService equipementDeclinaisonService;

    @Override
    @Retryable(
        value = {CannotAcquireLockException.class, DeadlockLoserDataAccessException.class},
        maxAttempts = 3,
        backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public MouvementStock insertMouvementStockCreationProduit(String employerId, String structureId, String apiObjetId,MouvementDetails detail) {
        


        if(detail == null){
            throw new IllegalArgumentException("Le détail est requis");
        }

        if(employerId == null || employerId.isEmpty()){
            throw new IllegalArgumentException("L'employé est requis");
        }

        if(structureId == null || structureId.isEmpty()){
            throw new IllegalArgumentException("La structure est requise");
        }

        if(apiObjetId == null || apiObjetId.isEmpty()){
            throw new IllegalArgumentException("L'apiObjetId est requise");
        }
         // Validation des paramètres
        if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }
        if (detail.getQuantite() == null) {
            throw new IllegalArgumentException("La quantité est requise");
        }
        if (detail.getEquipementType() == null) {
            throw new IllegalArgumentException("Le type d'équipement est requis");
        }
       
      

        // Récupération de l'équipement
        Equipement equipement = equipementService.findByIdAndStructureId(detail.getEquipementId(), structureId)
                .orElseThrow(() -> new EntityNotFoundException("Équipement introuvable avec l'identifiant: " + detail.getEquipementId() + " et la structure: " + structureId));

   

        // Missing purchase price defaults to the equipment price, or 0.0 when that is also null.
        // This writes into the caller's detail object.
        if (detail.getPrixAchat() == null) {
            detail.setPrixAchat(equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0.0);
        }

        // With a positive margin, sale price is purchase price times (1 + margin/100): purchase
        // 100.0 with margin 25 gives 125.0. With no margin, or zero, it falls back to the
        // equipment price, not to the purchase price.
        if (detail.getPrixVente() == null) {
            if (detail.getPrixAchat() != null && equipement.getMargeProduit() != null && equipement.getMargeProduit() > 0) {
                // Utiliser la marge pour calculer le prix de vente
                detail.setPrixVente(detail.getPrixAchat() * (1 + equipement.getMargeProduit() / 100.0));
            } else {
                // Utiliser le prix de l'équipement si pas de marge
                detail.setPrixVente(equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0.0);
            }
        }
        

        MouvementStockRequest request = new MouvementStockRequest();
        request.setQuantite(detail.getQuantite());
        request.setEquipementId(detail.getEquipementId());
        request.setEquipementType(detail.getEquipementType());
        // Product creation is always recorded as a positive addition that cannot be a negative
        // withdrawal, whatever the detail holds.
        request.setMouvementRaisonType(MouvementStockRaisonType.creationProduit);
        request.setMouvementType(MouvementStockType.AJOUT);
        request.setIsRetraitNegative(false);
        request.setStructureId(structureId);
        request.setApiObjetId(apiObjetId);
        request.setEmployerId(employerId);
        request.setPrixAchat(detail.getPrixAchat());
        request.setPrixVente(detail.getPrixVente());


        
        // Copier la catégorie de l'équipement si présente
        if (equipement.getCategoryId() != null) {
            request.setCategoryId(equipement.getCategoryId());
        }
        
        return ajoutStock(request);
    
      
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public MouvementStock rebon(String equipementId, String structureId, String employerId, String apiObjetId) {
        // VALIDATION : Les paramètres requis ne peuvent pas être null
        if (equipementId == null || equipementId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }
        
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'employé est requis");
        }
        
        if (apiObjetId == null || apiObjetId.isEmpty()) {
            throw new IllegalArgumentException("L'apiObjetId est requise");
        }

        // Date par défaut si aucun RESUME n'existe : dès cette date (aucune exclusion effective)
        Optional<MouvementStock> lastRebonOpt = mouvementStockRepository
                .findLastRebonByEquipementAndEmployerAndStructure(equipementId, structureId, employerId);
        
        // Fixed lower bound used when no previous summary exists, so every movement since then
        // enters the sum.
        OffsetDateTime sinceDate = OffsetDateTime.of(2000, 1, 1, 0, 0, 0, 0, java.time.ZoneOffset.UTC);
        
        boolean shouldCreateRebon = false;
        
        // A summary younger than 90 days is returned as is and nothing is written; only an older
        // one, or none at all, leads to a new summary whose quantity is the sum since the previous
        // one.
        if (lastRebonOpt.isPresent()) {
            MouvementStock lastRebon = lastRebonOpt.get();
            sinceDate = lastRebon.getCreateAt();
            
            // Vérifier si le dernier RESUME date de moins de 90 jours
            OffsetDateTime ninetyDaysAgo = OffsetDateTime.now().minusDays(90);
            if (lastRebon.getCreateAt().isBefore(ninetyDaysAgo)) {
                shouldCreateRebon = true;
            } else {
                // Moins de 90 jours : retourner le dernier RESUME existant
                return lastRebon;
            }
        } else {
            // Aucun RESUME trouvé : créer un nouveau RESUME
            shouldCreateRebon = true;
        }

        // Calculer la somme des mouvements depuis la date du dernier RESUME
        Double sommeMouvements = mouvementStockRepository.sumMouvementsSinceDate(
                equipementId, structureId, sinceDate);

        // The sum query gives null when no movement matches; that is treated as a zero quantity.
        if (sommeMouvements == null) {
            sommeMouvements = 0.0;
        }

        // Récupérer l'équipement pour les informations supplémentaires
        Equipement equipement = equipementService.findByIdAndStructureId(equipementId, structureId)
                .orElseThrow(() -> new EntityNotFoundException("Équipement introuvable avec l'identifiant: " + equipementId));

        // Créer un nouveau MouvementStock de type RESUME
        MouvementStock rebon = new MouvementStock();
        rebon.setApiObjetId(apiObjetId);
        rebon.setStructureId(structureId);
        rebon.setEquipementId(equipementId);
        rebon.setEmployerId(employerId);
        rebon.setQuantite(sommeMouvements);
        rebon.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
        rebon.setReference(equipement.getName() != null ? equipement.getName() : "");
        rebon.setMotif("Résumé des mouvements");
        rebon.setMouvementRaisonType(MouvementStockRaisonType.resume);
        rebon.setMouvementType(MouvementStockType.REBON);
        rebon.setEquipementType(equipement.getEquipementType());
        rebon.setCategoryId(equipement.getCategoryId());
        rebon.setCreateAt(OffsetDateTime.now());
        rebon.setUpdateAt(OffsetDateTime.now());

        // Ne jamais persister le rebon comme un solde produit : s'il y a des déclinaisons,
        // le stock doit forcément être géré au niveau déclinaison.
        if (equipementDeclinaisonService.hasActive(equipementId)) {
            throw new IllegalStateException(
                    "Le résumé de stock est refusé tant que le produit a des déclinaisons. Aucun mouvement n'a été créé."
            );
        }

        MouvementStock saved = mouvementStockRepository.save(rebon);
        // Called only after the new summary is saved, so it sees that summary within the same
        // transaction.
        regressement(structureId, List.of(equipementId), false);
        return saved;
    }

    

  
    @Override
    public Optional<MouvementStock> findMouvementStockById(String id, String structureId) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du mouvement de stock est requis");
        }

        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        return mouvementStockRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId);
    }

    @Override
    public Optional<MouvementStock> findMouvementStockByEquipementId(String equipementId, String structureId) {
        if (equipementId == null || equipementId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }

        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        List<MouvementStock> mouvements = mouvementStockRepository.findAllActiveByEquipementIdAndStructureId(equipementId, structureId);
        // Takes the first row in the order the repository returns; empty yields Optional.empty.
        return mouvements.isEmpty() ? Optional.empty() : Optional.of(mouvements.getFirst());
    }


 

    @Override
    public Page<MouvementStock> findMouvementStockByMouvementRaisonType(MouvementStockRaisonType mouvementRaisonType, String structureId, int page, int size, String sortBy,Boolean isAscending, OffsetDateTime startDate, OffsetDateTime endDate ) {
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

        // Without a sort field the page is ordered by create_at descending; isAscending null
        // counts as descending.
        org.springframework.data.domain.Sort sort;
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
            sort = org.springframework.data.domain.Sort.by(direction, Utils.camelToSnakeCase(sortBy));
        } else {
            sort = org.springframework.data.domain.Sort.by(Sort.Direction.DESC, "create_at");
        }
        
        Pageable pageable = PageRequest.of(page, size, sort);
        return mouvementStockRepository.findByMouvementRaisonType(structureId, mouvementRaisonType, startDate, endDate, pageable);
    }


     @Override
     public Page<MouvementStock> findMouvementStockByMouvementRaisonTypeList(List<MouvementStockRaisonType> mouvementRaisonTypes, String structureId, int page, int size, String sortBy,Boolean isAscending, String filter, OffsetDateTime startDate, OffsetDateTime endDate, List<String> userIds, List<String> clientIds, List<String> categoryId, List<String> equipementIds, List<ColumnFilterDTO> columnFilters ) {
         if (mouvementRaisonTypes == null || mouvementRaisonTypes.isEmpty()) {
             throw new IllegalArgumentException("La liste des types de raison du mouvement est requise");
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
 
         // A blank or whitespace-only filter becomes null, so no LIKE clause is added; otherwise
         // the trimmed text is matched case-insensitively as a substring, e.g. " lot7 " matches
         // "ABC-LOT7-X".
         String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
 
         org.springframework.data.domain.Sort sort;
         if (sortBy != null && !sortBy.trim().isEmpty()) {
             Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
             sort = org.springframework.data.domain.Sort.by(direction, Utils.camelToSnakeCase(sortBy));
         } else {
             sort = org.springframework.data.domain.Sort.by(Sort.Direction.DESC, "create_at");
         }
         
         Pageable pageable = PageRequest.of(page, size, sort);
         
         // The user_account and client joins are added only when a non-blank column filter needs
         // them, so unfiltered pages avoid two extra joins; both flags go to the append and bind
         // helpers so the SQL text and the bound parameters stay in step.
         boolean needsEmployerJoin = hasColumnFilter(columnFilters, "employerId");
         boolean needsClientJoin = hasColumnFilter(columnFilters, "clientId");
         // The equipement join is always present because the free-text filter reads e.code_bar and
         // e.name; it is a LEFT JOIN so movements whose equipment row is missing still appear and
         // are counted.
         String joinClause = "LEFT JOIN equipement e ON e.id = m.equipement_id ";
         if (needsEmployerJoin) {
             joinClause += "LEFT JOIN user_account ua ON ua.id = m.employer_id ";
         }
         if (needsClientJoin) {
             joinClause += "LEFT JOIN client c ON c.id = m.client_id ";
         }

         // Construction de la requête SQL native avec filtre
         StringBuilder sql = new StringBuilder(
             "SELECT m.* FROM mouvement_stock m " + joinClause
                 + "WHERE m.structure_id = :structureId " +
             "AND m.mouvement_raison_type IN :mouvementRaisonTypes " +
             "AND m.delete_at IS NULL ");
         
         if (normalizedFilter != null) {
             sql.append("AND (LOWER(m.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                 "     LOWER(COALESCE(e.code_bar, '')) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                 "     LOWER(COALESCE(e.name, '')) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                 "     LOWER(m.reference) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                 "     LOWER(m.motif) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
         }
         
         appendMouvementColumnFilters(sql, columnFilters, needsEmployerJoin, needsClientJoin);

         // A non-null but empty list still adds the IN clause here, unlike userIds and clientIds,
         // which are skipped when empty.
         if (categoryId != null) {
             sql.append("AND m.category_id IN (:categoryId) ");
         }

         if (equipementIds != null) {
             sql.append("AND m.equipement_id IN (:equipementIds) ");
         }

         if (startDate != null) {
             sql.append("AND m.create_at >= :startDate ");
         }
         if (endDate != null) {
             sql.append("AND m.create_at <= :endDate ");
         }
         if (userIds != null && !userIds.isEmpty()) {
             sql.append("AND m.employer_id IN (:userIds) ");
         }
         if (clientIds != null && !clientIds.isEmpty()) {
             sql.append("AND m.client_id IN (:clientIds) ");
         }

          // Ajouter le tri si demandé, sinon trier par date de création décroissante
         if (pageable.getSort().isSorted()) {
             org.springframework.data.domain.Sort.Order order = pageable.getSort().iterator().next();
             // Only the first sort order is honoured; the property already went through
             // camelToSnakeCase, and the createAt check maps the one name that could arrive
             // unconverted.
             String sortColumn = order.getProperty().equals("createAt") ? "create_at" : order.getProperty();
             // La colonne est insérée telle quelle dans le SQL : n'accepter qu'un identifiant simple
             if (!sortColumn.matches("[A-Za-z0-9_]+")) {
                 sortColumn = "create_at";
             }
             sql.append("ORDER BY m.").append(sortColumn)
                .append(" ").append(order.getDirection() == Sort.Direction.ASC ? "ASC" : "DESC")
                .append(" ");
         } else {
             sql.append("ORDER BY m.create_at DESC ");
         }
 
         Query query = entityManager.createNativeQuery(sql.toString(), MouvementStock.class);
         query.setParameter("structureId", structureId);
         // Enum constants are bound by name because the native query compares against the stored
         // string in mouvement_raison_type.
         query.setParameter("mouvementRaisonTypes", mouvementRaisonTypes.stream().map(Enum::name).toList());

         if (normalizedFilter != null) {
             query.setParameter("filter", normalizedFilter);
         }

         if (categoryId != null) {
             query.setParameter("categoryId", categoryId);
         }

         if (equipementIds != null) {
             query.setParameter("equipementIds", equipementIds);
         }

         if (startDate != null) {
             query.setParameter("startDate", startDate);
         }
         if (endDate != null) {
             query.setParameter("endDate", endDate);
         }
         if (userIds != null && !userIds.isEmpty()) {
             query.setParameter("userIds", userIds);
         }
         if (clientIds != null && !clientIds.isEmpty()) {
             query.setParameter("clientIds", clientIds);
         }
         bindMouvementColumnFilterParams(query, columnFilters, needsEmployerJoin, needsClientJoin);

         // Construction de la requête de comptage
         StringBuilder countSql = new StringBuilder(
             "SELECT COUNT(*) FROM mouvement_stock m " + joinClause
                 + "WHERE m.structure_id = :structureId " +
             "AND m.mouvement_raison_type IN :mouvementRaisonTypes " +
             "AND m.delete_at IS NULL ");
         
         if (normalizedFilter != null) {
             countSql.append("AND (LOWER(m.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                 "     LOWER(COALESCE(e.code_bar, '')) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                 "     LOWER(COALESCE(e.name, '')) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                 "     LOWER(m.reference) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                 "     LOWER(m.motif) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
         }
         
         appendMouvementColumnFilters(countSql, columnFilters, needsEmployerJoin, needsClientJoin);

         if (categoryId != null) {
             countSql.append("AND m.category_id IN (:categoryId) ");
         }

         if (equipementIds != null) {
             countSql.append("AND m.equipement_id IN (:equipementIds) ");
         }

         if (startDate != null) {
             countSql.append("AND m.create_at >= :startDate ");
         }
         if (endDate != null) {
             countSql.append("AND m.create_at <= :endDate ");
         }
         if (userIds != null && !userIds.isEmpty()) {
             countSql.append("AND m.employer_id IN (:userIds) ");
         }
         if (clientIds != null && !clientIds.isEmpty()) {
             countSql.append("AND m.client_id IN (:clientIds) ");
         }
         // Created without a result class, so the single result is a raw number whose Java type
         // depends on the driver; it is read through Number for that reason.
         Query countQuery = entityManager.createNativeQuery(countSql.toString());
         countQuery.setParameter("structureId", structureId);
         countQuery.setParameter("mouvementRaisonTypes", mouvementRaisonTypes.stream().map(Enum::name).toList());
         
         if (normalizedFilter != null) {
             countQuery.setParameter("filter", normalizedFilter);
         }

         if (categoryId != null) {
             countQuery.setParameter("categoryId", categoryId);
         }

         if (equipementIds != null) {
             countQuery.setParameter("equipementIds", equipementIds);
         }

         if (startDate != null) {
             countQuery.setParameter("startDate", startDate);
         }
         if (endDate != null) {
             countQuery.setParameter("endDate", endDate);
         }
         
         // Ajouter les paramètres pour les clients et utilisateurs dans la requête de comptage
         if (clientIds != null && !clientIds.isEmpty()) {
             countQuery.setParameter("clientIds", clientIds);
         }
         if (userIds != null && !userIds.isEmpty()) {
             countQuery.setParameter("userIds", userIds);
         }
         bindMouvementColumnFilterParams(countQuery, columnFilters, needsEmployerJoin, needsClientJoin);
         
         // Pagination
         query.setFirstResult((int) pageable.getOffset());
         query.setMaxResults(pageable.getPageSize());
         
         List<MouvementStock> results = query.getResultList();
         long total = ((Number) countQuery.getSingleResult()).longValue();
         
         // Hydratation des clients des mouvements
         hydrateClients(results);
         
         return new PageImpl<>(results, pageable, total);
     }

     /**
      * A filter counts only if its trimmed column equals the name exactly and its value is
      * non-blank; null entries and null columns are ignored, and a null or empty list gives false.
      */
     private static boolean hasColumnFilter(List<ColumnFilterDTO> columnFilters, String columnName) {
        if (columnFilters == null || columnFilters.isEmpty()) {
            return false;
        }
        for (ColumnFilterDTO columnFilter : columnFilters) {
            if (columnFilter == null || columnFilter.getColumn() == null) {
                continue;
            }
            if (columnName.equals(columnFilter.getColumn().trim())
                    && columnFilter.getValue() != null
                    && !columnFilter.getValue().trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }


}
