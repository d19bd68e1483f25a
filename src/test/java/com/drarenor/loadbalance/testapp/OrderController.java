/*
 * A small test controller: GET /orders/list returns "orders" and POST /orders/add returns "added",
 * and the class is marked versioned so both paths come under tenant version routing.
 */
package com.drarenor.loadbalance.testapp;

import com.drarenor.loadbalance.scan.DWVersionable;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/orders")
@DWVersionable
public class OrderController {

    @GetMapping("/list")
    public String list() {
        return "orders";
    }

    @PostMapping("/add")
    public String add() {
        return "added";
    }
}
