/*
 * Mutable holder for a device's name, main version, sub version and project. Each field starts as
 * an empty string rather than null, and toString prints all four for logging.
 */
package com.zentalia.oontz_component;

public class DeviceInfo {
    public String DeviceName = "";
    public String MainVersion = "";
    public String SubVersion = "";
    public String Project = "";

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "DeviceName='" + DeviceName + '\'' +
                ", MainVersion='" + MainVersion + '\'' +
                ", SubVersion='" + SubVersion + '\'' +
                ", Project='" + Project + '\'' +
                '}';
    }


}
