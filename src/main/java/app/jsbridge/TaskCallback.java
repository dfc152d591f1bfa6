package app.jsbridge;

import v.MessageSink;

public interface TaskCallback {
	
	/**
	 * Receives the value ScriptInterpreter.invoke returned for the task, passed on unchanged by
	 * VmTask.
	 */
	void onResult(MessageSink message);
}
