CREATE DATABASE IF NOT EXISTS builddb;
USE builddb;

-- latest DR status of each server (com.welvivio.dr.db.DRServerDataFactory)
CREATE TABLE IF NOT EXISTS DRServer (
	DR_SERVER_NAME VARCHAR(255) NOT NULL PRIMARY KEY,
	DR_SERVER_STATUS VARCHAR(32),
	DR_SERVER_DETAIL TEXT,
	DR_SERVER_UPDATED TIMESTAMP NULL
);

-- managed-cloud service (com.sollanix.cloudapi.ManagedCloudUtil): settings, users, keys
CREATE TABLE IF NOT EXISTS DRConfiguration (
	DR_CFG_GROUP VARCHAR(64),
	DR_CFG_ENV VARCHAR(64) DEFAULT 'DEFAULT',
	DR_CFG_NAME VARCHAR(128),
	DR_CFG_VALUE VARCHAR(1024),
	UNIQUE KEY (DR_CFG_GROUP, DR_CFG_ENV, DR_CFG_NAME)
);
CREATE TABLE IF NOT EXISTS DRUser (
	DR_USER_ID INT AUTO_INCREMENT PRIMARY KEY,
	DR_USER_ADID VARCHAR(128),
	DR_USER_NAME VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS cloud_key (
	cloud_key_user INT,
	cloud_key_data VARCHAR(255)
);

-- project cache pool
CREATE TABLE IF NOT EXISTS cloud_project_cache (
	cloud_cache_id VARCHAR(64) PRIMARY KEY,
	cloud_project_id VARCHAR(128) UNIQUE,
	cloud_project_name VARCHAR(255),
	cloud_auditable CHAR(1),
	cloud_project_data MEDIUMTEXT,
	cloud_project_status CHAR(1) DEFAULT 'A',
	cloud_cache_lock VARCHAR(255),
	cloud_assign_timestamp TIMESTAMP NULL,
	cloud_sync_timestamp TIMESTAMP NULL
);

-- build queue, history, logs, audit, build sheets and uploaded artifacts
CREATE TABLE IF NOT EXISTS cloud_build (
	cloud_build_uuid VARCHAR(64) PRIMARY KEY,
	cloud_build_resource MEDIUMTEXT,
	cloud_build_userid INT,
	cloud_build_lock VARCHAR(64),
	cloud_build_locked TIMESTAMP NULL
);
CREATE TABLE IF NOT EXISTS cloud_build_history (
	build_instance_id VARCHAR(64) PRIMARY KEY,
	build_id VARCHAR(64),
	build_user INT,
	build_source VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS cloud_build_log (
	cloud_build_uuid VARCHAR(64),
	cloud_instance_uuid VARCHAR(64),
	cloud_build_type INT,
	cloud_build_mime VARCHAR(64),
	cloud_build_message MEDIUMTEXT
);
CREATE TABLE IF NOT EXISTS cloud_build_audit (
	cloud_project_id VARCHAR(128),
	cloud_audit_type VARCHAR(32),
	cloud_audit_res_id VARCHAR(255),
	cloud_audit_value TEXT,
	cloud_audit_changed_by INT,
	cloud_audit_response MEDIUMTEXT,
	cloud_audit_result INT
);
CREATE TABLE IF NOT EXISTS cloud_build_sheet (
	build_id VARCHAR(64),
	build_user INT,
	build_name VARCHAR(255),
	build_internal_name VARCHAR(255),
	build_appid VARCHAR(64),
	build_project_id VARCHAR(128),
	build_subproject_id VARCHAR(128),
	build_tier_id VARCHAR(128),
	build_instance_id VARCHAR(128),
	build_site VARCHAR(64),
	build_image VARCHAR(255),
	build_cpu VARCHAR(16),
	build_memory VARCHAR(16),
	build_storage TEXT,
	build_environment VARCHAR(64),
	build_dns_alias VARCHAR(255),
	build_tags TEXT,
	build_cloud_init MEDIUMTEXT,
	build_mounts TEXT,
	build_states TEXT,
	build_json MEDIUMTEXT,
	build_access TIMESTAMP NULL,
	build_create TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS cloud_build_sheet_instance (
	build_job_id VARCHAR(64),
	build_id VARCHAR(64),
	build_user INT,
	build_name VARCHAR(255),
	build_instance_uuid VARCHAR(64),
	build_instance_id VARCHAR(128),
	build_json MEDIUMTEXT
);
CREATE TABLE IF NOT EXISTS cloud_build_network (
	build_id VARCHAR(64),
	build_internal_name VARCHAR(255),
	build_tier VARCHAR(255),
	build_target VARCHAR(255),
	build_direction INT,
	build_port INT,
	build_port_type VARCHAR(16),
	build_audit INT,
	build_class VARCHAR(32),
	build_description TEXT
);
CREATE TABLE IF NOT EXISTS cloud_user_artifact (
	cloud_user_artifact_id INT AUTO_INCREMENT PRIMARY KEY,
	cloud_user_artifact_user INT,
	cloud_user_artifact_context VARCHAR(64),
	cloud_user_artifact_uuid VARCHAR(64),
	cloud_user_artifact_name VARCHAR(255),
	cloud_user_artifact_mime VARCHAR(128),
	cloud_user_artifact_data LONGTEXT,
	cloud_user_artifact_tag TEXT,
	cloud_user_artifact_lock VARCHAR(64),
	cloud_user_artifact_status VARCHAR(32)
);

-- mirror of the cloud's projects, subprojects, tiers, instances and tags (syncCloudProjectsToManagedProjects)
CREATE TABLE IF NOT EXISTS cloud_project (
	cloud_project_id VARCHAR(128) PRIMARY KEY,
	name VARCHAR(255),
	lastModifiedDate VARCHAR(64),
	lastModifiedBy VARCHAR(255),
	createdDate VARCHAR(64),
	createdBy VARCHAR(255),
	externalId VARCHAR(255),
	source VARCHAR(64),
	domainDelegation VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS cloud_subproject (
	cloud_subproject_id VARCHAR(128) PRIMARY KEY,
	cloud_project_id VARCHAR(128),
	name VARCHAR(255),
	lastModifiedDate VARCHAR(64),
	lastModifiedBy VARCHAR(255),
	createdDate VARCHAR(64),
	createdBy VARCHAR(255),
	complianceLevel VARCHAR(64),
	cmdb VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS cloud_tier (
	cloud_tier_id VARCHAR(128) PRIMARY KEY,
	cloud_project_id VARCHAR(128),
	cloud_subproject_id VARCHAR(128),
	name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS cloud_instance (
	cloud_instance_id VARCHAR(128) PRIMARY KEY,
	cloud_project_id VARCHAR(128),
	cloud_subproject_id VARCHAR(128),
	cloud_tier_id VARCHAR(128),
	name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS cloud_tags (
	cloud_instance_id VARCHAR(128),
	name VARCHAR(128),
	value VARCHAR(1024),
	UNIQUE KEY (cloud_instance_id, name)
);
