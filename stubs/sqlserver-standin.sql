-- Stand-in for Microsoft SQL Server's "auth" database, for the tests only: its schemas, the
-- permission table and its procedures as H2 Java aliases (see hci.ri.auth.stubs.SqlServerStandIn).
-- The user store's tables are created by Hibernate from the entities.
CREATE SCHEMA IF NOT EXISTS dbo;
CREATE SCHEMA IF NOT EXISTS auth;

-- Which user may (canDo Y) or may not (N) do a permission type on a governed class and id; a null
-- governedClassId covers the whole class.
CREATE TABLE IF NOT EXISTS auth.Permission (
	idPermission INT AUTO_INCREMENT PRIMARY KEY,
	idUser INT NOT NULL,
	permissionType VARCHAR(100) NOT NULL,
	canDo CHAR(1) NOT NULL,
	governedClass VARCHAR(255) NOT NULL,
	governedClassId INT,
	governorClass VARCHAR(255),
	governorId INT,
	applicationName VARCHAR(100)
);

CREATE ALIAS IF NOT EXISTS dbo.setAppUser FOR "hci.ri.auth.stubs.SqlServerStandIn.setAppUser";
CREATE ALIAS IF NOT EXISTS auth.pr_checkPermission FOR "hci.ri.auth.stubs.SqlServerStandIn.checkPermission";
CREATE ALIAS IF NOT EXISTS auth.pr_getPermissionsInstance FOR "hci.ri.auth.stubs.SqlServerStandIn.getPermissionsInstance";
CREATE ALIAS IF NOT EXISTS auth.pr_getPermissionsAny FOR "hci.ri.auth.stubs.SqlServerStandIn.getPermissionsAny";
CREATE ALIAS IF NOT EXISTS auth.pr_getPermissionsTable FOR "hci.ri.auth.stubs.SqlServerStandIn.getPermissionsTable";
CREATE ALIAS IF NOT EXISTS auth.pr_getPermissionsClass FOR "hci.ri.auth.stubs.SqlServerStandIn.getPermissionsClass";
CREATE ALIAS IF NOT EXISTS auth.pr_getPermitted FOR "hci.ri.auth.stubs.SqlServerStandIn.getPermitted";
CREATE ALIAS IF NOT EXISTS auth.fn_getPermissions FOR "hci.ri.auth.stubs.SqlServerStandIn.getPermissionsFunction";
CREATE ALIAS IF NOT EXISTS auth.pr_getQueryResults FOR "hci.ri.auth.stubs.SqlServerStandIn.getQueryResults";
