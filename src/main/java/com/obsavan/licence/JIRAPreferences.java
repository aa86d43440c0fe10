package com.obsavan.licence;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.config.properties.PropertiesManager;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.prefs.AbstractPreferences;
import java.util.prefs.Preferences;

/**
 * Preferences stored as text in the JIRA application property set. Keys are prefixed with
 * KEY_PREFIX and the node path.
 */
public class JIRAPreferences extends AbstractPreferences {

    private static final String KEY_PREFIX = "java.util.prefs.jqlt:";
    private PropertiesManager propertiesManager;

    /**
     * This is the root node, with no parent and an empty name.
     */
    protected JIRAPreferences() {
        super(null, "");
    }

    protected JIRAPreferences(AbstractPreferences parent, String name) {
        super(parent, name);
    }

    /**
     * Retrieves the preferences node corresponding to the given class's package.
     *
     * @return the <code>Preferences</code> object associated with the given class's package
     */
    public Preferences nodeForPackage(Class callersClass) {
        // com.obsavan.licence.Foo maps to "/com/obsavan/licence"; a class with no package maps to
        // "/<unnamed>".
        final StringBuffer path = new StringBuffer("/");
        final String className = callersClass.getName();
        final int lastDot = className.lastIndexOf('.');

        if (lastDot == -1)
            path.append("<unnamed>");
        else
            path.append(className.substring(0, lastDot).replaceAll("\\.", "/"));

        return node(path.toString());
    }

    protected AbstractPreferences childSpi(String name) {
        return new JIRAPreferences(this, name);
    }

    protected String[] childrenNamesSpi() {
        return null;
    }

    /**
     * This is a no-op for the Atlassian PropertySet system.
     */
    protected void flushSpi() {
        //NO-OP
    }

    protected String getSpi(String key) {
        return getPropertySet().getText(buildKey(key));
    }

    protected String[] keysSpi() {
        return null;
    }

    protected void putSpi(String key, String value) {
        getPropertySet().setText(buildKey(key), value);
    }

    /**
     * This is a no-op for the Atlassian PropertySet system.
     */
    protected void removeNodeSpi() {
        //NO-OP
    }

    protected void removeSpi(String key) {
        // A key is removed by storing null text under it.
        getPropertySet().setText(buildKey(key), null);
    }
    
    /**
     * This is a no-op for the Atlassian PropertySet system.
     */
    protected void syncSpi() {
        //NO-OP
    }

    private String buildKey(String key) {
        // Key "k" on node "/com/obsavan" becomes "java.util.prefs.jqlt:/com/obsavan//k".
        return KEY_PREFIX + absolutePath() + "//" + key;
    }

    private PropertySet getPropertySet() {
        // The PropertiesManager is looked up on first use and kept for this instance.
        if (propertiesManager == null) propertiesManager = (PropertiesManager) ComponentManager.getComponent(PropertiesManager.class);
        return propertiesManager.getPropertySet();
    }
}
