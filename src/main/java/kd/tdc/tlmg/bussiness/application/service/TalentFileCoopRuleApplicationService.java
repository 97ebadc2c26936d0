/*
 * Forwards coop-rule changes to the rule engine: save passes a prepared parameter map through
 * unchanged, while enable, disable and delete send the ruleNumber of each given rule in array
 * order.
 */
package kd.tdc.tlmg.bussiness.application.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.ruleengine.RuleEngine;

/**
 * 人才档案协同规则：规则引擎同步
 */
public class TalentFileCoopRuleApplicationService {

    public Map<String, Object> saveCoopRuleToRuleEngine(Map<String, Object> saveRuleParams) {
        return RuleEngine.save(saveRuleParams);
    }

    public Map<String, Object> enableCoopRuleConfigRule(DynamicObject[] coopRules) {
        return RuleEngine.enable(ruleNumbers(coopRules));
    }

    public Map<String, Object> disableCoopRuleConfigRule(DynamicObject[] coopRules) {
        return RuleEngine.disable(ruleNumbers(coopRules));
    }

    public Map<String, Object> deleteCoopConfigRule(DynamicObject[] coopRules) {
        return RuleEngine.delete(ruleNumbers(coopRules));
    }

    private static List<String> ruleNumbers(DynamicObject[] coopRules) {
        // Reads "ruleNumber" in camel case, unlike the portrait configs' "rulenumber"; a rule
        // without it contributes null to the list.
        return Arrays.stream(coopRules).map(coopRule -> coopRule.getString("ruleNumber")).collect(Collectors.toList());
    }
}
