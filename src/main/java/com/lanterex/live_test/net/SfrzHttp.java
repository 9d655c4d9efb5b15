/*
 * Wraps three server calls as form-encoded POSTs to serverUrl plus a path; post builds the body,
 * sends it and reads the whole answer as UTF-8. Each call blocks for up to the connect and read
 * timeouts, so it must run off the main thread; WorkerActivity calls it from a new thread.
 */
package com.lanterex.live_test.net;

import com.lanterex.live_test.IdentityConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Form POSTs to the identity server; each returns the answer's body, or "exception" when the
 * server cannot be reached.
 */
public class SfrzHttp {

    public static String postWorkerInfo(String phoneId, String phone) {
        return post("workerinfo", "phoneid", phoneId, "phone", phone);
    }

    public static String postCompare(String image, String idcardImage, String phoneId, String idCard) {
        return post("compare", "image", image, "idcardimage", idcardImage, "phoneid", phoneId,
                "idcard", idCard);
    }

    public static String postSubmitWorkerAuth(String phoneId, String requestId, String operatorId,
                                              String customerName, String idCard, String objectId,
                                              String result, String authType, String compareScores,
                                              String suspectScore, String compareObjectId,
                                              String taskItems, String timestamp) {
        return post("submitauth", "phoneid", phoneId, "requestid", requestId,
                "operatorid", operatorId, "customername", customerName, "idcard", idCard,
                "objectid", objectId, "result", result, "authtype", authType,
                "comparcores", compareScores, "suspectscore", suspectScore,
                "compareobjectid", compareObjectId, "taskitems", taskItems, "timestamp", timestamp);
    }

    /**
     * fields are name, value pairs; a null value is left out.
     */
    private static String post(String path, String... fields) {
        try {
            StringBuilder body = new StringBuilder();
            // fields must hold an even number of entries, read in pairs at i and i + 1. Names go
            // out as they are and values are URL-encoded, so ("phoneid", "a b", "phone", null)
            // gives phoneid=a+b.
            for (int i = 0; i < fields.length; i += 2) {
                if (fields[i + 1] == null) {
                    continue;
                }
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            // serverUrl is joined to path as plain text, so without its trailing "/" the path
            // would run into the last segment of the URL.
            HttpURLConnection connection = (HttpURLConnection) new URL(IdentityConfig.serverUrl + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // An error status makes getInputStream throw an IOException, so those answers also
            // come back as "exception", as do timeouts.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            // Decoding only after the whole body is read keeps multi-byte UTF-8 characters intact
            // when they are split across 4096-byte reads.
            return answer.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "exception";
        }
    }
}
