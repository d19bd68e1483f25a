/*
 * Evaluates ConditionalOnDWAPi. It maps the annotation's value to a platform class name, then
 * checks that this class can be found through the context's class loader.
 */
package com.drarenor.loadbalance.condition;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.ClassUtils;

/**
 * The condition of {@link ConditionalOnDWAPi}.
 */
public class OnDWApiCondition implements Condition {

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<String, String> API_TYPES = new HashMap<>();

    static {
        API_TYPES.put("DWRESTFULSERVICE", "com.drarenor.app.service.DWService");
        API_TYPES.put("DWRESTFULSTANDERD", "com.drarenor.app.service.restful.DWRestfulService");
        API_TYPES.put("EAI", "com.drarenor.app.service.eai.EAIService");
    }

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        String apiType = (String) metadata.getAnnotationAttributes(ConditionalOnDWAPi.class.getName()).get("value");
        // An unknown value finds no class name, so the condition is false and the guarded bean is
        // skipped rather than failing.
        String typeName = API_TYPES.get(apiType);
        return typeName != null && ClassUtils.isPresent(typeName, context.getClassLoader());
    }
}
