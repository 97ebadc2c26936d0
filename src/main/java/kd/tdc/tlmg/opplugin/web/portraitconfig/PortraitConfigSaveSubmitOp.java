/*
 * Pushes each saved portrait configuration to the rule engine inside the operation's transaction,
 * but only when the caller set the operate option isformoperate to "1". onPreparePropertys loads
 * the fields that syncSaveToRuleEngine reads, and beginOperationTransaction walks the batch in
 * order, turning each entity into a parameter map for the application service. An empty result or
 * a resultCode of 500 logs the numbers of the whole batch and throws a KDBizException, which stops
 * the loop and fails the operation.
 */
package kd.tdc.tlmg.opplugin.web.portraitconfig;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;

public class PortraitConfigSaveSubmitOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PortraitConfigSaveSubmitOp.class);
    /**
     * Application service that builds policy names and numbers and performs the rule-engine save,
     * resolved once when the class loads.
     */
    private static final PortraitConfigApplicationService configApplicationService = ServiceFactory
            .getService(PortraitConfigApplicationService.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // These fields must be loaded with the entities so that syncSaveToRuleEngine can read the
        // status, the enable flag, the rule tags, the rule number and the scene.
        fieldKeys.addAll(Lists.newArrayList("status", "enable", "number", "bizscene",
                "ruleconditions_tag", "ruleresults_tag", "rulenumber"));
        args.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        OperateOption option = this.getOption();
        // Defaults to "0", so a call that does not set the option skips the rule-engine sync
        // entirely.
        String isFormOperate = option.getVariableValue("isformoperate", "0");
        if(HRStringUtils.equals(isFormOperate, "1")){
            // 保存规则到规则引擎，走到这，则为点击保存操作，需要持久化到规则引擎
            for (int i = 0; i < dataEntities.length; i++) {
                // Entities are synced in array order, and a throw on one leaves the later ones
                // unsent.
                syncSaveToRuleEngine(dataEntities, i);
            }
        }
    }

    /**
     * 保存规则到规则引擎，走到这，则为点击保存操作，需要持久化到规则引擎
     */
    private void syncSaveToRuleEngine(DynamicObject[] dataEntities, int index) {
        // Each call builds the request from one entity of the batch; a failure stops the whole batch.
        DynamicObject dataEntity = dataEntities[index];
        String ruleNumber = dataEntity.getString("rulenumber");
        String configNumber = dataEntity.getString("number");
        String ruleConditionValue = dataEntity.getString("ruleconditions_tag");
        String ruleResultValue = dataEntity.getString("ruleresults_tag");
        // The scene reference supplies both the policy name and the policy number, and the number
        // is built from the scene number alone.
        DynamicObject bizSceneObj = dataEntity.getDynamicObject("bizscene");
        String bizSceneName = HRDyObjectPropUtil.getName(bizSceneObj);
        String bizSceneNumber = HRDyObjectPropUtil.getString(bizSceneObj, "number");

        Map<String, Object> saveRuleParams = Maps.newHashMap();
        saveRuleParams.put("policyName", configApplicationService.buildPolicyName(bizSceneNumber, bizSceneName));
        saveRuleParams.put("policyNumber", configApplicationService.buildPolicyNumber(bizSceneNumber));
        // The configuration's own number is used as the rule name, while the rule keeps its
        // separate rulenumber.
        saveRuleParams.put("ruleName", configNumber);
        saveRuleParams.put("ruleNumber", ruleNumber);
        saveRuleParams.put("ruleConditionValue", ruleConditionValue);
        saveRuleParams.put("ruleResultValue", ruleResultValue);
        // The id is passed as text, so 1024 becomes "1024".
        saveRuleParams.put("id", String.valueOf(dataEntity.getLong("id")));
        saveRuleParams.put("bizSceneNumber", bizSceneNumber);
        //判断是否启用
        String status = dataEntity.getString("status"); // 审核状态
        boolean isAudit = "C".equals(status);
        String enable = dataEntity.getString("enable"); // 启用状态
        boolean isEnable = "1".equals(enable);
        // The flag is true only for a configuration that is both audited and enabled. Status "C"
        // with enable "1" gives true, while status "A" or enable "0" gives false.
        saveRuleParams.put("isRuleEnable", isAudit && isEnable); // 标志是否需要启用规则
        Map<String, Object> saveResult = configApplicationService.savePortraitConfigRuleToRuleEngine(saveRuleParams);
        // showErrorNotification always throws, so the resultCode read below is reached only with a
        // non-empty result.
        if(CollectionUtils.isEmpty(saveResult)){
            // 返回的结果为空，则为保存异常
            this.logErrorMsg(dataEntities, "");
            this.showErrorNotification();
        }
        Integer resultCode = (Integer) saveResult.get("resultCode");
        // Only code 500 counts as a failure, and any other code lets the loop go on to the next
        // entity.
        if(resultCode == 500){
            // 保存规则到规则引擎异常，打印异常并且给予提示
            String errorMsg = String.valueOf(saveResult.get("errorMsg"));
            this.logErrorMsg(dataEntities, errorMsg);
            this.showErrorNotification();
        }
    }

    /**
     * Logs the numbers of every entity in the batch, since a failure stops the whole batch.
     */
    private void logErrorMsg(DynamicObject[] dataEntities, String errorMsg){

        // Collects the number of each entity in the batch, so the log names every configuration
        // that the failure stops.
        String[] configNumbers = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getString("number")).toArray(String[]::new);
        String errStr = MessageFormat.format("PortraitConfigSaveSubmitOp.beginOperationTransaction(): fail to save portrait config rule to the Rule Engine, the entity numbers are {0}, the error msg is {1}", Arrays.toString(configNumbers), errorMsg);
        LOG.error(errStr);
    }

    /**
     * Always throws, so no code after a call to this method runs, and the exception fails the
     * surrounding operation.
     */
    private void showErrorNotification(){
        // The user message is loaded by resource key, and the coop-rule operations reuse this same
        // key.
        String showMsg = ResManager.loadKDString("操作失败，请稍后再试或联系管理员。", "PortraitConfigSaveSubmitOp_0", "tdc-tlmg-opplugin");
        throw new KDBizException(showMsg);
    }

}
