/*
 * Reads the device's IPv4 and hardware (MAC) addresses through the platform connectivity and Wi-Fi
 * services, Java network-interface enumeration, shell commands and sysfs files. getMacAddress
 * picks a source by API level. On API 24 and above, it falls back from interface enumeration to a
 * busybox ifconfig scan run through callCmd. The sysfs path reads text via loadFileAsString and
 * loadReaderAsString, and bytesToString renders interface bytes. All methods are static and keep
 * no state; caught exceptions are printed or ignored and turned into null, an empty string or a
 * fixed message.
 */
package com.zentalia.lpvr.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {

    /**
     * 将IP的整数形式转换成IP地址形式
     */
    public static String intIP2StringIP(int ipInt) {
        // WifiInfo packs the address with the first octet in the low byte, so the bytes are read
        // low to high; 0x0101A8C0 gives 192.168.1.1. The final & 0xFF also clears the sign bits
        // that >> 24 copies in when the last octet is 128 or more.
        return (ipInt & 0xFF) + "." +
                ((ipInt >> 8) & 0xFF) + "." +
                ((ipInt >> 16) & 0xFF) + "." +
                (ipInt >> 24 & 0xFF);
    }

    /**
     * 获取当前网络的IP地址
     */
    public static String getIPAddress(Context context) {
        // Returns null when not connected, on any network type other than mobile or Wi-Fi, when a
        // needed service is missing, or when interface listing fails.
        ConnectivityManager conMann = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == conMann) {
            return null;
        }
        NetworkInfo activeNetInfo = conMann.getActiveNetworkInfo();

        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            // For mobile data, the first non-loopback IPv4 address of any interface is returned,
            // which need not belong to the mobile interface if another is up; IPv6 addresses are
            // skipped.
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                try {
                    Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
                    while (networkInterfaceEnumeration.hasMoreElements()) {
                        NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                        Enumeration<InetAddress> inetAddressEnumeration = networkInterface.getInetAddresses();
                        while (inetAddressEnumeration.hasMoreElements()) {
                            InetAddress inetAddress = inetAddressEnumeration.nextElement();
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }

            } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    return null;
                }
                int ip = wifiManager.getConnectionInfo().getIpAddress();
                return NetworkUtils.intIP2StringIP(ip);
            }
        }
        return null;
    }

    public static String getLocalMacAddressFromBusybox() {
        // callCmd gives null when no output line contains HWaddr, and this method then returns a
        // fixed non-empty message instead of an address.
        String Mac = callCmd("busybox ifconfig", "HWaddr");
        //如果返回的result == null，则说明网络不可取
        if (Mac == null) {
            return "网络异常";
        }

        //对该行数据进行解析
        if (Mac.length() > 0 && Mac.contains("HWaddr")) {
            // Skips the 6 characters of "HWaddr" and drops the line's final character. Whitespace
            // after the marker is kept, so "...HWaddr 00:11:22:33:44:55 " yields "
            // 00:11:22:33:44:55".
            Mac = Mac.substring(Mac.indexOf("HWaddr") + 6, Mac.length() - 1);
        }
        return Mac;
    }

    /**
     * 获取本机MAC地址
     */
    public static String getMacAddress(Context context) {
        String macAddress = "";
        // Below API 23 the Wi-Fi service is asked. From API 24 the interface list is tried first
        // and busybox output second. The final branch covers API 23 alone and reads sysfs files.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { //6.0之前
            macAddress = getLocalMacAddressFromWifiInfo(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //7.0 及以上
            macAddress = getMachineHardwareAddress();
            if (TextUtils.isEmpty(macAddress)) {
                macAddress = getLocalMacAddressFromBusybox();
            }
        } else {
            macAddress = getMacAddressFromFile(context);
        }
        return macAddress;
    }

    /**
     * 根据wifi信息获取本地mac
     */
    public static String getLocalMacAddressFromWifiInfo(Context context) {
        WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();

        return wifiInfo.getMacAddress();
    }

    // Returns the first output line containing the filter, or null if none does
    private static String callCmd(String cmd, String filter) {
        // If the command cannot run or reading fails, the lines read so far are returned joined
        // with no separator, or an empty string if none were read.
        String result = "";
        String line;
        try {
            Process pro = Runtime.getRuntime().exec(cmd);
            InputStreamReader ins = new InputStreamReader(pro.getInputStream());
            BufferedReader input = new BufferedReader(ins);
            while ((line = input.readLine()) != null) {
                if (line.contains(filter)) {
                    return line;
                }
                result += line;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getMacAddressFromFile(Context context) {
        String MACAddress = "";
        try {
            // Only the first line of wlan0's address is used, trimmed; any exception here is
            // swallowed so the eth0 fallback below can run.
            Process physicalmacAddressProcess = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            InputStreamReader physicalmacAddressIStreamReader = new InputStreamReader(physicalmacAddressProcess.getInputStream());
            LineNumberReader eachPhysicalmacAddress = new LineNumberReader(physicalmacAddressIStreamReader);
            String str = "";
            while (str != null) {
                str = eachPhysicalmacAddress.readLine();
                if (str != null) {
                    MACAddress = str.trim();
                    break;
                }
            }
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(MACAddress)) {
            try {
                // 17 characters is the length of six two-digit hex groups joined by five colons; a
                // shorter file makes substring throw, which is caught and leaves the empty string.
                MACAddress = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return MACAddress;
    }

    private static String loadFileAsString(final String fileName)
            throws java.io.IOException {
        final FileReader reader = new FileReader(fileName);
        final String text = loadReaderAsString(reader);
        reader.close();
        return text;
    }

    /**
     * Reads 4096-char chunks until read returns -1 at end of stream; closing the reader is left to
     * the caller.
     */
    private static String loadReaderAsString(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int readLength = reader.read(buffer);
        while (readLength >= 0) {
            builder.append(buffer, 0, readLength);
            readLength = reader.read(buffer);
        }
        return builder.toString();
    }

    /**
     * Prefers the wlan0 interface. If it is absent or reports no address, the first interface with
     * a non-empty hardware address is used, or null if there is none.
     */
    public static String getMachineHardwareAddress() {
        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (interfaces == null) {
            return null;
        }
        String hardWareAddress = null;
        NetworkInterface iF = null;
        try {
            while (interfaces.hasMoreElements()) {
                iF = interfaces.nextElement();
                if (TextUtils.equals(iF.getName(), "wlan0")) {
                    byte[] addresses = iF.getHardwareAddress();
                    hardWareAddress = bytesToString(addresses);
                    if (hardWareAddress != null) {
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            // A break only follows a found address, so reaching here means none was found yet and
            // null is returned.
            e.printStackTrace();
            return hardWareAddress;
        }
        if (hardWareAddress != null) {
            return hardWareAddress;
        }
        try {
            // The first loop used up the enumeration, so the interfaces are listed again.
            interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                iF = interfaces.nextElement();
                byte[] addresses = iF.getHardwareAddress();
                hardWareAddress = bytesToString(addresses);
                if (hardWareAddress != null) {
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return hardWareAddress;
    }

    /**
     * byte[]转换成String
     *
     * @param bytes 字节数组
     */
    private static String bytesToString(byte[] bytes) {
        // Null or empty input gives null, which the interface scan treats as no address before
        // moving on.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints each byte as two upper-case hex digits, treating negatives as unsigned,
            // and the trailing colon is removed after the loop; {0x0A, (byte) 0xFF} becomes
            // "0A:FF".
            buf.append(String.format("%02X:", b));
        }
        if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }

        return buf.toString();
    }

}
