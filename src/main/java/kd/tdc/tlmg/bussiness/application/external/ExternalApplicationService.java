/*
 * Thin wrappers over outside services: admin-org ids granted by a permission item come from
 * PermissionService, and portrait policies are queried by number and deleted by id in the rule
 * engine's policy entity.
 */
package kd.tdc.tlmg.bussiness.application.external;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.PermissionService;
import kd.hr.hbp.ruleengine.RuleEngine;

/**
 * 权限与规则引擎策略
 */
public class ExternalApplicationService {

    public Set<Long> getAdminOrgSetByPermItem(String appId, String entityNumber, String permItemId, String propKey) {
        return PermissionService.getAdminOrgIds(appId, entityNumber, permItemId);
    }

    public DynamicObject[] queryPortraitPolicy(Set<String> policyNumbers) {
        // Matches the policy rows whose number is in policyNumbers; the portrait policy number is
        // built per scene by PortraitConfigApplicationService.buildPolicyNumber.
        return EntityStore.query(RuleEngine.POLICY_ENTITY, new QFilter[]{new QFilter("number", QCP.in, policyNumbers)});
    }

    public void deletePolicy(List<Long> policyIds) {
        // Removes every policy row whose id is in policyIds.
        EntityStore.delete(RuleEngine.POLICY_ENTITY, new QFilter[]{new QFilter("id", QCP.in, policyIds)});
    }
}
