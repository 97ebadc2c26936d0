/*
 * Tests the coop-rule save, enable, disable and delete plugins, plus the talent-file update
 * plugin, through OperationRunner, checking the rule and policy rows they leave in the engine's
 * entities. The store is cleared before each test. The enable, disable and delete tests save the
 * rule first so the engine already has it, and one sub-event is expected to be kept out of the
 * engine entirely.
 */
package kd.tdc.tlmg.opplugin.web.talentfile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbp.ruleengine.RuleEngine;

class TalentFileOpTest {

    private static final String COOP_RULE = "tlmg_cooprule";

    @BeforeEach
    void clearStore() {
        EntityStore.clear();
    }

    @Test
    void saveSendsTheRuleAndItsPolicyToTheEngine() {
        // Both rules belong to sub-event TS1; each rule's enable value becomes the engine rule's
        // flag, and the policy number is taken from policyNumber.
        assertEquals(List.of(), run("save", new TalentFileCoopRuleSaveOp(), coopRule("CR1", "TS1", "1"), coopRule("CR2", "TS1", "0")));

        assertEquals(true, rule("RULE_CR1").get("enable"));
        assertEquals(false, rule("RULE_CR2").get("enable"));
        assertEquals("POLICY_TS1", rows(RuleEngine.POLICY_ENTITY)[0].getString("number"));
    }

    @Test
    void enableEnablesTheEngineRule() {
        DynamicObject coopRule = coopRule("CR1", "TS1", "0");
        // The save result is not asserted; it only puts RULE_CR1 into the engine.
        run("save", new TalentFileCoopRuleSaveOp(), coopRule);

        assertEquals(List.of(), run("enable", new TalentFileCoopRuleEnableOp(), coopRule));

        assertEquals(true, rule("RULE_CR1").get("enable"));
    }

    @Test
    void disableDisablesTheEngineRule() {
        DynamicObject coopRule = coopRule("CR1", "TS1", "1");
        run("save", new TalentFileCoopRuleSaveOp(), coopRule);

        assertEquals(List.of(), run("disable", new TalentFileCoopRuleDisableOp(), coopRule));

        assertEquals(false, rule("RULE_CR1").get("enable"));
    }

    @Test
    void deleteRemovesTheRulesAndTheirPolicies() {
        DynamicObject coopRule = coopRule("CR1", "TS1", "1");
        run("save", new TalentFileCoopRuleSaveOp(), coopRule);

        assertEquals(List.of(), run("delete", new TalentFileCoopRuleDeleteOp(), coopRule));

        // Delete clears the engine rule, its policy and the coop-rule row itself.
        assertEquals(0, rows(RuleEngine.RULE_ENTITY).length);
        assertEquals(0, rows(RuleEngine.POLICY_ENTITY).length);
        assertEquals(0, rows(COOP_RULE).length);
    }

    @Test
    void rulesOfSubEventTS2023032900005NeverReachTheEngine() {
        DynamicObject coopRule = coopRule("CR1", "TS2023032900005", "1");

        assertEquals(List.of(), run("save", new TalentFileCoopRuleSaveOp(), coopRule));
        assertEquals(List.of(), run("enable", new TalentFileCoopRuleEnableOp(), coopRule));
        assertEquals(List.of(), run("disable", new TalentFileCoopRuleDisableOp(), coopRule));

        // Nothing reached the engine, yet the stored rule's enable is "0" after disable, so the
        // coop-rule row itself is still updated.
        assertEquals(0, rows(RuleEngine.RULE_ENTITY).length);
        assertEquals("0", rows(COOP_RULE)[0].getString("enable"));
    }

    @Test
    void updatePassesTheValidatorsAndIsSaved() {
        // Saved with no form flag and no existing row; the update is expected to pass its
        // validators and store the description.
        DynamicObject talentFile = new DynamicObject().set("number", "E1").set("description", "updated");

        assertEquals(List.of(), OperationRunner.run("tlmg_talentfile", "save", new TalentFileUpdateOp(), new OperateOption(), talentFile));

        assertEquals("updated", EntityStore.query("tlmg_talentfile", new QFilter[0])[0].getString("description"));
    }

    private static DynamicObject coopRule(String number, String subEventNumber, String enable) {
        return new DynamicObject().set("number", number).set("status", "C").set("enable", enable)
                .set("subevent", new DynamicObject().set("number", subEventNumber).set("name", subEventNumber))
                .set("policyNumber", "POLICY_" + subEventNumber).set("ruleNumber", "RULE_" + number)
                .set("createorg", new DynamicObject().set("id", 100L).set("number", "ORG100"));
    }

    private static List<String> run(String operationKey, HRDataBaseOp plugin, DynamicObject... coopRules) {
        return OperationRunner.run(COOP_RULE, operationKey, plugin, new OperateOption(), coopRules);
    }

    private static DynamicObject[] rows(String entityNumber) {
        return EntityStore.query(entityNumber, new QFilter[0]);
    }

    private static DynamicObject rule(String ruleNumber) {
        return EntityStore.query(RuleEngine.RULE_ENTITY, new QFilter[]{new QFilter("number", "=", ruleNumber)})[0];
    }
}
