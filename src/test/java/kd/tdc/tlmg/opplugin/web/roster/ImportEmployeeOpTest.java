/*
 * Tests the employee-import save, where each talent file row names an employee number. The plugin
 * is expected to keep only current employees in a granted admin org, stamp the option's batch id
 * on them, and on the first call of a batch remove that batch's earlier rows. Setup gives E1 stage
 * 1010 in granted org 1001, E2 stage 1020 with no position, and E3 stage 1010 in ungranted org
 * 2001.
 */
package kd.tdc.tlmg.opplugin.web.roster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.PermissionService;
import kd.hr.hbp.common.cache.HRAppCache;

class ImportEmployeeOpTest {

    private static final String TALENT_FILE = "tlmg_talentfile";

    @BeforeEach
    void putEmployees() {
        EntityStore.clear();
        DynamicObject current = employee("E1", 1010L);
        DynamicObject outsideGrantedOrgs = employee("E3", 1010L);
        EntityStore.save("hr_employee", current, employee("E2", 1020L), outsideGrantedOrgs);
        EntityStore.save("hr_empposorgrel", position(current, 1001L), position(outsideGrantedOrgs, 2001L));
        // Grants only org 1001, so E3's position in 2001 falls outside the permission.
        PermissionService.grantAdminOrg("tlmg", TALENT_FILE, "47150e89000000ac", 1001L);
    }

    @Test
    void importSavesOnlyCurrentEmployeesOfGrantedOrgsWithTheBatchId() {
        List<String> messages = run(talentFile("E1"), talentFile("E2"), talentFile("E3"), talentFile("E9"));

        // One message per refused row, in input order: E2 for its labor stage, E3 for missing
        // permission, and E9 because no such employee exists.
        assertEquals(List.of("只可引入用工关系阶段为用工进行中的员工。", "你没有查询的权限，请联系管理员。", "该工号不存在，请检查并修改。"), messages);
        DynamicObject[] saved = talentFiles();
        assertEquals(1, saved.length);
        assertEquals("E1", saved[0].getString("number"));
        // The batch id comes from the option set in run, not from the rows.
        assertEquals("B1", saved[0].getString("batchid"));
    }

    @Test
    void firstCallOfABatchDeletesItsEarlierRowsAndLaterCallsKeepThem() {
        // Two existing E1 rows, one in batch B1 and one in B0.
        EntityStore.save(TALENT_FILE, talentFile("E1").set("batchid", "B1"), talentFile("E1").set("batchid", "B0"));
        HRAppCache.get("tlmg").put(MessageFormat.format(ImportEmployeeOp.CACHE_PERSONIMPT_FIRSTFLAG_KEY, "B1"), "true");

        // The flagged first call removes the old B1 row and saves a new one, leaving B0 alone, so
        // the batch ids are B0 and B1.
        assertEquals(List.of(), run(talentFile("E1")));
        assertEquals(List.of("B0", "B1"), batchIds());
        // The second call deletes nothing, so B1 now appears twice.
        assertEquals(List.of(), run(talentFile("E1")));
        assertEquals(List.of("B0", "B1", "B1"), batchIds());
    }

    private static List<String> run(DynamicObject... talentFiles) {
        OperateOption option = new OperateOption();
        option.setVariableValue(ImportEmployeeOp.BATCH_ID, "B1");
        return OperationRunner.run(TALENT_FILE, "save", new ImportEmployeeOp(), option, talentFiles);
    }

    private static DynamicObject[] talentFiles() {
        return EntityStore.query(TALENT_FILE, new QFilter[0]);
    }

    private static List<String> batchIds() {
        return Arrays.stream(talentFiles()).map(row -> row.getString("batchid")).sorted().toList();
    }

    private static DynamicObject employee(String number, long laborRelStage) {
        DynamicObject laborRelStatus = new DynamicObject().set("labrelstatusprd", new DynamicObject().set("id", laborRelStage));
        return new DynamicObject().set("empnumber", number).set("iscurrentversion", "1").set("laborrelstatus", laborRelStatus);
    }

    private static DynamicObject position(DynamicObject employee, long adminOrgId) {
        return new DynamicObject().set("employee", employee).set("adminorg", adminOrgId).set("iscurrentversion", "1");
    }

    private static DynamicObject talentFile(String number) {
        return new DynamicObject().set("number", number);
    }
}
