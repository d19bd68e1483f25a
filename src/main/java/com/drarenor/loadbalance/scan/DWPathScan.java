package com.drarenor.loadbalance.scan;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Put on the application class: the packages whose APIs are scanned, its own package when none
 * are given.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(DWImportSelector.class)
public @interface DWPathScan {
    String[] basePackage() default {};
}
