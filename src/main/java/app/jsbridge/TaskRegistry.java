/*
 * Keeps, per channel, a list of listener entries that each name a scope and a job, and on dispatch
 * submits one VmTask per entry to WorkerThread, all sharing the same reader. register adds an
 * entry only when no equal scope, channel and job triple is already listed, so each listener runs
 * at most once per dispatch; unregister removes that triple.
 */
package app.jsbridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.concurrent.WorkerThread;
import jsvalue.JsonReader;

public class TaskRegistry {
	
	public final ScriptInterpreter executor;
	
	/**
	 * Raw map from channel string to a List of ListenerEntry; a list is created on the first
	 * register for its channel and stays in the map even after it empties.
	 */
	public Map listeners;
	
	public TaskRegistry(ScriptInterpreter executor) {
		this.executor = executor;
		this.listeners = new HashMap();
	}
	
	public final int indexOf(@SuppressWarnings("rawtypes") List list, String scope, String channel, String job) {
		for (int i = 0; i < list.size(); ++i) {
			ListenerEntry item = (ListenerEntry) list.get(i);
			if (item.tag.equals(scope) && item.event.equals(channel) && item.target.equals(job)) {
				return i;
			}
		}
		return -1;
	}

	public void dispatch(String channel, JsonReader reader) {
		@SuppressWarnings("unchecked")
		List<ListenerEntry> list = (List<ListenerEntry>) listeners.get(channel);
		if (list == null || list.size() == 0) {
			return;
		}
		
		for (int i = 0; i < list.size(); ++i) {
			ListenerEntry entry = (ListenerEntry) list.get(i);
			// No result sink or callback is passed, so whatever the script call returns is
			// dropped.
			WorkerThread.submit(new VmTask(executor, entry.tag, entry.target, reader));
		}
	}
	
	public void register(String channel, String scope, String job) {
		@SuppressWarnings("unchecked")
		List<ListenerEntry> list = (List<ListenerEntry>) listeners.get(channel);
		if (list == null) {
			list = new ArrayList<ListenerEntry>();
			listeners.put(channel, list);
		}
		if (-1 == indexOf(list, scope, channel, job)) {
			list.add(new ListenerEntry(scope, channel, job));
		}
	}

	/**
	 * Takes scope before channel, unlike register, which takes channel first.
	 */
	public void unregister(String scope, String channel, String job) {
		@SuppressWarnings("unchecked")
		List<ListenerEntry> list = (List<ListenerEntry>) listeners.get(channel);
		if (list != null) {
			int index = indexOf(list, scope, channel, job);
			if (-1 != index) {
				list.remove(index);
			}
		}
	}
	
	
	public class ListenerEntry {
		
		public String tag;
		public String event;
		public String target;
		
		public ListenerEntry(String scope, String channel, String job) {
			tag = scope;
			event = channel;
			target = job;
		}
	}
}
