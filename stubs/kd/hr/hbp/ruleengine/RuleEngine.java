// Plain stand-in for the rule-engine server: its policies and rules are kept as rows in the EntityStore.
package kd.hr.hbp.ruleengine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

public class RuleEngine {

    public static final String POLICY_ENTITY = "ruleengine_policy";
    public static final String RULE_ENTITY = "ruleengine_rule";

    /**
     * Makes the policy if it is absent, inserts or updates the rule, and enables it as isRuleEnable says.
     */
    public static Map<String, Object> save(Map<String, Object> params) {
        String policyNumber = (String) params.get("policyNumber");
        String ruleNumber = (String) params.get("ruleNumber");
        if (HRStringUtils.isEmpty(policyNumber) || HRStringUtils.isEmpty(ruleNumber)) {
            return result(500, "the policy number and the rule number must not be empty");
        }
        if (queryByNumbers(POLICY_ENTITY, List.of(policyNumber)).length == 0) {
            EntityStore.save(POLICY_ENTITY, new DynamicObject().set("number", policyNumber).set("name", params.get("policyName")));
        }
        DynamicObject[] rules = queryByNumbers(RULE_ENTITY, List.of(ruleNumber));
        DynamicObject rule = rules.length == 0 ? new DynamicObject() : rules[0];
        EntityStore.save(RULE_ENTITY, rule.set("number", ruleNumber).set("policynumber", policyNumber)
                .set("params", params).set("enable", Boolean.TRUE.equals(params.get("isRuleEnable"))));
        return result(200, null);
    }

    public static Map<String, Object> enable(List<String> ruleNumbers) {
        return setEnable(ruleNumbers, true);
    }

    public static Map<String, Object> disable(List<String> ruleNumbers) {
        return setEnable(ruleNumbers, false);
    }

    /**
     * Rule numbers the engine does not know are passed over.
     */
    public static Map<String, Object> delete(List<String> ruleNumbers) {
        if (ruleNumbers.stream().anyMatch(HRStringUtils::isEmpty)) {
            return result(500, "the rule number must not be empty");
        }
        EntityStore.delete(RULE_ENTITY, new QFilter[]{new QFilter("number", QCP.in, ruleNumbers)});
        return result(200, null);
    }

    private static Map<String, Object> setEnable(List<String> ruleNumbers, boolean enable) {
        DynamicObject[] rules = queryByNumbers(RULE_ENTITY, ruleNumbers);
        if (ruleNumbers.stream().anyMatch(HRStringUtils::isEmpty) || rules.length < new HashSet<>(ruleNumbers).size()) {
            return result(500, "unknown rule in " + ruleNumbers);
        }
        for (DynamicObject rule : rules) {
            rule.set("enable", enable);
        }
        EntityStore.save(RULE_ENTITY, rules);
        return result(200, null);
    }

    private static DynamicObject[] queryByNumbers(String entityNumber, List<String> numbers) {
        return EntityStore.query(entityNumber, new QFilter[]{new QFilter("number", QCP.in, numbers)});
    }

    private static Map<String, Object> result(int resultCode, String errorMsg) {
        Map<String, Object> result = new HashMap<>();
        result.put("resultCode", resultCode);
        if (errorMsg != null) {
            result.put("errorMsg", errorMsg);
        }
        return result;
    }
}
