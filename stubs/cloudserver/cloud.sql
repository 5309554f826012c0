-- Stand-in for the cloud management server's own database (schema `db`): the tables and columns
-- ManagedCloudUtil reads directly, plus what the cloud API stand-in (CloudServer) alone keeps.
-- Load: mysql < stubs/cloudserver/cloud.sql   (drops and re-seeds these tables)
CREATE DATABASE IF NOT EXISTS db;
USE db;
DROP TABLE IF EXISTS accounts, api_keys, users, user_groups, user_group_memberships, projects, subprojects, tiers, roles,
	role_permissions, project_permissions, instances, instance_tags, dns_aliases, volumes, events, network_access, sizes, sites,
	images, approvals, apps;

CREATE TABLE accounts (id VARCHAR(64) PRIMARY KEY, name VARCHAR(128) NOT NULL, company VARCHAR(128) NOT NULL DEFAULT '',
	type VARCHAR(32) NOT NULL DEFAULT 'standard', source VARCHAR(32) NOT NULL DEFAULT '', externalId VARCHAR(64) NOT NULL DEFAULT '',
	cpuLimit INT NOT NULL, memoryLimit INT NOT NULL, volumeLimit INT NOT NULL,
	createdDate VARCHAR(32) NOT NULL DEFAULT '', lastModifiedDate VARCHAR(32) NOT NULL DEFAULT '');
CREATE TABLE api_keys (api_key VARCHAR(128) PRIMARY KEY, account_id VARCHAR(64) NOT NULL);
CREATE TABLE users (id VARCHAR(64) PRIMARY KEY, name VARCHAR(128) NOT NULL, email VARCHAR(128) NOT NULL, username VARCHAR(64) NOT NULL);
CREATE TABLE user_groups (id VARCHAR(64) PRIMARY KEY, name VARCHAR(128) NOT NULL, account_id VARCHAR(64) NOT NULL,
	create_date VARCHAR(32) NOT NULL DEFAULT '', last_modified VARCHAR(32) NOT NULL DEFAULT '');
CREATE TABLE user_group_memberships (user_group_id VARCHAR(64) NOT NULL, user_id VARCHAR(64) NOT NULL);
CREATE TABLE projects (id VARCHAR(64) PRIMARY KEY, name VARCHAR(255) NOT NULL, account_id VARCHAR(64) NOT NULL,
	external_id VARCHAR(64) NOT NULL DEFAULT '', source VARCHAR(64) NOT NULL DEFAULT '', default_site VARCHAR(64) NOT NULL DEFAULT '',
	cpu_limit INT NOT NULL DEFAULT 0, memory_limit INT NOT NULL DEFAULT 0, volume_limit INT NOT NULL DEFAULT 0,
	domain_delegation VARCHAR(128) NOT NULL DEFAULT '', licenses VARCHAR(255) NOT NULL DEFAULT '',
	owner_id VARCHAR(64) NOT NULL DEFAULT '', created_by VARCHAR(64) NOT NULL DEFAULT '');
CREATE TABLE subprojects (id VARCHAR(64) PRIMARY KEY, project_id VARCHAR(64) NOT NULL, name VARCHAR(128) NOT NULL,
	compliance VARCHAR(32) NOT NULL DEFAULT 'nonprod', environment VARCHAR(32) NOT NULL DEFAULT '', external_id VARCHAR(64) NOT NULL DEFAULT '');
CREATE TABLE tiers (id VARCHAR(64) PRIMARY KEY, subproject_id VARCHAR(64) NOT NULL, name VARCHAR(64) NOT NULL);
CREATE TABLE roles (id VARCHAR(64) PRIMARY KEY, name VARCHAR(64) NOT NULL, resource_id VARCHAR(64) NOT NULL,
	created_date VARCHAR(32) NOT NULL DEFAULT '', last_modified_date VARCHAR(32) NOT NULL DEFAULT '');
-- a role grants one permission; a user holds a role in a project by a project permission
CREATE TABLE role_permissions (role_id VARCHAR(64) NOT NULL, permission_id VARCHAR(64) NOT NULL);
CREATE TABLE project_permissions (entity_id VARCHAR(64) NOT NULL, resource_id VARCHAR(64) NOT NULL, permission_id VARCHAR(64) NOT NULL,
	PRIMARY KEY (entity_id, permission_id));
CREATE TABLE instances (id VARCHAR(64) PRIMARY KEY, name VARCHAR(128) NOT NULL, project_id VARCHAR(64) NOT NULL,
	subproject_id VARCHAR(64) NOT NULL, tier_id VARCHAR(64) NOT NULL, size VARCHAR(32) NOT NULL, site VARCHAR(64) NOT NULL,
	image_id VARCHAR(64) NOT NULL, dns VARCHAR(255) NOT NULL, ip VARCHAR(32) NOT NULL, cpu INT NOT NULL, memory INT NOT NULL,
	powerState VARCHAR(16) NOT NULL DEFAULT 'on', user_init TEXT);
CREATE TABLE instance_tags (instance_id VARCHAR(64) NOT NULL, name VARCHAR(64) NOT NULL, value VARCHAR(255) NOT NULL);
CREATE TABLE dns_aliases (instance_id VARCHAR(64) NOT NULL, alias VARCHAR(255) NOT NULL);
CREATE TABLE volumes (id VARCHAR(64) PRIMARY KEY, instance_id VARCHAR(64) NOT NULL, name VARCHAR(64) NOT NULL,
	size INT NOT NULL, site VARCHAR(64) NOT NULL, status VARCHAR(16) NOT NULL DEFAULT 'attached');
CREATE TABLE events (id INT AUTO_INCREMENT PRIMARY KEY, instance_id VARCHAR(64) NOT NULL, eventType VARCHAR(32) NOT NULL,
	message VARCHAR(255) NOT NULL, timestamp BIGINT NOT NULL);
CREATE TABLE network_access (id VARCHAR(64) PRIMARY KEY, name VARCHAR(255) NOT NULL, description VARCHAR(255) NOT NULL,
	tier_id VARCHAR(64) NOT NULL DEFAULT '', user_requested_source VARCHAR(64) NOT NULL, user_requested_destination VARCHAR(64) NOT NULL,
	source VARCHAR(64) NOT NULL, destination VARCHAR(64) NOT NULL, from_port VARCHAR(16) NOT NULL, protocol VARCHAR(8) NOT NULL);
CREATE TABLE sizes (name VARCHAR(32) PRIMARY KEY, cpu INT NOT NULL, memory INT NOT NULL);
CREATE TABLE sites (id VARCHAR(64) PRIMARY KEY, name VARCHAR(64) NOT NULL, url VARCHAR(255) NOT NULL, timeZone VARCHAR(64) NOT NULL,
	startDate VARCHAR(32) NOT NULL, serverUrl VARCHAR(255) NOT NULL, backupPolicies TEXT NOT NULL);
CREATE TABLE images (id VARCHAR(64) PRIMARY KEY, name VARCHAR(128) NOT NULL, version VARCHAR(32) NOT NULL, osType VARCHAR(32) NOT NULL,
	osVersion VARCHAR(32) NOT NULL, originSite VARCHAR(64) NOT NULL, status VARCHAR(16) NOT NULL DEFAULT 'available');
CREATE TABLE approvals (id VARCHAR(64) PRIMARY KEY, createdBy VARCHAR(64) NOT NULL, resource VARCHAR(255) NOT NULL, status VARCHAR(16) NOT NULL);
CREATE TABLE apps (appid VARCHAR(16) PRIMARY KEY, name VARCHAR(128) NOT NULL);

-- seed: one account with two keys (the build key and the tuning key)
INSERT INTO accounts (id, name, company, cpuLimit, memoryLimit, volumeLimit, createdDate) VALUES
	('account-0001', 'ES Managed', 'Example Corp', 200, 800, 10000, '2026-01-01');
INSERT INTO api_keys VALUES ('CLOUD-KEY-1', 'account-0001'), ('CLOUD-TUNING-KEY', 'account-0001');
INSERT INTO users VALUES
	('user-0001', 'Alice Admin', 'alice@corp.example', 'alice'),
	('user-0002', 'Bob Builder', 'bob@corp.example', 'bob'),
	('user-0003', 'Cloud Admin', 'admin@corp.example', 'admin');
INSERT INTO user_groups VALUES ('group-0001', 'cloud-builders', 'account-0001', '2026-01-01', '2026-01-01');
INSERT INTO user_group_memberships VALUES ('group-0001', 'user-0002');
INSERT INTO sizes VALUES ('pico', 1, 1), ('micro', 1, 2), ('small', 2, 4), ('medium', 2, 8), ('large', 4, 16), ('xlarge', 8, 32);
INSERT INTO sites VALUES
	('site-kc', 'na-central-kc', 'https://kc.cloud.example', 'America/Chicago', '2020-01-01', 'https://kc.cloud.example/api',
		'[{"offsite copy": {"1 Month": {"early": "01:00", "late": "03:00"}}}]'),
	('site-ykt', 'na-east-ykt', 'https://ykt.cloud.example', 'America/New_York', '2020-01-01', 'https://ykt.cloud.example/api',
		'[{"offsite copy": {"1 Month": {"early": "00:30", "late": "02:30"}}}]');
INSERT INTO images VALUES
	('ssnc-cloud-el7-base', 'EL7 Base', '7.9', 'linux', '7', 'na-central-kc', 'available'),
	('ssnc-cloud-el8-base', 'EL8 Base', '8.6', 'linux', '8', 'na-central-kc', 'available'),
	('ssnc-cloud-w2k19-base', 'Windows 2019 Base', '2019', 'windows', '2019', 'na-central-kc', 'available');
INSERT INTO apps VALUES ('19440', 'Build Automation'), ('20117', 'Payments & Billing');
INSERT INTO approvals VALUES ('approval-0001', 'bob@corp.example', 'project-e6a1a8f6-199b-4c74-859d-baa64cc17489', 'pending');

-- the sandbox project (CloudTool's defaults)
INSERT INTO projects (id, name, account_id, external_id, source, default_site, cpu_limit, memory_limit, volume_limit, owner_id, created_by) VALUES
	('project-e6a1a8f6-199b-4c74-859d-baa64cc17489', 'ES Sandbox', 'account-0001', '19440', 'CMDB', 'na-central-kc', 20, 80, 1000, 'user-0001', 'alice');
INSERT INTO subprojects (id, project_id, name, environment) VALUES
	('subproject-6160d988-08a2-4cd0-bbd4-22cffcd47a0f', 'project-e6a1a8f6-199b-4c74-859d-baa64cc17489', 'Default', 'dev');
INSERT INTO tiers VALUES
	('tier-fc86dca2-3e5b-469c-b81e-9d235b3c6644', 'subproject-6160d988-08a2-4cd0-bbd4-22cffcd47a0f', 'Application'),
	('tier-sandbox-web', 'subproject-6160d988-08a2-4cd0-bbd4-22cffcd47a0f', 'Web'),
	('tier-sandbox-db', 'subproject-6160d988-08a2-4cd0-bbd4-22cffcd47a0f', 'Database');

-- a project with members in roles and a server with a volume (CloudJS's sample copies it)
INSERT INTO projects (id, name, account_id, external_id, source, default_site, cpu_limit, memory_limit, volume_limit, owner_id, created_by) VALUES
	('project-7479d8b3-6d57-44f9-b906-a44c68d573f7', 'AA-TEMPLATE', 'account-0001', '20117', 'CMDB', 'na-central-kc', 8, 32, 500, 'user-0001', 'alice');
INSERT INTO subprojects (id, project_id, name, environment) VALUES
	('subproject-aa-devtest', 'project-7479d8b3-6d57-44f9-b906-a44c68d573f7', 'DevTest', 'dev');
INSERT INTO tiers VALUES ('tier-aa-web', 'subproject-aa-devtest', 'Web'), ('tier-aa-app', 'subproject-aa-devtest', 'Application'),
	('tier-aa-db', 'subproject-aa-devtest', 'Database');
INSERT INTO roles VALUES
	('role-aa-administrator', 'Administrator', 'project-7479d8b3-6d57-44f9-b906-a44c68d573f7', '2026-01-01', '2026-01-01'),
	('role-aa-maintainer', 'Maintainer', 'project-7479d8b3-6d57-44f9-b906-a44c68d573f7', '2026-01-01', '2026-01-01'),
	('role-aa-developer', 'Developer', 'project-7479d8b3-6d57-44f9-b906-a44c68d573f7', '2026-01-01', '2026-01-01'),
	('role-aa-deployer', 'Deployer', 'project-7479d8b3-6d57-44f9-b906-a44c68d573f7', '2026-01-01', '2026-01-01'),
	('role-aa-supporter', 'Supporter', 'project-7479d8b3-6d57-44f9-b906-a44c68d573f7', '2026-01-01', '2026-01-01'),
	('role-aa-viewer', 'Viewer', 'project-7479d8b3-6d57-44f9-b906-a44c68d573f7', '2026-01-01', '2026-01-01');
INSERT INTO role_permissions SELECT id, CONCAT('perm-', id) FROM roles;
INSERT INTO project_permissions VALUES
	('user-0001', 'project-7479d8b3-6d57-44f9-b906-a44c68d573f7', 'perm-role-aa-administrator'),
	('user-0002', 'project-7479d8b3-6d57-44f9-b906-a44c68d573f7', 'perm-role-aa-developer');
INSERT INTO instances (id, name, project_id, subproject_id, tier_id, size, site, image_id, dns, ip, cpu, memory) VALUES
	('instance-aa-app1', 'aa-app1', 'project-7479d8b3-6d57-44f9-b906-a44c68d573f7', 'subproject-aa-devtest', 'tier-aa-app', 'small',
		'na-central-kc', 'ssnc-cloud-el7-base', 'aa-app1.na-central-kc.cloud.example', '10.20.0.11', 2, 4);
INSERT INTO volumes VALUES ('volume-aa-app1-data', 'instance-aa-app1', 'data', 50, 'na-central-kc', 'attached');
INSERT INTO events (instance_id, eventType, message, timestamp) VALUES
	('instance-aa-app1', 'INFO', 'create requested', 1767225600000), ('instance-aa-app1', 'INFO', 'provision complete', 1767225601000);

-- servers at the addresses of CloudBuilder's request list
INSERT INTO projects (id, name, account_id, external_id, source, default_site, cpu_limit, memory_limit, volume_limit) VALUES
	('project-acmefin', 'AcmeFin', 'account-0001', '20117', 'CMDB', 'na-central-kc', 16, 64, 1000);
INSERT INTO subprojects (id, project_id, name, environment) VALUES ('subproject-acmefin-uat', 'project-acmefin', 'UAT', 'uat'),
	('subproject-acmefin-prod', 'project-acmefin', 'Production', 'prod');
INSERT INTO tiers VALUES ('tier-acmefin-uat-web', 'subproject-acmefin-uat', 'Web'), ('tier-acmefin-uat-app', 'subproject-acmefin-uat', 'Application'),
	('tier-acmefin-prod-web', 'subproject-acmefin-prod', 'Web'), ('tier-acmefin-prod-app', 'subproject-acmefin-prod', 'Application');
INSERT INTO instances (id, name, project_id, subproject_id, tier_id, size, site, image_id, dns, ip, cpu, memory) VALUES
	('instance-acmefin-uatweb', 'acmefin-uatweb', 'project-acmefin', 'subproject-acmefin-uat', 'tier-acmefin-uat-web', 'small', 'na-central-kc', 'ssnc-cloud-el7-base', 'acmefin-uatweb.cloud.example', '10.222.32.111', 2, 4),
	('instance-acmefin-uatapi', 'acmefin-uatapi', 'project-acmefin', 'subproject-acmefin-uat', 'tier-acmefin-uat-app', 'small', 'na-central-kc', 'ssnc-cloud-el7-base', 'acmefin-uatapi.cloud.example', '10.222.133.171', 2, 4),
	('instance-acmefin-prodweb', 'acmefin-prodweb', 'project-acmefin', 'subproject-acmefin-prod', 'tier-acmefin-prod-web', 'small', 'na-central-kc', 'ssnc-cloud-el7-base', 'acmefin-prodweb.cloud.example', '10.222.49.55', 2, 4),
	('instance-acmefin-drweb', 'acmefin-drweb', 'project-acmefin', 'subproject-acmefin-prod', 'tier-acmefin-prod-web', 'small', 'na-east-ykt', 'ssnc-cloud-el7-base', 'acmefin-drweb.cloud.example', '10.234.28.22', 2, 4),
	('instance-acmefin-prodapi', 'acmefin-prodapi', 'project-acmefin', 'subproject-acmefin-prod', 'tier-acmefin-prod-app', 'medium', 'na-central-kc', 'ssnc-cloud-el7-base', 'acmefin-prodapi.cloud.example', '10.222.132.231', 2, 8);
