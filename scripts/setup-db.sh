#!/usr/bin/env bash
# Creates the MariaDB databases and users the tools name (builddb as tomcat, db as cloud_reader),
# loads the project's schema and the cloud API stand-in's database. Run as root on the MariaDB host.
set -euo pipefail
cd "$(dirname "$0")/.."
mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS builddb;
CREATE DATABASE IF NOT EXISTS db;
CREATE USER IF NOT EXISTS 'tomcat'@'%' IDENTIFIED BY 'PASSWORD';
CREATE USER IF NOT EXISTS 'tomcat'@'localhost' IDENTIFIED BY 'PASSWORD';
CREATE USER IF NOT EXISTS 'cloud_reader'@'%' IDENTIFIED BY 'PASSWORD';
CREATE USER IF NOT EXISTS 'cloud_reader'@'localhost' IDENTIFIED BY 'PASSWORD';
GRANT ALL ON builddb.* TO 'tomcat'@'%', 'tomcat'@'localhost', 'cloud_reader'@'%', 'cloud_reader'@'localhost';
GRANT ALL ON db.* TO 'tomcat'@'%', 'tomcat'@'localhost', 'cloud_reader'@'%', 'cloud_reader'@'localhost';
SQL
mysql < src/main/resources/schema.sql
for f in stubs/cloudserver/*.sql; do [ -e "$f" ] && mysql db < "$f"; done
exit 0
