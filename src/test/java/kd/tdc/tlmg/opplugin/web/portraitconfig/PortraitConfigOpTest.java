/*
 * Tests the portrait-config operation plugins end to end through OperationRunner against the
 * in-memory store. Each test checks both the messages returned and the rule, policy, config and
 * scheme rows left behind. The store is cleared before each test, and the save helper runs a form
 * save and asserts it succeeded, so later steps can rely on the rules it creates. Every config
 * uses the same scene, so they share one policy and are compared for overlap on their adminorg
 * conditions.
 */
package kd.tdc.tlmg.opplugin.web.portraitconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbp.ruleengine.RuleEngine;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;

class PortraitConfigOpTest {

    private static final String CONFIG = "tlmg_portraitconfig";
    /**
     * The single generic message expected whenever a rule-engine call fails.
     */
    private static final String FAILED = "操作失败，请稍后再试或联系管理员。";
    private static final DynamicObject SCENE = new DynamicObject().set("id", 1L).set("number", "S1").set("name", "Scene one");

    @BeforeEach
    void clearStore() {
        // The store is static and shared by every test, so each test starts empty to keep earlier
        // rows from changing counts and lookups.
        EntityStore.clear();
    }

    @Test
    void saveSendsTheRuleOnlyFromTheFormEnabledOnlyWhenAuditedAndEnabled() {
        DynamicObject enabledConfig = config("PC1", "1001", "1");
        // Without the isformoperate flag the save still succeeds but creates no engine rule.
        assertEquals(List.of(), run("save", new PortraitConfigSaveSubmitOp(), new OperateOption(), enabledConfig));
        assertEquals(0, rows(RuleEngine.RULE_ENTITY).length);

        // PC2 has status "A" instead of "C", and although its enable is "1" the engine rule is
        // expected to stay disabled.
        save(enabledConfig, config("PC2", "1002", "1").set("status", "A"));
        assertEquals(true, rule("RULE_PC1").get("enable"));
        assertEquals(false, rule("RULE_PC2").get("enable"));
        DynamicObject[] policies = rows(RuleEngine.POLICY_ENTITY);
        // Both configs use scene S1, so there is one policy, named after the scene name instead of
        // its number.
        assertEquals(1, policies.length);
        assertEquals("Scene one", policies[0].getString("name"));
    }

    @Test
    void enableRefusesAConfigOverlappingAnEnabledOneAndEnablesTheRest() {
        save(config("PC1", "1001,1002", "1"));
        DynamicObject overlapping = save(config("PC2", "1002", "0"));
        DynamicObject disjoint = save(config("PC3", "1003", "0"));

        // PC2 shares org 1002 with the enabled PC1 and is refused with a message naming PC1 as
        // number and name; PC3 (1003) is enabled in the same call.
        List<String> messages = run("enable", new PortraitConfigEnableRuleOp(), new OperateOption(), overlapping, disjoint);

        assertEquals(List.of("当前配置中的适用对象与【PC1】-【PC1】中的适用对象重复。"), messages);
        assertEquals(false, rule("RULE_PC2").get("enable"));
        assertEquals(true, rule("RULE_PC3").get("enable"));
        // The refused config keeps enable "0" in the store, while the accepted one is stored as
        // "1".
        assertEquals("0", stored(CONFIG, "PC2").getString("enable"));
        assertEquals("1", stored(CONFIG, "PC3").getString("enable"));
    }

    @Test
    void overlapNeedsASharedValueForEveryParamBothConfigsName() {
        DynamicObject config = config("PC1", "1001,1002", "0");
        DynamicObject sharedValue = config("PC2", "1002", "0");
        DynamicObject disjointValues = config("PC3", "1003", "0");
        // PC4 names only the position param, which PC1 lacks, so nothing can make the two
        // disjoint.
        DynamicObject otherParam = config("PC4", "1003", "0").set("ruleconditions_tag",
                "{\"conditionList\":[{\"param\":\"position\",\"operators\":\"in\",\"value\":\"9\"}]}");
        DynamicObject noCondition = config("PC5", "", "0").set("ruleconditions_tag", null);
        DynamicObjectCollection others = new DynamicObjectCollection();
        others.addAll(List.of(sharedValue, disjointValues, otherParam, noCondition));

        List<DynamicObject> repeats = ServiceFactory.getService(PortraitConfigApplicationService.class)
                .validateRepeatRuleConditionConfig(config, others);

        // The result keeps the order of others; only PC3, which is disjoint from PC1 on adminorg,
        // is left out.
        assertEquals(List.of(sharedValue, otherParam, noCondition), repeats);
    }

    @Test
    void disableDisablesTheEngineRule() {
        DynamicObject config = save(config("PC1", "1001", "1"));

        assertEquals(List.of(), run("disable", new PortraitConfigDisableRuleOp(), new OperateOption(), config));

        assertEquals(false, rule("RULE_PC1").get("enable"));
        assertEquals("0", stored(CONFIG, "PC1").getString("enable"));
    }

    @Test
    void engineFailureEndsTheOperationWithThePluginMessageAndSavesNothing() {
        DynamicObject unknownToEngine = config("PC1", "1001", "0");
        // Stored directly, without the save plugin, so the engine has no RULE_PC1 to enable or
        // disable.
        EntityStore.save(CONFIG, unknownToEngine);

        assertEquals(List.of(FAILED), run("enable", new PortraitConfigEnableRuleOp(), new OperateOption(), unknownToEngine));
        assertEquals(List.of(FAILED), run("disable", new PortraitConfigDisableRuleOp(), new OperateOption(), unknownToEngine));

        // Neither failed call changed the stored enable flag.
        assertEquals("0", stored(CONFIG, "PC1").getString("enable"));
    }

    @Test
    void deleteRemovesRulesConfigsAndOnlyTheSchemesNoConfigStillUses() {
        DynamicObject sharedScheme = new DynamicObject().set("number", "SCHEME1");
        DynamicObject ownScheme = new DynamicObject().set("number", "SCHEME2");
        EntityStore.save("tlmg_portraitscheme", sharedScheme, ownScheme);
        // PC1 and PC2 share SCHEME1, while PC3 alone uses SCHEME2.
        DynamicObject first = save(config("PC1", "1001", "0").set("strschemeid", sharedScheme.getString("id")));
        save(config("PC2", "1002", "0").set("strschemeid", sharedScheme.getString("id")));
        DynamicObject third = save(config("PC3", "1003", "0").set("strschemeid", ownScheme.getString("id")));

        assertEquals(List.of(), run("delete", new PortraitConfigDeleteOp(), new OperateOption(), first, third));

        assertEquals(List.of("RULE_PC2"), numbers(rows(RuleEngine.RULE_ENTITY)));
        assertEquals(List.of("PC2"), numbers(rows(CONFIG)));
        // SCHEME1 survives because PC2 still refers to it; SCHEME2 goes with PC3, its only user.
        assertEquals(List.of("SCHEME1"), numbers(rows("tlmg_portraitscheme")));
    }

    /**
     * Like the example's builder, but with results "{}" and with no scheme id unless a test sets
     * strschemeid.
     */
    private static DynamicObject config(String number, String adminOrgs, String enable) {
        return new DynamicObject().set("number", number).set("name", number).set("status", "C").set("enable", enable)
                .set("bizscene", SCENE).set("rulenumber", "RULE_" + number).set("ruleresults_tag", "{}")
                .set("ruleconditions_tag", "{\"conditionList\":[{\"param\":\"adminorg\",\"operators\":\"in\",\"value\":\"" + adminOrgs + "\"}]}");
    }

    /**
     * Runs a form save, fails the test on any message, and returns the first config so a call can
     * be wrapped around a builder.
     */
    private static DynamicObject save(DynamicObject... configs) {
        OperateOption formOption = new OperateOption();
        formOption.setVariableValue("isformoperate", "1");
        assertEquals(List.of(), run("save", new PortraitConfigSaveSubmitOp(), formOption, configs));
        return configs[0];
    }

    private static List<String> run(String operationKey, HRDataBaseOp plugin, OperateOption option, DynamicObject... configs) {
        return OperationRunner.run(CONFIG, operationKey, plugin, option, configs);
    }

    private static DynamicObject[] rows(String entityNumber) {
        return EntityStore.query(entityNumber, new QFilter[0]);
    }

    private static DynamicObject stored(String entityNumber, String number) {
        // Indexing [0] throws when no row has that number, which fails the test.
        return EntityStore.query(entityNumber, new QFilter[]{new QFilter("number", "=", number)})[0];
    }

    private static DynamicObject rule(String ruleNumber) {
        return stored(RuleEngine.RULE_ENTITY, ruleNumber);
    }

    private static List<String> numbers(DynamicObject[] rows) {
        // Sorting makes the comparison independent of the order the store returns rows in.
        return Arrays.stream(rows).map(row -> row.getString("number")).sorted().toList();
    }
}
