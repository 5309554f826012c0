package com.sollanix.util.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import com.sollanix.util.db.annotation.SQLStatement;

import org.junit.jupiter.api.Test;

// L7: rows printed from the local MariaDB (dbhost.example in stubs/hosts), user tomcat of the schema setup
public class SQLUtilTest {

	@Test
	public void mainPrintsRowsOfScript() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			SQLUtil.main(new String[] { "-host", "dbhost.example", "-user", "tomcat", "-pwd", "PASSWORD",
					"-url", "jdbc:mysql://dbhost.example:3306/builddb",
					"-script", "SELECT 1 AS id, 'alpha' AS name UNION SELECT 2, 'beta'" });
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString();
		assertTrue(printed.contains("id:1\n") && printed.contains("name:alpha\n"), printed);
		assertTrue(printed.contains("id:2\n") && printed.contains("name:beta\n"), printed);
	}

	@SQLStatement(select = "SELECT '%1%' AS name")
	public static class Owner extends SQLDataObject {
		public Owner(Map<String, Object> rec) {
			super(rec);
		}
	}

	@Test
	public void selectValueIsBoundNotPasted() {
		SQLUtil sql = new SQLUtil("dbhost.example", "tomcat", "PASSWORD", "jdbc:mysql://dbhost.example:3306/builddb");
		assertEquals("O'Brien", sql.executeSQLSelectWithUnique(Owner.class, "O'Brien").getVariable("name"));
	}
}
