/*
 * Stand-in for the host (Jira): the custom fields of the stand-in database's customfield table and
 * the custom field types and searchers they use: Jira's own types, and the plug-in's modules that
 * the host registers when it loads the descriptor.
 */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.ofbiz.StandInDatabase;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Jira, createCustomField ignores its contexts and issueTypes arguments and always puts the
 * field in the global context, and getCustomFieldObjects(Issue) gives every field rather than only
 * those whose context covers the issue's project and type.
 */
public class CustomFieldManager {

    private static final String SYSTEM_TYPES = "com.atlassian.jira.plugin.system.customfieldtypes:";

    private final Map<String, CustomFieldType> types = new HashMap<String, CustomFieldType>();
    private final Map<String, CustomFieldSearcherModuleDescriptor> searchers = new HashMap<String, CustomFieldSearcherModuleDescriptor>();
    private final Map<String, CustomFieldSearcher> fieldSearchers = new HashMap<String, CustomFieldSearcher>();

    /**
     * Only these five of Jira's system field types are known; any other system type key gives null
     * from getCustomFieldType, where Jira returns that type.
     */
    public CustomFieldManager() {
        types.put(SYSTEM_TYPES + "version", new VersionCFType());
        types.put(SYSTEM_TYPES + "userpicker", new UserCFType());
        types.put(SYSTEM_TYPES + "datepicker", new DateCFType());
        types.put(SYSTEM_TYPES + "float", new NumberCFType());
        types.put(SYSTEM_TYPES + "textfield", new GenericTextCFType());
    }

    public void addCustomFieldType(String key, CustomFieldType type) {
        types.put(key, type);
    }

    public void addCustomFieldSearcher(CustomFieldSearcherModuleDescriptor descriptor) {
        searchers.put(descriptor.getCompleteKey(), descriptor);
    }

    public CustomFieldType getCustomFieldType(String key) {
        return types.get(key);
    }

    public CustomFieldSearcher getCustomFieldSearcher(String key) {
        return searchers.containsKey(key) ? searchers.get(key).getModule() : null;
    }

    /**
     * The searcher of a field, created and initialised for it on first use.
     */
    public synchronized CustomFieldSearcher getCustomFieldSearcher(CustomField field, String key) {
        if (!fieldSearchers.containsKey(field.getId()) && searchers.containsKey(key)) {
            CustomFieldSearcher searcher = searchers.get(key).getModule();
            searcher.init(field);
            fieldSearchers.put(field.getId(), searcher);
        }
        return fieldSearchers.get(field.getId());
    }

    /**
     * Creates a field in the global context, for every issue type.
     */
    public CustomField createCustomField(String name, String description, CustomFieldType type, CustomFieldSearcher searcher,
                                         List contexts, List issueTypes) {
        String typeKey = null;
        for (Map.Entry<String, CustomFieldType> entry : types.entrySet()) {
            if (entry.getValue() == type) {
                typeKey = entry.getKey();
            }
        }
        long id = StandInDatabase.<Long>column("SELECT COALESCE(MAX(id), 10099) + 1 FROM customfield").get(0);
        StandInDatabase.update("INSERT INTO customfield (id, customfieldtypekey, customfieldsearcherkey, cfname, description) VALUES (?, ?, ?, ?, ?)",
                id, typeKey, searcher == null ? null : searcher.getDescriptor().getCompleteKey(), name, description);
        return fields("SELECT * FROM customfield WHERE id = ?", id).get(0);
    }

    public CustomField getCustomFieldObjectByName(String name) {
        List<CustomField> fields = fields("SELECT * FROM customfield WHERE cfname = ? ORDER BY id", name);
        return fields.isEmpty() ? null : fields.get(0);
    }

    public List<CustomField> getCustomFieldObjects() {
        return fields("SELECT * FROM customfield ORDER BY id");
    }

    public List<CustomField> getCustomFieldObjects(Issue issue) {
        return getCustomFieldObjects();
    }

    private static List<CustomField> fields(String sql, Object... params) {
        List<CustomField> fields = new ArrayList<CustomField>();
        for (Map<String, Object> row : StandInDatabase.rows(sql, params)) {
            fields.add(new CustomField(row));
        }
        return fields;
    }
}
