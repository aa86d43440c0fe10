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
