// Stand-in for the host platform: the type of a DynamicObject. A mapped entity type (see
// EntityMetadataCache) has a table and fields (name -> "text", "int", "long", "decimal", "bool",
// "date", "locale", "ref <entity>" or "entry <entity>"); the type of query rows has neither.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {

    private final String name;

    private final String alias;

    /** Field name in lower case -> field type. */
    private final Map<String, String> fields = new LinkedHashMap<>();

    /** Field name in lower case -> type of the referenced or entry entity. */
    private final Map<String, DynamicObjectType> targets = new HashMap<>();

    private final boolean entry;

    private final boolean textId;

    public DynamicObjectType(String name) {
        this(name, null, Collections.emptyMap(), false, false);
    }

    protected DynamicObjectType(String name, String alias, Map<String, String> fields, boolean entry, boolean textId) {
        this.name = name;
        this.alias = alias;
        fields.forEach((field, type) -> this.fields.put(field.toLowerCase(), type.trim()));
        this.entry = entry;
        this.textId = textId;
    }

    public String getName() {
        return name;
    }

    /** The table. */
    public String getAlias() {
        return alias;
    }

    public Map<String, String> getFields() {
        return Collections.unmodifiableMap(fields);
    }

    /** The type of a field, or null when the type has no such field. */
    public String getFieldType(String field) {
        return fields.get(field.toLowerCase());
    }

    /** The type of the entity a ref or entry field points at, or null. */
    public DynamicObjectType getTarget(String field) {
        return targets.get(field.toLowerCase());
    }

    /** Finds the targets of the ref and entry fields among the given types (keyed by lower-case number). */
    public void link(Map<String, ? extends DynamicObjectType> types) {
        fields.forEach((field, type) -> {
            int space = type.indexOf(' ');
            if (space > 0) {
                targets.put(field, types.get(type.substring(space + 1).trim().toLowerCase()));
            }
        });
    }

    /** True for an entry entity: rows keyed by fentryid, fid pointing at the header. */
    public boolean isEntry() {
        return entry;
    }

    public boolean isTextId() {
        return textId;
    }
}
