package app.device;

import com.jaltevia.signage.mdm.CommandEntity;

import java.io.Serializable;

public final class CommandSyncContinuation extends v6.c_2 {

	public NetworkHealthLoop handler;
	public CommandEntity entity;
	public Serializable payload;
	public String commandId;
	public Object result;
	public int label;
	public final NetworkHealthLoop owner;

	public CommandSyncContinuation(NetworkHealthLoop healthLoop, v6.c_2 completion) {
		super(completion);
		this.owner = healthLoop;
	}

	@Override
	public Object invokeSuspend(Object obj) {
		this.result = obj;
		// The high bit of label marks a resumed call; processCommand gets null because its state
		// comes from this object.
		this.label |= Integer.MIN_VALUE;
		return NetworkHealthLoop.processCommand(owner, null, this);
	}
}
