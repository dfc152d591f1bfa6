package app.jsbridge;

import app.concurrent.NamedTask;

import jsvalue.JsonReader;
import jsvalue.MessageSink;

/**
 * A named task that runs a script call through the {@link ScriptInterpreter}
 * and hands the result to an optional callback.
 */
public class VmTask extends NamedTask {

	public ScriptInterpreter executor;
	public String key;
	public String value;
	public JsonReader params;
	public MessageSink result;
	public TaskCallback callback;


	/**
	 * The callback gets callFunction's return value, not the result sink that was passed in. With no
	 * callback, that return value is dropped.
	 */
	@Override
	public void execute() {
		MessageSink res = executor.callFunction(key, value, params, result);
		if (callback != null) {
			callback.onResult(res);
		}
	}
	
	/**
	 * The shorter constructors pass null for the result sink and the callback.
	 */
	public VmTask(ScriptInterpreter executor, String tag, String task, JsonReader req) {
		this(executor, tag, task, req, null);
	}

	public VmTask(ScriptInterpreter executor, String tag, String task, JsonReader req, MessageSink resp) {
		this(executor, tag, task, req, resp, null);
	}

	public VmTask(
			ScriptInterpreter executor, String tag, String task, JsonReader req, MessageSink resp, TaskCallback callback) {

		// Every instance uses the same task name, "vm_task".
		super("vm_task");

		this.executor = executor;
		this.key = tag;
		this.value = task;
		this.params = req;
		this.result = resp;
		this.callback = callback;
	}
}
