/*
 * Loads an optional JSON settings file holding a logLevel and exposes the result through two
 * static getters. loadFromFile resets both values first, so any failure leaves them at not-in-use
 * and 0. The logged warning states that the JS SDK then no longer controls the Entry log level.
 */
package com.rallaria.gamelet.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONObject;

class UserSettings {

    // 用于标识读取到了外部配置信息。
    private static boolean gIsUsingUserSettings;
    // 日志级别。
    private static int gUserLogLevelValue;

    /**
     * Returns true only when the file exists, parses as a JSON object and has an integer logLevel;
     * for example {"logLevel":3} sets the level to 3 and the flag to true.
     */
    public static boolean loadFromFile(String filename) {
        resetProperties();
        try {
            File file = new File(filename);
            if (!file.exists()) {
                return false;
            }
            InputStream inputStream = new FileInputStream(file);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String fileContent = new String(buffer, Charset.forName("UTF-8"));
            JSONObject jsonObject = new JSONObject(fileContent);

            // getInt throws if logLevel is absent, and the catch then returns false with both
            // values still reset.
            gUserLogLevelValue = jsonObject.getInt("logLevel");
            Logger.warning("注意读取到 settings.txt 配置文件设置日志级别为 %d, Entry 日志级别将不受 JS SDK 控制.", gUserLogLevelValue);

            // The flag is set last, so it turns true only after logLevel was read.
            gIsUsingUserSettings = true;
            return true;
        } catch (Exception e) {
            Logger.error("load user settings failed, error: %s", e.getMessage());
        }
        return false;
    }

    /**
     * Meaningful only while isUsingUserSettings() is true; otherwise this returns 0.
     */
    public static int getUserLogLevelValue() {
        return gUserLogLevelValue;
    }

    public static boolean isUsingUserSettings() {
        return gIsUsingUserSettings;
    }

    private static void resetProperties() {
        gIsUsingUserSettings = false;
        gUserLogLevelValue = 0;
    }

}
