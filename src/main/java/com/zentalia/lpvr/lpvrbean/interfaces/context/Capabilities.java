/*
 * Describes one capability entry: an interface name, a type and a version, plus optional
 * configurations that list software components and wake-word groups. All values are plain fields
 * set through the constructor or the setters, and configurations stays null until
 * setConfigurations is called. Endpoint holds a list of these as its capabilities.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Capabilities {

    private String type;
    /**
     * Serialized under the key "interface"; interface is reserved in Java, hence the field name.
     */
    @SerializedName("interface")
    private String interfaceX;
    private String version;
    private ConfigurationsBean configurations;

    /**
     * Arguments come in the order interface, type, version, which differs from the field order.
     * All three are Strings, so swapping the first two compiles but silently stores the type as
     * interfaceX and the interface as type.
     */
    public Capabilities(String interfaceX, String type, String version) {
        this.type = type;
        this.interfaceX = interfaceX;
        this.version = version;
    }

    public ConfigurationsBean getConfigurations() {
        return configurations;
    }

    public String getInterfaceX() {
        return interfaceX;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public void setConfigurations(ConfigurationsBean configurations) {
        this.configurations = configurations;
    }

    public void setInterfaceX(String interfaceX) {
        this.interfaceX = interfaceX;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Both lists start null, and the setters keep the caller's list reference rather than a copy.
     */
    public static class ConfigurationsBean {
        private List<SoftwareComponentBean> softwareComponents;
        private List<WakeWordsBean> wakeWords;

        public List<SoftwareComponentBean> getSoftwareComponents() {
            return softwareComponents;
        }

        public List<WakeWordsBean> getWakeWords() {
            return wakeWords;
        }

        public void setSoftwareComponents(List<SoftwareComponentBean> softwareComponents) {
            this.softwareComponents = softwareComponents;
        }

        public void setWakeWords(List<WakeWordsBean> wakeWords) {
            this.wakeWords = wakeWords;
        }

        public static class SoftwareComponentBean {

            private String name;
            private String version;

            /**
             * This is the only constructor, so each component is given a name and a version at
             * creation, though either may be null.
             */
            public SoftwareComponentBean(String name, String version) {
                this.name = name;
                this.version = version;
            }

            public String getName() {
                return name;
            }

            public String getVersion() {
                return version;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setVersion(String version) {
                this.version = version;
            }
        }

        public static class WakeWordsBean {
            private List<String> scopes;
            /**
             * A list of lists, so each entry is itself a group of strings; nothing here ties its
             * size to scopes.
             */
            private List<List<String>> values;

            public List<String> getScopes() {
                return scopes;
            }

            public List<List<String>> getValues() {
                return values;
            }

            public void setScopes(List<String> scopes) {
                this.scopes = scopes;
            }

            public void setValues(List<List<String>> values) {
                this.values = values;
            }
        }
    }
}
