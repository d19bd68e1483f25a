/*
 * Spring Boot entry point for the tests, with DW path scanning switched on.
 */
package com.drarenor.loadbalance.testapp;

import com.drarenor.loadbalance.scan.DWPathScan;

import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@DWPathScan
public class TestApplication {
}
