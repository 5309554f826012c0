package com.sollanix.cloudapi.reader;

/**
 * Converts a BOM workbook into a build YAML; CloudBOMExcelReaderFactory picks the reader by the workbook's version.
 */
public abstract class CloudBOMExcelReader {

	/**
	 * Writes the YAML of the workbook at filePath to fileDir/fileName.
	 * 
	 * @return true when the YAML holds at least one server.
	 */
	public abstract boolean toYaml(String user, String filePath, String fileDir, String fileName) throws Exception;
}
