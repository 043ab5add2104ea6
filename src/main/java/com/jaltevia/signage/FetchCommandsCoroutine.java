/*
 * Fetches the pending command list for one device with an authorized GET and returns it as a
 * JSONArray. It runs as a Kotlin suspend lambda. invoke builds a fresh copy through create and
 * runs it at once, so the blocking OkHttp call happens on whatever thread runs the coroutine. A
 * missing body, a non-2xx status and any Exception during the request or parsing all yield an
 * empty array instead of null.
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

import org.json.JSONArray;
import org.json.JSONObject;

public final class FetchCommandsCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String baseUrl;
    public final String deviceId;
    public final String authToken;

    /**
     * The arguments are the base URL, device id and bearer token, in that order. create passes
     * them on unchanged.
     */
    public FetchCommandsCoroutine(String str, String str2, String str3, Continuation continuation) {
        super(2, continuation);
        baseUrl = str;
        deviceId = str2;
        authToken = str3;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return ((FetchCommandsCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the coroutine was resumed with a failure, before any request is built.
        ResultKt.throwOnFailure(obj);
        try {
            // Example: base B and device 42 give GET B/api/devices/42/commands, with the header
            // "Authorization: Bearer " followed by the token.
            Request request = new Request.Builder().url(baseUrl + "/api/devices/" + deviceId + "/commands").addHeader("Authorization", "Bearer " + authToken).get().build();
            Context context = App.appContext;
            Response response = ((RealCall) HttpClientProvider.INSTANCE.get(context).newCall(request)).execute();
            JSONArray jSONArray;
            try {
                ResponseBody responseBody = response.body();
                String string;
                // The body is read before the status is checked. Either a missing body or a status
                // outside 200–299 gives an empty array.
                if (responseBody == null || (string = responseBody.string()) == null) {
                    jSONArray = new JSONArray();
                } else if (!response.isSuccessful()) {
                    jSONArray = new JSONArray();
                } else {
                    String string2 = StringsKt.trim((CharSequence) string).toString();
                    // The server answers either with a bare array or with {"commands": [...]}
                    if (StringsKt.startsWith(string2, "[", false)) {
                        jSONArray = new JSONArray(string2);
                    } else {
                        // An object with no "commands" key, or whose "commands" value is not an
                        // array, also ends in an empty array.
                        jSONArray = new JSONObject(string2).optJSONArray("commands");
                        if (jSONArray == null) {
                            jSONArray = new JSONArray();
                        }
                    }
                }
            } catch (Throwable t) {
                CloseableKt.closeFinally(response, t);
                throw t;
            }
            // The success path closes the response here, because the inner catch closes it only on
            // failure.
            response.close();
            return jSONArray;
        } catch (Exception e) {
            Log.e("RemoteApi", "fetchCommands error", e);
            // The failure is logged and swallowed, so the caller sees the same empty array as when
            // there are no commands.
            return new JSONArray();
        }
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        return new FetchCommandsCoroutine(baseUrl, deviceId, authToken, continuation);
    }
}
