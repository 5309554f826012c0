/*
 * Stores string values under group-qualified keys in a Properties map that mirrors a per-name file
 * in the directory named by the mcu.vault.location property. Each deposit rewrites the whole file,
 * and each withdraw reloads the file first. Without that property, or after a failed read, values
 * live only in memory.
 */
package com.sollanix.util.vault;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class StorageVault {
	private File vault = null;
	private Properties props = new Properties();
	
	public StorageVault(String name, Properties pros) {
		String location = pros.getProperty("mcu.vault.location");
		if(location!=null) {
			// Lower-casing makes names that differ only in case share one file.
			vault = new File(location+File.separator+"storagevault."+name.toLowerCase()+".vault");
			if(vault.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(vault);
					props.load(fis);
				} catch (Exception e) {
					e.printStackTrace();
					// A null vault stops later loads and saves, so a file that failed to load is
					// not overwritten.
					vault = null;
				} finally {
					try {
						if(fis!=null) fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public void deposit(String key, String value) {
		this.deposit("default", key, value);
	}
	
	public void deposit(String group, String key, String value) {
		// Keys join group and key with a dot, so deposit("token", "x") stores default.token.
		props.put(group+"."+key, value);
		save();
	}
	
	public String withdraw(String key) {
		return this.withdraw("default", key);
	}
	
	public String withdraw(String group, String key) {
		load();
		return props.getProperty(group+"."+key);
	}
	
	
	private void load() {
		if(vault!=null && vault.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(vault);
				// Loading adds to the in-memory map without clearing it, so entries removed from
				// the file stay readable.
				props.load(fis);
			} catch (Exception e) {
				e.printStackTrace();
				vault = null;
			} finally {
				try {
					if(fis!=null) fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void save() {
		if(vault!=null) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(vault);
				props.store(fos, "");
			}catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if(fos!=null) fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
