/*
 * A DW service interface in which query is marked versionable and count is not.
 */
package com.drarenor.loadbalance.testapp;

import com.drarenor.app.service.DWService;
import com.drarenor.loadbalance.scan.DWVersionable;

public interface IOrderService extends DWService {

    @DWVersionable
    String query();

    String count();
}
