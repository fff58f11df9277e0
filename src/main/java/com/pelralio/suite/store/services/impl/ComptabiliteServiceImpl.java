/*
 * Exposes accounting queries and writes on expenses (Depense) by passing each call straight to
 * DepenseService, adding no checks of its own. The listing methods differ in what they filter on.
 * One takes a set of filters over a creation-date range, one takes a request state, and one takes
 * a state plus the account that needs the expense. The last runs that same state-and-account
 * search against the update date. Because the class is @Transactional, each delegated call runs
 * inside the transaction opened here.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.enums.DemandeDepenseState;
import com.pelralio.suite.store.services.ComptabiliteService;
import com.pelralio.suite.store.services.DepenseService;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ComptabiliteServiceImpl implements ComptabiliteService {

    /**
     * Field injection means the service must be created by Spring; built with new, this stays null
     * and every method fails.
     */
    @Autowired
    private DepenseService depenseService;
    @Override
    public Page<Depense> getAllDepense(String structureId,
                                       OffsetDateTime startDate,
                                       OffsetDateTime endDate,
                                       Pageable pageable,
                                       String filter,
                                       List<String> userIdList,
                                       List<String> categoryIdList,
                                       List<String> depenseStateList) {

        // The eighth and tenth arguments are always passed as null, so callers of this method
        // cannot set them. The other values go through in the order DepenseService expects, which
        // differs from this method's own parameter order.
        return depenseService.findAllDepensesByCreateDateBetween( structureId, startDate,  endDate, pageable, filter, userIdList, categoryIdList,null, depenseStateList,null);
    }

    @Override
    public Page<Depense> getAllDepenseByState(DemandeDepenseState depenseState, String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return depenseService.findAllDepensesByCreateDateBetweenByState(depenseState,structureId,startDate,endDate,pageable);
    }

    @Override
    public Page<Depense> getAllDepenseByStateByAccount(DemandeDepenseState depenseState, String neededByAccountId, String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return depenseService.findAllDepensesByCreateDateBetweenByStateByAccount(depenseState, neededByAccountId, structureId,  startDate,  endDate,  pageable);
    }

    @Override
    public Page<Depense> getAllDepenseUpdateByStateByAccount(DemandeDepenseState depenseState, String neededByAccountId, String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        // Same lookup as the by-account method above, but the date range is checked against the
        // update date instead of the creation date.
        return depenseService.findAllDepensesByUpdateDateBetweenByStateByAccount(depenseState, neededByAccountId, structureId,  startDate,  endDate,  pageable);
    }
    
    @Override
    public Depense insertDepense(Depense depense) {
       return depenseService.createDepense(depense);
    }

    @Override
    public Depense updateDepense(Depense depense) {
         return depenseService.updateDepense(depense);
    }
}
