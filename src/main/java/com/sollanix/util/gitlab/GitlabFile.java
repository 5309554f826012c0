package com.sollanix.util.gitlab;

import java.util.Map;

/**
 * File or directory info class.
 * 
 *
 */
public class GitlabFile extends GitlabObject {

    /**
     * 
     * @param attrs Object attributes.
     */
    public GitlabFile(Map attrs) {
        super(attrs);
    }
    
    /**
     * 
     * @return File/directory name.
     */
    public String getName() {
        // Directories carry their name under "name" and files under "file_name", so the key
        // depends on the type.
        if (isDirectory()) {
            return (String)get("name");
        } 

        return (String)get("file_name");
    }
    
    /**
     * 
     * @return File path.
     */
    public String getPath() {
        return (String)get("file_path");
    }

    /**
     * 
     * @return File size.
     */
    public int getSize() {
        // Unboxing throws NullPointerException if "size" is absent and ClassCastException if it is
        // not an Integer.
        return (Integer)get("size");
    }    
    
    /**
     * 
     * @return File encoding.
     */
    public String getEncoding() {
        return (String)get("encoding");
    }
    
    /**
     * 
     * @return If it is directory ?
     */
    public boolean isDirectory() {
        // Only the type "tree" counts as a directory; a missing type is treated as a file.
        return "tree".equals((String)get("type"));
    }
    
    /**
     * 
     * @return File content. If it is just repository listing - null.
     */
    public String getContent() {
        return (String)get("content");
    }
}
