package app.jsbridge;

import jsvalue.MessageSink;

public interface TaskCallback {
	
	/**
	 * Receives the value ScriptInterpreter.callFunction returned for the task, passed on unchanged by
	 * VmTask.
	 */
	void onResult(MessageSink message);
}
