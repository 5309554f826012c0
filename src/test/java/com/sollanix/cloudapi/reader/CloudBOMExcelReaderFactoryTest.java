package com.sollanix.cloudapi.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.sollanix.cloudapi.CloudBuildConfig;
import com.sollanix.cloudapi.model.CloudBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CloudBOMExcelReaderFactoryTest {

	/**
	 * appends after the rows already present; rows are created contiguously from 0, so the
	 * physical row count is the next index. Every cell is a string, so cpu and memory are text
	 */
	static void row(Sheet sheet, String... values) {
		Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
		for (int i = 0; i < values.length; i++)
			row.createCell(i).setCellValue(values[i]);
	}

	/** Writes a BOM workbook of two servers, the way the README describes it. */
	public static File writeWorkbook(File file) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet info = wb.createSheet("CloudInfo");
			row(info, "version:1.0");
			row(info, "host", "cloud.example");
			row(info, "appid", "19440");
			Sheet servers = wb.createSheet("Servers");
			// header row; the data rows below follow its column order
			row(servers, "name", "internalname", "subproject", "tier", "site", "image", "cpu", "memory", "vols", "tags");
			// "data=100,logs=20" in vols is expected back as the map {data=100, logs=20}, and
			// "es_level=dev" in tags as a map entry
			row(servers, "esmb-web01", "web", "DevTest", "web", "na-central-kc", "ssnc-cloud-el8-base", "2", "4", "data=100,logs=20", "es_level=dev");
			row(servers, "esmb-db01", "db", "DevTest", "database", "na-central-kc", "ssnc-cloud-el8-base", "4", "16", "data=200", "");
			// the file stream is closed inside the workbook's try block, before the workbook
			// itself is closed
			try (FileOutputStream out = new FileOutputStream(file)) {
				wb.write(out);
			}
		}
		return file;
	}

	@Test
	public void convertsWorkbookToBuildYaml(@TempDir Path dir) throws Exception {
		File xlsx = writeWorkbook(dir.resolve("bom.xlsx").toFile());

		assertTrue(CloudBOMExcelReaderFactory.convertBOMtoYAML("key-1", xlsx.getPath(), dir.toString(), "converted.yml"));

		Map<String, CloudBuild> builds = new ObjectMapper(new YAMLFactory()).readValue(dir.resolve("converted.yml").toFile(), CloudBuildConfig.class).getBuilds();
		// keys are expected in sheet row order, web first
		assertEquals("[esmb-web01, esmb-db01]", builds.keySet().toString());
		CloudBuild web = builds.get("esmb-web01");
		assertEquals("19440", web.getAppId());
		assertEquals("4", web.getMemory());
		assertEquals("{data=100, logs=20}", web.getVols().toString());
		assertEquals("dev", web.getTags().get("es_level"));
		assertEquals("database", builds.get("esmb-db01").getTier());
	}
}
