/*
 * Deletes the tlmg_talentfile rows that match the given filters.
 */
package kd.tdc.tlmg.bussiness.application.service;

import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * 人才档案
 */
public class TalentManageApplicationService {

    public void deleteImportEmployeeByFilter(QFilter[] filters) {
        EntityStore.delete("tlmg_talentfile", filters);
    }
}
