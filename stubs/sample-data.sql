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
