/*
 * One key's value and description inside a PayBridgeConfig's attrs map, stored in the same rows as
 * the map key.
 */
package com.yn.bbc.server.payment.entity;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * One setting of a pay bridge: its value and what it means.
 */
@Embeddable
public class PayBridgeConfigAttr {

    /**
     * Values may be up to 4000 characters long and descriptions up to 1000.
     */
    @Column(name = "attr_value", length = 4000)
    private String value;

    @Column(name = "attr_desc", length = 1000)
    private String desc;

    /**
     * Kept for JPA, which creates embeddables without arguments.
     */
    protected PayBridgeConfigAttr() {
    }

    public PayBridgeConfigAttr(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDesc() {
        return desc;
    }
}
