/*
 * A read-only view of one enabled bridge, with its bean name and the display fields taken from its
 * PayBridgeConfig; it has no setters once built.
 */
package com.yn.bbc.server.payment.api.dto;

/**
 * An enabled pay way as the shop shows it.
 */
public class PayWayDTO {

    /**
     * The bean name, which a caller passes back as payBridge when it creates a payment.
     */
    private String bridgeName;

    private String name;

    private String icon;

    private String logo;

    private String description;

    public PayWayDTO(String bridgeName, String name, String icon, String logo, String description) {
        this.bridgeName = bridgeName;
        this.name = name;
        this.icon = icon;
        this.logo = logo;
        this.description = description;
    }

    public String getBridgeName() {
        return bridgeName;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getLogo() {
        return logo;
    }

    public String getDescription() {
        return description;
    }
}
