-- Sample data for the stand-in's database (the README's example): users, groups, projects, roles,
-- permissions, login times, project history, time zones and application properties.

INSERT INTO cwd_user (id, user_name, active) VALUES (1, 'admin', 1), (2, 'fred', 1), (3, 'mary', 1), (4, 'olduser', 0);
INSERT INTO cwd_group (group_name) VALUES ('jira-administrators'), ('jira-developers'), ('jira-users');
INSERT INTO cwd_membership (parent_name, child_name) VALUES
    ('jira-administrators', 'admin'), ('jira-users', 'admin'), ('jira-users', 'fred'), ('jira-users', 'mary'),
    ('jira-developers', 'fred');
INSERT INTO cwd_user_attributes (user_id, attribute_name, attribute_value) VALUES
    (1, 'login.previousLoginMillis', '1765843200000'), (2, 'login.previousLoginMillis', '1765929600000');

INSERT INTO project (id, pname, pkey, lead) VALUES (10000, 'Alpha', 'ABC', 'admin'), (10001, 'Beta', 'BETA', 'fred');
INSERT INTO projectrole (id, name) VALUES (10000, 'Users'), (10001, 'Developers'), (10002, 'Administrators');
INSERT INTO projectroleactor (pid, projectroleid, roletype, roletypeparameter) VALUES
    (10000, 10000, 'atlassian-group-role-actor', 'jira-users'), (10000, 10001, 'atlassian-user-role-actor', 'fred'),
    (10000, 10002, 'atlassian-user-role-actor', 'admin'), (10001, 10001, 'atlassian-user-role-actor', 'mary');
INSERT INTO projectpermission (project, permission, perm_type, perm_parameter) VALUES
    (10000, 10, 'group', 'jira-users'), (10001, 10, 'group', 'jira-developers');
INSERT INTO userhistoryitem (entitytype, entityid, username, lastviewed) VALUES
    ('Project', '10001', 'fred', 1765929600000), ('Project', '10000', 'fred', 1765933200000);

INSERT INTO external_entities (id, name, entitytype) VALUES (1, 'fred', 'User'), (2, 'mary', 'User');
INSERT INTO propertyentry (id, entity_name, entity_id, property_key, propertytype) VALUES
    (1, 'ExternalEntity', 1, 'jira.user.timezone', 5), (2, 'ExternalEntity', 2, 'jira.user.timezone', 5),
    (100, 'jira.properties', 1, 'jira.default.timezone', 5), (101, 'jira.properties', 1, 'jira.option.allowsubtasks', 1);
INSERT INTO propertystring (id, propertyvalue) VALUES (1, 'Europe/Paris'), (2, 'Asia/Tokyo'), (100, 'Europe/London');
INSERT INTO propertynumber (id, propertyvalue) VALUES (101, 1);

INSERT INTO projectversion (id, project, vname, sequence, released, archived, releasedate) VALUES
    (10100, 10000, '1.0', 1, 'true', NULL, TIMESTAMP '2026-01-15 00:00:00'),
    (10101, 10000, '1.1', 2, 'true', NULL, TIMESTAMP '2026-06-30 00:00:00'),
    (10102, 10000, '2.0', 3, NULL, NULL, TIMESTAMP '2027-03-31 00:00:00'),
    (10103, 10000, '3.0', 4, NULL, NULL, NULL),
    (10200, 10001, '1.0', 1, NULL, NULL, TIMESTAMP '2027-02-01 00:00:00');
INSERT INTO component (id, project, cname) VALUES
    (10300, 10000, 'Backend'), (10301, 10000, 'Frontend'), (10302, 10001, 'Backup');

INSERT INTO propertyentry (id, entity_name, entity_id, property_key, propertytype) VALUES
    (102, 'jira.properties', 1, 'jira.option.issuelinking', 1);
INSERT INTO propertynumber (id, propertyvalue) VALUES (102, 1);

INSERT INTO issuetype (id, pname, pstyle) VALUES ('1', 'Bug', NULL), ('3', 'Task', NULL), ('6', 'Epic', NULL),
    ('5', 'Sub-task', 'jira_subtask'), ('7', 'Review', 'jira_subtask');
INSERT INTO issuestatus (id, pname) VALUES ('1', 'Open'), ('3', 'In Progress'), ('6', 'Closed');
INSERT INTO jiraissue (id, issuenum, project, issuetype, issuestatus, summary, assignee, reporter, created, updated, duedate,
        timeoriginalestimate, timespent) VALUES
    (10000, 1, 10000, '1', '1', 'Login fails', 'fred', 'admin', TIMESTAMP '2026-11-02 09:00:00', TIMESTAMP '2026-12-01 10:00:00', NULL, 7200, 3600),
    (10001, 2, 10000, '3', '3', 'Build the login page', 'fred', 'mary', TIMESTAMP '2026-11-03 09:00:00', TIMESTAMP '2026-12-02 10:00:00', TIMESTAMP '2027-01-15 00:00:00', 14400, NULL),
    (10002, 3, 10000, '5', '1', 'Write the form', 'mary', 'fred', TIMESTAMP '2026-11-04 09:00:00', TIMESTAMP '2026-12-03 10:00:00', NULL, NULL, NULL),
    (10003, 4, 10000, '7', '6', 'Review the form', 'admin', 'fred', TIMESTAMP '2026-11-05 09:00:00', TIMESTAMP '2026-12-04 10:00:00', NULL, NULL, NULL),
    (10004, 5, 10000, '6', '1', 'Accounts', 'admin', 'admin', TIMESTAMP '2026-11-06 09:00:00', TIMESTAMP '2026-12-05 10:00:00', NULL, NULL, NULL),
    (10005, 1, 10001, '1', '3', 'Crash on start', 'mary', 'fred', TIMESTAMP '2026-11-07 09:00:00', TIMESTAMP '2026-12-06 10:00:00', NULL, 3600, 3600);
INSERT INTO issuelinktype (id, linkname, inward, outward, pstyle) VALUES
    (10000, 'Blocks', 'is blocked by', 'blocks', NULL), (10001, 'Relates', 'relates to', 'relates to', NULL),
    (10002, 'jira_subtask_link', 'jira_subtask_inward', 'jira_subtask_outward', 'jira_subtask'),
    (10003, 'Epic-Story Link', 'has Epic', 'is Epic of', 'jira_gh_epic_story');
INSERT INTO issuelink (linktype, source, destination) VALUES
    (10000, 10000, 10001), (10000, 10000, 10005), (10001, 10001, 10005),
    (10002, 10001, 10002), (10002, 10001, 10003), (10003, 10004, 10000), (10003, 10004, 10001);
INSERT INTO remotelink (issueid, title, url, relationship) VALUES
    (10000, 'Support case', 'https://support.example.com/case/42', 'mentioned in'),
    (10000, 'Design', 'https://wiki.example.com/login', NULL);
INSERT INTO nodeassociation (source_node_id, source_node_entity, sink_node_id, sink_node_entity, association_type) VALUES
    (10000, 'Issue', 10100, 'Version', 'IssueFixVersion'), (10001, 'Issue', 10100, 'Version', 'IssueFixVersion'),
    (10001, 'Issue', 10102, 'Version', 'IssueFixVersion'), (10000, 'Issue', 10100, 'Version', 'IssueVersion'),
    (10000, 'Issue', 10300, 'Component', 'IssueComponent'), (10001, 'Issue', 10300, 'Component', 'IssueComponent'),
    (10001, 'Issue', 10301, 'Component', 'IssueComponent'), (10005, 'Issue', 10302, 'Component', 'IssueComponent');
-- jqltField, as the plug-in settings page creates it, and a version picker field
INSERT INTO customfield (id, customfieldtypekey, customfieldsearcherkey, cfname, description) VALUES
    (10100, 'com.j-tricks.jql-plugin:jqlt-field', 'com.j-tricks.jql-plugin:jqlt-searcher', 'jqltField',
        'Read Only field for JQL Tricks Plugin - DO NOT DELETE'),
    (10101, 'com.atlassian.jira.plugin.system.customfieldtypes:version', NULL, 'Target Version', NULL);
INSERT INTO customfieldvalue (issue, customfield, stringvalue) VALUES (10001, 10101, '10102');

INSERT INTO searchrequest (id, filtername, username, reqcontent) VALUES
    (10000, 'Open in ABC', 'admin', 'project = ABC AND status = Open ORDER BY key'), (10001, 'My bugs', 'fred', 'type = Bug');
INSERT INTO sharepermissions (entityid, entitytype, sharetype, param1) VALUES (10000, 'SearchRequest', 'global', NULL);

-- Worklogs (time worked in seconds), with time tracking on
INSERT INTO propertyentry (id, entity_name, entity_id, property_key, propertytype) VALUES
    (103, 'jira.properties', 1, 'jira.option.timetracking', 1);
INSERT INTO propertynumber (id, propertyvalue) VALUES (103, 1);
INSERT INTO worklog (issueid, author, created, updated, startdate, timeworked) VALUES
    (10000, 'fred', TIMESTAMP '2026-11-10 17:00:00', TIMESTAMP '2026-11-10 17:00:00', TIMESTAMP '2026-11-10 10:00:00', 1800),
    (10000, 'admin', TIMESTAMP '2026-11-12 12:00:00', TIMESTAMP '2026-11-20 08:00:00', TIMESTAMP '2026-11-12 09:00:00', 1800),
    (10005, 'mary', TIMESTAMP '2026-11-12 15:00:00', TIMESTAMP '2026-11-12 15:00:00', TIMESTAMP '2026-11-12 14:00:00', 3600);

-- Comments, attachments (allowed by jira.option.allowattachments), change history (a move and a
-- type change) and custom fields of the user picker, date picker, number and text types
INSERT INTO propertyentry (id, entity_name, entity_id, property_key, propertytype) VALUES
    (104, 'jira.properties', 1, 'jira.option.allowattachments', 1);
INSERT INTO propertynumber (id, propertyvalue) VALUES (104, 1);
INSERT INTO jiraaction (id, issueid, author, actiontype, updateauthor, created, updated) VALUES
    (10000, 10000, 'fred', 'comment', 'fred', TIMESTAMP '2026-11-02 11:00:00', TIMESTAMP '2026-11-02 11:00:00'),
    (10001, 10001, 'mary', 'comment', 'fred', TIMESTAMP '2026-11-03 11:00:00', TIMESTAMP '2026-12-01 15:00:00'),
    (10002, 10005, 'admin', 'comment', 'admin', TIMESTAMP '2026-12-06 11:00:00', TIMESTAMP '2026-12-06 11:00:00');
INSERT INTO fileattachment (id, issueid, author) VALUES (10000, 10000, 'fred'), (10001, 10000, 'admin'), (10002, 10001, 'mary');
INSERT INTO changegroup (id, issueid) VALUES (10000, 10005), (10001, 10001);
INSERT INTO changeitem (id, groupid, field, oldstring, newstring) VALUES
    (10000, 10000, 'project', 'Alpha', 'Beta'), (10001, 10001, 'issuetype', 'Bug', 'Task');
INSERT INTO customfield (id, customfieldtypekey, customfieldsearcherkey, cfname, description) VALUES
    (10102, 'com.atlassian.jira.plugin.system.customfieldtypes:userpicker', NULL, 'Tester', NULL),
    (10103, 'com.atlassian.jira.plugin.system.customfieldtypes:datepicker', NULL, 'Deadline', NULL),
    (10104, 'com.atlassian.jira.plugin.system.customfieldtypes:float', NULL, 'Story Points', NULL),
    (10105, 'com.atlassian.jira.plugin.system.customfieldtypes:textfield', NULL, 'Notes', NULL);
INSERT INTO customfieldvalue (issue, customfield, stringvalue, numbervalue, datevalue) VALUES
    (10000, 10102, 'fred', NULL, NULL), (10001, 10103, NULL, NULL, TIMESTAMP '2027-01-15 00:00:00'),
    (10000, 10104, NULL, 3, NULL), (10001, 10104, NULL, 5, NULL), (10000, 10105, 'Seen on login', NULL, NULL);
