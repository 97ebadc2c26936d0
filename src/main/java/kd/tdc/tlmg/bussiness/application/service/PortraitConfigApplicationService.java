/*
 * Keeps portrait configs in step with the rule engine and answers the queries the config
 * operations need. Save passes a prepared parameter map straight to RuleEngine.save. Enable,
 * disable and delete map each config to its rulenumber and send that list. Overlap checks parse
 * each config's ruleconditions_tag JSON into param-to-value sets and compare them, and scheme
 * cleanup queries configs by scheme id and deletes scheme rows by id.
 */
package kd.tdc.tlmg.bussiness.application.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.ruleengine.RuleEngine;

/**
 * 人才画像配置：规则引擎同步、查询与方案清理
 */
public class PortraitConfigApplicationService {

    private static final String CONFIG_ENTITY = "tlmg_portraitconfig";
    private static final String SCHEME_ENTITY = "tlmg_portraitscheme";
    /**
     * One shared Jackson ObjectMapper serves every parse; it is used only for readTree and is
     * never reconfigured.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * One rule-engine policy per biz scene.
     */
    public String buildPolicyNumber(String bizSceneNumber) {
        // For example, scene S1 gives tlmg_portrait_S1, so every config of one scene falls under
        // the same policy.
        return "tlmg_portrait_" + bizSceneNumber;
    }

    public String buildPolicyName(String bizSceneNumber, String bizSceneName) {
        // Falls back to the scene number when the scene name is null or empty; the portrait test
        // expects "Scene one" as the policy name.
        return HRStringUtils.isEmpty(bizSceneName) ? bizSceneNumber : bizSceneName;
    }

    public Map<String, Object> savePortraitConfigRuleToRuleEngine(Map<String, Object> saveRuleParams) {
        return RuleEngine.save(saveRuleParams);
    }

    public Map<String, Object> enablePortraitConfigRule(DynamicObject[] configs) {
        // The rule numbers keep the order of configs, and a config without rulenumber contributes
        // null to the list.
        return RuleEngine.enable(ruleNumbers(configs));
    }

    public Map<String, Object> disablePortraitConfigRule(DynamicObject[] configs) {
        return RuleEngine.disable(ruleNumbers(configs));
    }

    public Map<String, Object> deletePortraitConfigRule(DynamicObject[] configs) {
        return RuleEngine.delete(ruleNumbers(configs));
    }

    public DynamicObjectCollection queryEnablePortraitConfig(List<String> bizSceneNumbers) {
        DynamicObjectCollection configs = new DynamicObjectCollection();
        // Both filters apply, so only configs with enable "1" in one of the given scenes come
        // back.
        configs.addAll(Arrays.asList(EntityStore.query(CONFIG_ENTITY, new QFilter[]{
                new QFilter("bizscene.number", QCP.in, bizSceneNumbers), new QFilter("enable", QCP.equals, "1")})));
        return configs;
    }

    /**
     * The configs whose applicable objects overlap the given config's. Two configs overlap unless some param that both
     * name has value sets with nothing in common, so a config with no condition applies to everyone.
     */
    public List<DynamicObject> validateRepeatRuleConditionConfig(DynamicObject config, DynamicObjectCollection otherConfigs) {
        // The given config is parsed once, while each other config is parsed inside the filter.
        Map<String, Set<String>> conditionValues = conditionValues(config);
        // Worked example with a config of adminorg {1001,1002}: another with {1002} shares a value
        // and is kept; {1003} is disjoint on a shared param and dropped; {position:{9}} names no
        // shared param, so noneMatch is true and it is kept; a null tag gives an empty map and is
        // kept.
        return otherConfigs.stream().filter(other -> conditionValues(other).entrySet().stream()
                .noneMatch(entry -> conditionValues.containsKey(entry.getKey())
                        && Collections.disjoint(entry.getValue(), conditionValues.get(entry.getKey()))))
                .collect(Collectors.toList());
    }

    public DynamicObject[] queryConfigBySchemeIds(String schemeIdField, List<String> schemeIds) {
        return EntityStore.query(CONFIG_ENTITY, new QFilter[]{new QFilter(schemeIdField, QCP.in, schemeIds)});
    }

    public void batchDeleteScheme(List<String> schemeIds) {
        EntityStore.delete(SCHEME_ENTITY, new QFilter[]{new QFilter("id", QCP.in, schemeIds)});
    }

    private static List<String> ruleNumbers(DynamicObject[] configs) {
        return Arrays.stream(configs).map(config -> config.getString("rulenumber")).collect(Collectors.toList());
    }

    /**
     * The values of each param in ruleconditions_tag, e.g. {"conditionList":[{"param":"adminorg","value":"1001,1002"}]}.
     */
    private static Map<String, Set<String>> conditionValues(DynamicObject config) {
        Map<String, Set<String>> conditionValues = new HashMap<>();
        String ruleConditions = config.getString("ruleconditions_tag");
        // A null or empty tag means no conditions, so the config counts as overlapping every other
        // config.
        if (HRStringUtils.isEmpty(ruleConditions)) {
            return conditionValues;
        }
        try {
            // path returns a missing node instead of null, so a tag without conditionList iterates
            // nothing and yields an empty map.
            for (JsonNode condition : OBJECT_MAPPER.readTree(ruleConditions).path("conditionList")) {
                // Values split on commas with surrounding spaces dropped, so "1001, 1002" becomes
                // {1001, 1002}; conditions repeating a param merge into one set.
                conditionValues.computeIfAbsent(condition.path("param").asText(), param -> new HashSet<>())
                        .addAll(Arrays.asList(condition.path("value").asText().split("\\s*,\\s*")));
            }
        } catch (JsonProcessingException e) {
            // Wraps malformed JSON in an unchecked exception that names the config number.
            throw new IllegalArgumentException("bad ruleconditions_tag of portrait config " + config.getString("number"), e);
        }
        return conditionValues;
    }
}
