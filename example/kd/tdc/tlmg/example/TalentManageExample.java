/*
 * Drives a demo run that seeds the in-memory entity store with schemes, employees, positions and
 * an admin-org grant. It then calls each operation plugin through OperationRunner in a fixed
 * sequence, printing the messages each call returns and the rows of the entity it touched. The
 * portrait-config steps share three configs that are saved once and then enabled, disabled and
 * deleted. The import step depends on the employees, positions, grant and batch cache flag set
 * just before it, and the coop-rule steps share two rules. Every step reads whatever store state
 * the earlier steps left, so the order of the calls matters.
 */
package kd.tdc.tlmg.example;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.PermissionService;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbp.ruleengine.RuleEngine;
import kd.tdc.tlmg.opplugin.web.portraitconfig.PortraitConfigDeleteOp;
import kd.tdc.tlmg.opplugin.web.portraitconfig.PortraitConfigDisableRuleOp;
import kd.tdc.tlmg.opplugin.web.portraitconfig.PortraitConfigEnableRuleOp;
import kd.tdc.tlmg.opplugin.web.portraitconfig.PortraitConfigSaveSubmitOp;
import kd.tdc.tlmg.opplugin.web.roster.ImportEmployeeOp;
import kd.tdc.tlmg.opplugin.web.talentfile.TalentFileCoopRuleDeleteOp;
import kd.tdc.tlmg.opplugin.web.talentfile.TalentFileCoopRuleDisableOp;
import kd.tdc.tlmg.opplugin.web.talentfile.TalentFileCoopRuleEnableOp;
import kd.tdc.tlmg.opplugin.web.talentfile.TalentFileCoopRuleSaveOp;
import kd.tdc.tlmg.opplugin.web.talentfile.TalentFileUpdateOp;

/**
 * Plays the platform's part: puts a few rows into the store and runs each operation once, printing what results.
 */
public class TalentManageExample {

    private static final String CONFIG = "tlmg_portraitconfig";
    private static final String COOP_RULE = "tlmg_cooprule";
    private static final String TALENT_FILE = "tlmg_talentfile";

    public static void main(String[] args) {
        // Marks the calls as form operations; PortraitConfigOpTest expects a portrait-config save
        // made without this flag to create no rule in the engine.
        OperateOption formOption = new OperateOption();
        formOption.setVariableValue("isformoperate", "1");
        DynamicObject scheme1 = new DynamicObject().set("number", "SCHEME1");
        DynamicObject scheme2 = new DynamicObject().set("number", "SCHEME2");
        // portraitConfig copies scheme.getString("id") into strschemeid, so the schemes are saved
        // before any config is built from them.
        EntityStore.save("tlmg_portraitscheme", scheme1, scheme2);
        DynamicObject scene = new DynamicObject().set("id", 1L).set("number", "SCENE01").set("name", "Key talents");
        // PC001 (1001,1002) and PC002 (1002) share admin org 1002 and so overlap, while PC003
        // (1003) overlaps neither; PC001 and PC002 use scheme1 and PC003 alone uses scheme2.
        DynamicObject configA = portraitConfig("PC001", scene, "1001,1002", scheme1);
        DynamicObject configB = portraitConfig("PC002", scene, "1002", scheme1);
        DynamicObject configC = portraitConfig("PC003", scene, "1003", scheme2);

        // Each config is saved in its own call, so each call returns its own result line.
        for (DynamicObject config : new DynamicObject[]{configA, configB, configC}) {
            run("1. portrait config save", CONFIG, "save", new PortraitConfigSaveSubmitOp(), formOption, config);
        }
        run("2. portrait config enable PC001, PC003", CONFIG, "enable", new PortraitConfigEnableRuleOp(), formOption, configA, configC);
        // PC002 shares org 1002 with PC001, which the previous step enabled, so this call is
        // expected to return a repeat message naming PC001.
        run("2. portrait config enable PC002, overlapping PC001", CONFIG, "enable", new PortraitConfigEnableRuleOp(), formOption, configB);
        run("3. portrait config disable PC003", CONFIG, "disable", new PortraitConfigDisableRuleOp(), formOption, configC);
        // PC002 still refers to scheme1, so per the delete test only scheme2, used by PC003 alone,
        // is expected to disappear.
        run("4. portrait config delete PC001, PC003", CONFIG, "delete", new PortraitConfigDeleteOp(), formOption, configA, configC);
        show("tlmg_portraitscheme", RuleEngine.RULE_ENTITY, RuleEngine.POLICY_ENTITY);

        // E002 gets labor stage 1020, a stage the import test expects to be refused; E001 and E003
        // use 1010.
        EntityStore.save("hr_employee", employee("E001", 1010L), employee("E002", 1020L), employee("E003", 1010L));
        // position queries hr_employee, so these rows can only be built after the employees above
        // are saved. E001 is placed in org 1001, the only org granted next; E003 is placed in
        // 2001, outside it; E002 gets no position row.
        EntityStore.save("hr_empposorgrel", position("E001", 1001L), position("E003", 2001L));
        PermissionService.grantAdminOrg("tlmg", TALENT_FILE, "47150e89000000ac", 1001L);
        // An existing talent file in BATCH01, which the flagged first call of the batch is
        // expected to delete, as ImportEmployeeOpTest checks.
        EntityStore.save(TALENT_FILE, new DynamicObject().set("number", "E001").set("batchid", "BATCH01"));
        // The import page marks the first call of a batch.
        HRAppCache.get("tlmg").put(MessageFormat.format(ImportEmployeeOp.CACHE_PERSONIMPT_FIRSTFLAG_KEY, "BATCH01"), "true");
        OperateOption importOption = new OperateOption();
        // The plugin reads the batch id from the option, not from the rows, and
        // ImportEmployeeOpTest expects it to be stamped into each saved row's batchid.
        importOption.setVariableValue(ImportEmployeeOp.BATCH_ID, "BATCH01");
        // E999 has no employee row, so it should produce the unknown-number message instead of a
        // saved row.
        run("5. employee import", TALENT_FILE, "save", new ImportEmployeeOp(), importOption, talentFile("E001"),
                talentFile("E002"), talentFile("E003"), talentFile("E999"));

        DynamicObject coopRule1 = coopRule("CR001", "TS2023010100001");
        // Per TalentFileOpTest, rules of sub-event TS2023032900005 never reach the engine, so
        // CR002 should leave no rule or policy there.
        DynamicObject coopRule2 = coopRule("CR002", "TS2023032900005");
        run("6. coop rule save CR001", COOP_RULE, "save", new TalentFileCoopRuleSaveOp(), formOption, coopRule1);
        run("6. coop rule save CR002, left out of the engine", COOP_RULE, "save", new TalentFileCoopRuleSaveOp(), formOption, coopRule2);
        run("7. coop rule enable", COOP_RULE, "enable", new TalentFileCoopRuleEnableOp(), formOption, coopRule1, coopRule2);
        run("8. coop rule disable", COOP_RULE, "disable", new TalentFileCoopRuleDisableOp(), formOption, coopRule1, coopRule2);
        run("9. coop rule delete", COOP_RULE, "delete", new TalentFileCoopRuleDeleteOp(), formOption, coopRule1, coopRule2);
        show(RuleEngine.RULE_ENTITY, RuleEngine.POLICY_ENTITY);

        // Takes the first talent file row the store returns and changes its description; with no
        // talent file rows, indexing [0] would throw.
        DynamicObject talentFile = EntityStore.query(TALENT_FILE, new QFilter[0])[0].set("description", "updated");
        // A fresh option without the form flag, matching how TalentFileOpTest calls the update
        // plugin.
        run("10. talent file update", TALENT_FILE, "save", new TalentFileUpdateOp(), new OperateOption(), talentFile);
    }

    /**
     * Prints "success" when the plugin returns no messages and the message list otherwise, then
     * dumps every row of the entity the operation ran on.
     */
    private static void run(String title, String entityNumber, String operationKey, HRDataBaseOp plugin, OperateOption option, DynamicObject... rows) {
        List<String> messages = OperationRunner.run(entityNumber, operationKey, plugin, option, rows);
        System.out.println("== " + title + ": " + (messages.isEmpty() ? "success" : messages));
        show(entityNumber);
    }

    private static void show(String... entityNumbers) {
        for (String entityNumber : entityNumbers) {
            Arrays.stream(EntityStore.query(entityNumber, new QFilter[0])).forEach(row -> System.out.println("   " + entityNumber + " " + row));
        }
    }

    /**
     * Builds an unsaved config with status C and enable "0" whose only rule condition is adminorg
     * in adminOrgs; for example, "1001,1002" is read back as the value set {1001, 1002} when
     * overlaps are checked.
     */
    private static DynamicObject portraitConfig(String number, DynamicObject scene, String adminOrgs, DynamicObject scheme) {
        return new DynamicObject().set("number", number).set("name", number).set("status", "C").set("enable", "0")
                .set("bizscene", scene).set("rulenumber", "RULE_" + number).set("strschemeid", scheme.getString("id"))
                .set("ruleconditions_tag", "{\"conditionList\":[{\"param\":\"adminorg\",\"operators\":\"in\",\"value\":\"" + adminOrgs + "\"}]}")
                .set("ruleresults_tag", "{\"resultList\":[]}");
    }

    /**
     * Builds an enabled coop rule whose policy number comes from its sub-event, so two rules of
     * the same sub-event share one policy.
     */
    private static DynamicObject coopRule(String number, String subEventNumber) {
        return new DynamicObject().set("number", number).set("status", "C").set("enable", "1")
                .set("subevent", new DynamicObject().set("number", subEventNumber).set("name", "Event " + subEventNumber))
                .set("policyNumber", "POLICY_" + subEventNumber).set("ruleNumber", "RULE_" + number)
                .set("createorg", new DynamicObject().set("id", 100L).set("number", "ORG100"));
    }

    private static DynamicObject employee(String number, long laborRelStage) {
        DynamicObject laborRelStatus = new DynamicObject().set("labrelstatusprd", new DynamicObject().set("id", laborRelStage));
        return new DynamicObject().set("empnumber", number).set("iscurrentversion", "1").set("laborrelstatus", laborRelStatus);
    }

    /**
     * Indexing [0] throws when no employee with that number has been saved yet.
     */
    private static DynamicObject position(String employeeNumber, long adminOrgId) {
        DynamicObject employee = EntityStore.query("hr_employee", new QFilter[]{new QFilter("empnumber", "=", employeeNumber)})[0];
        return new DynamicObject().set("employee", employee).set("adminorg", adminOrgId).set("iscurrentversion", "1");
    }

    private static DynamicObject talentFile(String number) {
        return new DynamicObject().set("number", number);
    }
}
