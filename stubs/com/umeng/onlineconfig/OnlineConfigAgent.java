// Stand-in for Umeng's online config (not served): the values of <app files dir>/online_config.json, a JSON object
// that a run provides, read on each call; "" for a missing key or file.
package com.umeng.onlineconfig;

import android.content.Context;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;

import org.json.*;

public class OnlineConfigAgent {
    public static final String FILE_NAME = "online_config.json";

    private static OnlineConfigAgent instance;

    public static synchronized OnlineConfigAgent getInstance() {
        if (instance == null) {
            instance = new OnlineConfigAgent();
        }
        return instance;
    }

    public String getConfigParams(Context context, String key) {
        try {
            Path file = new File(context.getFilesDir(), FILE_NAME).toPath();
            return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).optString(key, "");
        } catch (IOException | JSONException e) {
            return "";
        }
    }
}
