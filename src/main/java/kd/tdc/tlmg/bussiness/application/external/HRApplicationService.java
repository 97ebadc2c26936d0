/*
 * Looks up a single employee, or a single employee position-org relation row, by the given filters
 * and returns null when nothing matches.
 */
package kd.tdc.tlmg.bussiness.application.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * 员工与任职经历查询；查不到时返回 null
 */
public class HRApplicationService {

    public DynamicObject employeeQueryOneByFilter(String selectFields, QFilter[] filters) {
        return queryOne("hr_employee", filters);
    }

    public DynamicObject empPosOrgRelQueryOneByQFilter(String selectFields, QFilter[] filters) {
        return queryOne("hr_empposorgrel", filters);
    }

    /**
     * When several rows match, only the first one the store yields is returned, so callers cannot
     * tell a unique match from several.
     */
    private static DynamicObject queryOne(String entityNumber, QFilter[] filters) {
        DynamicObject[] rows = EntityStore.query(entityNumber, filters);
        return rows.length == 0 ? null : rows[0];
    }
}
