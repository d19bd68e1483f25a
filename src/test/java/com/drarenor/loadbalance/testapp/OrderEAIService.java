/*
 * A versionable EAI service with no members, reported by its class name.
 */
package com.drarenor.loadbalance.testapp;

import com.drarenor.app.service.eai.EAIService;
import com.drarenor.loadbalance.scan.DWVersionable;

@DWVersionable
public class OrderEAIService implements EAIService {
}
