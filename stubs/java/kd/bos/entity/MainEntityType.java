// Stand-in for the host platform: the type of an entity: a mapped one (entities/*.json) or a
// business form found in the host's form metadata (t_meta_formdesign).
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String dbRouteKey;

    MainEntityType(String name, String alias, Map<String, String> fields, boolean entry, boolean textId,
            String dbRouteKey) {
        super(name, alias, fields, entry, textId);
        this.dbRouteKey = dbRouteKey;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }
}
