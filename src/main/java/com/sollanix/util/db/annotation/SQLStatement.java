package com.sollanix.util.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * <p>SQL Statement Annotation used in DB operations
 *<p>Useful in DB class that can be described a generic SQL statement
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE}) 
public @interface SQLStatement {
	// Every statement defaults to an empty string. Runtime retention lets these values be read by
	// reflection from the annotated type.
	public String select() default "";
	public String selectAll() default "";
	public String insert() default "";
	public String update() default "";	
	public String delete() default "";
}
