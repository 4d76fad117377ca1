package com.qihoo.safe.common;

/**
 * Types shared by the requests sent to the app's servers.
 */
public class QihooRetrofit {

    /** The device and app description sent with a request, as JSON. */
    public static class DeviceInfo {
        public String fingerPrint;
        public String manufacturer;
        public String model;
        public String device;
        public String brand;
        public String hardware;
        public String androidVer;
        public String packageName;
        public String apkVer;
    }
}
