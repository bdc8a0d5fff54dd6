/*
 * Stand-in for the SQL Server JDBC driver, for the tests only: it opens the H2 database behind
 * "jdbc:standin:h2:..." and turns the one T-SQL batch that H2 cannot run, the table-valued
 * parameter of AuthModelPermissionServiceImpl.prGetPermissionsTable, into a call of the H2 alias
 * with the ids. Everything else passes through untouched.
 */
package hci.ri.auth.stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerStandInDriver implements Driver {

	private static final String PREFIX = "jdbc:standin:";

	private static final Pattern TABLE_BATCH = Pattern.compile(
			"SET NOCOUNT ON; DECLARE @governedClassIds auth.idTableType; (.*)EXEC auth.pr_getPermissionsTable "
					+ "\\?, \\?, \\?, \\?, \\?, @governedClassIds;", Pattern.DOTALL);

	private static final Pattern ID = Pattern.compile("\\((-?\\d+)\\)");

	static {
		try {
			DriverManager.registerDriver(new SqlServerStandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection h2 = new org.h2.Driver().connect("jdbc:" + url.substring(PREFIX.length()), info);
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
				(proxy, method, args) -> {
					if (method.getName().equals("prepareStatement") && args.length == 1) {
						args[0] = rewrite((String) args[0]);
					}
					try {
						return method.invoke(h2, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	static String rewrite(String sql) {
		Matcher batch = TABLE_BATCH.matcher(sql);
		if (!batch.matches()) {
			return sql;
		}
		StringJoiner ids = new StringJoiner(",");
		Matcher id = ID.matcher(batch.group(1));
		while (id.find()) {
			ids.add(id.group(1));
		}
		return "CALL auth.pr_getPermissionsTable(?, ?, ?, ?, ?, '" + ids + "')";
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
