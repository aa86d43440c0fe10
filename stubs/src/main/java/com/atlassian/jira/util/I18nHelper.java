/*
 * Stand-in for the host (Jira): Jira's texts, from the stand-in's jira-i18n.properties; a key
 * without a text is its own text.
 */
package com.atlassian.jira.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class I18nHelper {

    private final Properties texts = new Properties();

    public I18nHelper() {
        try (InputStream in = I18nHelper.class.getResourceAsStream("/jira-i18n.properties")) {
            texts.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getText(String key) {
        return texts.getProperty(key, key);
    }

    /**
     * Gives the texts of a user; a type only here.
     */
    public static class BeanFactory {
    }
}
