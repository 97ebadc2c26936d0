/*
 * Before configs are enabled, checks that each config not yet enabled does not overlap in
 * applicable objects with other configs of the same business scene. It loads the enabled configs
 * of all selected scenes in one query and groups both those and the selected rows by scene number.
 * For each row it builds a comparison set from both groups and passes it to the application
 * service, turning each overlap that comes back into a fatal error on that row.
 */
package kd.tdc.tlmg.opplugin.validator.portraitconfig;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;

/**
 * 启用规则引擎（适用场景和适用规则不能重复）
 */
public class PortraitConfigEnableRuleValidator extends HRDataBaseValidator {
    /**
     * Shared by all validator instances; it runs both the query for enabled configs and the
     * overlap test.
     */
    private static final PortraitConfigApplicationService configApplicationService = ServiceFactory.getService(PortraitConfigApplicationService.class);

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // 查询选中规则场景引用的所有规则引擎
        List<String> bizSceneNumbers = Arrays.stream(dataEntities)
                .map(dataEntity -> HRDyObjectPropUtil.getString(dataEntity.getDataEntity().getDynamicObject("bizscene"), "number"))
                .collect(Collectors.toList());
        DynamicObjectCollection configCollection = configApplicationService.queryEnablePortraitConfig(bizSceneNumbers);
        // Collectors.groupingBy rejects null keys, so each queried config must carry a scene
        // number; a scene with no enabled config simply has no entry.
        Map<String, List<DynamicObject>> queryConfigMap = configCollection.stream().collect(Collectors.groupingBy(config -> config.getString("bizscene.number")));

        // 按照规则场景分组选中规则
        Map<String, List<DynamicObject>> selectConfigMap = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.groupingBy(config -> HRDyObjectPropUtil.getString(config.getDynamicObject("bizscene"), "number")));

        // 遍历校验
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject configEntity = dataEntity.getDataEntity();
            String enable = configEntity.getString("enable");
            // Rows already enabled are not checked, so they never get an overlap error here.
            if ("1".equals(enable)) continue;
            String bizSceneNumber = HRDyObjectPropUtil.getString(configEntity.getDynamicObject("bizscene"), "number");

            // 校验集合中添加已经启用的规则，以及本次选中的规则（去除本次选中规则中已启用的以及自身）
            DynamicObjectCollection validateCollection = new DynamicObjectCollection();
            List<DynamicObject> selectConfigs = selectConfigMap.get(bizSceneNumber);
            if (!CollectionUtils.isEmpty(selectConfigs)) {
                validateCollection.addAll(selectConfigs);
            }
            validateCollection.remove(configEntity);
            // Enabled selected rows are dropped, so the selection adds only peers that are being
            // newly enabled; the scene's enabled configs come from the query result added next.
            validateCollection.removeIf(config -> config.getString("enable").equals("1"));

            // Example: in scene S the selected rows are A and B (disabled) and C (enabled), and
            // the query returns enabled D; for A the set is {B} after A and C are removed, then D
            // is added, giving {B, D}.
            List<DynamicObject> queryConfigs = queryConfigMap.get(bizSceneNumber);
            if (!CollectionUtils.isEmpty(queryConfigs)) {
                validateCollection.addAll(queryConfigs);
            }

            // 当前规则与校验集合中的规则的适用对象是否会重复。
            List<DynamicObject> repeatConfigCollection = configApplicationService.validateRepeatRuleConditionConfig(configEntity, validateCollection);

            this.recordValidateResult(dataEntity, repeatConfigCollection);
        }

    }

    /**
     * Adds one fatal error per overlapping config, naming its number and name; an empty list
     * leaves the row valid.
     */
    private void recordValidateResult(ExtendedDataEntity dataEntity, List<DynamicObject> repeatConfigCollection) {
        for (DynamicObject configObj : repeatConfigCollection) {
            String errorMsg = MessageFormat.format(ResManager.loadKDString("当前配置中的适用对象与【{0}】-【{1}】中的适用对象重复。", "PortraitConfigEnableValidator_0", "tdc-tlmg-opplugin"),
                    configObj.getString("number"), configObj.getString("name"));
            this.addFatalErrorMessage(dataEntity, errorMsg);
        }
    }
}
