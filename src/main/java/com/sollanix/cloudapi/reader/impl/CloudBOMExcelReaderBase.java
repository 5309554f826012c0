package com.sollanix.cloudapi.reader.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.sollanix.cloudapi.reader.CloudBOMExcelReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * The reader of any workbook version without its own reader.
 * 
 * CloudInfo sheet: the version cell, then name/value rows that become the env of the build YAML (apiKey is the user).
 * Servers sheet: a header row of CloudBuild keys (name, appid, project, subproject, tier, site, image, cpu, memory, vols, tags ...),
 * then one row per server; the vols, tags, mounts and states cells hold key=value pairs separated by commas.
 */
public class CloudBOMExcelReaderBase extends CloudBOMExcelReader {
	private static final String CLOUD_INFO = "CloudInfo";
	private static final String SERVERS = "Servers";
	private static final List<String> LIST_KEYS = Arrays.asList("vols", "tags", "mounts", "states");

	@Override
	public boolean toYaml(String user, String filePath, String fileDir, String fileName) throws Exception {
		Map<String, String> env = new LinkedHashMap<String, String>();
		List<Map<String, Map<String, Object>>> builds = new ArrayList<Map<String, Map<String, Object>>>();
		DataFormatter dataFormatter = new DataFormatter();

		Workbook readBook = WorkbookFactory.create(new File(filePath));
		try {
			for (Row row : readBook.getSheet(CLOUD_INFO)) {
				String name = dataFormatter.formatCellValue(row.getCell(0));
				if (name.length() > 0 && !name.toLowerCase().startsWith("version")) {
					env.put(name, dataFormatter.formatCellValue(row.getCell(1)));
				}
			}
			env.put("apiKey", user);

			Sheet servers = readBook.getSheet(SERVERS);
			Row header = servers.getRow(0);
			for (int r = 1; r <= servers.getLastRowNum(); r++) {
				Row row = servers.getRow(r);
				if (row != null) {
					Map<String, Object> server = new LinkedHashMap<String, Object>();
					for (Cell cell : header) {
						String key = dataFormatter.formatCellValue(cell);
						String val = dataFormatter.formatCellValue(row.getCell(cell.getColumnIndex()));
						if (val.length() > 0) {
							server.put(key, LIST_KEYS.contains(key) ? toList(val) : val);
						}
					}
					if (server.get("name") != null) {
						System.out.println("server:" + server.get("name"));
						builds.add(Collections.singletonMap((String) server.get("name"), server));
					}
				}
			}
		} finally {
			readBook.close();
		}

		Map<String, Object> yml = new LinkedHashMap<String, Object>();
		yml.put("env", env);
		yml.put("build", builds);
		File out = new File(fileDir, fileName);
		new ObjectMapper(new YAMLFactory()).writeValue(out, yml);
		System.out.println("toYaml:" + out + " servers:" + builds.size());

		return builds.size() > 0;
	}

	// "a=1,b=2" becomes [{a: 1}, {b: 2}], the list of maps CloudBuild reads
	private static List<Map<String, String>> toList(String val) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (String pair : val.split(",")) {
			String[] kval = pair.split("=", 2);
			list.add(Collections.singletonMap(kval[0].trim(), kval.length > 1 ? kval[1].trim() : ""));
		}
		return list;
	}
}
