/*
 * Stand-in for the host (Jira): attachments, enabled while the application property
 * jira.option.allowattachments is on. The attachments themselves are the stand-in database's
 * fileattachment rows.
 */
package com.atlassian.jira.issue;

import com.atlassian.jira.config.properties.ApplicationProperties;

public class AttachmentManager {

    public boolean attachmentsEnabled() {
        return new ApplicationProperties().getOption("jira.option.allowattachments");
    }
}
