package com.aigestudio.omniknight;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * DN 解析器类<br/>
 * 用于动态解析 DN
 */
final class UrlResolver {
    private static final int[] keyIn = {};
    private static final int[] dataIn = {};
    private static final int[] fmtKeyIn = {};

    private static final int[] keyOs = {};
    private static final int[] dataOs = {};
    private static final int[] fmtKeyOs = {};

    /**
     * 获取Index URL
     *
     * @param host 预定义 HOST
     * @param area 区域
     * @return Index URL
     */
    static String getIndexUrl(String host, Area area) {
        if (PreferenceStore.getInstance().isTestServer()) {
            return server(area == Area.OS ? "http://172.18.0.75:7701" : "http://172.18.0.74:7701/index.php");
        } else {
            String baseUrl = resolveHost(host, area);
            return baseUrl == null ? null : baseUrl + "/index.php";
        }
    }

    /**
     * The system property omni.server (host:port), when set, stands in place of the url's
     * address:port; its path stays.
     */
    static String server(String url) {
        String server = System.getProperty("omni.server");
        return server == null ? url : url.replaceFirst("//[^/]+", "//" + server);
    }

    private static String xorDecode(int[] encodeData, int[] encodeKey) {
        StringBuilder sb = new StringBuilder();
        int klen = encodeKey.length;
        for (int i = 0; i < encodeData.length; i++) {
            sb.append((char) (encodeData[i] ^ encodeKey[i % klen]));
        }
        return sb.toString();
    }

    /**
     * 获取AD URL
     *
     * @param host 预定义 HOST
     * @param area 区域
     * @return AD URL
     */
    static String getAdvUrl(String host, Area area) {
        if (PreferenceStore.getInstance().isTestServer()) {
            return server(area == Area.OS ? "http://172.18.0.75:7701" : "http://172.18.0.74:7701/adv/dgfly");
        } else {
            String baseUrl = resolveHost(host, area);
            return baseUrl == null ? null : baseUrl + "/adv/dgfly";
        }
    }

    /**
     * 解析预定义 HOST<br/>
     * 用于动态解析 HOST 并返回完整的 DN
     *
     * @param host HOST
     * @param area 区域
     * @return 完整的 DN
     */
    private static String resolveHost(String host, Area area) {
        final int[] key = area == Area.IN ? keyIn : keyOs;
        final int[] fmtKey = area == Area.IN ? fmtKeyIn : fmtKeyOs;
        String hostRaw = xorDecode(area == Area.IN ? dataIn : dataOs, key);
        String fullHost = !TextUtils.isEmpty(host) ? host + "." + hostRaw : hostRaw;
        String ip;
        try {
            HostLookupThread thread = new HostLookupThread(fullHost);
            thread.start();
            thread.join(1000);
            ip = thread.getHostAddress();
            thread.interrupt();
            // A lookup that fails or times out falls back on the last address found
            if (null == ip) ip = PreferenceStore.getInstance().getHostAddress();
            else PreferenceStore.getInstance().setHostAddress(ip);
        } catch (Throwable e) {
            ip = PreferenceStore.getInstance().getHostAddress();
        }
        return ip == null ? null : String.format(Locale.US, xorDecode(fmtKey, key), ip);
    }

    private final static class HostLookupThread extends Thread {
        private String host;
        private InetAddress address;

        private HostLookupThread(String host) {
            this.host = host;
        }

        private synchronized String getHostAddress() {
            return address == null ? null : address.getHostAddress();
        }

        private synchronized void setAddress(InetAddress address) {
            this.address = address;
        }

        @Override
        public void run() {
            try {
                setAddress(InetAddress.getByName(host));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
    }
}
