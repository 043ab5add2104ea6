/*
 * Saved resume state for DeviceCommandService.sendHeartbeat: result holds the value the suspended
 * call resumed with, and label holds its resume point.
 */
package com.jaltevia.signage;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SendHeartbeatContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final DeviceCommandService this$0;

    public SendHeartbeatContinuation(DeviceCommandService deviceCommandService, Continuation continuation) {
        super(continuation);
        this.this$0 = deviceCommandService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // The arguments are null because the resumed call's state travels in this object, and the
        // top bit of label marks the resume.
        return this.this$0.sendHeartbeat(null, null, this);
    }
}
