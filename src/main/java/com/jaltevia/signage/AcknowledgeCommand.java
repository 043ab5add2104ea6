/*
 * Posts an empty JSON body to Constants.BASE_URL + "/api/devices/{deviceId}/commands/{cmdId}/ack"
 * with a bearer token and returns true only when OkHttp reports a successful (2xx) status. Any
 * exception while building or executing the request is logged under the tag "RemoteApi" and turns
 * into false. The class is a two-argument suspend lambda: invoke copies the three captured strings
 * into a fresh instance via create and runs it, while run calls invokeSuspend directly. The
 * request goes through OkHttp's blocking execute, so the calling thread waits for the response.
 */
package com.jaltevia.signage;

import android.content.Context;
import android.util.Log;

import kotlin.ResultKt;

import kotlin.jvm.functions.Function2;

import okhttp3.MediaType;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import okhttp3.RequestBody;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.io.CloseableKt;


import com.jaltevia.signage.network.HttpClientProvider;


import okhttp3.Request;
import okhttp3.Response;

public final class AcknowledgeCommand extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * The three strings captured at construction; create copies them into each new instance, so
     * every run acknowledges the same command.
     */
    public final String $cmdId;
    public final String $deviceId;
    public final String $token;

    public AcknowledgeCommand(String deviceId, String cmdId, String token,
                              Continuation continuation) {
        // Arity 2 matches Function2: the coroutine scope and the continuation.
        super(2, continuation);
        this.$deviceId = deviceId;
        this.$cmdId = cmdId;
        this.$token = token;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // The scope argument obj is ignored; only the continuation reaches the new instance.
        String cmdId = $cmdId;
        String token = $token;
        return new AcknowledgeCommand(
                $deviceId, cmdId, token, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The casts require a CoroutineScope and a Continuation; any other first argument throws
        // ClassCastException before a request is built.
        return ((AcknowledgeCommand) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    /**
     * Sends the acknowledgement on the calling thread (the command bus calls it on the IO
     * dispatcher); the request never suspends.
     */
    public final boolean run() {
        return (Boolean) invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Throws if the resumed value is a failed Result; the Unit passed by invoke and run goes
        // straight through.
        ResultKt.throwOnFailure(result);
        try {
            RequestBody create = RequestBody.create("{}", MediaType.parse("application/json"));
            // With deviceId "d1" and cmdId "c9" the path becomes
            // "/api/devices/d1/commands/c9/ack"; the segments are appended exactly as given.
            StringBuilder sb = new StringBuilder(Constants.BASE_URL + "/api/devices/");
            sb.append(this.$deviceId);
            sb.append("/commands/");
            sb.append($cmdId);
            sb.append("/ack");
            Request request = new Request.Builder().url(sb.toString()).addHeader("Authorization", "Bearer " + $token).post(create).build();
            HttpClientProvider httpClientProvider = HttpClientProvider.INSTANCE;
            Context context = App.appContext;
            // execute blocks until the response arrives; connection failures throw IOException and
            // land in the outer catch.
            Response response = httpClientProvider.get(context).newCall(request).execute();
            boolean z;
            try {
                z = response.isSuccessful();
            } catch (Throwable throwable) {
                CloseableKt.closeFinally(response, throwable);
                throw throwable;
            }
            response.close();
            return Boolean.valueOf(z);
        } catch (Exception e) {
            // Catches Exception only, so an Error still propagates; a malformed URL from the
            // builder also ends here.
            Log.e("RemoteApi", "acknowledge error", e);
            return Boolean.valueOf(false);
        }

    }
}
