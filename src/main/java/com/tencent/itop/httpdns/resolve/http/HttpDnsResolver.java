/*
 * Resolves a domain through an HTTP DNS service: the domain is encrypted with the configured key,
 * placed in a URL built by HttpDnsConfig, the first response line is decrypted with the same key
 * and handed to ResponseParser. Any rejection or error yields DnsResult.empty(), so callers tell
 * success from failure with DnsResult.isValid.
 */
package com.tencent.itop.httpdns.resolve.http;

import android.text.TextUtils;

import com.tencent.itop.httpdns.api.config.HttpDnsConfig;
import com.tencent.itop.httpdns.api.resolve.Resolver;
import com.tencent.itop.httpdns.api.resolve.result.BaseDnsResult;
import com.tencent.itop.httpdns.api.resolve.result.ResponseParser;
import com.tencent.itop.httpdns.base.util.Codec;
import com.tencent.itop.httpdns.base.log.HttpDnsLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class HttpDnsResolver implements Resolver {
 @Override
 public BaseDnsResult resolve(String domain) {
     return resolveHttpDns(domain);
 }

    public DnsResult resolveHttpDns(String domain) {
        // Empty names, or names without this suffix, get the empty result without any network
        // access; the test is a plain endsWith on the string.
        if (TextUtils.isEmpty(domain) || !domain.endsWith("qq.com")) {
            return DnsResult.empty();
        }
        DnsResult result;
        HttpDnsLog.log("HttpDns(domain:%s) start.", domain);
            BufferedReader bufferedReader = null;
            try {
                String key = HttpDnsConfig.getKey();
                String url = HttpDnsConfig.buildUrl(Codec.encrypt(domain, key));
                HttpDnsLog.log("httpDnsUrl: %s", url);
                URLConnection connection = new URL(url).openConnection();
                // The same configured timeout bounds both connecting and reading.
                connection.setConnectTimeout(HttpDnsConfig.getTimeout());
                connection.setReadTimeout(HttpDnsConfig.getTimeout());
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Only the first line is read; anything after it is ignored.
                String response = bufferedReader.readLine();
                HttpDnsLog.log("rspContent: %s", response);
                result = ResponseParser.parse(Codec.decrypt(response, key));
            } catch (Exception e) {
                // Covers network, decryption and parsing failures alike, including a null response
                // line.
                result = DnsResult.empty();
            } finally {
                if (bufferedReader != null) {
                    // Close failures are ignored because the result has already been decided.
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
            }}}
            return result;
    }
}
