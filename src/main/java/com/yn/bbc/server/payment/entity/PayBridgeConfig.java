/*
 * One row of settings for each pay bridge. The row is found by the bridge's bean name, and
 * bridgeName is unique, so at most one row matches. PayBridge.getConfig reads the row fresh on
 * every call, and getAttribute reads a value from attrs. signByMd5 appends md5Key to the text it
 * signs. attrs is a map from setting key to value and description, kept in a separate table keyed
 * by attr_key and loaded eagerly with the row.
 */
package com.yn.bbc.server.payment.entity;

import java.util.Map;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MapKeyColumn;

/**
 * The settings of one pay bridge, stored under the bridge's bean name; attrs holds the account
 * values that the bridge lists in getBridgeAttrKeyAndDesc.
 */
@Entity
public class PayBridgeConfig {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so findByBridgeName returns a single entity; a second row for the same bean name is
     * refused by the database.
     */
    @Column(unique = true)
    private String bridgeName;

    private String name;

    /**
     * A Boolean that may be null; the startup test expects a freshly registered bridge to hold
     * false here.
     */
    private Boolean enabled;

    private String icon;

    private String logo;

    private String description;

    /**
     * Appended to the sorted link string before hashing, e.g. "a=1&b=2" followed by the key, so
     * changing it changes every sign.
     */
    private String md5Key;

    // Loaded with the config, since the bridges read their settings outside any transaction.
    @ElementCollection(fetch = FetchType.EAGER)
    @MapKeyColumn(name = "attr_key")
    private Map<String, PayBridgeConfigAttr> attrs;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBridgeName() {
        return bridgeName;
    }

    public void setBridgeName(String bridgeName) {
        this.bridgeName = bridgeName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMd5Key() {
        return md5Key;
    }

    public void setMd5Key(String md5Key) {
        this.md5Key = md5Key;
    }

    public Map<String, PayBridgeConfigAttr> getAttrs() {
        return attrs;
    }

    public void setAttrs(Map<String, PayBridgeConfigAttr> attrs) {
        this.attrs = attrs;
    }
}
