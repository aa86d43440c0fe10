/*
 * Stand-in for the host (Jira): the base of web actions, on webwork's ActionSupport; the command
 * of a request (ACTION!command.jspa) picks the action's doCommand method.
 */
package com.atlassian.jira.web.action;

import webwork.action.ActionSupport;
import webwork.action.CommandDriven;

public class JiraWebActionSupport extends ActionSupport implements CommandDriven {

    @Override
    public String doDefault() {
        return INPUT;
    }
}
