/*
 * Fetches the device's content manifest with an authorized GET and returns it parsed as a
 * JSONObject. When a previous manifest hash is given, it is sent as a conditional request so the
 * server can answer 304. The status code decides the result: 200 parses the body, 204 yields a
 * marker object, and 304 or any other status yields null after logging. An Exception during the
 * request or parsing also ends in null. It runs as a Kotlin suspend lambda whose invoke copies
 * itself through create and makes the blocking OkHttp call at once.
 */
package com.jaltevia.signage;

import android.content.Context;
import android.util.Log;

import com.jaltevia.signage.network.HttpClientProvider;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.connection.RealCall;

import org.json.JSONObject;

public final class FetchManifestCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String baseUrl;
    public final String deviceId;
    public final String authToken;
    public final String manifestHash;

    /**
     * The arguments are the base URL, device id, bearer token and last known manifest hash, in
     * that order.
     */
    public FetchManifestCoroutine(String str, String str2, String str3, String str4, Continuation continuation) {
        super(2, continuation);
        baseUrl = str;
        deviceId = str2;
        authToken = str3;
        manifestHash = str4;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((FetchManifestCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        // Starts empty, so an error status with no readable body logs empty text.
        String string = "";
        ResultKt.throwOnFailure(obj);
        try {
            // Example: base B and device 42 give B/api/device/42/manifest. Note the singular
            // "device", unlike the commands request.
            Request.Builder addHeader = new Request.Builder().url(baseUrl + "/api/device/" + deviceId + "/manifest").addHeader("Authorization", "Bearer " + authToken).get();
            // Conditional-request headers, sent only for a non-blank manifest hash
            if (!StringsKt.isBlank(manifestHash)) {
                // The same hash goes in both headers. isBlank treats an empty or whitespace-only
                // hash as absent, so no conditional headers are sent for it.
                addHeader.addHeader("If-None-Match", manifestHash);
                addHeader.addHeader("X-Manifest-Hash", manifestHash);
            }
            Context context = App.appContext;
            Response response = ((RealCall) HttpClientProvider.INSTANCE.get(context).newCall(addHeader.build())).execute();
            JSONObject result;
            try {
                int code = response.code();
                if (code != 200) {
                    if (code == 204) {
                        Log.d("RemoteApi", "fetchManifest: 204 No Content");
                        // 204 is returned as {"empty": true}, which differs from the null returned
                        // for 304 or for failures.
                        result = new JSONObject().put("empty", true);
                    } else {
                        // Any status other than 200, 204 and 304 logs the status code and body
                        // text, then yields null.
                        if (code != 304) {
                            int code2 = response.code();
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                String bodyText = responseBody.string();
                                if (bodyText != null) {
                                    string = bodyText;
                                }
                            }
                            Log.w("RemoteApi", "fetchManifest HTTP " + code2 + ": " + string);
                        } else {
                            Log.d("RemoteApi", "fetchManifest: 304 Not Modified (hash=" + manifestHash + ")");
                        }
                        result = null;
                    }
                } else {
                    ResponseBody responseBody2 = response.body();
                    String string2;
                    // A 200 with no body yields null. A malformed body throws from the JSONObject
                    // constructor, and the outer catch turns that into null.
                    if (responseBody2 != null && (string2 = responseBody2.string()) != null) {
                        Log.d("RemoteApi", "fetchManifest: 200 OK (" + string2.length() + " bytes)");
                        result = new JSONObject(string2);
                    } else {
                        result = null;
                    }
                }
            } catch (Throwable t) {
                // The response is closed with the error attached before rethrowing, so the
                // connection is released on failure as well.
                CloseableKt.closeFinally(response, t);
                throw t;
            }
            response.close();
            return result;
        } catch (Exception e) {
            Log.e("RemoteApi", "fetchManifest error", e);
            return null;
        }
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        return new FetchManifestCoroutine(baseUrl, deviceId, authToken, manifestHash, continuation);
    }
}
