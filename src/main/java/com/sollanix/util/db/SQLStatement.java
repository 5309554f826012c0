/*
 * Holds one prepared statement obtained from SQLUtil, with the connection it came from, and runs
 * it with string parameters. executeStatement binds parameters by array position, while
 * executeStatementQuery binds them by numeric map key. The query returns each row as a map from
 * column label to string value. closeStatement closes both the statement and its connection.
 */
package com.sollanix.util.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SQLStatement {
	
	private SQLUtil connection;
	private String statement;
	private PreparedStatement preparedStatement;
	private SQLUtil.JdbcConnectedStatement jdbcConnectionData;
	
	public SQLStatement(SQLUtil connection, String statement) {
		this.connection = connection;
		this.statement = statement;
		// With a null connection or statement nothing is prepared, and later executions yield
		// false or an empty list.
		if(connection != null && statement != null) {
			jdbcConnectionData = connection.prepareStatement(statement);
			preparedStatement = (PreparedStatement)jdbcConnectionData.getJdbcStatement();
		}
	}

	public String toString() {
		return statement;
	}
	
	public SQLUtil getConnection() {
		return connection;
	}
	
	public void closeStatement() {
		if(jdbcConnectionData != null)
			try {
				if(jdbcConnectionData.getJdbcStatement() != null)
					jdbcConnectionData.getJdbcStatement().close();
				if(jdbcConnectionData.getJdbcConnection() != null)
					jdbcConnectionData.getJdbcConnection().close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * args[0] binds to parameter 1, args[1] to parameter 2, and so on. The result is JDBC's
	 * execute flag, true only when the first result is a result set; SQL errors go to standard
	 * error.
	 */
	public boolean executeStatement(String[] args) {
		boolean output = false;
		
		try {
			if(preparedStatement != null) {
				for(int i = 0; i < args.length; i++)
					preparedStatement.setString(i+1, args[i]);
			}
			output = preparedStatement.execute();
		} catch (SQLException e) {
			System.err.println(e.toString());
		} catch (Exception e) {
			// other failures are ignored and reported as false
		}
		
		return output;
	}
	
	public List<Map<String, Object>> executeStatementQuery(Map<String, String> variables) {
		List<Map<String, Object>> output = new LinkedList<Map<String, Object>>();
		
		try {
			if(variables != null) {
				// Keys are parameter positions as text, so " 2 " is trimmed and binds to parameter
				// 2; a non-numeric key throws before any row is read, giving an empty list.
				for(Map.Entry<String, String> variable : variables.entrySet())
					preparedStatement.setString(Integer.parseInt(variable.getKey().trim()), variable.getValue());
			}
			
			ResultSet result = preparedStatement.executeQuery();
			
			ResultSetMetaData metaData = result.getMetaData();
			
			int columns = metaData.getColumnCount();
			String[] columnNames = new String[columns];
			int[] columnWidths = new int[columns];
			
			for(int i = 1; i <= columns; i++) {
				// Labels follow SQL aliases; when two columns share a label, only the later value
				// remains in the row map.
				columnNames[i-1] = metaData.getColumnLabel(i);
				columnWidths[i-1] = Math.max(columnNames[i-1].length(), metaData.getColumnDisplaySize(i));
			}
			
			Map<String, Object> temprow = null;
			while(result.next()) {
				temprow = new HashMap<String, Object>();
				for(int i = 1; i <= columns; i++) {
					// Each cell is read with getString, so numeric and date columns arrive as
					// strings, and SQL NULL arrives as null.
					String cell = result.getString(i);
					
					temprow.put(columnNames[i-1], cell);
				}
				output.add(temprow);
			}
		} catch (Exception e) {
			// errors are ignored; the rows read so far are returned
		}
		
		return output;
	}
}
