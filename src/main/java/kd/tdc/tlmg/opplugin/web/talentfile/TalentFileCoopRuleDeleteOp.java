/*
 * Removes coop rules from the rule engine when their configurations are deleted, then deletes the
 * matching portrait policies. The whole batch goes to deleteCoopConfigRule in a single call. A
 * resultCode of 500 cancels the operation and throws through logErrorMsg. Any other code looks up
 * policies by the distinct policyNumber values of the batch and deletes them by id. An empty
 * result skips both branches and lets the delete proceed.
 */
package kd.tdc.tlmg.opplugin.web.talentfile;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileCoopRuleApplicationService;

public class TalentFileCoopRuleDeleteOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(TalentFileCoopRuleDeleteOp.class);
    private static final TalentFileCoopRuleApplicationService talentFileCoopRuleApplicationService = ServiceFactory.getService(TalentFileCoopRuleApplicationService.class);

    private static final ExternalApplicationService externalService = ServiceFactory.getService(ExternalApplicationService.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // policyNumber is read below for the policy lookup, and the other fields are loaded on the
        // entities handed to the service.
        fieldKeys.addAll(Lists.newArrayList("subevent", "number",
                "policyNumber", "ruleNumber", "ruleconditions_tag", "createorg", "status", "enable"));
        args.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // One call covers the whole batch, and the result map carries resultCode and, on failure,
        // errorMsg.
        Map<String, Object> result = talentFileCoopRuleApplicationService.deleteCoopConfigRule(dataEntities);
        if (!CollectionUtils.isEmpty(result)) {
            Integer resultCode = (Integer) result.get("resultCode");
            // Only 500 blocks the delete, and every other code goes on to clean up the policies.
            if (resultCode == 500) {
                // 删除协同规则出错，直接阻止删除
                args.setCancelOperation(true);
                String errorMsg = (String) result.get("errorMsg");
                this.logErrorMsg(dataEntities, errorMsg);
            }else {
                // Duplicates collapse, so three configurations sharing two policies give a set of
                // two numbers.
                Set<String> policyNumberSet = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getString("policyNumber")).collect(Collectors.toSet());
                DynamicObject[] policyDys = externalService.queryPortraitPolicy(policyNumberSet);
                // If no policy matches, nothing more is deleted and the operation still goes
                // ahead.
                if(HRArrayUtils.isNotEmpty(policyDys)){
                    List<Long> policyIds = Arrays.stream(policyDys).map(policyDy -> policyDy.getLong("id")).collect(Collectors.toList());
                    externalService.deletePolicy(policyIds);
                }
            }
        }

    }
    private void logErrorMsg(DynamicObject[] dataEntities, String errorMsg){
        // Gathers each entity's number for the log line, and the method then throws, which ends
        // the operation.
        String[] configNumbers = Arrays.stream(dataEntities).map(p -> p.getString("number")).toArray(String[]::new);
        LOG.error("TalentFileCoopRuleDeleteOp.beginOperationTransaction():fail to delete coop rule from the Rule Engine. configNumbers:{0}, errorMsg:{1}", configNumbers, errorMsg);
        String showMsg = ResManager.loadKDString("操作失败，请稍后再试或联系管理员。", "PortraitConfigSaveSubmitOp_0", "tdc-tlmg-opplugin");
        throw new KDBizException(showMsg);
    }
}
