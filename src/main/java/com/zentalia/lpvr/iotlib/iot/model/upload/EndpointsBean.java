/*
 * Describes one device endpoint as a tree of beans: the endpoint's id, maker, friendly name and
 * description, a CookieBean with MAC address and country code, a list of display category strings,
 * and a list of CapabilitiesBean. Each capability has a type, interface name, version, list of
 * supported operations and a PropertiesBean, which in turn holds a retrievable flag and a list of
 * SupportedBean names. Gson's SerializedName annotation ties the interfaceX field to the key
 * "interface", so the tree maps onto a JSON object with nested arrays. AddDeviceUpload embeds one
 * instance as its deviceEndpoint.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.google.gson.annotations.SerializedName;
import com.zentalia.lpvr.utils.NotProguard;

import java.util.List;

@NotProguard
public class EndpointsBean
{
    private String                 endpointId;
    private String                 manufacturerName;
    private String                 friendlyName;
    private String                 description;
    /**
     * Holds the MAC address and country code for this endpoint; AddDeviceUpload has its own
     * macAddress field, and the two are set separately.
     */
    private CookieBean             cookie;
    private List<String>           displayCategories;
    /**
     * Each entry describes one interface the endpoint supports; null and empty lists are stored as
     * given.
     */
    private List<CapabilitiesBean> capabilities;

    public List<CapabilitiesBean> getCapabilities()
    {
        return capabilities;
    }

    public CookieBean getCookie()
    {
        return cookie;
    }

    public String getDescription()
    {
        return description;
    }

    public List<String> getDisplayCategories()
    {
        return displayCategories;
    }

    public String getEndpointId()
    {
        return endpointId;
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    public String getManufacturerName()
    {
        return manufacturerName;
    }

    public void setCapabilities(List<CapabilitiesBean> capabilities)
    {
        this.capabilities = capabilities;
    }

    public void setCookie(CookieBean cookie)
    {
        this.cookie = cookie;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setDisplayCategories(List<String> displayCategories)
    {
        this.displayCategories = displayCategories;
    }

    public void setEndpointId(String endpointId)
    {
        this.endpointId = endpointId;
    }

    public void setFriendlyName(String friendlyName)
    {
        this.friendlyName = friendlyName;
    }

    public void setManufacturerName(String manufacturerName)
    {
        this.manufacturerName = manufacturerName;
    }

    @NotProguard
    public static class CookieBean
    {
        private String macAddress;
        private String countryCode;

        public String getCountryCode()
        {
            return countryCode;
        }

        public String getMacAddress()
        {
            return macAddress;
        }

        public void setCountryCode(String countryCode)
        {
            this.countryCode = countryCode;
        }

        public void setMacAddress(String macAddress)
        {
            this.macAddress = macAddress;
        }
    }

    @NotProguard
    public static class CapabilitiesBean
    {
        private String              type;
        /**
         * The JSON key is interface, a Java reserved word that cannot name a field, so the field
         * is called interfaceX; renaming the field keeps the key only as long as this annotation
         * stays.
         */
        @SerializedName(value = "interface")
        private String              interfaceX;
        private String              version;
        private PropertiesBean      properties;
        private List<String> supportedOperations;

        public String getInterfaceX()
        {
            return interfaceX;
        }

        public PropertiesBean getProperties()
        {
            return properties;
        }

        public List<String> getSupportedOperations()
        {
            return supportedOperations;
        }

        public String getType()
        {
            return type;
        }

        public String getVersion()
        {
            return version;
        }

        public void setInterfaceX(String interfaceX)
        {
            this.interfaceX = interfaceX;
        }

        public void setProperties(PropertiesBean properties)
        {
            this.properties = properties;
        }

        public void setSupportedOperations(List<String> supportedOperations)
        {
            this.supportedOperations = supportedOperations;
        }

        public void setType(String type)
        {
            this.type = type;
        }

        public void setVersion(String version)
        {
            this.version = version;
        }

        /**
         * Nested under a capability; holds a flag plus the list of supported names.
         */
        @NotProguard
        public static class PropertiesBean
        {
            /**
             * A primitive, so it is false when never set, unlike the nullable list beside it.
             */
            private boolean                  retrievable;
            private List<SupportedBean> supported;

            public List<SupportedBean> getSupported()
            {
                return supported;
            }

            public boolean isRetrievable()
            {
                return retrievable;
            }


            public void setRetrievable(boolean retrievable)
            {
                this.retrievable = retrievable;
            }

            public void setSupported(List<SupportedBean> supported)
            {
                this.supported = supported;
            }

            /**
             * Leaf of the tree: one supported name per entry in PropertiesBean's list.
             */
            @NotProguard
            public static class SupportedBean
            {
                private String name;

                public String getName()
                {
                    return name;
                }

                public void setName(String name)
                {
                    this.name = name;
                }
            }
        }
    }
}
