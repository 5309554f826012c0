/*
 * Runs SQL against a database reached either through a supplied DataSource or through
 * DriverManager with the stored url, user and pwd. Every method except prepareStatement opens a
 * fresh connection for its call and closes it afterwards. Select, insert and update text mostly
 * comes from the SQLStatement annotation on a class. toParameters turns %name% placeholders in
 * that text into ? markers and collects their values, in statement order, into a bound list.
 * executeSQLWithResult or executeSQLWithException then binds that list by position. Query rows
 * come back as maps from column label to string value, wrapped by SQLDataSet, and most failures
 * are printed and turned into null, empty or false results instead of being thrown.
 */
package com.sollanix.util.db;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

public class SQLUtil {

	private String name = "dbhost.example";

	private String user = "dbuser";

	private String pwd = "<password>";

	private String url = "jdbc:mysql://dbhost.example:3306/dstauto";

	private String driver = "com.mysql.jdbc.Driver";

	/**
	 * When non-null, every method that opens a connection takes it from here, and url, user and
	 * pwd are ignored.
	 */
	private DataSource predefinedDS = null;

	public SQLUtil(DataSource ds) {
		// Only the DataSource is set, so no driver is registered and name keeps its initial value
		// for toString.
		this.predefinedDS = ds;
	}

	public SQLUtil(String host, String user, String pwd, String url) {
		this("com.mysql.jdbc.Driver", host, user, pwd, url);
	}

	public SQLUtil(String driver, String host, String user, String pwd, String url) {
		super();
		this.driver = driver;
		// name is read only by toString; connections use url, user and pwd.
		this.name = host;
		this.user = user;
		this.pwd = pwd;
		this.url = url;
		try {
			// A driver that cannot be loaded is only printed, so the object is still built and the
			// failure surfaces when a connection is first requested.
			Driver d = (Driver) Class.forName(this.driver).newInstance();
			DriverManager.registerDriver(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Reads the -host, -user, -pwd, -url and -script options and prints the rows returned by the script.
	public static void main(String[] args) {
		String host = null;
		String user = null;
		String pwd = null;
		String url = null;
		String script = null;
		// Each option takes the following argument as its value, and an option in last place is
		// skipped because j would pass maxArg. A repeated option keeps its last value.
		if (args != null && args.length > 0) {
			int maxArg = args.length - 1;
			for (int i = 0; i < args.length; i++) {
				int j = i + 1;
				if (j <= (args.length - 1)) {
					String temp = "";
					String opt = args[i];
					if ("-host".equals(opt) && j <= maxArg) {
						temp = args[j];
						host = temp;
						System.out.println(opt + " = " + temp);
					}
					if ("-user".equals(opt) && j <= maxArg) {
						temp = args[j];
						user = temp;
						System.out.println(opt + " = " + temp);
					}
					if ("-pwd".equals(opt) && j <= maxArg) {
						temp = args[j];
						pwd = temp;
						System.out.println(opt + " = ****");
					}
					if ("-url".equals(opt) && j <= maxArg) {
						temp = args[j];
						url = temp;
						System.out.println(opt + " = " + temp);
					}
					if ("-script".equals(opt) && j <= maxArg) {
						temp = args[j];
						script = temp;
						System.out.println(opt + " = " + temp);
					}
				}
			}
		}
		// Without -script nothing is run; the other options may stay null and are passed as they
		// are.
		if (script != null) {
			SQLUtil sql = new SQLUtil(host, user, pwd, url);
			if (sql != null) {
				List<Map<String, Object>> res = sql.executeSQLWithResult(script);
				if (res != null) {
					for ( Map m : res) {
						for (String k : (Set<String>) m.keySet()) {
							// The cast holds because executeSQLWithResult stores only getString
							// results, which are strings or null.
							String sv = (String) m.get(k);
							System.out.println(k + ":" + sv);
						}
						System.out.println("\n");
					}
				}
			}
		}
	}

	/**
	 * Returns the first record the dataset's iterator yields, or null when there are no rows or
	 * the select failed.
	 */
	public <T> T executeSQLSelectWithUnique(Class<T> clazz, String... values) {
		T t = null;
		SQLDataSet<T> dataset = executeSQLSelectWithDataSet(clazz, values);
		if (dataset != null && dataset.getRecords() != null) {
			Iterator<T> it = dataset.getRecords().iterator();
			if (it.hasNext()) {
				t = it.next();
			}
		}
		return t;
	}

	public <T> SQLDataSet<T> executeSQLSelectWithDataSet(Class<T> clazz) {
		// A null array, unlike an empty one, makes the varargs overload use the selectAll
		// statement.
		return executeSQLSelectWithDataSet(clazz,(String[]) null);
	}

	public <T> SQLDataSet<T> executeSQLSelectWithDataSet(Class<T> clazz, List<String> values) {
		// An empty list becomes an empty array, so select is used rather than selectAll, and a
		// null list throws here before any query.
		return executeSQLSelectWithDataSet(clazz,values.toArray(new String[values.size()]));
	}

	/**
	 * Every value goes into the single %1% placeholder as a comma list. With classObject
	 * String.class, values [3,5] give "?,?" and are bound; with any other class they are written
	 * in as text, "3,5".
	 */
	public <T> SQLDataSet<T> executeSQLSelectWithDataSet(Class<T> clazz, List<Object> values, Class<?> classObject) {
		SQLDataSet<T> dataset = null;
		String stmt = null;
		List<Object> bound = new ArrayList<Object>();
		try {
			if (clazz != null) {
				com.sollanix.util.db.annotation.SQLStatement sqlstmts = clazz
						.getAnnotation(com.sollanix.util.db.annotation.SQLStatement.class);
				if (sqlstmts != null) {
					stmt = sqlstmts.select();
					if (values == null && sqlstmts.selectAll() != null) {
						stmt = sqlstmts.selectAll();
					}
				}
				StringBuilder args = new StringBuilder();
				if (values != null && values.size() > 0) {
					for (Object o : values) {
						if (args.length() > 0) {
							args.append(",");
						}
						if (classObject == String.class) {
							args.append("?");
							bound.add(o);
						} else {
							args.append(o);
						}
					}
				}
				// A non-null but empty list leaves args empty, so nothing runs and null is
				// returned.
				if (stmt != null && (args.length() > 0 || values == null)) {
					if (values != null && values.size() > 0) {
						stmt = stmt.replace("%" + 1 + "%", args.toString());
					}
					List<Map<String, Object>> values2 = executeSQLWithResult(stmt, bound);
					dataset = new SQLDataSet<T>(values2, clazz);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataset;
	}

	/**
	 * Value i is stored under key "i", so %1% takes values[0]. Given "where id=%1% and t='%2%'"
	 * and values ("7","x"), toParameters yields "where id=? and t=?" with bound ["7","x"].
	 */
	public <T> SQLDataSet<T> executeSQLSelectWithDataSet(Class<T> clazz, String... values) {
		SQLDataSet<T> dataset = null;
		String stmt = null;
		Map<String, Object> named = new HashMap<String, Object>();
		List<Object> bound = new ArrayList<Object>();
		try {
			if (clazz != null) {
				com.sollanix.util.db.annotation.SQLStatement sqlstmts = clazz
						.getAnnotation(com.sollanix.util.db.annotation.SQLStatement.class);
				if (sqlstmts != null) {
					stmt = sqlstmts.select();
					if (values == null && sqlstmts.selectAll() != null) {
						stmt = sqlstmts.selectAll();
					}
				}
				if (stmt != null) {
					if (values != null && values.length > 0) {
						for (int i = 1; i <= values.length; i++) {
							named.put("" + i, values[i - 1]);
						}
					}
					List<Map<String, Object>> values2 = executeSQLWithResult(toParameters(stmt, named, bound), bound);
					dataset = new SQLDataSet<T>(values2, clazz);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataset;
	}
	
	/**
	 * The statement is read from metaclazz while rows are mapped to clazz, and there is no
	 * selectAll fallback. A null metaclazz ends in the catch, so null is returned.
	 */
	public <T> SQLDataSet<T> executeSQLSelectWithDataSet(Class<?> metaclazz,Class<T> clazz,  String... values) {
		SQLDataSet<T> dataset = null;
		String stmt = null;
		Map<String, Object> named = new HashMap<String, Object>();
		List<Object> bound = new ArrayList<Object>();
		try {
			if (clazz != null) {
				com.sollanix.util.db.annotation.SQLStatement sqlstmts = metaclazz
						.getAnnotation(com.sollanix.util.db.annotation.SQLStatement.class);
				if (sqlstmts != null) {
					stmt = sqlstmts.select();
				}
				if (stmt != null) {
					if (values != null && values.length > 0) {
						for (int i = 1; i <= values.length; i++) {
							named.put("" + i, values[i - 1]);
						}
					}
					List<Map<String, Object>> values2 = executeSQLWithResult(toParameters(stmt, named, bound), bound);
					dataset = new SQLDataSet<T>(values2, clazz );
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataset;
	}


	/**
	 * The placeholders are named by the keys of dataObject.getVariables(). With no variables the
	 * insert text runs unchanged and unbound, and true means only that no exception occurred.
	 */
	public <T extends SQLDataObject> boolean executeSQLInsert(Class<T> metaClass, T dataObject) {
		boolean success = false;
		String stmt = null;

		try {
			if (dataObject != null) {

				com.sollanix.util.db.annotation.SQLStatement sqlstmts = metaClass
						.getAnnotation(com.sollanix.util.db.annotation.SQLStatement.class);
				if (sqlstmts != null) {
					stmt = sqlstmts.insert();
				}

				if (stmt != null) {
					Map<String, String> params = dataObject.getVariables();
					List<Object> bound = new ArrayList<Object>();
					if (params != null && params.size() > 0) {
						stmt = toParameters(stmt, params, bound);
					}
					// Failures are returned rather than thrown, so rethrowing sends them to the
					// catch and keeps success false.
					Exception error = executeSQLWithException(stmt, bound);
					if (error != null) throw error;
					success = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return success;
	}

	/**
	 * The select runs unbound, and a failed query gives an empty list and so an empty dataset.
	 */
	public <T> SQLDataSet<T> executeSQLWithDataSet(String select, Class<T> clazz)
			throws NoSuchMethodException, SecurityException {
		return new SQLDataSet<T>(executeSQLWithResult(select), clazz);
	}

	/**
	 * The k-th key of parameters fills the k-th ? in the map's iteration order, so that order must
	 * match the SQL, as it does with a LinkedHashMap. The update count is returned, or 0 on any
	 * failure.
	 */
	public int executeBoundSQL(String sql, Map<String, Object> parameters) {
		List<String> errors = new LinkedList<String>();
		Connection con = null;
		int qty = 0;
		try {
			if (predefinedDS != null) {
				con = predefinedDS.getConnection();
			} else {
				con = DriverManager.getConnection(url, user, pwd);
			}
			PreparedStatement pstatement = con.prepareStatement(sql);
			int idx = 1;
			for (String name : parameters.keySet()) {
				Object value = parameters.get(name);
				System.out.println(value);
				if (value instanceof Integer) {
					pstatement.setInt(idx, (Integer) value);
				} else if (value instanceof Date) {
					pstatement.setDate(idx, (Date) value);
				} else {
					// Anything that is neither Integer nor java.sql.Date is cast to String.
					// Another type throws ClassCastException, which leaves qty at 0, while null is
					// bound with setString.
					pstatement.setString(idx, (String) value);
				}
				idx++;
			}
			qty = pstatement.executeUpdate();
			pstatement.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return qty;
	}

	public List<Map<String, Object>> executeSQLWithResult(String select) {
		return executeSQLWithResult(select, new ArrayList<Object>());
	}

	// the ? parameters of select are bound to params in order
	public List<Map<String, Object>> executeSQLWithResult(String select, List<Object> params) {
		// The list is returned even after a failure, holding the rows read before it, so callers
		// get an empty list rather than null.
		List<Map<String, Object>> res = new LinkedList<Map<String, Object>>();
		Connection con = null;
		try {
			if (predefinedDS != null) {
				con = predefinedDS.getConnection();
			} else {
				con = DriverManager.getConnection(url, user, pwd);
			}
			con.getMetaData();
			PreparedStatement stmt = con.prepareStatement(select);
			for (int i = 0; i < params.size(); i++) {
				stmt.setObject(i + 1, params.get(i));
			}
			ResultSet rs = stmt.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			int cnum = meta.getColumnCount();
			String[] cols = new String[cnum];
			int[] widths = new int[cnum];
			for (int i = 1; i <= cnum; i++) {
				// Labels are the map keys, so two columns with the same label leave only the later
				// value in each row map.
				cols[i - 1] = meta.getColumnLabel(i);
				widths[i - 1] = Math.max(cols[i - 1].length(), meta.getColumnDisplaySize(i));
			}
			while (rs.next()) {
				Map lineValue = new java.util.HashMap();
				for (int i = 1; i <= cnum; ++i) {
					// Every column is read as text, so numbers and dates arrive in the driver's
					// string form and SQL NULL arrives as null.
					String s = rs.getString(i);
					lineValue.put(cols[i - 1], s);
				}
				res.add(lineValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Runs unbound SQL on a plain Statement and returns nothing. A failure only prints an ERROR
	 * line, and close errors are ignored.
	 */
	public void executeSQL(String update) {

		Connection con = null;
		Statement stmt = null;
		try {
			if (predefinedDS != null) {
				con = predefinedDS.getConnection();
			} else {
				con = DriverManager.getConnection(url, user, pwd);
			}
			con.getMetaData();
			stmt = con.createStatement();
			stmt.executeUpdate(update);
		} catch (Exception e) {
			System.out.println();
			System.out.println("ERROR: " + e.getMessage());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				// ignore
			}
		}
	}

	public Exception executeSQLWithException(String sql) {
		return executeSQLWithException(sql, new ArrayList<Object>());
	}

	// the ? parameters of sql are bound to params in order
	public Exception executeSQLWithException(String sql, List<Object> params) {
		Exception ex = null;
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			if (predefinedDS != null) {
				con = predefinedDS.getConnection();
			} else {
				con = DriverManager.getConnection(url, user, pwd);
			}
			con.getMetaData();
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				stmt.setObject(i + 1, params.get(i));
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ex = e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				// ignore
			}
		}
		return ex;
	}

	/**
	 * A null values array returns false without reading the annotation, as does a missing or empty
	 * update statement. Values are bound positionally through %1%, %2% and so on.
	 */
	public <T> boolean executeSQLUpdate(Class<T> clazz, String... values) {
		boolean success = false;
		String stmt = null;
		Map<String, Object> named = new HashMap<String, Object>();
		List<Object> bound = new ArrayList<Object>();
		try {
			if (values != null) {
				com.sollanix.util.db.annotation.SQLStatement sqlstmts = clazz
						.getAnnotation(com.sollanix.util.db.annotation.SQLStatement.class);
				if (sqlstmts != null) {
					stmt = sqlstmts.update();
				}
				if (stmt != null && stmt.length() > 0) {
					if (values != null && values.length > 0) {
						for (int i = 1; i <= values.length; i++) {
							named.put("" + i, values[i - 1]);
						}
					}
					Exception error = executeSQLWithException(toParameters(stmt, named, bound), bound);
					if (error != null) throw error;
					success = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Reads the annotation of type clazz2 from clazz and calls its member named method by
	 * reflection. Passing SQLStatement.class and "insert" runs the insert text with positional
	 * values, and an unknown member name ends in the catch with false.
	 */
	public <T> boolean executeSQLUpdate(Class<T> clazz, Class clazz2, String method, String... values) {
		boolean success = false;
		String stmt = null;
		Map<String, Object> named = new HashMap<String, Object>();
		List<Object> bound = new ArrayList<Object>();
		try {
			if (values != null) {
				Annotation sqlstmts = clazz.getAnnotation(clazz2);
				if (sqlstmts != null) {
			        Method m = null;
			        m = sqlstmts.getClass().getMethod(method);
			        stmt = (String) m.invoke(sqlstmts);
				}
				if (stmt != null && stmt.length() > 0) {
					if (values != null && values.length > 0) {
						for (int i = 1; i <= values.length; i++) {
							named.put("" + i, values[i - 1]);
						}
					}
					Exception error = executeSQLWithException(toParameters(stmt, named, bound), bound);
					if (error != null) throw error;
					success = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return success;
	}
	

	public <T> boolean executeSQLUpdate(Class<T> clazz, T dataObject) {
		boolean success = false;
		String stmt = null;
		Map<String, Object> named = new HashMap<String, Object>();
		List<Object> bound = new ArrayList<Object>();
		try {
			// Objects that are not SQLDataObject are skipped, and false is returned.
			if (dataObject != null && dataObject instanceof SQLDataObject) {
				SQLDataObject sqlDataObj = (SQLDataObject) dataObject;
				com.sollanix.util.db.annotation.SQLStatement sqlstmts = clazz
						.getAnnotation(com.sollanix.util.db.annotation.SQLStatement.class);
				if (sqlstmts != null) {
					stmt = sqlstmts.update();
				}
				Map<String, String> params = sqlDataObj.getVariables();
				if (stmt != null && stmt.length() > 0) {
					if (params != null && params.size() > 0) {
						for (String k : params.keySet()) {
							String stringValue = params.get(k);
							// A null value or the text "<null>", in any case, is bound as SQL
							// NULL; any other text is bound as is.
							if (stringValue != null && !"<null>".equalsIgnoreCase(stringValue)) {
								named.put(k, stringValue);
							} else {
								named.put(k, null);
							}
						}
					}
					Exception error = executeSQLWithException(toParameters(stmt, named, bound), bound);
					if (error != null) throw error;
					success = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return success;
	}

	// each %name% of stmt, quoted or not, that values holds becomes a ? parameter; its value is added to bound in the order of stmt
	private static String toParameters(String stmt, Map<String, ?> values, List<Object> bound) {
		// A name not in values leaves its placeholder, and any quotes it has, in the text
		// unchanged. A name that occurs twice is bound twice, in order.
		Matcher m = Pattern.compile("'?%(\\w+)%'?").matcher(stmt);
		StringBuffer sql = new StringBuffer();
		while (m.find()) {
			if (values.containsKey(m.group(1))) {
				bound.add(values.get(m.group(1)));
				m.appendReplacement(sql, "?");
			}
		}
		m.appendTail(sql);
		return sql.toString();
	}

	/**
	 * The TreeSet returns the values sorted, with duplicates dropped. A row whose column value is
	 * null, or which lacks the column, makes add throw NullPointerException.
	 */
	public static Set<String> uniqueColumnValue(List<Map<String, Object>> res, String column) {
		Set<String> uniques = new TreeSet<String>();
		if (res != null) {
			for (Map<String, Object> r : res) {
				uniques.add((String) r.get(column));
			}
		}
		return uniques;
	}

	@Override
	public String toString() {
		// Gives the host name from the constructor, or name's initial value when a DataSource was
		// supplied.
		return name;
	}
	
	/**
	 * Pairs a statement with its connection so a caller can close both.
	 */
	public interface JdbcConnectedStatement {
		public Connection getJdbcConnection();
		public Statement getJdbcStatement();
	}


	/**
	 * The connection stays open, and the caller owns closing both the statement and the
	 * connection. A null sql or a failed prepare returns null.
	 */
	public JdbcConnectedStatement prepareStatement(String sql) {
		JdbcConnectedStatement statement = null;
		try {
			if (sql != null) {
				Connection con = null;
				if (predefinedDS != null) {
					con = predefinedDS.getConnection();
				} else {
					con = DriverManager.getConnection(url, user, pwd);
				}
				final Connection connection = con;
				final PreparedStatement stmt = connection.prepareStatement(sql);

				statement = new JdbcConnectedStatement() {

					@Override
					public Connection getJdbcConnection() {
						return connection;

					}

					@Override
					public Statement getJdbcStatement() {
						return stmt;

					}
				};

			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return statement;

	}
	
	/**
	 * Builds rows from an open ResultSet in the same label-to-string form as executeSQLWithResult.
	 * It reads from the cursor's current position to the end and closes neither con nor rs.
	 */
	public static List<Map<String, Object>> toList(Connection con, ResultSet rs) {
		List<Map<String, Object>> res = new LinkedList<Map<String, Object>>();
		try {
			con.getMetaData();
			ResultSetMetaData meta = rs.getMetaData();
			int cnum = meta.getColumnCount();
			String[] cols = new String[cnum];
			int[] widths = new int[cnum];
			for (int i = 1; i <= cnum; i++) {
				cols[i - 1] = meta.getColumnLabel(i);
				widths[i - 1] = Math.max(cols[i - 1].length(), meta.getColumnDisplaySize(i));
			}
			while (rs.next()) {
				Map lineValue = new java.util.HashMap();
				for (int i = 1; i <= cnum; ++i) {
					String s = rs.getString(i);
					lineValue.put(cols[i - 1], s);
				}
				res.add(lineValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	
	/**
	 * Copies the strings into a raw list so they can be passed where a List<Object> is expected,
	 * as in the three-argument executeSQLSelectWithDataSet.
	 */
	public static List toObjects(List<String> inst) {
		List objs = new ArrayList();
		for (String i : inst) {
			objs.add(i);
		}
		return objs;
	}

}
