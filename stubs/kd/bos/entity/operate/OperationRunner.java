// Plain stand-in for the platform's operation pipeline: runs one operation plug-in on rows, as the platform would.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class OperationRunner {

    /**
     * Gives back the messages of the operation; none means success.
     */
    public static List<String> run(String entityNumber, String operationKey, HRDataBaseOp plugin, OperateOption option, DynamicObject... rows) {
        List<String> messages = new ArrayList<>();
        plugin.setOption(option);
        plugin.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
        plugin.onAddValidators(validatorsArgs);
        // A row with a fatal error is dropped; its messages are kept.
        List<DynamicObject> validRows = new ArrayList<>(Arrays.asList(rows));
        for (HRDataBaseValidator validator : validatorsArgs.getValidators()) {
            validator.setDataEntities(validRows.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
            validator.validate();
            validator.getFatalErrors().forEach((dataEntity, errors) -> {
                validRows.remove(dataEntity.getDataEntity());
                messages.addAll(errors);
            });
        }
        if (validRows.isEmpty()) {
            return messages;
        }
        DynamicObject[] dataEntities = validRows.toArray(new DynamicObject[0]);
        if ("enable".equals(operationKey) || "disable".equals(operationKey)) {
            Arrays.stream(dataEntities).forEach(row -> row.set("enable", "enable".equals(operationKey) ? "1" : "0"));
        }
        BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(dataEntities);
        try {
            plugin.beginOperationTransaction(beginArgs);
        } catch (KDBizException e) {
            messages.add(e.getMessage());
            return messages;
        }
        if (beginArgs.isCancelOperation()) {
            return messages;
        }
        if ("delete".equals(operationKey)) {
            Object[] ids = Arrays.stream(dataEntities).map(row -> row.get("id")).toArray();
            EntityStore.delete(entityNumber, new QFilter[]{new QFilter("id", QCP.in, ids)});
        } else {
            EntityStore.save(entityNumber, dataEntities);
        }
        plugin.afterExecuteOperationTransaction(new AfterOperationArgs(dataEntities));
        return messages;
    }
}
