/*
 * Tracks QoS sessions per IP address, starts and stops them through HTTPS calls to the configured
 * host, and mirrors the active set to a local JSON file. startQosApp and stopQosApp validate the
 * task on the caller's thread, then do the network work on a new thread and send the outcome
 * through TransceiverManager's signalPipeCallback. A start checks the network type and token,
 * tears down any earlier session for the same IP, optionally pings, posts enq/startQos, records
 * each returned IP with addQosInfo and may launch a PingMonitor. ipQoSInfoMap is the shared state
 * read by isQosByIp and isQosByDevice; every change to it is followed by rsyncQosRecord, and
 * clearHistoryQos later reads that file to stop sessions that were still valid.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.json.QosStrategyReq;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.DateUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The worker threads in startQosApp and stopQosApp reach the maps through getInstance(), so
 * session state lives in the singleton rather than in whichever instance received the call.
 */
public class QosService {
    /**
     * Set only by refreshSecurityToken from the "result" field of the token response; it stays
     * empty until the first successful refresh.
     */
    private String securityToken;
    /**
     * Captured together with nonce whenever a token is accepted, using a pattern with a literal T
     * and Z; it is null until then.
     */
    private String mdatetime;
    /**
     * A random UUID with its dashes removed and upper-cased, giving 32 hex characters; it is
     * regenerated on each accepted token and is null before the first one.
     */
    private String nonce;

    /**
     * Maps the request IP to the uuid returned by enq/startQos. cancelQosAll and clearHistoryQos
     * replace the map with a new one instead of clearing it.
     */
    private ConcurrentHashMap<String, String> qosEventIdMap;
    /**
     * A single tag taken from the most recent successful start, so a later start for another IP
     * overwrites it.
     */
    private String qosEventTag;
    /**
     * IP to a JSON object holding correlationId, qosType and endTimeStamp in epoch seconds. It
     * feeds both isQos checks, the stop calls and the persisted file.
     */
    private ConcurrentHashMap<String, JSONObject> ipQoSInfoMap;
    /**
     * Holds at most one PingMonitor per IP, because startQosApp stops the old monitor before
     * replacing it; cancelQosAll stops all of them and clears the map.
     */
    private ConcurrentHashMap<String, PingMonitor> ipPingMonitorInfoMap;

    /**
     * All maps start empty and both tags start empty; nonce and mdatetime are left null until a
     * token refresh.
     */
    public QosService() {
        securityToken = "";
        qosEventIdMap = new ConcurrentHashMap<String, String>();

        qosEventTag = "";
        ipQoSInfoMap = new ConcurrentHashMap<String, JSONObject>();
        ipPingMonitorInfoMap = new ConcurrentHashMap<String, PingMonitor>();
    }

    public String getQosEventId(String ip) {
        return qosEventIdMap.get(ip);
    }

    public void setQosEventId(String ip, String qosEventId) {
        qosEventIdMap.put(ip, qosEventId);
    }

    /** 单例 **/
    public static QosService getInstance() {
        // Holder-class idiom: the JVM creates INSTANCE when QosServiceInstance is first
        // initialised, which happens once and is thread-safe under class-loading rules.
        return QosServiceInstance.INSTANCE;
    }

    private static class QosServiceInstance {
        private static final QosService INSTANCE = new QosService();
    }

    /*****************************************************************************************************
     * 作用：检查本地记录中是否有qos未关闭，取消后清空记录
     * 参数：无
     *****************************************************************************************************/
    public void clearHistoryQos() {
        // The path is built the same way as in rsyncQosRecord, so this reads exactly the file that
        // method writes.
        String fileDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
        String filePath = String.format("%s/%s", fileDir, ConfigConsts.QOSLOCALFILE);
        if (FileUtil.checkFileExsits(filePath)) {
            LogUtil.i("ENQSDK", "try to init qos record by file");
            try {
                // The expected shape is {"qos":{"record":[{ip, correlationId, qosType,
                // endTimeStamp}]}}. After the finally block saves "{}", the next call fails at
                // getJSONObject("qos") and only logs.
                String fileInfo = FileUtil.getStringFromFile(filePath);
                JSONObject dataObj = new JSONObject(fileInfo);
                JSONObject qosObj = dataObj.getJSONObject("qos");
                JSONArray qosList = qosObj.getJSONArray("record");
                // Both sides of the comparison are in seconds, which matches how addQosInfo stores
                // endTimeStamp.
                Long nowTimeStamp = System.currentTimeMillis()/1000;
                for (int i = 0; i < qosList.length(); i++) {
                    // This read sits outside the inner try, so a record without a readable
                    // endTimeStamp throws to the outer catch, and the records after it are not
                    // processed.
                    Long endTimeStamp = qosList.getJSONObject(i).getLong("endTimeStamp");
                    //如果qos还没超过有效期
                    try {
                        String correlationId = qosList.getJSONObject(i).getString("correlationId");
                        String qosType = qosList.getJSONObject(i).getString("qosType");
                        // Expired records, and records with an empty id or type, get no stop call;
                        // they are simply dropped when the file is reset below.
                        if (endTimeStamp > nowTimeStamp && !correlationId.equals("") && !qosType.equals("")) {
                            //调用服务取消qos
                            LogUtil.i("ENQSDK", String.format("[qos delete]%s %s %s", "ip:" + qosList.getJSONObject(i).getString("ip"), correlationId, cancelQosByCorrelationId(correlationId, qosType)));
                        }
                    } catch (Exception ex) {
                        LogUtil.e("ENQSDK", "ip:" + qosList.getJSONObject(i).getString("ip") + ",error:" + ex.toString());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtil.e("ENQSDK", ex.toString());
            } finally {
                // The finally block runs whether or not parsing succeeded. Each stored record
                // therefore gets one stop attempt at most, after which the file holds "{}" and the
                // event ids and tag are reset. ipQoSInfoMap and the ping monitors are left
                // untouched.
                try {
                    FileUtil.saveFile(filePath, "{}");
                    qosEventIdMap = new ConcurrentHashMap<String, String>();
                    qosEventTag = "";
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtil.e("ENQSDK", ex.toString());
                }
            }
        }
    }

    /*****************************************************************************************************
     * 作用：检查某个ip是否正在Qos
     * 参数：线路ip
     *****************************************************************************************************/
    public boolean isQosByIp(String ip) {
        // Returns true only while the IP has an entry whose end time is still in the future.
        if (ipQoSInfoMap.containsKey(ip)) {
            try {
                // endTimeStamp is stored in seconds and is scaled to milliseconds to compare with
                // currentTimeMillis. For example, 1700 becomes 1,700,000 ms.
                Long endTimestamp = ipQoSInfoMap.get(ip).getLong("endTimeStamp")*1000;
                if (System.currentTimeMillis() < endTimestamp) {
                    return true;
                }
            } catch (Exception e) {
                LogUtil.e("ENQSDK", e.toString());
                return false;
            }
        }
        return false;
    }

    /*****************************************************************************************************
     * 作用：检查设备是否正在Qos
     * 参数：无
     *****************************************************************************************************/
    public boolean isQosByDevice() {
        // Returns true as soon as any IP is still inside its window. If an entry's endTimeStamp
        // cannot be read, the loop stops and the method returns false without checking the
        // remaining entries.
        for(String ipItem : ipQoSInfoMap.keySet()) {
            try {
                Long endTimestamp = ipQoSInfoMap.get(ipItem).getLong("endTimeStamp")*1000;
                if (System.currentTimeMillis() < endTimestamp) {
                    return true;
                }
            } catch (Exception e) {
                LogUtil.e("ENQSDK", e.toString());
                break;
            }
        }
        return false;
    }

    /*****************************************************************************************************
     * 作用：获取鉴权token
     * 参数：无
     *****************************************************************************************************/
    public boolean refreshSecurityToken() {
        // reportMap is sent to report2Tdm under "qosApiMonitor" for both null and non-null
        // responses, before the body is parsed.
        HashMap<String, String> reportMap = new HashMap<String, String>();
        reportMap.put("function", "qos189gettoken");
        reportMap.put("method", "GET");
        long startTime = System.currentTimeMillis();
        String url = TransceiverManager.getInstance().getControlConfig().getQosConfig().getSecurityTokenUrl();
        HttpUtil httpUtil = new HttpUtil();
        // The token call uses 3 s connect and read timeouts, while the enq endpoints below use 10
        // s.
        httpUtil.setmConnectTimeout(3000);
        httpUtil.setmReadTimeout(3000);
        String response = httpUtil.get(url);
        reportMap.put("costTime", String.valueOf(System.currentTimeMillis() - startTime));
        // A null response is treated as a failed request: the report carries empty code and
        // message fields, and the current token is kept.
        if (response == null) {
            LogUtil.e("ENQSDK", "response is " + null);
            reportMap.put("respMsg", "");

            reportMap.put("respCode", "");
            ReportBase.getInstance().report2Tdm("qosApiMonitor", reportMap);
            return false;
        }
        LogUtil.i("ENQSDK", "response is not null");
        // respCode "200" is written for any non-null body; the HTTP status itself is not read
        // here.
        reportMap.put("respCode", "200");
        reportMap.put("respMsg", response);
        ReportBase.getInstance().report2Tdm("qosApiMonitor", reportMap);
        try {
            JSONObject data = new JSONObject(response);
            // The token is only accepted when "result" is present, and the nonce and timestamp are
            // regenerated in the same step so the three values match. Valid JSON without "result"
            // falls through to false.
            if (data.has("result")) {
                securityToken = data.getString("result");
                nonce = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                mdatetime = DateUtil.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss'Z'");
                return true;
            }
        } catch (Exception e) {
            LogUtil.e("ENQSDK", e.toString());
            return false;
        }
        return false;
    }

    /*****************************************************************************************************
     * 作用：查询correlationId是否正在qos
     * 参数：correlationId, qosType
     *****************************************************************************************************/
    private boolean queryQosByCorrelationId(String correlationId, String qosType) {
        // Wraps the single id in a list so the same array-building shape as the stop request can
        // be used for "instanceId".
        ArrayList<String> correlationIdList = new ArrayList<>();
        correlationIdList.add(correlationId);
        boolean result = false;
        String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/queryQos");
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setmConnectTimeout(10000);
        httpUtil.setmReadTimeout(10000);
        JSONObject postParam = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (String item : correlationIdList) {
                array.put(item);
            }
            postParam.put("instanceId", array);
            postParam.put("qosType", qosType);
            String response = httpUtil.post(url, postParam.toString());
            if (response == null) {
                return result;
            }
            JSONObject responseJson = new JSONObject(response);
            // Returns true only when code is 0 and data maps this correlationId to "success". For
            // example, {"code":0,"data":{"abc":"success"}} with id "abc" gives true. A missing key
            // throws, is caught below and gives false.
            if (responseJson.getInt("code") == 0 && responseJson.getJSONObject("data").getString(correlationId).equals("success")) {
                result = true;
            }
        } catch (Exception e) {
            result = false;
            LogUtil.e("ENQSDK", String.format("correlationId=[%s]拆除异常, message=[%s]",correlationIdList.toString(), e.toString()));
        }
        return result;
    }

    /*****************************************************************************************************
     * 作用：如果在qos中，则停止qos。
     * 参数：无
     *****************************************************************************************************/
    public void cancelQosAll() {
        // The event ids and tag are reset before anything else, even when there is nothing to
        // cancel.
        qosEventTag = "";
        qosEventIdMap = new ConcurrentHashMap<String, String>();
        // With no sessions and no monitors, the file is still rewritten, as an empty record list.
        if (ipQoSInfoMap.size() <= 0 && ipPingMonitorInfoMap.size() <= 0) {
            rsyncQosRecord();
            return;
        }
        JSONObject cancelQoSResult = new JSONObject();
        for (Map.Entry<String, JSONObject> item : ipQoSInfoMap.entrySet()) {
            JSONObject qosInfo = item.getValue();
            try {
                // Records the stop code for each IP. "-3" marks an entry whose correlationId or
                // qosType could not be read, as opposed to the "-2" that the stop call returns for
                // network or parse failures.
                String code = cancelQosByCorrelationId(qosInfo.getString("correlationId"), qosInfo.getString("qosType"));
                cancelQoSResult.put(item.getKey(), code);
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    cancelQoSResult.put(item.getKey(), "-3");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    LogUtil.e("ENQSDK", e.toString());
                }
            }
        }
        // Monitors are stopped separately from the QoS entries, because an IP can have a monitor
        // without a live QoS entry, or the reverse.
        for (String ipItem : ipPingMonitorInfoMap.keySet()) {
            if (ipPingMonitorInfoMap.get(ipItem) != null) {
                ipPingMonitorInfoMap.get(ipItem).stopMonitor();
            }
        }
        LogUtil.i("ENQSDK", "cancelQoSResult:" + cancelQoSResult.toString());
        // The maps are cleared only after every stop call has returned, regardless of the codes,
        // and the empty state is then persisted.
        ipQoSInfoMap.clear();
        ipPingMonitorInfoMap.clear();
        rsyncQosRecord();
    }

    /*****************************************************************************************************
     * 作用：取消correlationId对应的qos
     * 参数：correlationId, qosType
     *****************************************************************************************************/
    private String cancelQosByCorrelationId(String correlationId, String qosType) {
        ArrayList<String> correlationIdList = new ArrayList<>();
        correlationIdList.add(correlationId);
        return cancelQosByCorrelationId(correlationIdList, qosType);
    }

    private String cancelQosByCorrelationId(ArrayList<String> correlationIdList, String qosType) {
        // "-2" is the result for a null response or any exception; otherwise the server's code is
        // passed through as a string, for example {"code":0} gives "0" and {"code":5} gives "5".
        String result = "-2";
        String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/stopQos");
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setmConnectTimeout(10000);
        httpUtil.setmReadTimeout(10000);
        JSONObject postParam = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (String item : correlationIdList) {
                array.put(item);
            }
            postParam.put("instanceId", array);
            postParam.put("qosType", qosType);
            String response = httpUtil.post(url, postParam.toString());
            if (response == null) {
                return result;
            }
            JSONObject responseJson = new JSONObject(response);
            result = String.valueOf(responseJson.getInt("code"));
        } catch (Exception e) {
            result = "-2";
            LogUtil.e("ENQSDK", String.format("correlationId=[%s]拆除异常, message=[%s]", correlationIdList.toString(), e.toString()));
        }
        return result;
    }

    /**
     * Rebuilds the whole file from ipQoSInfoMap on every call instead of appending to it. The
     * method is synchronized so that writes from the start thread and from cancel or clear do not
     * interleave.
     */
    private synchronized void rsyncQosRecord() {
        String fileDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
        String filePath = String.format("%s/%s", fileDir, ConfigConsts.QOSLOCALFILE);
        // Makes sure the file exists before it is overwritten with the snapshot.
        FileUtil.createFile(filePath);
        if (!FileUtil.checkFileExsits(filePath)) {
            FileUtil.createFile(filePath);
        }
        try {
            LogUtil.i("ENQSDK", "try to init qos record by file");

            JSONObject dataObj = new JSONObject();
            JSONObject qosObj = new JSONObject();
            JSONArray qosRecord = new JSONArray();
            // ConcurrentHashMap iteration is weakly consistent, so an entry added by another
            // thread during the loop may or may not appear in this snapshot.
            for (String ip : ipQoSInfoMap.keySet()) {
                JSONObject ipInfoObj = new JSONObject();
                ipInfoObj.put("ip", ip);
                ipInfoObj.put("correlationId", ipQoSInfoMap.get(ip).getString("correlationId"));
                ipInfoObj.put("qosType", ipQoSInfoMap.get(ip).getString("qosType"));
                ipInfoObj.put("endTimeStamp", ipQoSInfoMap.get(ip).getString("endTimeStamp"));
                qosRecord.put(ipInfoObj);
            }
            qosObj.put("record", qosRecord);
            dataObj.put("qos", qosObj);
            // One catch covers the whole build, so a single unreadable entry aborts the write and
            // leaves the previous file content in place.
            FileUtil.saveFile(filePath, dataObj.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.e("ENQSDK", ex.toString());
        }
    }

    /*****************************************************************************************************
     * 作用：停止所有qos并通知结果。
     * 参数：任务指令
     *****************************************************************************************************/
    public int stopQosApp(LocalTaskParam param) {
        // The IP must be present and at least 4 characters long. It is only validated here;
        // cancelQosAll stops every session, not just this IP's.
        if (param.param.get("ip") == null || param.param.get("ip").length() < 4) {
            LogUtil.e("ENQSDK", "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // The cloud switch is checked before any thread starts, so these return codes are
        // synchronous; the outcome of the cancel arrives only through the callback.
        if (!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
            LogUtil.i("ENQSDK", "qosService功能无法开启，qos云控未开启");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }
        // Runs cancelQosAll, which makes one blocking stop call per session with 10 s timeouts, on
        // a new thread instead of the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                QosService.getInstance().cancelQosAll();
                try {
                    if (TransceiverManager.getInstance().signalPipeCallback != null) {
                        JSONObject retJsonObj = new JSONObject();
                        JSONObject qosData = new JSONObject();
                        // Read after cancelQosAll has cleared the map, so this is false unless
                        // another thread added a session in the meantime.
                        qosData.put("qosState", QosService.getInstance().isQosByDevice());
                        qosData.put("qosStartUnixTimestamp", 0);
                        qosData.put("qosDuration", 0);
                        qosData.put("qosTag", "");
                        qosData.put("qosUuid", "");

                        retJsonObj.put("code", "0");
                        retJsonObj.put("msg", "ok");
                        retJsonObj.put("param", LocalTaskParam.generateJsonStr(param));
                        retJsonObj.put("data", qosData);
                        retJsonObj.put("cmd", param.cmd);

                        JSONObject sendJsonObj = new JSONObject();
                        sendJsonObj.put("localTaskApi", retJsonObj);
                        // The result is sent only when a callback is registered; unlike
                        // startQosApp, this path reports nothing to report2Tdm.
                        TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(sendJsonObj.toString());;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.i("ENQSDK", e.toString());
                }
            }
        }).start();;
        // SUCCESS here means the task was accepted, not that the sessions were stopped.
        return ErrorCode.SUCCESS.getKey();
    }

    /*****************************************************************************************************
     * 作用：添加新的ipQoSInfoMap。
     * 参数：ipAndCorrelationIdMap:(ip, correlationId), duration:服务持续时间(s)
     *****************************************************************************************************/
    public ArrayList<String> addQosInfo(HashMap<String, String> ipAndCorrelationIdMap, int duration) {
        // duration must be between 1 and 3600 seconds. A null return means the input was rejected,
        // while an empty list means no entry could be built.
        if (ipAndCorrelationIdMap == null || ipAndCorrelationIdMap.size() < 1 || duration < 1 || duration > 3600) {
            LogUtil.e("ENQSDK", "check param failed");
            return null;
        }

        ArrayList<String> qosedIpList = new ArrayList<>();
        for(String ip : ipAndCorrelationIdMap.keySet()) {
            // 结束时间提前30秒
            Long endTimeStamp = System.currentTimeMillis()/1000 + duration - 30L;
            JSONObject ipInfo = new JSONObject();
            try {
                ipInfo.put("correlationId", ipAndCorrelationIdMap.get(ip));
                // The qosType comes from the current control config and is the same for every IP
                // in the batch, not taken from the server response.
                ipInfo.put("qosType", TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType());
                ipInfo.put("endTimeStamp", endTimeStamp);
                // Replaces any existing entry for the IP without stopping it; callers such as
                // startQosApp tear the old one down first.
                ipQoSInfoMap.put(ip, ipInfo);
                qosedIpList.add(ip);
            } catch (JSONException e) {
                // An IP whose entry fails to build is only printed, and it is left out of the
                // returned list.
                e.printStackTrace();
            }
        }
        // The file is written once after the whole batch rather than once per IP.
        rsyncQosRecord();
        return qosedIpList;
    }

    /**
     * Stops the server-side session only if the query reports it as live. The local entry is
     * removed and the file rewritten even when the query or stop call fails.
     */
    public void clearQosByIp(String ip) {
        if (ipQoSInfoMap.containsKey(ip)) {
            try {
                if (queryQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"), ipQoSInfoMap.get(ip).getString("qosType"))) {
                    cancelQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"), ipQoSInfoMap.get(ip).getString("qosType"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e("ENQSDK", String.format("clear ip history error:%s", e.toString()));
            }
            ipQoSInfoMap.remove(ip);
            rsyncQosRecord();
        }
    }

    /*****************************************************************************************************
     * 作用：qos 方法
     * 参数：新任务指令
     *****************************************************************************************************/
    public int startQosApp(LocalTaskParam param) {
        if (param.param.get("ip") == null || param.param.get("ip").length() < 4) {
            LogUtil.e("ENQSDK", "startQosApp invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        String ip = param.param.get("ip");
        // duration is passed to the server as the raw string, or as an empty string when it is
        // absent; it is not parsed or range-checked here.
        String duration = "";
        if (param.param.containsKey("duration")) {
            duration = param.param.get("duration");
        }
        if (!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
            LogUtil.i("ENQSDK", "startQosApp qosService功能无法开启，qos云控未开启");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }
        // The config null check and the empty-qosType check both come after the availability
        // check, and each returns ERROR_CONFIG_PARAM_INVALID.
        if (TransceiverManager.getInstance().getControlConfig().getQosConfig() == null) {
            LogUtil.i("ENQSDK", "startQosApp qosService功能无法开启，qos配置获取失败");
            return ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
        }
        if (TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType().equals("")) {
            LogUtil.i("ENQSDK", "startQosApp qosService功能无法开启，qosType为空");
            return ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
        }
        // An effectively final copy, so the anonymous Runnable can capture it.
        String finalDuration = duration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // These defaults are what the finally block reports, so every early return sets
                // msg and eventCode before leaving.
                String msg = "";
                String eventCode = ErrorCode.SUCCESS.getKeyStr();
                ArrayList<String> netData = new ArrayList<String>();
                HashMap<String, String> dpData = new HashMap<String, String>();
                JSONObject qosData = new JSONObject();
                JSONObject retJsonObj = new JSONObject();
                try {
                    // Starts as the state before this request and is overwritten only when
                    // addQosInfo records at least one IP.
                    qosData.put("qosState", QosService.getInstance().isQosByDevice());
                    qosData.put("qosStartUnixTimestamp", 0);
                    qosData.put("qosDuration", "");
                    qosData.put("qosTag", "");
                    qosData.put("qosUuid", "");
                    // Refreshes the network info so that netaccesstype reflects the current
                    // connection before the 4G/5G check.
                    TransceiverManager.getInstance().refreshNetworkInfo();
                    if (!TransceiverManager.getInstance().netaccesstype.equals("4G") && !TransceiverManager.getInstance().netaccesstype.equals("5G")) {
                        msg = "startQosApp qosService功能无法开启，当前没有使用4G或者5G网络";
                        eventCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                        dpData.put("eventcode", eventCode);
                        LogUtil.i("ENQSDK", msg);
                        return;
                    }

                    // "qCloud" refreshes the token but ignores the result, "cmcc4G" needs no
                    // token, "ctcc4G" aborts when the refresh fails, and any other type aborts
                    // with ERROR_NETENV_UNSUPPORT.
                    switch (TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType()) {
                        case "qCloud":
                            QosService.getInstance().refreshSecurityToken();
                            break;
                        case "cmcc4G":
                            LogUtil.i("ENQSDK", "startQosApp qosService功能开启，qosType:[" + TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType() + "]");
                            break;
                        case "ctcc4G":
                            if (QosService.getInstance().refreshSecurityToken()) {
                                LogUtil.i("ENQSDK", "qosService功能开启，qosType:[" + TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType() + "], 当前正在使用电信4G网络");
                            } else {
                                msg = "startQosApp qosService功能无法开启，当前没有使用电信4G网络，获取token失败";
                                eventCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                                dpData.put("eventcode", eventCode);
                                LogUtil.i("ENQSDK", msg);
                                return;
                            }
                            break;
                        default:
                            msg = "startQosApp qosService功能无法开启，qosType:[" + TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType() + "] is incorrect";
                            eventCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                            dpData.put("eventcode", eventCode);
                            LogUtil.i("ENQSDK", msg);
                            return;
                    }
                    // An earlier session for the same IP is stopped if it is still live, then
                    // dropped and persisted before the new request is made, so the map never holds
                    // two generations for one IP.
                    if (QosService.getInstance().ipQoSInfoMap.containsKey(ip)) {
                        try {
                            if (queryQosByCorrelationId(QosService.getInstance().ipQoSInfoMap.get(ip).getString("correlationId"), QosService.getInstance().ipQoSInfoMap.get(ip).getString("qosType"))) {
                                cancelQosByCorrelationId(QosService.getInstance().ipQoSInfoMap.get(ip).getString("correlationId"), QosService.getInstance().ipQoSInfoMap.get(ip).getString("qosType"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogUtil.e("ENQSDK", String.format("startQosApp clear ip history error:%s", e.toString()));
                        }
                        QosService.getInstance().ipQoSInfoMap.remove(ip);
                        QosService.getInstance().rsyncQosRecord();
                    }

                    // The pre-start ping runs only when detection is enabled and both the
                    // frequency and the duration are positive.
                    if (TransceiverManager.getInstance().getControlConfig().getQosConfig().isDetect() && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq() > 0 && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() > 0) {
                        try {
                            // Gives the number of probes as duration divided by frequency, cut to
                            // a whole number. For example, duration 10 with frequency 3 gives 3
                            // probes, and duration 2 with frequency 3 gives 0, which skips the
                            // ping.
                            int detectCount = (int) (TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() / TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq());
                            if (detectCount > 0) {
                                netData.add(NativeManager.getInstance().ping(ip, "123456789012345678".getBytes(), detectCount, TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq(), TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectTimeout()));
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                            LogUtil.e("ENQSDK", String.format("startQosApp prepare netData error:%s", err.toString()));
                        }
                    }

                    ArrayList<String> ipData = new ArrayList<String>();
                    ipData.add(ip);
                    dpData.put("netaccesstype", "");
                    if (TransceiverManager.getInstance().netaccesstype != null) {
                        dpData.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
                    }
                    dpData.put("ip", ipData.toString());
                    dpData.put("netData", netData.toString());
                    dpData.put("dbm", "");
                    dpData.put("cid", "");
                    //发送起qos请求
                    ArrayList<String> durationData = new ArrayList<String>();
                    durationData.add(finalDuration);
                    // Each request field is a one-element list built from this task's IP, ping
                    // data and duration.
                    QosStrategyReq qosStrategyReq = new QosStrategyReq(ipData, netData, durationData);
                    String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/startQos");
                    HttpUtil httpUtil = new HttpUtil();
                    httpUtil.setmConnectTimeout(10000);
                    httpUtil.setmReadTimeout(10000);
                    String response = httpUtil.post(url, qosStrategyReq.generatePostParam());
                    // A null response ends the task with ERROR_HTTP_RESP_NULL before anything is
                    // recorded locally.
                    if (response == null) {
                        msg = "startQosApp enq qos server response is " + null;
                        eventCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr();
                        dpData.put("eventcode", eventCode);
                        LogUtil.e("ENQSDK", msg);
                        return;
                    }
                    LogUtil.i("ENQSDK", "startQosApp enq qos server response is " + response);
                    ArrayList<String> qosedIpList = new ArrayList<>();
                    HashMap<String, String> ipAndCorrelationIdMap = new HashMap<>();
                    String uuid = "";
                    String iqostag = "";
                    int qosDuration = 0;
                    int pingDuration = 0;
                    int pingFrequency = 0;
                    boolean isOpenPing = false;
                    try {
                        // Unparseable JSON, or any missing field inside data, throws JSONException
                        // and ends the task through the catch below as ERROR_HTTP_RESP_INVALID.
                        JSONObject responseJsonObj = new JSONObject(response);
                        // A well-formed reply with a non-zero code or no "data" ends the task as
                        // an invalid response.
                        if (responseJsonObj.has("code") && responseJsonObj.getInt("code") == 0 && responseJsonObj.has("data")) {
                            uuid = responseJsonObj.getJSONObject("data").getString("uuid");
                            iqostag = responseJsonObj.getJSONObject("data").getString("tag");
                            pingDuration = responseJsonObj.getJSONObject("data").getInt("monitorDuration");
                            qosDuration = responseJsonObj.getJSONObject("data").getInt("qosDuration");
                            pingFrequency = responseJsonObj.getJSONObject("data").getInt("monitorFreq");
                            isOpenPing = responseJsonObj.getJSONObject("data").getBoolean("isOpenPingMonitor");
                            // Out-of-range values are replaced by 3600 rather than by the nearest
                            // limit. For example, 0 and 5000 both become 3600. After this,
                            // qosDuration is always between 1 and 3600.
                            if (qosDuration > 3600 || qosDuration < 1) {
                                qosDuration = 3600;
                            }
                            if (pingDuration > 3600 || pingDuration < 1) {
                                pingDuration = 3600;
                            }
                            // A frequency outside 5..2000 becomes 1000; for example, 3 becomes
                            // 1000, and 2500 also becomes 1000.
                            if (pingFrequency > 2000 || pingFrequency < 5) {
                                pingFrequency = 1000;
                            }
                            // Only entries that pass NetUtil.isIPv4 are kept, and this list is
                            // used only for the report.
                            JSONArray referIpArray = responseJsonObj.getJSONObject("data").getJSONArray("referIp");
                            for (int i = 0; i < referIpArray.length(); i++) {
                                String referIp = referIpArray.getString(i);
                                if (NetUtil.isIPv4(referIp)) {
                                    qosedIpList.add(referIp);
                                }
                            }
                            // Maps each IP to the instance id used later as its correlationId. A
                            // value that cannot be read as a string is logged and skipped, and the
                            // others are kept.
                            JSONObject qosIpMap = responseJsonObj.getJSONObject("data").getJSONObject("qosIpInstanceIdMap");
                            for (Iterator<String> keys = qosIpMap.keys(); keys.hasNext(); ) {
                                String key = keys.next();
                                try {
                                    ipAndCorrelationIdMap.put(key, qosIpMap.getString(key));
                                } catch (JSONException eqosIpInstance) {
                                    LogUtil.e("ENQSDK", String.format("startQosApp parse qosIpInstanceMap failed:%s", eqosIpInstance.toString()));
                                }
                            }
                        } else {
                            msg = String.format("startQosApp qos server returned an error:%s", response);
                            eventCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr();
                            dpData.put("eventcode", eventCode);
                            LogUtil.i("ENQSDK", msg);
                            return;
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        msg = String.format("startQosApp parse qos server response failed:%s", ex.toString());
                        eventCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr();
                        dpData.put("eventcode", eventCode);
                        LogUtil.i("ENQSDK", msg);
                        return;
                    }
                    dpData.put("qosUuid", uuid);
                    // The uuid is stored under the request IP even when the server's map lists
                    // other IPs, and the tag overwrites the single global tag.
                    QosService.getInstance().setQosEventId(ip, uuid);
                    QosService.getInstance().setQosEventTag(iqostag);
                    dpData.put("qosIp", ipAndCorrelationIdMap.keySet().toString());
                    dpData.put("qosDuration", String.valueOf(qosDuration));

                    dpData.put("qosReferIp", qosedIpList.toString());
                    dpData.put("qosTag", iqostag);
                    //调用qos
                    try {
                        qosData.put("qosTag", iqostag);
                        qosData.put("qosUuid",  uuid);
                        // Because of the clamp above, qosDuration is always positive here, so this
                        // branch depends only on the server returning at least one IP.
                        if (ipAndCorrelationIdMap.size() > 0 && qosDuration > 0) {
                            // Each returned IP gets an end time of qosDuration minus 30 seconds
                            // and is persisted by addQosInfo.
                            ArrayList<String> startQosResult = QosService.getInstance().addQosInfo(ipAndCorrelationIdMap, qosDuration);
                            if (startQosResult != null) {
                                dpData.put("qosRes", startQosResult.toString());
                            }

                            if (startQosResult != null && startQosResult.size() >= 1) {
                                qosData.put("qosState", QosService.getInstance().isQosByDevice());
                                // The start time is in epoch seconds, matching the unit used for
                                // endTimeStamp.
                                qosData.put("qosStartUnixTimestamp", System.currentTimeMillis()/1000);
                                qosData.put("qosDuration", qosDuration);
                                // Only logs when the single recorded IP equals the request IP,
                                // ignoring case; it has no other effect.
                                if (startQosResult.size() == 1 && startQosResult.get(0).compareToIgnoreCase(ip) == 0) {
                                    LogUtil.i("ENQSDK", "startQosApp qosed ip has been monitored");
                                }
                            } else {
                                LogUtil.i("ENQSDK", "startQosApp none ip has been qos");
                            }
                        }

                        final int finalPingDuration = pingDuration;
                        final int finalPingFrequency = pingFrequency;
                        // The monitor runs on its own thread, so the result in the finally block
                        // is sent without waiting for startMonitor.
                        if (isOpenPing) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Stops the old monitor for this IP before creating a new
                                        // one, which keeps at most one monitor per IP.
                                        if (QosService.getInstance().ipPingMonitorInfoMap.containsKey(ip) && QosService.getInstance().ipPingMonitorInfoMap.get(ip) != null) {
                                            QosService.getInstance().ipPingMonitorInfoMap.get(ip).stopMonitor();
                                            LogUtil.i("ENQSDK", "startQosApp ip:" + ip + ",stop old pingMonitor");
                                        }
                                        PingMonitor localPingMonitor = new PingMonitor();
                                        localPingMonitor.startMonitor(ip, finalPingDuration, finalPingFrequency, "", null);
                                        // The map is updated only after startMonitor returns. If
                                        // it throws, the previous, already stopped monitor stays
                                        // in the map.
                                        QosService.getInstance().ipPingMonitorInfoMap.put(ip, localPingMonitor);
                                        LogUtil.i("ENQSDK", "startQosApp ip:" + ip + ",create new pingMonitor");
                                    } catch (Exception e) {
                                        LogUtil.e("ENQSDK", "startQosApp ip:" + ip + ",start local pingMonitor error: " + e.toString());
                                    }
                                }
                            }).start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.i("ENQSDK", "startQosApp " + e.toString());
                    }
                    // Also reached when no IP was recorded, so SUCCESS alone does not mean a
                    // session is active; qosState in the data tells that.
                    msg = "startQosApp ok";
                    eventCode = ErrorCode.SUCCESS.getKeyStr();
                    dpData.put("eventcode", eventCode);
                    LogUtil.i("ENQSDK", msg);
                } catch (Exception ex) {
                    msg = String.format("startQosApp start qos error:%s", ex.toString());
                    eventCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKeyStr();
                    dpData.put("eventcode", eventCode);
                    LogUtil.i("ENQSDK", msg);
                } finally {
                    // 每条路径结束时都回传结果并上报
                    try {
                        retJsonObj.put("code", eventCode);
                        retJsonObj.put("msg", msg);
                        retJsonObj.put("param", LocalTaskParam.generateJsonStr(param));
                        retJsonObj.put("data", qosData);
                        retJsonObj.put("cmd", param.cmd);
                        JSONObject sendJsonObj = new JSONObject();
                        sendJsonObj.put("localTaskApi", retJsonObj);
                        if (TransceiverManager.getInstance().signalPipeCallback != null) {
                            LogUtil.i("ENQSDK", "startQosApp enter TransceiverManager.getInstance().signalPipeCallback is not null");
                            TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(sendJsonObj.toString());
                        } else {
                            LogUtil.i("ENQSDK", "startQosApp check TransceiverManager.getInstance().signalPipeCallback is null");
                        }
                        // The report is sent even when no callback is registered, on every path
                        // that reaches the finally block.
                        ReportBase.getInstance().report2Tdm("qosInfo", dpData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.i("ENQSDK", String.format("startQosApp Exceptin:%s", e.toString()));
                    }
                }
            }
        }).start();
        // Returns as soon as the thread has started; the real result arrives only through the
        // callback.
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Null until refreshSecurityToken has accepted a token at least once.
     */
    public String getMdatetime() {
        return mdatetime;
    }

    /**
     * Null until the first accepted token, and regenerated with each one after that.
     */
    public String getNonce() {
        return nonce;
    }

    public String getQosEventTag() {
        return qosEventTag;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    /**
     * Called by startQosApp with the tag from each successful start response.
     */
    public void setQosEventTag(String qosEventTag) {
        this.qosEventTag = qosEventTag;
    }
}
