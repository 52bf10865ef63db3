/*
 * Collects network diagnostics for an Android device: local and Wi-Fi IPv4 addresses, the DHCP
 * gateway, system net properties and ping reachability. Every method is static, and none keeps
 * state between calls. The shell-backed helpers launch a child process, read all of its standard
 * output before waiting for it to exit, and destroy it in a finally block. ping also passes each
 * output line through appendLine into an optional caller buffer.
 */
package app.util2;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 网络诊断类
 */
public class NetworkDiagnoser {
    /**
     * Construction always fails with AssertionError, so the class is used only through its static
     * methods.
     */
    public NetworkDiagnoser() {
        throw new java.lang.AssertionError();
    }

    /**
     * Walks interfaces and their addresses in the order NetworkInterface reports them and returns
     * the first IPv4 address that is not loopback, skipping IPv6 addresses. Returns null when none
     * is found or when anything thrown during the walk is caught and logged.
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Throwable t) {
            LOG.e(t);
        }
        return null;
    }

    /**
     * Failures come back as readable text rather than null, so callers receive either a dotted
     * address or one of the two messages below.
     */
    public static String getWifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "wifiManager not found";
        }
        WifiInfo wifiInfo = null;
        try {
            wifiInfo = wifiManager.getConnectionInfo();
        } catch (Exception e) {
            LOG.e(e);
        }
        if (wifiInfo == null) {
            return "wifiInfo not found";
        }
        int i = wifiInfo.getIpAddress();
        return String.format("%d.%d.%d.%d", (i & 0xFF), (i >> 8 & 0xFF), (i >> 16 & 0xFF), (i >> 24 & 0xFF));
    }

    public static String getWifiGateway(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "wifiManager not found";
        }
        // Unlike a missing WifiManager, which yields a message string, missing DHCP info yields
        // null.
        DhcpInfo dhcpinfo = wifiManager.getDhcpInfo();
        String gatewayAddress = null;
        if (dhcpinfo == null) {
            return gatewayAddress;
        }
        int i = dhcpinfo.gateway;
        // Uses the same low-byte-first decoding as getWifiIpAddress.
        gatewayAddress = String.format("%d.%d.%d.%d", (i & 0xFF), (i >> 8 & 0xFF), (i >> 16 & 0xFF), (i >> 24 & 0xFF));
        return gatewayAddress;
    }

    /**
     * 是否没有网络
     */
    public static boolean isNetworkUnavailable() {
        return Device.getNetType() == -1;
    }

    /**
     * 获取net.下对应的项。
     *
     * @param property 查询的项。
     */
    public static String getSystemNetProperty(String property) {
        BufferedReader bufferedReader = null;
        Process process = null;
        String val = "";
        try {
            // The argument is prefixed with "net.", so passing "foo" queries net.foo.
            process = Runtime.getRuntime().exec("getprop net." + property);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // All output lines are joined with no separator and trimmed on return; an empty string
            // results when there is no output or when starting or reading the process fails.
            for (String str = bufferedReader.readLine(); str != null; str = bufferedReader.readLine()) {
                val += str;
            }
            bufferedReader.close();
            // Output is drained before waiting, so the child cannot stall on a full pipe; the exit
            // code is not checked.
            process.waitFor();
        } catch (IOException e) {
            LOG.e(e);
        } catch (InterruptedException e) {
            LOG.e(e);
        } finally {
            if (process != null) {
                process.destroy();
            }
            Util.close(bufferedReader);
        }
        return val.trim();
    }

    /**
     * 测试是否可以ping通
     *
     * @param ipAddress
     * @param ipCount   ping 包的个数 向ipAddress发送多少个包
     * @return true表示可以ping通
     */
    public static boolean ping(String ipAddress, int ipCount, StringBuffer printMsg) {
        // -c sets how many echo requests are sent, and -w 5 caps the whole run at five seconds, so
        // the call ends in roughly that time even if the host never answers.
        String ping = "ping -c " + ipCount + " -w 5 " + ipAddress;
        BufferedReader bufferedReader = null;
        Process process = null;
        boolean success = false;
        try {
            process = Runtime.getRuntime().exec(ping);
            if (process == null) {
                appendLine(printMsg, "ping fail:process is null.");
            } else {
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    appendLine(printMsg, line);
                }
                // Success is taken only from a zero exit status; the output lines are collected
                // for display, not parsed.
                if (process.waitFor() == 0) {
                    appendLine(printMsg, "exec cmd success:" + ping);
                    success = true;
                } else {
                    appendLine(printMsg, "exec cmd fail.");
                }
                appendLine(printMsg, "exec finished.");
            }
        } catch (IOException e) {
            // 出错时按ping不通处理
        } catch (InterruptedException e) {
            // 出错时按ping不通处理
        } finally {
            if (process != null) {
                process.destroy();
            }
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
            }
        }
        // False covers a non-zero exit, a null process and any IO or interrupt exception; the
        // exceptions add no line to printMsg.
        return success;
    }

    /**
     * A null buffer turns every append into a no-op, so ping can run without collecting output;
     * each line gets a trailing newline.
     */
    public static void appendLine(StringBuffer printMsg, String line) {
        if (printMsg != null) {
            printMsg.append(line + "\n");
        }
    }

}
