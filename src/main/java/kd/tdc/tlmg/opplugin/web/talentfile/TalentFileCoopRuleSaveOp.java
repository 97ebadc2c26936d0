/*
 * Pushes each saved talent-file coop rule to the rule engine inside the save transaction.
 * onPreparePropertys adds the fields that syncSaveToRuleEngine reads. beginOperationTransaction
 * then walks the batch in array order and passes each entity to syncSaveToRuleEngine. That method
 * builds a parameter map and calls the shared application service. Any failure goes to
 * logErrorMsg, which logs and throws a KDBizException, so the first failing entity stops the loop
 * and the operation.
 */
package kd.tdc.tlmg.opplugin.web.talentfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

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
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.TalentFileCoopRuleApplicationService;

/**
 * 人才档案规则数据保存操作
 */
public class TalentFileCoopRuleSaveOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(TalentFileCoopRuleSaveOp.class);
    /**
     * Static, so one service instance is fetched when the class loads and is shared by all
     * instances of this operation.
     */
    private final static TalentFileCoopRuleApplicationService coopRuleApplicationService = ServiceFactory.getService(TalentFileCoopRuleApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Appends to the keys already present rather than replacing them, so a key that is already
        // listed appears twice.
        fieldKeys.addAll(Lists.newArrayList("subevent", "number", "policyNumber", "ruleNumber", "ruleconditions_tag", "createorg", "status", "enable"));
        args.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        final DynamicObject[] dataEntities = args.getDataEntities();
        // 数据同步保存到规则引擎
        for (int i = 0; i < dataEntities.length; i++) {
            // Because a failure throws, entities after a failed one are never sent.
            this.syncSaveToRuleEngine(dataEntities, i);
        }
    }

    /**
     * 数据同步保存到规则引擎
     *
     * @param dataEntities : 保存数据集合
     * @param index        : 本次同步的数据下标
     */
    private void syncSaveToRuleEngine(DynamicObject[] dataEntities, int index) {
        // Each call reads and sends one entity of the batch; the others are used only for logging
        // on failure.
        DynamicObject dataEntity = dataEntities[index];
        DynamicObject subEventObj = dataEntity.getDynamicObject("subevent");
        String subEventNumber = HRDyObjectPropUtil.getString(subEventObj, "number");
        // Entities whose sub-event has this one number are skipped and never sent to the rule
        // engine.
        if ("TS2023032900005".equals(subEventNumber)) {
            return;
        }
        Map<String, Object> saveRuleParams = Maps.newHashMap();
        // 事件
        saveRuleParams.put("subEventNumber", subEventNumber);
        // 策略
        String policyNumber = dataEntity.getString("policyNumber");
        saveRuleParams.put("policyNumber", policyNumber);
        // The policy number doubles as the policy name, just as the rule number doubles as the
        // rule name below.
        saveRuleParams.put("policyName", policyNumber);
        // 规则
        String ruleNumber = dataEntity.getString("ruleNumber");
        saveRuleParams.put("ruleName", ruleNumber);
        saveRuleParams.put("ruleNumber", ruleNumber);
        // 筛选条件
        String ruleConditionValue = dataEntity.getString("ruleconditions_tag");
        // Fixed result definition: a single entry that sets the boolean match_result parameter to
        // true, shown as 是, whenever the rule's conditions match.
        String ruleResultValue = "{\"resultList\":[{\"index\":0,\"displayParam\":\"匹配结果\",\"param\":\"match_result\",\"paramType\":\"boolean\"," +
                "\"operators\":\"==\",\"valueType\":\"2\",\"displayValue\":\"是\",\"value\":\"true\",\"dateFormat\":\"\"}]}";
        saveRuleParams.put("ruleConditionValue", ruleConditionValue);
        saveRuleParams.put("ruleResultValue", ruleResultValue);
        // 人才档案规则id
        saveRuleParams.put("id", String.valueOf(dataEntity.getLong("id")));
        // 创建组织
        DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
        // Assumes the create org is filled in, since its id and number are read directly.
        long createOrgId = createOrg.getLong("id");
        String createOrgNumber = createOrg.getString("number");
        saveRuleParams.put("createOrgNumber", createOrgNumber);
        saveRuleParams.put("createOrgId", createOrgId);
        // 是否启用
        String status = dataEntity.getString("status");
        boolean isAudit = "C".equals(status);
        String enable = dataEntity.getString("enable");
        boolean isEnable = "1".equals(enable);
        // True only when the rule is both audited and enabled: status "C" with enable "1" gives
        // true, while status "A" with enable "1" gives false.
        saveRuleParams.put("isRuleEnable", isAudit && isEnable);
        // 描述,取事件名称
        saveRuleParams.put("description", dataEntity.getString("subevent.name"));
        // 保存到规则引擎
        Map<String, Object> saveResult = coopRuleApplicationService.saveCoopRuleToRuleEngine(saveRuleParams);
        // A null or empty result counts as a failure, and logErrorMsg throws, so the lines below
        // run only with a non-empty result.
        if (CollectionUtils.isEmpty(saveResult)) {
            logErrorMsg(dataEntities, "");
        }
        Integer resultCode = (Integer) saveResult.get("resultCode");
        // Only resultCode 500 is treated as a failure; the service's errorMsg is passed on for
        // logging, and any other code counts as success.
        if (resultCode == 500) {
            String errorMsg = String.valueOf(saveResult.get("errorMsg"));
            logErrorMsg(dataEntities, errorMsg);
        }
    }

    /**
     * 记录日志
     *
     * @param dataEntities : 保存数据集合
     * @param errorMsg     : 错误信息
     */
    private void logErrorMsg(DynamicObject[] dataEntities, String errorMsg) {
        // Every entity number in the batch is logged, not just the one that failed.
        String[] configNumbers = Arrays.stream(dataEntities).map(p -> p.getString("number")).toArray(String[]::new);
        LOG.error("TalentFileCoopRuleSaveOp.beginOperationTransaction():fail to save coop rule to the Rule Engine. configNumbers:{0}, errorMsg:{1}"
                , configNumbers, errorMsg);
        String showMsg = ResManager.loadKDString("操作失败，请稍后再试或联系管理员。", "PortraitConfigSaveSubmitOp_0", "tdc-tlmg-opplugin");
        // Throwing inside beginOperationTransaction ends the save and shows the user a localized
        // generic message rather than the engine's error text.
        throw new KDBizException(showMsg);
    }
}
