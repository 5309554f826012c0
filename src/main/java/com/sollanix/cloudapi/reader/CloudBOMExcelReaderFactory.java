/*
 * Chooses a BOM workbook reader by the version written in the CloudInfo sheet and has it convert
 * the workbook to YAML. The workbook is opened only to read that version and is closed. The chosen
 * reader class is then loaded by name, instantiated and given the file path for the conversion. A
 * missing sheet, or no version row, yields false with no reader run.
 */
package com.sollanix.cloudapi.reader;

import com.sollanix.cloudapi.CloudAPI;

import java.io.File;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class CloudBOMExcelReaderFactory {
	private static final String CLOUD_INFO = "CloudInfo";

	/**
	 * Picks the reader class matching the version cell of the CloudInfo sheet and converts the workbook to YAML.
	 */
	public static boolean convertBOMtoYAML(String user, String filePath, String fileDir, String fileName)
			throws Exception {
		CloudBOMExcelReader cbe = null;
		boolean ret = false;
		Class cbeClass = null;

		Workbook readBook = WorkbookFactory.create(new File(filePath));
		if (readBook != null) {
			Sheet readSheet = readBook.getSheet(CLOUD_INFO);
			if (readSheet != null) {
				System.out.println("SHEET:" + readSheet.getSheetName());
				DataFormatter dataFormatter = new DataFormatter();
				for (Iterator it = readSheet.iterator(); it.hasNext();) {
					Row row = (Row) it.next();
					Cell cell = row.getCell(0);
					if (cell != null) {
						String val = dataFormatter.formatCellValue(cell);
						// Only the first row whose column-A text starts with "version", in any
						// case, is used; the break ends the scan.
						if (val != null && val.toLowerCase().startsWith("version")) {
							// "Version:1.2" loses the case-insensitive "version:" prefix and
							// becomes "1_2", naming CloudBOMExcelReaderV1_2. Text without the
							// colon, such as "Version 1.2", keeps its leading word, matches no
							// class and falls through to the base reader.
							String version = val.replaceAll("(?i)version:", "");
							version = version.replace(".", "_");
							System.out.println("version:" + version);
							try {
								cbeClass = Class
										.forName("com.sollanix.cloudapi.reader.impl.CloudBOMExcelReaderV" + version);
							} catch (ClassNotFoundException e) {
								cbeClass = null;
							}
							if (cbeClass != null) {
								System.out.println("version class:" + cbeClass.getName());
							} else {
								cbeClass = Class.forName("com.sollanix.cloudapi.reader.impl.CloudBOMExcelReaderBase");
								System.out.println("version class:" + cbeClass.getName());
							}
							break;
						}
					}
				}
			} else {
				System.out.println("Missing Sheet!");
			}
			readBook.close();

			if (cbeClass != null) {
				// Needs a public no-argument constructor, and the loaded class must be a
				// CloudBOMExcelReader or the cast throws.
				cbe = (CloudBOMExcelReader) cbeClass.newInstance();
				if (cbe != null) {
					// With no user given, the current key of the default CloudAPI is passed to the
					// reader instead.
					if (user == null) {
						CloudAPI capi = CloudAPI.getDefault(false);
						user = capi.getCurrentKey();
					}
					ret = cbe.toYaml(user, filePath, fileDir, fileName);
				}
			} else
				ret = false;
		}

		return ret;
	}
}
