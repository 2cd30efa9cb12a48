// Stand-in for the host platform: deletes the matching objects of an entity with their entry rows
// and localized texts, through the object layer (EntityStore).
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static void delete(String entityName, QFilter[] filters) {
        EntityStore.delete(entityName, filters);
    }
}
