package app.ui;

import android.content.SharedPreferences;
import android.provider.Settings;

import com.caltevel.dytest.AutoRunService;
import com.caltevel.dytest.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background work for the service. Mode 2 counts conversation items, 1 asks the server for
 * permission, 0 posts the dashboard report, and any other mode finishes the run.
 */
public final class AutoRunTask implements Runnable {
    public final int mode;
    public final AutoRunService service;

    public AutoRunTask(final AutoRunService service, final int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        final int mode = this.mode;
        final AutoRunService service = this.service;
        switch (mode) {
            default: {
                service.finishRun();
                return;
            }
            case 2: {
                if (!service.finished) {
                    // Queries the page only while the run is active. The count goes to
                    // AutoRunCallback mode 0.
                    service.webView.evaluateJavascript("document.querySelectorAll('[data-e2e=\"conversation-item\"]').length", new AutoRunCallback(service, 0));
                }
                return;
            }
            case 1: {
                // Asks the server whether this device may run and stores the answer
                final SharedPreferences sharedPreferences = (SharedPreferences)service.prefs;
                // Without a stored token no request is made. Status becomes "no-token" and the
                // local daily check decides.
                final String string = sharedPreferences.getString(AlarmScheduler.decodeString(5), "");
                if (string.length() == 0) {
                    service.status = "no-token";
                    service.mainHandler.post(new AutoRunStarter(this, service.isEnabledAndNotExpired() ? 1 : 0));
                    return;
                }
                HttpURLConnection httpURLConnection = null;
                int int1;
                try {
                    httpURLConnection = (HttpURLConnection)new URL(AlarmScheduler.decodeString(7)).openConnection();
                    // The 4 s connect and 5 s read timeouts bound how long this background thread
                    // blocks.
                    httpURLConnection.setConnectTimeout(4000);
                    httpURLConnection.setReadTimeout(5000);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + string);
                    httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    httpURLConnection.setRequestProperty("Accept", "application/json");
                    String s = Settings.Secure.getString(service.getContentResolver(), "android_id");
                    final JSONObject jsonObject = new JSONObject();
                    // android_id can be null; it is then sent as an empty string.
                    if (s == null) {
                        s = "";
                    }
                    jsonObject.put("device_id", (Object)s);
                    jsonObject.put("apk_ver", (Object)"74");
                    httpURLConnection.setDoOutput(true);
                    final OutputStream outputStream = httpURLConnection.getOutputStream();
                    outputStream.write(jsonObject.toString().getBytes("UTF-8"));
                    outputStream.flush();
                    outputStream.close();
                    InputStream inputStream;
                    // Error responses are still read for their JSON code, so a 401 body maps to
                    // result 3.
                    if (httpURLConnection.getResponseCode() >= 400) {
                        inputStream = httpURLConnection.getErrorStream();
                    }
                    else {
                        inputStream = httpURLConnection.getInputStream();
                    }
                    // A response with no body at all gives result 0.
                    if (inputStream == null) {
                        int1 = 0;
                    }
                    else {
                        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        final byte[] array = new byte[4096];
                        while (true) {
                            final int read = inputStream.read(array);
                            // read returns -1 at the end of the stream. A read of 0 also stops the
                            // loop.
                            if (read <= 0) {
                                break;
                            }
                            byteArrayOutputStream.write(array, 0, read);
                        }
                        inputStream.close();
                        // A body that is not JSON throws and lands in the network-failure branch.
                        final JSONObject jsonObject2 = new JSONObject(new String(byteArrayOutputStream.toByteArray(), "UTF-8"));
                        final int int2 = jsonObject2.optInt("code", -1);
                        // Result 3 marks a rejected token. 1 and 0 mean run or do not run.
                        if (int2 == 401) {
                            int1 = 3;
                        }
                        else if (int2 != 0) {
                            // Any other nonzero code falls back to the local daily check. A
                            // missing code reads as -1 and is handled the same way.
                            service.status = "code" + int2;
                            int1 = service.isEnabledAndNotExpired() ? 1 : 0;
                        }
                        else {
                            final JSONObject optJSONObject = jsonObject2.optJSONObject("data");
                            if (optJSONObject == null) {
                                service.status = "nodata";
                                int1 = service.isEnabledAndNotExpired() ? 1 : 0;
                            }
                            else {
                                // allow defaults to false, so a data object without it denies.
                                int1 = (optJSONObject.optBoolean("allow", false) ? 1 : 0);
                                // The answer is cached together with the time of the check. Label,
                                // expiry and plan get defaults when absent.
                                sharedPreferences.edit().putBoolean(AlarmScheduler.decodeString(0), (boolean)(int1 != 0)).putString(AlarmScheduler.decodeString(3), optJSONObject.optString("label", "\u6682\u672a\u5f00\u901a")).putString(AlarmScheduler.decodeString(1), optJSONObject.optString("expires_at", "")).putInt(AlarmScheduler.decodeString(4), optJSONObject.optInt("plan", 0)).putLong(AlarmScheduler.decodeString(2), System.currentTimeMillis()).apply();
                                if (int1 == 0) {
                                    service.status = "deny";
                                }
                            }
                        }
                    }
                }
                catch (Exception obj) {
                    // Any failure, including a malformed body, falls back to canRunToday.
                    service.status = "net";
                    int1 = service.isEnabledAndNotExpired() ? 1 : 0;
                }
                finally {
                    // disconnect runs on every path, including early exceptions.
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
                // Hands the result back to the main thread.
                service.mainHandler.post(new AutoRunStarter(this, int1));
                return;
            }
            case 0: {
                // Reports today's progress for every target to the dashboard
                final AutoRunService service2 = service;
                HttpURLConnection httpURLConnection2 = null;
                try {
                    // Missing targets read as an empty set, which reports a total of 0.
                    final Set stringSet = service2.prefs.getStringSet("targets", new HashSet());
                    // A target is done when the ts of its last saved entry starts with today's
                    // month-day string.
                    final String format = new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date());
                    final int size = stringSet.size();
                    final JSONArray jsonArray = new JSONArray();
                    final Iterator iterator = stringSet.iterator();
                    int n3 = 0;
                    while (iterator.hasNext()) {
                        final String s2 = (String)iterator.next();
                        JSONArray jsonArray2;
                        try {
                            // A stored history that fails to parse counts as empty.
                            jsonArray2 = new JSONArray(service2.prefs.getString("m:" + s2, "[]"));
                        }
                        catch (Exception ex) {
                            jsonArray2 = new JSONArray();
                        }
                        boolean b;
                        String s3;
                        String s4;
                        if (jsonArray2.length() > 0) {
                            // Only the last entry is checked. A non-object there counts as not
                            // done.
                            final JSONObject optJSONObject2 = jsonArray2.optJSONObject(jsonArray2.length() - 1);
                            if (optJSONObject2 != null) {
                                s4 = optJSONObject2.optString("ts", "");
                                s3 = optJSONObject2.optString("t", "");
                                b = s4.startsWith(format);
                            }
                            else {
                                s3 = (s4 = "");
                                b = false;
                            }
                        }
                        else {
                            s4 = (s3 = "");
                            b = false;
                        }
                        if (b) {
                            ++n3;
                        }
                        final JSONObject jsonObject3 = new JSONObject();
                        jsonObject3.put("name", (Object)s2);
                        jsonObject3.put("done", b);
                        jsonObject3.put("last_ts", (Object)s4);
                        // last_text is capped at 400 characters.
                        if (s3.length() > 400) {
                            s3 = s3.substring(0, 400);
                        }
                        jsonObject3.put("last_text", (Object)s3);
                        jsonArray.put((Object)jsonObject3);
                    }
                    final Calendar instance;
                    int n4;
                    // Before the scheduled time the unsent targets still count as pending
                    if ((instance = Calendar.getInstance()).get(11) * 60 + instance.get(12) >= service2.prefs.getInt("h", 8) * 60 + service2.prefs.getInt("m", 0)) {
                        n4 = 0;
                    }
                    else {
                        n4 = Math.max(0, size - n3);
                    }
                    // undone is total minus done minus pending. For example, with 5 targets and 2
                    // done: before the scheduled time pending is 3 and undone 0; afterwards
                    // pending is 0 and undone 3.
                    final int max = Math.max(0, size - n3 - n4);
                    final JSONObject jsonObject4 = new JSONObject();
                    jsonObject4.put("total", size);
                    jsonObject4.put("done", n3);
                    jsonObject4.put("undone", max);
                    jsonObject4.put("pending", n4);
                    jsonObject4.put("content", (Object)service2.prefs.getString("content", "\u7eed\u706b\u82b1"));
                    jsonObject4.put("targets", (Object)jsonArray);
                    String s5 = Settings.Secure.getString(service2.getContentResolver(), "android_id");
                    if (s5 == null) {
                        s5 = "";
                    }
                    jsonObject4.put("device_id", (Object)s5);
                    jsonObject4.put("apk_ver", (Object)"74");
                    // Timeouts are shorter than in the permission check.
                    httpURLConnection2 = (HttpURLConnection)new URL(MainActivity.BASE_URL + "/spark/dashboard").openConnection();
                    httpURLConnection2.setConnectTimeout(2500);
                    httpURLConnection2.setReadTimeout(3000);
                    httpURLConnection2.setRequestMethod("POST");
                    // The stored token is sent even when it is empty.
                    httpURLConnection2.setRequestProperty("Authorization", "Bearer " + service2.prefs.getString(AlarmScheduler.decodeString(5), ""));
                    httpURLConnection2.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    httpURLConnection2.setRequestProperty("Accept", "application/json");
                    httpURLConnection2.setDoOutput(true);
                    final OutputStream outputStream2 = httpURLConnection2.getOutputStream();
                    outputStream2.write(jsonObject4.toString().getBytes("UTF-8"));
                    outputStream2.flush();
                    outputStream2.close();
                    // Reading the response code makes the request complete. The body is not read.
                    httpURLConnection2.getResponseCode();
                }
                catch (Exception ex2) {
                    // The report is best effort; failures are ignored
                }
                finally {
                    if (httpURLConnection2 != null) {
                        httpURLConnection2.disconnect();
                    }
                }
            }
        }
    }
}
