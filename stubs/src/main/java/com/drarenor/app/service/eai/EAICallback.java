package com.drarenor.app.service.eai;

/**
 * Stand-in for the platform's EAI marker: types implementing it are EAI callbacks.
 */
public interface EAICallback {
}
