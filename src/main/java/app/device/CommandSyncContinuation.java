/*
 * Carries a suspended NetworkHealthLoop.processCommand call across resumptions: the fields keep
 * its working values, and invokeSuspend stores the resumed value in result, sets label's top bit
 * and calls processCommand again with this object and a null command.
 */
package app.device;

import com.jaltevia.signage.mdm.CommandEntity;

import java.io.Serializable;

public final class CommandSyncContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {

	public NetworkHealthLoop handler;
	public CommandEntity entity;
	public Serializable payload;
	public String commandId;
	public Object result;
	public int label;
	public final NetworkHealthLoop owner;

	public CommandSyncContinuation(NetworkHealthLoop healthLoop, kotlin.coroutines.Continuation completion) {
		super(completion);
		this.owner = healthLoop;
	}

	@Override
	public Object invokeSuspend(Object obj) {
		this.result = obj;
		this.label |= Integer.MIN_VALUE;
		return NetworkHealthLoop.processCommand(owner, null, this);
	}
}
