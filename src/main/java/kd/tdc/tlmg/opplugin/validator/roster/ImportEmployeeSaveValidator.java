/*
 * Checks each imported talent-file row against the current employee record whose employee number
 * equals the row's number. The employee must exist and be in labor-relation stage 1010. When the
 * user's permission scope for the talent file yields admin orgs, the employee must also hold a
 * current position relation in one of them. Each failed check adds a fatal error and skips the
 * remaining checks for that row.
 */
package kd.tdc.tlmg.opplugin.validator.roster;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;
import kd.tdc.tlmg.bussiness.application.external.HRApplicationService;

public class ImportEmployeeSaveValidator extends HRDataBaseValidator {

    private static final HRApplicationService hrApplicationService = ServiceFactory.getService(HRApplicationService.class);

    private static final ExternalApplicationService EXTERNAL_APPLICATION_SERVICE = ServiceFactory.getService(ExternalApplicationService.class);

    @Override
    public void validate() {
        super.validate();

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Rows are checked independently, so an error on one row does not stop the others.
        for (ExtendedDataEntity dataEntityObj : dataEntities) {
            DynamicObject talentFileDy = dataEntityObj.getDataEntity();
            /*
             * 后台操作校验-引入只能选择用工进行中的员工，不能引入历史和离职等非用工字段
             */
            // 查询员工
            QFilter qFilterId = new QFilter("empnumber", QCP.equals, talentFileDy.getString("number"));
            QFilter isCurrentVersionStatus = new QFilter("iscurrentversion", QCP.equals, "1");
            // Only the current version is queried, and only the id and labor-status fields that
            // the later checks read are loaded.
            DynamicObject empDy = hrApplicationService.employeeQueryOneByFilter("id,laborrelstatus", new QFilter[]{qFilterId, isCurrentVersionStatus});

            // 工号不存在 提示
            if (HRObjectUtils.isEmpty(empDy)) {
                this.addFatalErrorMessage(dataEntityObj, ResManager.loadKDString("该工号不存在，请检查并修改。", "ImportEmployeeSaveValidator_0", "tdc-tlmg-opplugin"));
                continue;
            }

            // 获取人员关系阶段 用工关系阶段
            Long labRelationStage = empDy.getLong("laborrelstatus.labrelstatusprd.id");
            // Any stage id other than 1010 is rejected with the in-employment message.
            if (labRelationStage != 1010) {
                this.addFatalErrorMessage(dataEntityObj, ResManager.loadKDString("只可引入用工关系阶段为用工进行中的员工。", "ImportEmployeeSaveValidator_1", "tdc-tlmg-opplugin"));
                continue;
            }

            /*
             * 权限校验
             */
            // 获取人才档案权限范围内的行政组织
            Set<Long> adminOrgSet = EXTERNAL_APPLICATION_SERVICE.getAdminOrgSetByPermItem("tlmg", "tlmg_talentfile","47150e89000000ac","affiliateadminorg");
            // The permission scope is read again for every row; an empty scope skips the position
            // check, so such rows pass.
            if (CollectionUtils.isEmpty(adminOrgSet)) {
                continue;
            }

            // 是否存在其中的任职记录
            DynamicObject queryExpDy = hrApplicationService.empPosOrgRelQueryOneByQFilter("id,adminorg,employee", new QFilter[]{
                    new QFilter("employee", QCP.equals, empDy.getLong("id")),
                    new QFilter("adminorg", QCP.in, adminOrgSet),
                    new QFilter("iscurrentversion", QCP.equals, "1"),
            });
            // If this employee has no current position relation in any permitted admin org, the
            // user may not import them.
            if (HRObjectUtils.isEmpty(queryExpDy)) {
                // 提示校验
                this.addFatalErrorMessage(dataEntityObj, ResManager.loadKDString("你没有查询的权限，请联系管理员。", "ImportEmployeeSaveValidator_2", "tdc-tlmg-opplugin"));
            }
        }
    }

}
