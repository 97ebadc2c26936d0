/*
 * Enables coop rules in the rule engine for configurations that are both enabled and audited.
 * Entities with one fixed subevent number are removed, then only those with enable "1" and status
 * "C" are passed on. An empty selection returns without calling the engine.
 * syncRuleEngineToEnableEntities sends the rest in a single call and throws a KDBizException
 * through logErrorMsg on an empty result or a resultCode of 500. No cancel flag is set here, so
 * the exception alone fails the operation.
 */
package kd.tdc.tlmg.opplugin.web.talentfile;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.TalentFileCoopRuleApplicationService;

/**
 *  事件-人才档案(单据)-事件协同启用
 */
public class TalentFileCoopRuleEnableOp extends HRDataBaseOp  {

    private static final Log LOG = LogFactory.getLog(TalentFileCoopRuleEnableOp.class);
    private static final TalentFileCoopRuleApplicationService coopRuleApplicationService = ServiceFactory
            .getService(TalentFileCoopRuleApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // enable and status must be loaded for the selection filter, and subevent for the
        // exclusion filter.
        fieldKeys.addAll(Lists.newArrayList("subevent", "number",
                "policyNumber", "ruleNumber", "ruleconditions_tag", "createorg", "status", "enable"));
        args.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // 排除指定子事件的数据
        dataEntities = Arrays.stream(dataEntities).filter(e->!e.getString("subevent.number")
                .equals("TS2023032900005")).toArray(DynamicObject[]::new);
        // 找出已启用且已审核的数据
        DynamicObject[] entities = Arrays.stream(dataEntities).filter(
                entity -> entity.get("enable").equals("1")
                &&entity.get("status").equals("C")
        ).toArray(DynamicObject[]::new);
        if(HRArrayUtils.isEmpty(entities)){
            return;
        }
        // 在规则引擎中启用规则
        syncRuleEngineToEnableEntities(entities);
    }

    /**
     * 在规则引擎中启用规则
     */
    private void syncRuleEngineToEnableEntities(DynamicObject[] entities){
        // All qualifying entities go in one request, and the result carries resultCode and
        // errorMsg.
        Map<String, Object> result = coopRuleApplicationService.enableCoopRuleConfigRule(entities);
        // logErrorMsg throws, so an empty result never reaches the resultCode read below.
        if (CollectionUtils.isEmpty(result)) {
            // 返回的结果为空，则为操作异常
            this.logErrorMsg(entities, "");
        }
        Integer resultCode = (Integer) result.get("resultCode");
        // Codes other than 500 are treated as success.
        if (resultCode == 500) {
            // 启用规则出错，直接阻止操作
            String errorMsg = (String) result.get("errorMsg");
            this.logErrorMsg(entities, errorMsg);
        }

    }

    private void logErrorMsg(DynamicObject[] dataEntities, String errorMsg){

        // Lists only the entities that were sent, not the whole selection, and the method then
        // throws the localized message.
        String[] configNumbers = Arrays.stream(dataEntities).map(p -> p.getString("number")).toArray(String[]::new);
        LOG.error("TalentFileCoopRuleSaveOp.beginOperationTransaction():fail to save coop rule to the Rule Engine. configNumbers:{0}, errorMsg:{1}", configNumbers, errorMsg);
        String showMsg = ResManager.loadKDString("操作失败，请稍后再试或联系管理员。", "PortraitConfigSaveSubmitOp_0", "tdc-tlmg-opplugin");
        throw new KDBizException(showMsg);
    }
}
