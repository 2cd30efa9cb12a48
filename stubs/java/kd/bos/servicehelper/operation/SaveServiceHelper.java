// Stand-in for the host platform: saves objects through the object layer (EntityStore): insert or
// update, new ids from the database, entries with their header, localized fields into <table>_l.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.EntityStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
    }

    /**
     * The objects carry their own type; the given one is the same.
     */
    public static void save(DynamicObjectType type, DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
    }
}
