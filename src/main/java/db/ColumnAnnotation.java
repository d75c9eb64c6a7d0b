/*
 * A field annotation naming a table column and its column type, which defaults to text.
 */
package db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention lets reflection read these values at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ColumnAnnotation {
	String column();// 字段
	String info() default "text";// 字段的类型 默认是text
}
