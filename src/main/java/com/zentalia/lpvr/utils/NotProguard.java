/*
 * Declares a marker annotation with no members for types, methods, constructors, fields and
 * locals, kept in class files but not visible to runtime reflection.
 */
package com.zentalia.lpvr.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.LOCAL_VARIABLE})
@Retention(RetentionPolicy.CLASS)
public @interface NotProguard {
}
