/*
 * Runs the unpair request when the suspend block is invoked and finishes in one step, because
 * invokeSuspend never suspends. Failures inside the request are logged and reported as false
 * rather than thrown.
 */
package com.jaltevia.signage;

import android.content.Context;
import android.util.Log;

import com.jaltevia.signage.network.HttpClientProvider;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A two-argument suspend block taking a scope and a continuation: the device's unpair call to the
 * backend, true when the backend took it.
 */
public final class UnpairDeviceContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;

    public UnpairDeviceContinuation(Context context, Continuation continuation) {
        super(2, continuation);
        this.context = context;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each invocation gets a new instance that shares only the context, so separate runs share
        // no state.
        return new UnpairDeviceContinuation(this.context, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        UnpairDeviceContinuation continuation = (UnpairDeviceContinuation) create((CoroutineScope) obj, (Continuation) obj2);
        return continuation.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the block was resumed with a failure. This call sits before the try, so the
        // catch below does not handle it.
        ResultKt.throwOnFailure(obj);
        try {
            // POST /api/devices/{id}/unpair with the device's key, while the credentials still exist.
            CredentialsRepository credentials = new CredentialsRepository(context);
            String deviceId = credentials.getDeviceId();
            // Without a stored device id, no request is made and the result is false.
            if (deviceId != null) {
                Request request = new Request.Builder().url(Constants.BASE_URL + "/api/devices/" + deviceId + "/unpair")
                        .addHeader("Authorization", "Bearer " + credentials.getDeviceKey())
                        .post(RequestBody.create(new byte[0])).build();
                // execute blocks the coroutine's thread until a response or an error arrives.
                try (Response response = HttpClientProvider.INSTANCE.get(context).newCall(request).execute()) {
                    Log.i("RemoteApi", "unpairDevice: HTTP " + response.code());
                    // isSuccessful covers codes 200 to 299, so a 204 returns true while a 401 or
                    // 404 is only logged and falls through to false. The try-with-resources closes
                    // the response in either case.
                    if (response.isSuccessful()) return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        } catch (Exception e) {
            Log.w("RemoteApi", "unpairDevice failed (non-fatal): " + e.getMessage());
            return false;
        }
    }
}
