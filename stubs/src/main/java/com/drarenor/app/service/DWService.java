package com.drarenor.app.service;

/**
 * Stand-in for the platform's service marker: interfaces extending it are DW restful services.
 */
public interface DWService {
}
