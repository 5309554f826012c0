/*
 * Reads and writes YAML through two libraries: YamlBeans loads documents into maps, lists or a
 * bean class, and Jackson's YAML factory binds a file to a given type. Every method catches its
 * own exceptions and prints the stack trace, then returns null, an empty or partial list, or
 * nothing.
 */
package com.sollanix.util.yml;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.esotericsoftware.yamlbeans.YamlReader;
import com.esotericsoftware.yamlbeans.YamlWriter;

public class YamlUtil {
	
	public static Map readYaml(String filePath) {
	    Map yamlObject = null;
		try {
	        YamlReader reader = new YamlReader(new FileReader(filePath));
	        Object object = reader.read();
	        // An empty document yields null, so getClass throws and the method returns null; a
	        // top-level list fails the cast and also gives null.
	        System.out.println("["+object.getClass().toString()+"]->"+object);
	        yamlObject = (Map) object;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		return yamlObject;
	}
	
	public static List readYaml(File file) {
		List result = new ArrayList();  
		Object yamlObject = null;
		try {
	        YamlReader reader = new YamlReader(new FileReader(file));
	        yamlObject = reader.read();
	        if(yamlObject instanceof Map) {
	        	result.add(yamlObject);
	        } else {
	        	// Any top level that is not a map is treated as a list; an empty input gives null,
	        	// which addAll rejects, leaving the result empty.
	        	result.addAll((List)yamlObject);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		return result;
	}
	
	public static List readYamlString(String content) {
		List result = new ArrayList();  
		Object yamlObject = null;
		try {
	        YamlReader reader = new YamlReader(content);
	        yamlObject = reader.read();
	        if(yamlObject instanceof Map) {
	        	result.add(yamlObject);
	        } else {
	        	result.addAll((List)yamlObject);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		return result;
	}
	
	public static <T> T readYaml(File file, Class<T> t){  
		Object result = null;
		
	    ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory());  
	    try {  
	        result = objectMapper.readValue(file, t);  
	    } catch (Exception e) {  
	        e.printStackTrace();  
	    }  
	    // Null when reading or binding fails.
	    return (T)result;  
	}
	
	public static void readYamlObject(String filePath) {
	    try {
	        YamlReader reader = new YamlReader(new FileReader(filePath));
	        // Binding to Contact fills its fields from keys with matching names.
	        Object object = reader.read(Contact.class);
	        System.out.println("["+object.getClass().toString()+"]->"+object);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	public static void writeYaml(String filePath) {
	    try {
	        Contact contact = new Contact();
	        contact.name = "Alex Doe";
	        contact.age = 28;
	        YamlWriter writer = new YamlWriter(new FileWriter(filePath));
	        writer.write(contact);
	        // If write throws, this close is skipped.
	        writer.close();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	
	//定义Java对应的类
	public static class Contact{
	    /**
	     * The fields are public so YamlBeans can read and set them directly.
	     */
	    public String name;
	    public  int age;
	}
}
