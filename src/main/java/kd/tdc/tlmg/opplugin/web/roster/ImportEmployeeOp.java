/*
 * Tags imported employee rows with the batch id passed in the operate option batchId. When a flag
 * for that batch is present in the app cache, it first deletes the rows already stored under that
 * id. A save validator is registered for the operation. The flag is removed right after the
 * delete, so later saves in the same batch add rows instead of replacing them. Without a batch id,
 * the entities are saved unchanged.
 */
package kd.tdc.tlmg.opplugin.web.roster;

import java.text.MessageFormat;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRAppCacheImpl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.TalentManageApplicationService;
import kd.tdc.tlmg.opplugin.validator.roster.ImportEmployeeSaveValidator;

public class ImportEmployeeOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(ImportEmployeeOp.class);

    private static final TalentManageApplicationService talentManageApplicationService = ServiceFactory.getService(TalentManageApplicationService.class);

    /**
     * Cache holding the per-batch flag that beginOperationTransaction reads and removes.
     */
    private static final HRAppCacheImpl IHR_APPCACHE = HRAppCache.get("tlmg");

    /**
     * personimport页面导入界面，批量新增人员，清空缓存的key
     */
    public static final String CACHE_PERSONIMPT_FIRSTFLAG_KEY = "cache_tlmg_personimpt_firstflag_key_{0}";
    /**
     * Name of the operate-option variable that carries the batch id.
     */
    public static final String BATCH_ID = "batchId";

    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {
        super.onAddValidators(addValidatorsEventArgs);
        // Runs ImportEmployeeSaveValidator on the entities as part of this operation.
        addValidatorsEventArgs.addValidator(new ImportEmployeeSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        OperateOption option = this.getOption();
        String batchId = option.getVariableValue(BATCH_ID, null);
        String logStr = MessageFormat.format("========ImportEmployeeOp==beginOperationTransaction ======batchId:{0}",batchId);
        LOG.info(logStr);
        if (HRStringUtils.isEmpty(batchId)) {
            return;
        }
        // 删除该批次的已有数据
        String key = MessageFormat.format(CACHE_PERSONIMPT_FIRSTFLAG_KEY, batchId);
        String keyValue = IHR_APPCACHE.get(key, String.class);
        if (HRStringUtils.isNotEmpty(keyValue)) {
            // Deletes every stored row whose batchid matches, then drops the flag so that the
            // delete runs once each time the flag is set.
            talentManageApplicationService.deleteImportEmployeeByFilter(new QFilter[]{new QFilter("batchid", "=", batchId)});
            IHR_APPCACHE.remove(key);
        }
        // 赋值批次号
        for (DynamicObject dataEntity : dataEntities) {
            // Every incoming entity gets the id, so a later clear of this batch also covers the
            // rows saved now.
            dataEntity.set("batchid", batchId);
        }
    }

}
