/*
 * Stores the files uploaded for one managed build under a directory named by a random UUID, below
 * a base upload directory. The base comes from the "mbu.location" entry of the properties file
 * named by the system property "esmanaged.configfile", or else from the JVM temp directory. The
 * add, list and get methods all rebuild the same base/uuid path, resolve an optional subdirectory
 * inside it and create missing directories before writing, listing or locating a file.
 * deleteUploads removes that uuid directory. I/O errors are printed and give a null result.
 */
package com.sollanix.cloudapi.managed;

import com.sollanix.util.file.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * 
 * The ManagedBuildUpload provides the ability to uniquely store uploaded files when constructing a managed build.  Uploaded files directory is set to the location prescribed in the managed config file referenced by name: mbu.location.
 * 
 *
 */
public class ManagedBuildUpload {
	public static final String MBU_DEFAULT_LOCATION = null;
	private String uuid = null;
	private String uploadDirectory = null;
	
	/**
	 * Reads the config here, and if mbu.location is missing, the other constructor reads it again
	 * before falling back to the temp directory.
	 */
	private ManagedBuildUpload() {
		this(getManagedConfig().getProperty("mbu.location"));
	}	
	
	private ManagedBuildUpload(String uploadDir) {
		//if uploadDir is null, retrieve default location from property file
		if (uploadDir == null) {
			uploadDir = getManagedConfig().getProperty("mbu.location");
		}
		
		// Each instance draws a fresh random UUID, so separate instances write into separate
		// directories under the same base.
		uuid = UUID.randomUUID().toString();
		uploadDirectory = (uploadDir != null) ? uploadDir : System.getProperty("java.io.tmpdir");
		
	}
		
	public String getUuid() { return uuid; }
	public List<String> getUploads() { 
		return null;
	}
	
	public File[] getUploads(String subDir) {
		File[] farray = null;
		
		try {
			File fobj = null;
			if (subDir != null) {
				// The subdirectory is resolved inside base/uuid, so a value such as "../other"
				// throws IOException, which the catch below turns into a null return.
				fobj = resolveWithin(new File(uploadDirectory + File.separator + uuid), subDir);
			}
			else {
				fobj = new File(uploadDirectory + File.separator + uuid);				
			}
			// Creating the directory first means a new upload set lists as an empty array; null
			// comes back only if the directory can't be made or resolution fails.
			if (!fobj.exists()) {
				fobj.mkdirs();
			}
			
			if (fobj.exists()) {
				farray = fobj.listFiles();
			}
		}
		catch(Exception fex) {
			fex.printStackTrace();
		}
		
		return farray;
	}
	
	public File addUpload(String fileName, InputStream fis) {
		return addUpload(null, fileName, fis);
	}
	
	public File addUpload(String subDir, String fileName, InputStream fis) {
		File fobj = null;
		
		try {
			File dObj = null;
			if (subDir != null) {
				dObj = resolveWithin(new File(uploadDirectory + File.separator + uuid), subDir);
			}
			else {
				dObj = new File(uploadDirectory + File.separator + uuid);	
			}
			
			if (!dObj.exists()) {
				dObj.mkdirs();
			}
			if (dObj.exists()) {
				// File names are lowercased and spaces become underscores, so "My File.txt" is
				// stored as "my_file.txt"; getUpload applies the same rule so lookups match.
				File nobj = resolveWithin(dObj, fileName.toLowerCase().replace(" ", "_"));
				if (nobj != null) {
					FileOutputStream fos = new FileOutputStream(nobj);
					
					if (fos != null) {
						try {
							FileUtil.copyStreamToStream(fis, fos);
							// fobj is set only after the copy finishes, so a failed copy returns
							// null. The input stream is left open for the caller to close.
							fobj = nobj;
						} finally {
							fos.flush();
							fos.close();
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fobj;
	}
	
	public File getUpload(String subDir) {
		return getUpload(subDir, null);
	}
	
	public File getUpload(String subDir, String fileName) {
		File fobj = null;
		
		try {
			File dobj = null;
			if (subDir != null) {
				dobj = resolveWithin(new File(uploadDirectory + File.separator + uuid), subDir);
			}
			else {
				dobj = new File(uploadDirectory + File.separator + uuid);
			}
			if (!dobj.exists()) {
				dobj.mkdirs();
			}
			
			// With no file name the directory itself is returned. With a name, the resolved path
			// is returned whether or not that file exists.
			if (dobj.exists() && fileName == null) {
				fobj = dobj;
			}
			else if (dobj.exists()) {
				File nobj = resolveWithin(dobj, fileName.toLowerCase().replace(" ", "_"));				
				if (nobj != null) {
					fobj = nobj;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return fobj;
	}
	
	/**
	 * Returns an empty Properties when the system property is unset or names a missing file or a
	 * directory. A load error is printed and leaves whatever entries were read.
	 */
	public static Properties getManagedConfig() {
		Properties props = new Properties();
		
		try {
			if (System.getProperty("esmanaged.configfile") != null) {
				String propName = System.getProperty("esmanaged.configfile");

				File fObj = new File(propName);
				if (fObj.exists() && !fObj.isDirectory()) {
					FileInputStream fis = new FileInputStream(fObj);
					if (fis != null) {
						try {
							props.load(fis);
						} catch(Exception ex) {
							ex.printStackTrace();
						} finally {
							if (fis != null) fis.close();
						}
					}					
				}
			}
		}
		catch(Exception pex) {
			pex.printStackTrace();
		}

		return props;
	}
	
	/**
	 * The constructors are private, so this factory is the only way to get an instance from
	 * outside the class.
	 */
	public static ManagedBuildUpload createManagedUpload() {
		return new ManagedBuildUpload();
	}
	
	/**
	 * Both paths are made canonical, which resolves ".." and symbolic links, before the check.
	 * Path.startsWith compares whole name elements, so with base "/up/ab", a child "../abc/f"
	 * becomes "/up/abc/f" and is rejected.
	 */
	private static File resolveWithin(File base, String child) throws IOException {
		File baseDir = base.getCanonicalFile();
		File target = new File(baseDir, child).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("Path is outside the upload directory: " + child);
		}
		return target;
	}
	
	/**
	 * Targets only this instance's uuid directory.
	 */
	public void deleteUploads() {
		if (uploadDirectory != null) {
			try {
				FileUtil.delete(new File(uploadDirectory + File.separator + uuid));
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}
}
