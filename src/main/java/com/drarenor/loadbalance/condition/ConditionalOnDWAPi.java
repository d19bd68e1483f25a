package com.drarenor.loadbalance.condition;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * Matches when the platform type of the named API kind is on the class path: DWRESTFULSERVICE,
 * DWRESTFULSTANDERD or EAI.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Conditional(OnDWApiCondition.class)
public @interface ConditionalOnDWAPi {
    String value();
}
