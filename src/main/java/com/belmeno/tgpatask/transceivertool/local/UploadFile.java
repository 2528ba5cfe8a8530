/*
 * Uploads one of the app's own files to an upload host handed out by the server. exceuteLocalTask
 * checks the path on the calling thread, then queues an AsyncTask and returns at once. On a worker
 * thread the task asks the token endpoint for an upload host and auth code, zips the file into a
 * per-task archive, PUTs the archive and deletes it. The result goes to the callback and to
 * report2Tdm. AsyncTask keeps resCode, cosAccessCode and cosUrl as fields: parseResp sets the two
 * COS fields, and run reads them later.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFile implements ILocalTask {
    /**
     * The return value covers only validation and queuing, so SUCCESS means the upload was
     * scheduled. The real outcome reaches the caller later through customPipeCallback.
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam localTaskParam, String taskUuid, VmpCallback customPipeCallback) {
        int ret = checkParam(localTaskParam.param);
        if(ret != ErrorCode.SUCCESS.getKey()){
            return ret;
        }

        // The configured host is placed between the https scheme and the fixed token path, so the
        // URL holds no per-task data.
        String urlPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/getfiletoken");
        AsyncTask asyncTask = new AsyncTask(urlPath, localTaskParam, taskUuid, customPipeCallback);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Runs synchronously before anything is queued, so a bad path is returned as an error code and
     * no callback is ever fired for it.
     */
    @Override
    public int checkParam(HashMap<String, String> param) {
        // the SDK must have been initialized with an app context
        if(TransceiverManager.getInstance().getAppContext() == null){
            LogUtil.e("ENQSDK", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // A filename of zero or one character is rejected, so "a" fails here.
        if(param.get("filename") == null || param.get("filename").length() < 2) {
            LogUtil.e("ENQSDK", "no filename");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        String canonicalName;
        String dataDir;
        String exDataDir = null;
        try {
            // Canonical paths resolve "..", "." and symlinks, so a name such as dataDir +
            // "/../other" is judged by where it really points. Any IOException while resolving
            // counts as a private-file error.
            canonicalName = new File(param.get("filename")).getCanonicalPath();
            // the app's own directories: its data dir and its folder on external storage
            dataDir = new File(TransceiverManager.getInstance().getAppContext().getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            // getExternalFilesDir may return null, for example when external storage is
            // unavailable. Only the data dir is then accepted. Taking the parent allows the whole
            // per-app external folder, not just its files subfolder.
            File exFilesDir = TransceiverManager.getInstance().getAppContext().getExternalFilesDir(null);
            if(exFilesDir != null) {
                exDataDir = exFilesDir.getParentFile().getCanonicalPath() + File.separator;
            }
        } catch (IOException e) {
            LogUtil.e("ENQSDK", "can not resolve filename");
            return ErrorCode.ERROR_PRIVATE_FILE.getKey();
        }

        // A file is accepted if it lies under either root; otherwise the upload is refused.
        if(!canonicalName.startsWith(dataDir) && (exDataDir == null || !canonicalName.startsWith(exDataDir))){
            LogUtil.e("ENQSDK", "can not upload other app data");
            return ErrorCode.ERROR_PRIVATE_FILE.getKey();
        }

        return ErrorCode.SUCCESS.getKey();
    }



    /**
     * Holds the parsed token response. parseJson returns false if "code", "errmsg" or "data" is
     * missing or has the wrong type. Null entries inside data are skipped, and getString turns
     * numbers or booleans into text.
     */
    static class TaskConfig {
        int code = -1;
        String message = "";
        HashMap<String, String> data = new HashMap<>();
        boolean parseJson(JSONObject jsonObj) {
            try {
                code = jsonObj.getInt("code");
                message = jsonObj.getString("errmsg");
                JSONObject configObj = jsonObj.getJSONObject("data");
                Iterator<String> iterator = configObj.keys();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    if(!configObj.isNull(key)) {
                        String value = configObj.getString(key);
                        data.put(key, value);
                    }
                }
                return true;
            } catch (JSONException e) {
                LogUtil.e("ENQSDK", e.toString());
                return false;
            }
        }
    }


    /**
     * Built once per upload and run once on the cached executor. resCode starts at SUCCESS and is
     * overwritten by the first failing step; that step then returns early.
     */
    private static class AsyncTask implements Runnable {
        private String urlPath = "";
        private LocalTaskParam rawData;
        private String uuid = "";
        private VmpCallback customPipeCallback;
        private int resCode = ErrorCode.SUCCESS.getKey();
        private String cosAccessCode;
        private String cosUrl;

        AsyncTask(String urlPath, LocalTaskParam data, String uuid, VmpCallback customPipeCallback){
            this.urlPath = urlPath;
            this.rawData = data;
            this.uuid = uuid;
            this.customPipeCallback = customPipeCallback;
        }

        @Override
        public void run() {
            String errorMsg = "";
            JSONObject upFileApiObj = new JSONObject();
            JSONObject taskJsonObj = new JSONObject();
            JSONObject dataJsonObj = new JSONObject();
            // Taken before any work so that executeTime covers checks, hashing, network and
            // zipping.
            long startTime = System.currentTimeMillis();
            String srcFileName = rawData.param.get("filename");
            String srcFileMd5 = "";
            try{
                // Checked again on the worker because the file may be removed between checkParam
                // and the moment the task runs.
                if(!FileUtil.checkFileExsits(srcFileName)){
                    LogUtil.e("ENQSDK", "src file is not existed");
                    resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                    errorMsg = "src file is not existed";
                    return;
                }

                // Copies the caller's map so that filesize and md5 go only into the request. The
                // report built from rawData still shows the original params.
                HashMap<String, String> reqParam = new HashMap<>(rawData.param);
                long fileSize = FileUtil.getFileSize(srcFileName);
                reqParam.put("filesize", String.valueOf(fileSize));
                srcFileMd5 = CosSigUtil.getFileMD5(srcFileName);
                reqParam.put("md5", srcFileMd5);
                TransceiverManager.getInstance().refreshNetworkInfo();


                String postParam = new CustomPipeReq(reqParam).generatePostParam();
                if(postParam == null){
                    LogUtil.e("ENQSDK", "generate requestData failed");
                    resCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                    errorMsg = "generate requestData failed";
                    return;
                }

                LogUtil.i("ENQSDK", String.format("request remote server Data:%s", postParam));
                //http post
                HttpUtil httpUtil = new HttpUtil();
                // The token request gets 1 second to connect and 3 seconds to read; the upload
                // below gets 3 seconds for each.
                httpUtil.setmConnectTimeout(1000);
                httpUtil.setmReadTimeout(3000);
                String postRes = httpUtil.post(urlPath, postParam);
                if (postRes == null) {
                    LogUtil.e("ENQSDK", "remote server response:null");
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    errorMsg = "no response from remote svr";
                    return;
                }

                // the response carries the COS auth code, so its content is not logged
                LogUtil.i("ENQSDK", String.format("remote server response length:%d", postRes.length()));
                if (!parseResp(postRes)) {
                    LogUtil.e("ENQSDK", "remote server invalid response");
                    resCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKey();
                    errorMsg = "invalid response";
                    return;
                }

                // The archive is written under the app's external files directory, whatever folder
                // the source file came from.
                String path = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
                String dirName = path + "/" + "ENQSDK/upload";
                if(!FileUtil.createDirs(dirName)) {
                    LogUtil.e("ENQSDK", "create dir failed");
                    resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                    errorMsg = "create dir failed";
                    return;
                }

                // Naming the archive after the task uuid keeps concurrent uploads apart. An
                // existing file with that name is refused rather than overwritten.
                String dsFileName = String.format("%s/uploadFile_%s.zip", dirName, uuid);
                if(FileUtil.checkFileExsits(dsFileName)) {
                    LogUtil.e("ENQSDK", "zipfile has been existed");
                    resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                    errorMsg = "create dir failed";
                    return;
                }

                if(!FileUtil.compress(srcFileName, dsFileName)) {
                    LogUtil.e("ENQSDK", "zipfile has been existed");
                    resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                    errorMsg = "create dir failed";
                    return;
                }

                HttpUtil httpCos = new HttpUtil();
                httpCos.setmReadTimeout(3000);
                httpCos.setmConnectTimeout(3000);
                int transferStaus;
                try {
                    // putFile reports a status code. 0 is treated as no response, 200 as success,
                    // and any other value, such as 403 or 500, is reported as an auth failure.
                    transferStaus = httpCos.putFile(cosUrl, cosAccessCode, dsFileName);
                } finally {
                    //delete file, also when the upload throws
                    FileUtil.deleteFile(dsFileName);
                }
                if(transferStaus == 0) {
                    errorMsg = "cosServer resp is null";
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    LogUtil.d("ENQSDK", "cosServer resp is null");
                } else if(transferStaus == 200) {
                    LogUtil.d("ENQSDK", "uplod file to cos, ok");

                } else {
                    errorMsg = "cosServer response: auth fail";
                    resCode = ErrorCode.ERROR_AUTH_COS.getKey();
                    LogUtil.e("ENQSDK", "cosServer response: auth fail");
                }
            }catch (Exception e) {
                LogUtil.e("ENQSDK", String.format("Exception:%s", e.toString()));
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                errorMsg = e.toString();
            } finally {
                // report the result to the callback and to TDM on every path
                try {
                    // The result code is sent twice: as a string under data.result and as a number
                    // under code.
                    dataJsonObj.put("result", String.valueOf(resCode));
                    taskJsonObj.put("code", resCode);
                    taskJsonObj.put("msg", errorMsg);
                    // param is the JSON form of the original task parameters, without the added
                    // filesize and md5.
                    taskJsonObj.put("param", LocalTaskParam.generateJsonStr(rawData));
                    taskJsonObj.put("data", dataJsonObj);
                    taskJsonObj.put("cmd", this.rawData.cmd);
                    upFileApiObj.put("localTaskApi", taskJsonObj);
                    if (customPipeCallback != null) {
                        customPipeCallback.notifySystemInfo(upFileApiObj.toString());
                    }

                    long endTime = System.currentTimeMillis();
                    // Wall-clock milliseconds from the start of run to reporting, including failed
                    // runs.
                    long taskTimeCost = (endTime - startTime);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("type", rawData.type);
                    map.put("cmd", rawData.cmd);
                    map.put("name", rawData.name);
                    map.put("param", LocalTaskParam.generateJsonStr(rawData));
                    map.put("taskUuid", uuid);
                    // invokeCode is always empty for this task.
                    map.put("invokeCode", "");
                    map.put("executeCode", String.valueOf(resCode));
                    map.put("executeTime", String.valueOf(taskTimeCost));
                    map.put("executeResult", dataJsonObj.toString());
                    ReportBase.getInstance().report2Tdm("localTaskApi", map);
                }catch (Exception e) {
                    LogUtil.e("ENQSDK", String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }

        /**
         * Parses the token response and stores the COS auth code and host;
         * returns false if the response is invalid.
         */
        private boolean parseResp(String resp) {
            // Accepts only JSON with code 0 and non-trivial values for "authCodes" and "cosHost".
            if(resp == null)
                return false;

            try {
                TaskConfig taskConfig = new TaskConfig();
                JSONObject cfgObj = new JSONObject(resp);
                if(!taskConfig.parseJson(cfgObj))
                    return false;

                // Any nonzero server code is treated as a refusal, whatever errmsg says.
                if(taskConfig.code != 0 )
                    return false;
                cosAccessCode = taskConfig.data.get("authCodes");
                cosUrl = taskConfig.data.get("cosHost");
                // Both values must have at least two characters. A one-character host or auth code
                // fails here.
                if(cosAccessCode == null || cosAccessCode.length() < 2 || cosUrl == null || cosUrl.length() < 2)
                    return false;

                cosUrl = String.format("https://%s", cosUrl);
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }
    }
}
