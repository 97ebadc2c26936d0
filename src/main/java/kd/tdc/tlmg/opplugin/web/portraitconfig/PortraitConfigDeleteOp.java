/*
 * Deletes portrait configs together with their rules in the rule engine, then deletes the rule
 * schemes that are no longer referenced. The rule-engine deletion runs as the transaction begins
 * and aborts the whole operation on a 500 result. After the transaction, the scheme ids of the
 * deleted rows are checked against configs that still use them, and only the unreferenced ids are
 * removed.
 */
package kd.tdc.tlmg.opplugin.web.portraitconfig;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;

public class PortraitConfigDeleteOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PortraitConfigDeleteOp.class);
    private static final PortraitConfigApplicationService configApplicationService = ServiceFactory.getService(PortraitConfigApplicationService.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // strschemeid must be loaded here because afterExecuteOperationTransaction reads it; the
        // other fields are loaded for the rule-engine call.
        fieldKeys.addAll(Lists.newArrayList("bizscene", "rulenumber", "strschemeid"));
        args.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();

        // 调用规则引擎接口，删除人才画像规则。
        Map<String, Object> result = configApplicationService.deletePortraitConfigRule(dataEntities);
        // An empty result, or any code other than 500, lets the delete proceed.
        if (!CollectionUtils.isEmpty(result)) {
            Integer resultCode = (Integer) result.get("resultCode");
            if (resultCode == 500) {
                // Cancelling must come before showErrorNotification, because that call throws and
                // nothing after it runs.
                args.setCancelOperation(true);
                String errorMsg = (String) result.get("errorMsg");
                this.logErrorMsg(dataEntities, errorMsg);
                this.showErrorNotification();
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        /*
         * 删除不再被引用的schemaId
         */
        List<String> schemeIds = Arrays.stream(args.getDataEntities())
                .map(dataEntity -> dataEntity.getString("strschemeid"))
                .collect(Collectors.toList());
        // This runs after the delete has executed, so any config returned still exists and its
        // scheme must be kept.
        DynamicObject[] dys = configApplicationService.queryConfigBySchemeIds("strschemeid",schemeIds);
        if (HRArrayUtils.isNotEmpty(dys)){
            // Example: deleted rows with schemes s1, s1 and s2, plus a remaining config that uses
            // s2, leave [s1, s1] to delete; removeAll drops every occurrence of a kept id.
            schemeIds.removeAll(Arrays.stream(dys).map(item -> item.getString("strschemeid")).distinct().collect(Collectors.toList()));
        }
        configApplicationService.batchDeleteScheme(schemeIds);
    }

    private void logErrorMsg(DynamicObject[] dataEntities, String errorMsg) {
        String[] configNumbers = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getString("number")).toArray(String[]::new);
        String errStr = MessageFormat.format("PortraitConfigDeleteOp.beginOperationTransaction(): fail to delete portrait config rule in the Rule Engine, the entity numbers are {0}, the error msg is {1}", Arrays.toString(configNumbers), errorMsg);
        LOG.error(errStr);
    }

    /**
     * Always throws; this is how callers stop the operation and show the message to the user.
     */
    private void showErrorNotification() {
        String showMsg = ResManager.loadKDString("操作失败，请稍后再试或联系管理员。", "PortraitConfigDeleteOp_0", "tdc-tlmg-opplugin");
        throw new KDBizException(showMsg);
    }
}
