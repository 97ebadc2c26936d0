/*
 * Disables portrait configs by pushing the change to the rule engine as the operation's
 * transaction begins. An empty result or a 500 result code cancels the operation, logs the config
 * numbers with any returned message and throws a localized business exception, so the disable does
 * not go through. Any other code lets it continue.
 */
package kd.tdc.tlmg.opplugin.web.portraitconfig;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;

/**
 * 停用人才画像配置触发的操作
 */
public class PortraitConfigDisableRuleOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PortraitConfigDisableRuleOp.class);
    private static final PortraitConfigApplicationService configApplicationService = ServiceFactory.getService(PortraitConfigApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Ensures the scene, condition tag and rule number are loaded for
        // disablePortraitConfigRule.
        fieldKeys.addAll(Lists.newArrayList("bizscene", "ruleconditions_tag", "rulenumber"));
        args.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();

        // 调用规则引擎接口，更新人才画像规则。
        Map<String, Object> result = configApplicationService.disablePortraitConfigRule(dataEntities);

        // 处理返回dto
        if (CollectionUtils.isEmpty(result)) {
            // showErrorNotification throws, so the code below never reads an empty result.
            args.setCancelOperation(true);
            this.logErrorMsg(dataEntities, "");
            this.showErrorNotification();
        }

        // A 500 code marks a rule-engine failure; the text in errorMsg goes only to the log, not
        // to the user.
        Integer resultCode = (Integer) result.get("resultCode");
        if (resultCode == 500) {
            args.setCancelOperation(true);
            String errorMsg = (String) result.get("errorMsg");
            this.logErrorMsg(dataEntities, errorMsg);
            this.showErrorNotification();
        }

    }

    /**
     * Logs one line with the numbers of every config in the batch; an empty errorMsg selects the
     * format without an error-message part.
     */
    private void logErrorMsg(DynamicObject[] dataEntities, String errorMsg) {
        String[] configNumbers = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getString("number")).toArray(String[]::new);
        if (HRStringUtils.isEmpty(errorMsg)) {
            String errStr = MessageFormat.format("PortraitConfigDisableRuleOp.beginOperationTransaction(): fail to save portrait config rule in the Rule Engine. the entity numbers are {0}", Arrays.toString(configNumbers));
            LOG.error(errStr);
        } else {
            String errStr = MessageFormat.format("PortraitConfigDisableRuleOp.beginOperationTransaction(): fail to save portrait config rule in the Rule Engine, the entity numbers are {0}, the error msg is {1}", Arrays.toString(configNumbers), errorMsg);
            LOG.error(errStr);
        }
    }

    /**
     * Always throws; the user sees a generic localized message while the details stay in the log.
     */
    private void showErrorNotification() {
        String showMsg = ResManager.loadKDString("操作失败，请稍后再试或联系管理员。", "PortraitConfigDisableRuleOp_0", "tdc-tlmg-opplugin");
        throw new KDBizException(showMsg);
    }
}
