-- Stand-in for the host (Jira): the tables of the stand-in's database. Tables that the plug-in's
-- own SQL reads keep Jira's names and columns; the others are plain tables in the same style.

CREATE TABLE cwd_user (
    id IDENTITY PRIMARY KEY,
    user_name VARCHAR(255) NOT NULL UNIQUE,
    active INT DEFAULT 1 NOT NULL
);

CREATE TABLE cwd_group (
    id IDENTITY PRIMARY KEY,
    group_name VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE cwd_membership (
    id IDENTITY PRIMARY KEY,
    parent_name VARCHAR(255) NOT NULL,
    child_name VARCHAR(255) NOT NULL
);

CREATE TABLE cwd_user_attributes (
    id IDENTITY PRIMARY KEY,
    user_id BIGINT NOT NULL,
    attribute_name VARCHAR(255) NOT NULL,
    attribute_value VARCHAR(255)
);

CREATE TABLE project (
    id BIGINT PRIMARY KEY,
    pname VARCHAR(255) NOT NULL,
    pkey VARCHAR(255) NOT NULL UNIQUE,
    lead VARCHAR(255)
);

CREATE TABLE projectrole (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE
);

-- roletype atlassian-user-role-actor (roletypeparameter a user name) or atlassian-group-role-actor
-- (a group name)
CREATE TABLE projectroleactor (
    id IDENTITY PRIMARY KEY,
    pid BIGINT NOT NULL,
    projectroleid BIGINT NOT NULL,
    roletype VARCHAR(255) NOT NULL,
    roletypeparameter VARCHAR(255) NOT NULL
);

-- A permission (10 is browse) in a project, granted by perm_type group (perm_parameter a group
-- name, or NULL for anyone) or user (a user name).
CREATE TABLE projectpermission (
    id IDENTITY PRIMARY KEY,
    project BIGINT NOT NULL,
    permission INT NOT NULL,
    perm_type VARCHAR(255) NOT NULL,
    perm_parameter VARCHAR(255)
);

CREATE TABLE userhistoryitem (
    id IDENTITY PRIMARY KEY,
    entitytype VARCHAR(10) NOT NULL,
    entityid VARCHAR(60) NOT NULL,
    username VARCHAR(255) NOT NULL,
    lastviewed BIGINT NOT NULL
);

-- Properties: application properties (entity_name jira.properties, entity_id 1) and user
-- properties (entity_name ExternalEntity, entity_id an external_entities id).
CREATE TABLE propertyentry (
    id BIGINT PRIMARY KEY,
    entity_name VARCHAR(255) NOT NULL,
    entity_id BIGINT NOT NULL,
    property_key VARCHAR(255) NOT NULL,
    propertytype INT NOT NULL
);

CREATE TABLE propertystring (
    id BIGINT PRIMARY KEY,
    propertyvalue VARCHAR(4000)
);

CREATE TABLE propertynumber (
    id BIGINT PRIMARY KEY,
    propertyvalue BIGINT
);

CREATE TABLE external_entities (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    entitytype VARCHAR(255) NOT NULL
);

CREATE TABLE projectversion (
    id BIGINT PRIMARY KEY,
    project BIGINT NOT NULL,
    vname VARCHAR(255) NOT NULL,
    sequence BIGINT NOT NULL,
    released VARCHAR(10),
    archived VARCHAR(10),
    releasedate TIMESTAMP
);

CREATE TABLE component (
    id BIGINT PRIMARY KEY,
    project BIGINT NOT NULL,
    cname VARCHAR(255) NOT NULL
);

-- Issue types: pstyle jira_subtask marks a sub-task type.
CREATE TABLE issuetype (
    id VARCHAR(60) PRIMARY KEY,
    pname VARCHAR(60) NOT NULL,
    pstyle VARCHAR(60)
);

CREATE TABLE issuestatus (
    id VARCHAR(60) PRIMARY KEY,
    pname VARCHAR(60) NOT NULL
);

-- An issue's key is its project's key, a dash and its issuenum; estimates and time spent are in
-- seconds.
CREATE TABLE jiraissue (
    id BIGINT PRIMARY KEY,
    issuenum BIGINT NOT NULL,
    project BIGINT NOT NULL,
    issuetype VARCHAR(60) NOT NULL,
    issuestatus VARCHAR(60),
    summary VARCHAR(255),
    description VARCHAR(4000),
    assignee VARCHAR(255),
    reporter VARCHAR(255),
    created TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    duedate TIMESTAMP,
    resolutiondate TIMESTAMP,
    timeoriginalestimate BIGINT,
    timeestimate BIGINT,
    timespent BIGINT
);

-- Link types with a pstyle starting jira_ are the system's: jira_subtask joins a parent (source)
-- to its sub-tasks, jira_gh_epic_story an epic (source) to its issues.
CREATE TABLE issuelinktype (
    id BIGINT PRIMARY KEY,
    linkname VARCHAR(255) NOT NULL,
    inward VARCHAR(255) NOT NULL,
    outward VARCHAR(255) NOT NULL,
    pstyle VARCHAR(60)
);

CREATE TABLE issuelink (
    id IDENTITY PRIMARY KEY,
    linktype BIGINT NOT NULL,
    source BIGINT NOT NULL,
    destination BIGINT NOT NULL
);

CREATE TABLE remotelink (
    id IDENTITY PRIMARY KEY,
    issueid BIGINT NOT NULL,
    title VARCHAR(255),
    url VARCHAR(4000) NOT NULL,
    relationship VARCHAR(255)
);

-- An issue's versions (association_type IssueFixVersion or IssueVersion, sink_node_entity Version)
-- and components (IssueComponent, Component).
CREATE TABLE nodeassociation (
    source_node_id BIGINT NOT NULL,
    source_node_entity VARCHAR(60) NOT NULL,
    sink_node_id BIGINT NOT NULL,
    sink_node_entity VARCHAR(60) NOT NULL,
    association_type VARCHAR(60) NOT NULL
);

-- Custom fields: customfieldtypekey and customfieldsearcherkey are module keys. A value is kept
-- in stringvalue (texts, user names, version ids), numbervalue or datevalue.
CREATE TABLE customfield (
    id BIGINT PRIMARY KEY,
    customfieldtypekey VARCHAR(255) NOT NULL,
    customfieldsearcherkey VARCHAR(255),
    cfname VARCHAR(255) NOT NULL,
    description VARCHAR(4000)
);

CREATE TABLE customfieldvalue (
    id IDENTITY PRIMARY KEY,
    issue BIGINT NOT NULL,
    customfield BIGINT NOT NULL,
    stringvalue VARCHAR(255),
    numbervalue DOUBLE,
    datevalue TIMESTAMP
);

-- Saved filters: reqcontent is the filter's JQL; the owner (username) sees it, and so does whoever
-- a sharepermissions row shares it with (sharetype global, or group with the group in param1).
CREATE TABLE searchrequest (
    id BIGINT PRIMARY KEY,
    filtername VARCHAR(255) NOT NULL,
    username VARCHAR(255) NOT NULL,
    reqcontent VARCHAR(4000) NOT NULL
);

CREATE TABLE sharepermissions (
    id IDENTITY PRIMARY KEY,
    entityid BIGINT NOT NULL,
    entitytype VARCHAR(60) NOT NULL,
    sharetype VARCHAR(10) NOT NULL,
    param1 VARCHAR(255)
);

-- A worklog on an issue by its author; the time worked is in seconds.
CREATE TABLE worklog (
    id IDENTITY PRIMARY KEY,
    issueid BIGINT NOT NULL,
    author VARCHAR(255),
    created TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    startdate TIMESTAMP,
    timeworked BIGINT
);

-- Comments (actiontype comment): author and created of the comment, updateauthor and updated of
-- its last edit (updated equals created while it was never edited).
CREATE TABLE jiraaction (
    id IDENTITY PRIMARY KEY,
    issueid BIGINT NOT NULL,
    author VARCHAR(255),
    actiontype VARCHAR(255) NOT NULL,
    updateauthor VARCHAR(255),
    created TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE fileattachment (
    id IDENTITY PRIMARY KEY,
    issueid BIGINT NOT NULL,
    author VARCHAR(255)
);

-- Change history: a change group of an issue holds change items, each a field (such as project
-- or issuetype) changed from oldstring to newstring.
CREATE TABLE changegroup (
    id IDENTITY PRIMARY KEY,
    issueid BIGINT NOT NULL
);

CREATE TABLE changeitem (
    id IDENTITY PRIMARY KEY,
    groupid BIGINT NOT NULL,
    field VARCHAR(255) NOT NULL,
    oldstring VARCHAR(4000),
    newstring VARCHAR(4000)
);
