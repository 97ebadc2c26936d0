// Plain stand-in for the platform's HRDyObjectPropUtil: null-safe reads of a row's properties.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDyObjectPropUtil {

    public static String getString(DynamicObject dynamicObject, String name) {
        return dynamicObject == null ? null : dynamicObject.getString(name);
    }

    public static String getName(DynamicObject dynamicObject) {
        return getString(dynamicObject, "name");
    }
}
