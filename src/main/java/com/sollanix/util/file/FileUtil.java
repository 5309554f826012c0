/*
 * Provides static helpers that copy bytes between streams and files, read files as lines or text,
 * write or append files, extract and build zip archives, and delete directory trees. The copy
 * helpers form a chain: copyFileToFile and copyFileToNewFile open an output stream and call
 * copyFileToStream, which opens the source and calls copyStreamToStream to move the bytes. Most
 * methods catch their own exceptions, print the stack trace and return a fallback value such as 0,
 * false, null or an empty collection, so callers must check the result rather than expect an
 * exception. The one exception is delete, which throws IOException.
 */
package com.sollanix.util.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil {
	
		/**
		 * Format selectors for writeFile(File, Map, int); any other value produces a file with no
		 * content.
		 */
		public static final int 
			PROPERTIES = 0,
			JSON = 1,
			YAML = 2;
		
        /**
         * Copies every byte from is to os and returns the number of bytes written. Neither stream
         * is closed, so the caller keeps ownership of both. Returns 0 if either stream is null,
         * and on a read or write error returns the count copied so far.
         */
        public static int copyStreamToStream(InputStream is, OutputStream os) {
        		int totalBytes = 0;
        		try {
	        		if (is != null && os != null) {
		                BufferedInputStream bis = new BufferedInputStream(is);
		                if (bis != null) {
			                // Bytes move in blocks of up to 8092; the last block is usually
			                // shorter, so only data bytes of the buffer are written.
			                byte[] buffer = new byte[8092];    
			                int data = 0, bytesRead = 0;
			                while ((data = bis.read(buffer)) > -1) {
			                	os.write(buffer,0,data);
			                	totalBytes += data;
			                }
			                // Flushing pushes out bytes still held in a buffered os before the
			                // caller closes or reuses it.
			                os.flush();
		                }
	        		}
        		} catch(Exception ex) {
        			ex.printStackTrace();
        		}
                // The count is an int, so a stream longer than Integer.MAX_VALUE bytes wraps to a
                // negative total.
                return totalBytes;
        }

        /**
         * Streams the whole file into os and returns the byte count. Returns 0 when the file is
         * null or does not exist. The input stream is closed in the finally block even if copying
         * fails, but os is left open.
         */
        public static int copyFileToStream(File file, OutputStream os) {
	        	int totalBytes = 0;
	        	try {
			        if (file != null && file.exists()) {
			                FileInputStream fis = null;
			                try {
			                        fis = new FileInputStream(file);
			                        if (fis != null) {
			                        	totalBytes = copyStreamToStream(fis, os);
			                        }
			                } finally {
			                        if (fis != null) {
			                                fis.close();
			                        }
			                }
			        }
		    	} catch(Exception ex) {
		    		ex.printStackTrace();
		    	}
	        	return totalBytes;
        }
        
        /**
         * Copies srcFile over dstFile only when dstFile already exists and returns 0 otherwise.
         * Opening a FileOutputStream truncates dstFile first, so a missing srcFile leaves the
         * destination empty and the result is 0.
         */
        public static int copyFileToFile(File srcFile, File dstFile) {
		        	int totalBytes = 0;
		        	try {
	        		if (dstFile != null && dstFile.exists()) {
		                FileOutputStream fos = null;
		                try {
		                        fos = new FileOutputStream(dstFile);
		                        if (fos != null) {
		                                totalBytes = copyFileToStream(srcFile,fos);  
		                        }
		                } finally {
		                        if (fos != null) {
		                                fos.close();
		                        }
		                }
	        		}
		        	} catch(Exception ex) {
		        		ex.printStackTrace();
		        	}
		        	return totalBytes;
        }
        
        /**
         * Same as copyFileToFile but without the existence check, so dstFile is created if absent
         * or truncated if present. Its parent directory must already exist, or the open fails and
         * 0 is returned.
         */
        public static int copyFileToNewFile(File srcFile, File dstFile) {
		        	int totalBytes = 0;
		        	try {
	        		if (dstFile != null ) {
		                FileOutputStream fos = null;
		                try {
		                        fos = new FileOutputStream(dstFile);
		                        if (fos != null) {
		                                totalBytes = copyFileToStream(srcFile,fos);  
		                        }
		                } finally {
		                        if (fos != null) {
		                                fos.close();
		                        }
		                }
	        		}
		        	} catch(Exception ex) {
		        		ex.printStackTrace();
		        	}
		        	return totalBytes;
        }

        /**
         * Returns the file's lines without line terminators, in file order. For a null or missing
         * file the result is an empty array. An error partway through returns the lines read
         * before it.
         */
        public static String[] readFileLines(File file) {
                
        			ArrayList<String> data = new ArrayList<String>();
        			
                	try {
                		if (file != null && file.exists()) {
	                            // FileReader decodes with the platform default charset. The
	                            // try-with-resources block closes it when reading ends or fails.
	                            try (FileReader fr = new FileReader(file)) {
	                                    if (fr != null) {
	                                            BufferedReader br = new BufferedReader(fr);
	                                            if (br != null) {
	                                                    String lineStr = null;
	                                                    while ((lineStr = br.readLine())!=null) {
	                                                            data.add(lineStr);
	                                                    }
	                                            }
	                                    }
	                            } catch (Exception e) {
	                                    e.printStackTrace();
	                            }
                		}
                	} catch(Exception ex) {
                		ex.printStackTrace();
                	}
                    // Converts the list to a String array; an empty list gives a zero-length array
                    // rather than null.
                    return data.toArray(new String[data.size()]);
        }

        /**
         * Extracts every entry of zipFile under outPutDirectory, keeping the paths stored in the
         * archive and overwriting files already there. Processing stops at the first I/O error,
         * and files extracted before it remain on disk.
         */
        public static void unzip(String zipFile, String outPutDirectory) {
        	
        	byte dataBuffer[] = new byte[8096];   
        	
            try {
            	File dir = new File("");
            	if (!dir.exists()) dir.mkdir();
            	
                ZipInputStream zipinputstream = null;
                ZipEntry zipentry = null;
                zipinputstream = new ZipInputStream(new FileInputStream(zipFile));
                zipentry = zipinputstream.getNextEntry();
                while (zipentry != null) { //for each entry to be extracted
                    String entryName = zipentry.getName();
                    int n;
                    File fileout = new File(outPutDirectory + File.separator + entryName);
                    // Rejects entries whose names climb out of the target. For example, with
                    // target /tmp/out the entry ../etc/x resolves to /tmp/etc/x, which does not
                    // start with /tmp/out/. The IOException is caught below, so extraction simply
                    // halts.
                    if (!isInsideDirectory(new File(outPutDirectory + File.separator), fileout)) {
                        throw new IOException("Zip entry is outside of the target directory: " + entryName);
                    }
                    
                    System.out.println("file unzip : " + fileout.getAbsoluteFile());

                    //create all non exists folders
                    //else you will hit FileNotFoundException for compressed folder
                    new File(fileout.getParent()).mkdirs();

                    // Directory entries carry no data; they only create the folder before the loop
                    // moves to the next entry.
                    if (zipentry.isDirectory()) {
                        fileout.mkdirs();
                        zipentry = zipinputstream.getNextEntry();
                        continue;
                    }

                    // Creating the output stream truncates an existing file of the same name.
                    FileOutputStream fileoutputstream = new FileOutputStream(fileout);                 

                    while ((n = zipinputstream.read(dataBuffer)) > 0) {
                    		fileoutputstream.write(dataBuffer, 0, n);
                    }

                    fileoutputstream.close();
                    
                    // getNextEntry closes the current entry before positioning on the next one; it
                    // returns null once the archive is exhausted, which ends the loop.
                    zipentry = zipinputstream.getNextEntry();

                }//while

                zipinputstream.closeEntry();
                zipinputstream.close();
                
                System.out.println("Done");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        
        /**
         * Compares canonical paths, which resolve ".." segments and symbolic links, so the check
         * sees where a file would really be written.
         */
        private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
            String basePath = baseDir.getCanonicalPath();
            // The trailing separator prevents a sibling with a common prefix from passing. Without
            // it, base /tmp/out would accept /tmp/output/x.
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        }
        
        /**
         * Reads every entry of zipFile into memory and maps its stored name to its bytes. Nothing
         * is written to disk. Directory entries map to empty arrays. On an I/O error, the entries
         * read so far are returned.
         */
        public static Map<String,byte[]> unzip(String zipFile) {
        	
        	Map<String,byte[]> outPutData = new HashMap<String,byte[]>();
        	byte dataBuffer[] = new byte[8096];   
        	
            try {
                ZipInputStream zipinputstream = null;
                ZipEntry zipentry = null;
                zipinputstream = new ZipInputStream(new FileInputStream(zipFile));
                zipentry = zipinputstream.getNextEntry();
                while (zipentry != null) { //for each entry to be extracted
                    String entryName = zipentry.getName();
                    int n;
                    // A fresh buffer per entry; read returns -1 at the end of the current entry,
                    // not the end of the archive.
                    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
                    try {
	                    	
	                    while ((n = zipinputstream.read(dataBuffer)) > -1) byteArray.write(dataBuffer, 0, n);
                    	
                    } finally {
                    	byteArray.close();
                    }
                    // Entry names are map keys, so a later entry with a duplicate name replaces
                    // the earlier bytes.
                    outPutData.put(entryName,byteArray.toByteArray());
                    zipentry = zipinputstream.getNextEntry();
                }
                zipinputstream.closeEntry();
                zipinputstream.close();                               
            } catch (IOException e) {
                e.printStackTrace();                
            }
            return outPutData;
        }

        
        /**
         * This utility method is to create zip file of folder/file.
         */
        public static void createZip(String directoryPath, String zipPath) {
                
                // Records whether any entry has been put into the archive; it decides below
                // whether the stream is closed.
                boolean status = false;                
                // Work queue of directories still to be listed, each stored as a path relative to
                // directoryPath ending in "/".
                ArrayList<String> fileList = new ArrayList<String>();
                
                // No string ends with both "/" and "\\", so this condition holds for every input
                // and a separator is always appended before entry paths are built from it.
                if (!directoryPath.endsWith("/") || !directoryPath.endsWith("\\")) {
                        directoryPath += File.separator;
                }
               
                File folder = new File(directoryPath);
                if (folder.exists()) {
                        try {

                                FileOutputStream fileOutputStream = new FileOutputStream(zipPath);
                                ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
                                byte[] data = new byte[2048];
                                int count;                                
                                
                                if (folder.isDirectory()) {
                                        // Breadth-first walk. The first pass lists the root with
                                        // prefix "". Each later pass lists the directory at the
                                        // head of the queue. For example, a root holding folder a
                                        // and file f.txt yields entries "a/" and "f.txt", queues
                                        // "a/", and then adds a's children as "a/...".
                                        do {
                                                
                                                String dirToZip = "";
                                                if (fileList.size() > 0) {
                                                        dirToZip = fileList.get(0);
                                                        System.out.println("Directory Name At 0 :" + dirToZip);
                                                }
                                                String zipThis = directoryPath + dirToZip;
                                                
                                                File currFolder = null;
                                                if (fileList.size() == 0) {
                                                        currFolder = folder;
                                                } else {
                                                        currFolder = new File(zipThis);
                                                }

                                                // File.list returns names only, so each child is
                                                // rebuilt as zipThis plus the name for reading from
                                                // disk, and as dirToZip plus the name for the entry
                                                // path.
                                                for (String fname : currFolder.list()) {
                                                        File sourceFile = new File(zipThis + fname);

                                                        if (sourceFile.isDirectory()) {
                                                                // add directory to zip
                                                                System.out.println("New Directory Entry :" + dirToZip + fname + "/");
                                                                // Zip directory entries are marked by a trailing
                                                                // "/"; the same string is queued so its children
                                                                // inherit it as their prefix.
                                                                ZipEntry dirEntry = new ZipEntry(dirToZip + fname + "/");
                                                                zipOutputStream.putNextEntry(dirEntry);
                                                                status = true;
                                                                // save directory to list
                                                                fileList.add(dirToZip + fname + "/");
                                                        } else {
                                                                // add file                                                                
                                                                System.out.println("New File Entry :" + dirToZip + fname);                                                                                                                                
                                                                ZipEntry fileEntry = new ZipEntry(dirToZip + fname);
                                                                zipOutputStream.putNextEntry(fileEntry);
                                                                status = true;
                                                                                                                                                                                                                                
                                                                FileInputStream fileInputStream = new FileInputStream(sourceFile);
                                                                BufferedInputStream bufferInputStream = new BufferedInputStream(fileInputStream, 2048);
                                                                
                                                                count = -1;
                                                                // Copies the file into the currently open entry in
                                                                // blocks of up to 2048 bytes; putNextEntry for the
                                                                // next child closes this entry.
                                                                while ((count = bufferInputStream.read(data, 0, 2048)) != -1) {
                                                                        zipOutputStream.write(data, 0, count);
                                                                }
                                                                bufferInputStream.close();
                                                                
                                                        }
                                                }

                                                // The root pass has an empty dirToZip and must not
                                                // dequeue, because the queue head at that point is
                                                // the first subdirectory, which has not been listed
                                                // yet.
                                                if (fileList.size() > 0 && dirToZip.trim().length() > 0) {
                                                        System.out.println("Directory removed :" + dirToZip);
                                                        fileList.remove(0);
                                                }
                                        } while (fileList.size() > 0);
                                } else {
                                        System.out.println("Zip this file :" + folder.getPath());                                        
                                        // directoryPath names a regular file, so the archive gets
                                        // a single entry named after the file alone, without its
                                        // directory.
                                        FileInputStream fileInputStream = new FileInputStream(folder);
                                        BufferedInputStream bufferInputStream = new BufferedInputStream(fileInputStream, 2048);

                                        // add the single file
                                        ZipEntry fileEntry = new ZipEntry(folder.getName());
                                        zipOutputStream.putNextEntry(fileEntry);
                                        status = true;

                                        count = -1;
                                        while ((count = bufferInputStream.read(data, 0, 2048)) != -1) {
                                                zipOutputStream.write(data, 0, count);
                                        }
                                }

                                // Closing the zip stream writes the archive's central directory;
                                // the zip file is only complete after this call.
                                if (status) {
                                        zipOutputStream.close();
                                } else {
                                        zipOutputStream = null;
                                        System.out.println("No Entry Found in Zip");
                                }
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                        
                } else {
                        System.out.println("File or Directory not found");
                }
        }
	
        /**
         * get data as string
         * @param file
         */
        public static String copyFileToString(File file) {
        	// Defaults the charset to UTF-8.
        	return copyFileToString(file,"utf-8");
        }
        /**
         * Reads the whole file into memory and decodes it with charset. Returns null when the file
         * is null or missing, and on any error, including an unknown charset name.
         */
        public static String copyFileToString(File file, String charset) {
        	
        	String out = null;
        	
        	try {
	        	if (file != null && file.exists()) {
	                FileInputStream fis = null;
	                ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                try {
	                        fis = new FileInputStream(file);
	                        if (fis != null) {
	                        	copyStreamToStream(fis,bos);  
	                        }
	                } finally {
	                        if (fis != null) {
	                                fis.close();
	                        }
	                }
	                // Decoding happens once after all bytes are read, so multi-byte characters
	                // split across copy blocks are decoded intact.
	                out = bos.toString(charset);
	        	}
        	} catch(Exception ex) {
        		ex.printStackTrace();
        	}
        	
        	return out;
        }

        
        /**
         * Deletes file, and for a directory deletes its contents depth-first before the directory
         * itself, because File.delete only removes empty directories.
         */
        public static void delete(File file) throws IOException{
        	if(file.isDirectory()){
        		//delete the directory contents first
        		File files[] = file.listFiles();
        		for (File temp : files) {
        			//recursive delete
        			delete(temp);
        		}
        	}
        	// The first failure throws, leaving anything not yet visited in place.
        	if(!file.delete()){
        		throw new FileNotFoundException("Failed to delete file: " + file);
        	}
        }

        /**
         * Write file
         * @param file
         * @param data
         */
        public static boolean writeFile(File file, byte[] data) {
        	
        	// Becomes true only after the write and flush both succeed; otherwise false is
        	// returned.
        	boolean status = false;
        	
        	try {
        		if (file != null) {
                FileOutputStream fos = null;
                ByteArrayOutputStream bytes_os = new ByteArrayOutputStream();
                try {
                        // Opening the stream creates the file or truncates existing content, so
                        // data fully replaces it.
                        fos = new FileOutputStream(file);
                        if (fos != null) {
                        	
                        			fos.write(data);
                        			fos.flush();
                        			
                        			status = true;
                        }
                } finally {
                        if (fos != null) {
                                fos.close();
                        }
                        
                }
        	}
    	} catch(Exception ex) {
    		ex.printStackTrace();    		
    	}
        	
        	return status;
        	
        }
        
        /**
         * write file using string
         * @param file
         * @param data
         */
        public static boolean writeFile(File file, String data) {
			boolean status = false;

			try {
				// getBytes encodes with the platform default charset. A null data throws here and
				// is caught, so the method returns false.
				status = writeFile(file, data.getBytes());
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return status;
        }
        
        /**
         * write a property/JSON/YAML file
         * @param file
         * @param data
         * @param type
         * @return
         */
        public static boolean writeFile(File file, Map<String,String> data, int type) {
			// Serializes data as JSON, YAML or properties text, then writes it with
			// writeFile(File, String), replacing the file.
			boolean status = false;

			try {
				String dataStr = "";
				String head="",tail="",header="";
				switch(type) {
					case JSON : header+="{"; break;
					case YAML : header+="---\n"; break;
					case PROPERTIES : head+="# generated property file\n"; break;
				}
				// Entries appear in the map's keySet iteration order, so a HashMap gives no fixed
				// order.
				for(String key:data.keySet()) {
					switch(type) {
						case JSON : 
							if (dataStr.length()>0) dataStr+=",\n";
							// JSON keys and values are escaped and quoted, and a null value
							// becomes the text null. For example, {a=b, c=d} becomes
							// {"a":"b",\n"c":"d"}.
							dataStr+="\"" + escapeJson(String.valueOf(key)) + "\"";dataStr+=":";dataStr+="\"" + escapeJson(String.valueOf(data.get(key))) + "\"";
						break;
						case YAML :
							dataStr+=key + ": " + data.get(key) + "\n";
						break;
						case PROPERTIES :
							dataStr+=key + "=" + data.get(key) + "\n";
						break;
					}
				}
				// The closing brace for JSON, or a final newline for YAML and properties.
				switch(type) {
					case JSON : tail="}"; break;
					case YAML : tail+="\n"; break;
					case PROPERTIES : tail="\n"; break;
				}
				// The header and head strings are set for different formats, so at most one of
				// them is non-empty.
				status = writeFile(file, header + head + dataStr + tail);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return status;
        	
        }
        /**
         * Escapes a string for use inside a JSON string literal: quote and backslash get a
         * backslash, and characters below 0x20 become six-character escapes.
         */
        private static String escapeJson(String s) {
        	StringBuilder sb = new StringBuilder();
        	for (char c : s.toCharArray()) {
        		if (c == '"' || c == '\\') sb.append('\\').append(c);
        		else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
        		else sb.append(c);
        	}
        	return sb.toString();
        }
        /**
         * Appends message to the end of file, creating the file if needed. Bytes use the platform
         * default charset. Errors are printed, and the stream is closed in every case.
         */
        public static void appendFile(File file,String message)
        {
        OutputStream os =null;
        try {
            os = new FileOutputStream(file,true);
            byte[] bytes = message.getBytes();
            os.write(bytes, 0, bytes.length);
        } catch (IOException err) {
            err.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException err2) {
                err2.printStackTrace();
            }
        }
    }
}
