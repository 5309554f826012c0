package com.sollanix.util.gitlab;

import java.util.Map;

/**
 * Project tree item class.
 * 
 * 
 */
public class GitlabTreeItem extends GitlabObject {

    /**
     * 
     * @param attrs Object attributes.
     */
    public GitlabTreeItem(Map attrs) {
        super(attrs);
    }
    
    /**
     * 
     * @return File/directory name.
     */
    public String getName() {
        return (String)get("name");
    }
    
    /**
     * 
     * @return File/directory path.
     */
    public String getPath() {
        // Tree items use the key "path", while GitlabFile reads "file_path".
        return (String)get("path");
    }

    /**
     * 
     * @return File size.
     */
    public int getSize() {
        // Unboxing throws NullPointerException if "size" is absent.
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
        // Only the type "tree" counts as a directory.
        return "tree".equals((String)get("type"));
    }
}
