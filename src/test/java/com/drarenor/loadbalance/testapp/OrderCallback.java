/*
 * An EAI callback with no members, reported by its class name.
 */
package com.drarenor.loadbalance.testapp;

import com.drarenor.app.service.eai.EAICallback;

public class OrderCallback implements EAICallback {
}
