package xone.runtime.events;

import com.pelvera.android.script.events.EventParamObject;
import com.pelvera.annotations.ScriptAllowed;

import xone.interfaces.IRuntimeScope;

/**
 * Event handed to the script callbacks of registerPush once the device has its push token.
 */
@ScriptAllowed
public class EventOnPushRegistered extends EventParamObject
{
	@ScriptAllowed
	public String pushToken;

	/**
	 * Made without an application (as FrameworkPushRegisterAsyncTask does); the script engine
	 * supplies the scope then.
	 */
	public EventOnPushRegistered()
	{
		super(null);
	}

	@Override
	public IRuntimeScope getScope()
	{
		return _appData == null ? null : super.getScope();
	}
}
