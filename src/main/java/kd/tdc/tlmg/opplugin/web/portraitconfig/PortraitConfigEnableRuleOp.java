/*
 * Enables portrait configs. It registers the overlap validator, then, as the transaction begins,
 * sends the configs that are enabled and in status C to the rule engine; if none qualify, the rule
 * engine is not called. An empty result or a 500 result code logs the config numbers and throws a
 * localized business exception, which stops the operation, while other codes let it proceed.
 */
package kd.tdc.tlmg.opplugin.web.portraitconfig;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;
import kd.tdc.tlmg.opplugin.validator.portraitconfig.PortraitConfigEnableRuleValidator;

/**
 * 启用人才画像配置规则引擎触发的操作
 */
public class PortraitConfigEnableRuleOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PortraitConfigEnableRuleOp.class);
    private static final PortraitConfigApplicationService configApplicationService = ServiceFactory.getService(PortraitConfigApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Loads status and enable for the filter, number for log messages, and the scene, tag and
        // rule-number fields for the rule-engine call.
        fieldKeys.addAll(Lists.newArrayList("status", "enable", "number", "bizscene", "ruleconditions_tag", "ruleresults_tag", "rulenumber"));
        args.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // PortraitConfigEnableRuleValidator rejects rows whose applicable objects overlap other
        // configs of the same scene.
        args.addValidator(new PortraitConfigEnableRuleValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();

        // 1、筛选已启用且状态为C的规则
        DynamicObject[] entities = Arrays.stream(dataEntities).filter(entity -> entity.get("enable").equals("1") && entity.get("status").equals("C")).toArray(DynamicObject[]::new);
        if (HRArrayUtils.isEmpty(entities)) return;

        // 2、调用规则引擎接口，更新人才画像规则。
        this.syncRuleEngineToEnableEntities(entities);
    }

    private void syncRuleEngineToEnableEntities(DynamicObject[] entities) {
        // Unlike the disable and delete operations, this path does not call setCancelOperation;
        // the thrown exception alone stops the operation.
        Map<String, Object> result = configApplicationService.enablePortraitConfigRule(entities);

        if (CollectionUtils.isEmpty(result)) {
            // An empty message makes logErrorMsg use its shorter format, and the throw keeps the
            // empty result from being read below.
            this.logErrorMsg(entities, "");
            this.showErrorNotification();
        }

        Integer resultCode = (Integer) result.get("resultCode");
        // Any code other than 500 is treated as success.
        if (resultCode == 500) {
            String errorMsg = (String) result.get("errorMsg");
            this.logErrorMsg(entities, errorMsg);
            this.showErrorNotification();
        }
    }

    /**
     * Logs one line covering every config in the batch.
     */
    private void logErrorMsg(DynamicObject[] dataEntities, String errorMsg) {
        String[] configNumbers = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getString("number")).toArray(String[]::new);
        if (HRStringUtils.isEmpty(errorMsg)) {
            String errStr = MessageFormat.format("PortraitConfigEnableRuleOp.beginOperationTransaction(): fail to save portrait config rule in the Rule Engine. the entity numbers are {0}", Arrays.toString(configNumbers));
            LOG.error(errStr);
        } else {
            String errStr = MessageFormat.format("PortraitConfigEnableRuleOp.beginOperationTransaction(): fail to save portrait config rule in the Rule Engine, the entity numbers are {0}, the error msg is {1}", Arrays.toString(configNumbers), errorMsg);
            LOG.error(errStr);
        }
    }

    private void showErrorNotification() {
        String showMsg = ResManager.loadKDString("操作失败，请稍后再试或联系管理员。", "PortraitConfigEnableRuleOp_0", "tdc-tlmg-opplugin");
        throw new KDBizException(showMsg);
    }
}
