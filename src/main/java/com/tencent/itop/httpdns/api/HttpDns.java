/*
 * Static entry point for HTTP-based host lookup. One of the init overloads must run first:
 * initCore stores the application context, registers a ConnectivityReceiver for
 * connectivity-change broadcasts and pushes app id, timeout and log level into HttpDnsConfig, then
 * ReportCenter is set up; the overloads differ only in the arguments given to ReportCenter.init.
 * getHostByName runs a DnsLookupTask on the caller's thread, reports its data merged with local
 * DNS information, and returns the task's result.
 */
package com.tencent.itop.httpdns.api;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.tencent.itop.httpdns.api.config.HttpDnsConfig;
import com.tencent.itop.httpdns.api.local.LocalDnsResolver;
import com.tencent.itop.httpdns.base.report.ReportCenter;
import com.tencent.itop.httpdns.base.log.HttpDnsLog;

import java.util.HashMap;
import java.util.Map;

public final class HttpDns {
    private static Context appContext = null;
    /**
     * Set last, after config and reporting are ready; volatile so other threads see the write.
     */
    public static volatile boolean initialized = false;

    public static void init(Context context, String appId, boolean enableLog, int timeout) {
        initCore(context, appId, enableLog, timeout);
        ReportCenter.init(1, -1);
        initialized = true;
    }

    public static void init(Context context, String appId, boolean enableLog, int timeout, int i2) {
        initCore(context, appId, enableLog, timeout);
        ReportCenter.init(2, i2);
        initialized = true;
    }

    public static void setKey(String key) {
        HttpDnsConfig.setKey(key);
    }

    public static String[] getHostByName(String domain) {
        // Without a stored context the two-element "0" pair is returned, the same value used for
        // an empty domain and for any thrown error.
        if (appContext == null) {
            return new String[]{"0", "0"};
        }
        try {
            if (!TextUtils.isEmpty(domain)) {
                DnsLookupTask task = new DnsLookupTask(domain.trim());
                // run() is called directly, so the lookup blocks the calling thread until the task
                // finishes.
                task.run();
                reportResults(task.getReportData());
                return task.getResult();
            } else {
                return new String[]{"0", "0"};
            }
        } catch (Throwable e) {
            String result = "0";
            return new String[]{result, result};
        }
    }

    private static void initCore(Context context, String appId, boolean enableLog, int timeout) {
        // A null context leaves appContext null, so every later getHostByName returns the "0" pair
        // even though init completed.
        if (context != null) {
            appContext = context.getApplicationContext();
            appContext.registerReceiver(new ConnectivityReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
        if (enableLog) {
            HttpDnsLog.setLogLevel(3);
        }
        HttpDnsConfig.setAppId(appId);
        HttpDnsConfig.setTimeout(timeout);
    }

    private static void reportResults(Map<String, String> params) {
        if (appContext == null) {
            return;
        }
        if (params == null) {
            // An empty map is used so local DNS information is still reported when the task has no
            // data.
            params = new HashMap<>();
        }
        // putAll lets local resolver entries overwrite task entries with the same key.
        params.putAll(new LocalDnsResolver(appContext).getDnsInfo());
        for (Map.Entry<String, String> entry : params.entrySet()) {
            HttpDnsLog.log("%s: %s", entry.getKey(), entry.getValue());
        }
        ReportCenter.report("MSDKGetHostByName", params);
    }
}
