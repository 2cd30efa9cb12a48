// Stand-in for the host platform: the type of a query list form (model type QueryListModel), which
// shows the entity given in its form metadata (fentityid).
package kd.bos.entity;

import java.util.Collections;

public class QueryEntityType extends MainEntityType {

    private final String entityName;

    QueryEntityType(String name, String entityName) {
        super(name, null, Collections.emptyMap(), false, true, null);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
