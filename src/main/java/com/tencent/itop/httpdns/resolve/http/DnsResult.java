/*
 * Holds an HTTP DNS answer: the IP list kept by BaseDnsResult plus a ttl and an ip field that
 * default to 0 and "0". A single EMPTY instance marks failure, and isValid compares by identity,
 * so only that exact instance or null counts as invalid.
 */
package com.tencent.itop.httpdns.resolve.http;

import android.text.TextUtils;

import com.tencent.itop.httpdns.api.resolve.result.BaseDnsResult;
import com.tencent.itop.httpdns.base.util.IpValidator;

public final class DnsResult extends BaseDnsResult {
    private static final DnsResult EMPTY = new DnsResult(null, 0, null);
    public String ip = "0";
    private String joinedIps = null;
    public long ttl = 0;

    public static boolean isValid(DnsResult dnsResult) {
        return dnsResult != null && EMPTY != dnsResult;
    }

    public DnsResult(String[] ips, long ttl, String ip) {
        super(ips);
        // A non-positive ttl keeps 0 and an empty ip keeps "0", so callers never see negative or
        // null values here.
        if (ttl > 0) {
            this.ttl = ttl;
        }
        if (!TextUtils.isEmpty(ip)) {
            this.ip = ip;
        }
    }

    public String getJoinedIps() {
        if (this.joinedIps == null) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            while (true) {
                if (i >= this.ips.length) {
                    break;
                }
                if (IpValidator.isValidIp(this.ips[i])) {
                    sb.append(this.ips[i]).append(';');
                    i++;
                } else {
                    sb.setLength(0);
                    break;
                }
            }
            if (sb.length() > 0) {
                // Drops the trailing ';' left after the last appended IP.
                sb.setLength(sb.length() - 1);
            }
            this.joinedIps = sb.toString();
            if (TextUtils.isEmpty(this.joinedIps)) {
                this.joinedIps = "";
            }
        }
        return this.joinedIps;
    }

    public String getFirstIp() {
        // Returns the first IP only when it passes IpValidator; a null, empty or invalid list
        // yields "0".
        return (this.ips == null || this.ips.length <= 0 || !IpValidator.isValidIp(this.ips[0])) ? "0" : this.ips[0];
    }

    public static DnsResult empty() {
        return EMPTY;
    }
}
