// Stand-in for the Tencent GCloud Voice SDK: the voice engine singleton, which here only keeps what init was given.
package com.gcloudsdk.gcloud.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GCloudVoiceEngine {
    private static final String TAG = "GCloudVoiceEngine";
    private static final GCloudVoiceEngine instance = new GCloudVoiceEngine();

    /** The application context and activity given to init; null before init. */
    public Context context;
    public Activity activity;

    private GCloudVoiceEngine() {
    }

    public static GCloudVoiceEngine getInstance() {
        return instance;
    }

    public void init(Context context, Activity activity) {
        Log.i(TAG, "init context = " + context + ", activity = " + activity);
        this.context = context;
        this.activity = activity;
    }
}
