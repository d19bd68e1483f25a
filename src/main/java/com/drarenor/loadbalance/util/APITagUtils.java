package com.drarenor.loadbalance.util;

import com.drarenor.app.service.restful.DWRequestMethod;

import org.springframework.web.bind.annotation.RequestMethod;

public class APITagUtils {

    /**
     * The Spring request method of the same name.
     */
    public static RequestMethod switchMethod(DWRequestMethod dwRequestMethod) {
        return RequestMethod.valueOf(dwRequestMethod.name());
    }
}
