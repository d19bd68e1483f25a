/*
 * A restful DW service mapped at stock, whose count method answers at stock/count for both GET and
 * POST.
 */
package com.drarenor.loadbalance.testapp;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.restful.DWRequestMapping;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.app.service.restful.DWRestfulService;

@DWRestfulService
@DWRequestMapping(path = "stock")
public interface IStockService extends DWService {

    @DWRequestMapping(path = "count", method = {DWRequestMethod.GET, DWRequestMethod.POST})
    int count();
}
