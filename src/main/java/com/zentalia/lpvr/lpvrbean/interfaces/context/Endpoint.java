/*
 * Describes a device endpoint: identity strings, additional attributes, registration data, display
 * categories, connections and a list of Capabilities. It has only the default constructor, so
 * every field starts null and is filled through the setters. Lists are stored and returned as the
 * same references, so changing a returned list changes the endpoint. The three nested static
 * classes are plain holders of strings and follow the same null-until-set rule.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

import java.util.List;

public class Endpoint {

    /**
     * Nothing here checks that the id is set or unique.
     */
    private String endpointId;
    private String description;
    private String friendlyName;
    private String manufacturerName;
    private AdditionalAttributesBean additionalAttributes;
    private RegistrationBean registration;
    /**
     * Plain strings; no set of allowed values is enforced here.
     */
    private List<String> displayCategories;
    /**
     * Null until setConnections is called; each element is a ConnectionsBean.
     */
    private List<ConnectionsBean> connections;
    /**
     * Each element is a Capabilities built with its interface, type and version.
     */
    private List<Capabilities> capabilities;

    public AdditionalAttributesBean getAdditionalAttributes() {
        return additionalAttributes;
    }

    /**
     * Returns the stored list or null, so a caller that adds to it must first check for null or
     * call setCapabilities.
     */
    public List<Capabilities> getCapabilities() {
        return capabilities;
    }

    public List<ConnectionsBean> getConnections() {
        return connections;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getDisplayCategories() {
        return displayCategories;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public RegistrationBean getRegistration() {
        return registration;
    }

    /**
     * Stores the reference given; passing null clears the attributes.
     */
    public void setAdditionalAttributes(AdditionalAttributesBean additionalAttributes) {
        this.additionalAttributes = additionalAttributes;
    }

    public void setCapabilities(List<Capabilities> capabilities) {
        this.capabilities = capabilities;
    }

    public void setConnections(List<ConnectionsBean> connections) {
        this.connections = connections;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisplayCategories(List<String> displayCategories) {
        this.displayCategories = displayCategories;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public void setRegistration(RegistrationBean registration) {
        this.registration = registration;
    }

    /**
     * Descriptive attributes; all six are independent strings with no defaults or validation.
     */
    public static class AdditionalAttributesBean {

        private String manufacturer;
        private String model;
        private String serialNumber;
        private String firmwareVersion;
        private String softwareVersion;
        private String customIdentifier;

        public String getCustomIdentifier() {
            return customIdentifier;
        }

        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        public String getManufacturer() {
            return manufacturer;
        }

        public String getModel() {
            return model;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getSoftwareVersion() {
            return softwareVersion;
        }

        public void setCustomIdentifier(String customIdentifier) {
            this.customIdentifier = customIdentifier;
        }

        public void setFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
        }

        public void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public void setSoftwareVersion(String softwareVersion) {
            this.softwareVersion = softwareVersion;
        }
    }

    /**
     * Holds a product id and a serial number, stored separately, so they may be set in any order.
     */
    public static class RegistrationBean {

        private String productId;
        private String deviceSerialNumber;

        public String getDeviceSerialNumber() {
            return deviceSerialNumber;
        }

        public String getProductId() {
            return productId;
        }

        public void setDeviceSerialNumber(String deviceSerialNumber) {
            this.deviceSerialNumber = deviceSerialNumber;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }
    }

    /**
     * One connection record; type and value are strings with no format checks. No constructor
     * requires any field, so the address and id fields beside them may stay null.
     */
    public static class ConnectionsBean {

        private String type;
        private String value;
        private String macAddress;
        private String homeId;
        private String nodeId;

        public String getHomeId() {
            return homeId;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public String getNodeId() {
            return nodeId;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public void setHomeId(String homeId) {
            this.homeId = homeId;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public void setNodeId(String nodeId) {
            this.nodeId = nodeId;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
