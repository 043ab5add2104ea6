package com.jaltevia.signage;

import android.content.Context;
import android.util.Log;

import common.ResultUtils;

import functional.SuspendFunction2;

import helpers.AppUtils;
import helpers.AudioSessionHolder;

import kotlinx.coroutines.CoroutineScope;

import kotlinbase.KotlinUnit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import httpbody.MediaTypes;
import okhttp3.RequestBody;

import coroutineimpl.ContinuationImpl;

import closeables.ExceptionUtils;

import httpcalls.AsyncCall;

import com.jaltevia.signage.network.HttpClientProvider;

import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts an empty JSON body to mark one command as acknowledged. It resumes with true only for a
 * successful HTTP status, and false otherwise.
 */
public final class AcknowledgeCommand extends ContinuationImpl implements SuspendFunction2 {
    public final String $cmdId;
    public final String $deviceId;
    public final String $token;

    public AcknowledgeCommand(String deviceId, String cmdId, String token,
                              Continuation continuation) {
        super(2, continuation);
        this.$deviceId = deviceId;
        this.$cmdId = cmdId;
        this.$token = token;
    }

    /**
     * Copies the captured ids and token into a fresh instance for each new coroutine.
     */
    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        String cmdId = $cmdId;
        String token = $token;
        return new AcknowledgeCommand(
                $deviceId, cmdId, token, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The first argument must be a CoroutineScope.
        return ((AcknowledgeCommand) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(KotlinUnit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows a failure passed in on resume before any request is made.
        ResultUtils.throwOnFailure(result);
        try {
            Pattern pattern = MediaTypes.typePattern;
            RequestBody create = ResultUtils.createRequestBody("{}", AudioSessionHolder.parse("application/json"));
            StringBuilder sb = new StringBuilder("https://server.example/api/devices/");
            sb.append(this.$deviceId);
            sb.append("/commands/");
            sb.append($cmdId);
            sb.append("/ack");
            Request request = new Request.Builder().url(sb.toString()).addHeader("Authorization", "Bearer " + $token).post(create).build();
            HttpClientProvider httpClientProvider = HttpClientProvider.INSTANCE;
            Context context = App.appContext;
            // Runs synchronously on the calling coroutine's thread.
            Response response = ((AsyncCall) httpClientProvider.get(AppUtils.appTag()).newCall(request)).execute();
            boolean z;
            // If reading the status throws, the response is closed and the error propagates.
            try {
                z = response.isSuccessful();
            } catch (Throwable throwable) {
                ExceptionUtils.closeFinally(response, throwable);
                throw throwable;
            }
            response.close();
            return Boolean.valueOf(z);
        } catch (Exception e) {
            Log.e("RemoteApi", "acknowledge error", e);
            return Boolean.valueOf(false);
        }

    }
}
