/*
 * Runs compiled script functions on a stack-based interpreter and manages the threads that run
 * them: scheduling, spawning, pausing and tearing down. Each instance loads function definitions
 * (constant pools plus 16-bit code) from the shared script cache. It enters one function, and
 * run() decodes instructions that move ScriptValue slots between the operand stack and the
 * variable array. Script calls go through pushFrame and popFrame; any name not defined by a script
 * goes to invokeBuiltin. Static state is shared by every instance: the global map, the
 * active-thread list, per-environment depth marks, and a pool of detached helper threads that
 * call() uses for nested synchronous calls, indexed by threadDepth. A thread needs load or
 * callFunction before step() executes anything, and suspend, pause and resume travel down the
 * children tree.
 */
package app.engine;

import app.NetworkUtils;
import app.render.CodecUtil;
import app.render.DistanceTracker;
import app.render.DoubleValue;
import app.render.FileUtil;
import app.render.FunctionDispatcher;
import app.render.Log2;
import app.render.MemoryBuffer;
import app.render.ScriptData;
import app.render.ScriptValue;
import app.script.table.BoundedMap;
import app.script.table.ObjectList;

import java.io.PrintStream;

public final class ScriptThread implements NetworkUtils.Callback2 {
	/**
	 * nextDepth and the three size fields are one-shot settings for the next spawned thread; spawn
	 * zeroes nextDepth after using it, and the ScriptThread(ScriptThread) constructor zeroes the
	 * sizes after using them.
	 */
	public static int nextDepth;
	public static int nextStackSize;
	public static int nextValueSize;
	public static int nextVariableSize;
	/**
	 * The thread being stepped, set by step(); stackTrace reads it, and call() swaps it in briefly
	 * while building an error message.
	 */
	public static ScriptThread current;
	/**
	 * Parsed ScriptData looked up by script name, shared by all threads and registered with
	 * MemoryManager.
	 */
	public static MemoryBuffer scriptCache;
	public static BoundedMap globals;
	/**
	 * Pool of detached threads used by call(); threadDepth names the slot in use, and since it
	 * starts at 1 the first nested call takes slot 2.
	 */
	public static ScriptThread[] threads;
	/**
	 * invokeFunction takes argStacks[threadDepth] for detached threads and argStacks[0] otherwise,
	 * so builtin arguments at one call() level are not overwritten by another level.
	 */
	public static ScriptValue[][] argStacks;
	public static ScriptValue[] returnValues;
	public static int threadDepth;
	/**
	 * Marker pushed onto waiting at every function entry; a return pops waiters until it meets
	 * this marker.
	 */
	public static Object sentinel;
	/**
	 * Counts steps within one scheduling pass and gives each stepped thread its sequence;
	 * scheduleNext resets it to 0.
	 */
	public static int runOrder;
	public static int instanceCount;
	public static StringBuffer nameBuilder;
	public static ObjectList activeThreads;
	/**
	 * Per environment index, the highest depth of any thread stepped in the current pass; spawn
	 * compares new threads against it, and scheduleNext clears it.
	 */
	public static int[] maxDepths;
	/**
	 * stats[1] counts instructions executed in the current pass; scheduleNext moves it to
	 * stats[0], which getStatCount reports.
	 */
	public static int[] stats;
	/**
	 * Refreshed each pass from the "Debug" global; while false, opcode 26 skips ahead over the
	 * number of instructions in its operand.
	 */
	public static boolean debugEnabled;

	public FunctionDispatcher dispatcher;
	public FunctionDef currentFunction;
	public int depth;
	/**
	 * Saved caller states; frameCount is the number in use, and pushFrame turns overflow into an
	 * EngineException.
	 */
	public Frame[] callFrames;
	public int frameCount;
	public ScriptValue[] variables;
	/**
	 * Offset of the current function's locals within variables; local operand n addresses
	 * variables[variableBase + n].
	 */
	public int variableBase;
	public ScriptValue[] stack;
	/**
	 * Index of the next free stack slot, so the top value is stack[stackTop - 1].
	 */
	public int stackTop;

	/**
	 * run() stops as soon as this is nonzero, and step() decrements it once per slice. If a
	 * builtin sets it to 1 during a step, that step ends early and execution resumes on the next
	 * step; each extra unit adds one idle step.
	 */
	public int suspendCount;
	/**
	 * The amount reserved with MemoryManager in init and handed back by suspend.
	 */
	public int memoryUsage;
	/**
	 * True for the pooled call() threads, which borrow functions and globals from the caller and
	 * spawn children on the caller's parent.
	 */
	public boolean detached;
	public String name;
	public String[] strings;
	public float[] floats;
	public int[] ints;
	/**
	 * strings, floats, ints and code belong to the function now executing; enterFunction,
	 * pushFrame and popFrame swap all four together.
	 */
	public short[] code;
	public int pc;
	public boolean active;
	/**
	 * Reused result slot for builtins; its contents change on the next builtin call, so callers
	 * copy it right away, as invokeFunction does.
	 */
	public ScriptValue returnValue = new ScriptValue();
	/**
	 * Function table; spawned children and call() helpers share this same map object rather than a
	 * copy.
	 */
	public BoundedMap functions;
	/**
	 * Scope used when a variable operand is -1; any other negative operand uses the static
	 * globals.
	 */
	public BoundedMap localGlobals;
	/**
	 * FunctionDef per active frame, innermost last, read by stackTrace.
	 */
	public ObjectList callStack = new ObjectList();
	/**
	 * Threads bound to the current function frames, with each frame's group starting at a
	 * sentinel; a return suspends the threads above the last sentinel.
	 */
	public ObjectList waiting = new ObjectList();
	/**
	 * sequence and priority form scheduleNext's key, priority << 16 | sequence.
	 */
	public int sequence;
	/**
	 * Unique per construction; it also serves as hashCode and as the value the spawn builtins
	 * return.
	 */
	public int id = ++instanceCount;
	public ObjectList children;
	/**
	 * Set by callFunction; until then step() only marks the thread as lowest in run order.
	 */
	public boolean started;
	public boolean paused;
	public ScriptThread parent;
	public int priority;
	public final DistanceTracker distanceTracker = new DistanceTracker();

	/**
	 * Root thread constructor: creates fresh function, local-global and children containers, then
	 * sizes its arrays through init.
	 */
	public ScriptThread(FunctionDispatcher owner, int frameSize, int stackSize, int variableSize) {
		functions = new BoundedMap(256);
		localGlobals = new BoundedMap(128);
		children = new ObjectList();

		init(owner, frameSize, stackSize, variableSize);
	}

	public static int getStatCount() {
		return stats[0];
	}

	public static ScriptValue findGlobal(String key) {
		return getFrom(globals, key);
	}

	/**
	 * When the Editor global is true it returns a fixed string. Otherwise it lists current's call
	 * stack from outermost to innermost and ends with current.pc, so current must be non-null.
	 */
	public static String stackTrace() {
		if (findGlobal("Editor") != null && findGlobal("Editor").isTrue())
			return "Editor error";
		StringBuffer buffer = new StringBuffer("Script function stack\r\n");
		buffer.append("\tfrom ");
		buffer.append(current.name);
		buffer.append("\r\n");
		ObjectList frames = current.callStack;
		for (int i = 0; i < frames.size(); i++) {
			FunctionDef function = (FunctionDef) frames.get(i);
			buffer.append("\tcall ");
			buffer.append(function.name);
			buffer.append(" (");
			buffer.append(function.scriptName);
			buffer.append(")\r\n");

			// Only the innermost frame gets a source location, because pc belongs to that
			// function's code.
			if (i == frames.size() - 1) {
				String location = NetworkUtils.buildAddress(function.scriptName, function.name, current.pc);
				if (location != null) {
					buffer.append("\t");
					buffer.append(location);
					buffer.append("\r\n");
				}
			}
		}

		return buffer.append("vm index:").append(current.pc).toString();
	}

	public static int getRunOrder() {
		return runOrder;
	}

	/**
	 * Sets threadDepth back to 1 so the call() pool starts again from its first nested slot.
	 */
	public static void resetAll() {
		threadDepth = 1;
		current = null;
		nameBuilder.setLength(0);
		globals.clear();
		activeThreads.clear();
	}

	public static void defineGlobal(String key, ScriptValue value) {
		putGlobal(globals, key, value);
	}

	public static ScriptThread create(FunctionDispatcher owner, int frameSize, int stackSize, int variableSize, String scriptName, boolean start) {
		ScriptThread thread = new ScriptThread(owner, frameSize, stackSize, variableSize);
		thread.load(scriptName, start);
		return thread;
	}

	/**
	 * Picks, among running unpaused threads, the one with the largest priority/sequence key, moves
	 * it to the end of activeThreads where canRun and peek look, then starts a new pass.
	 */
	public static void scheduleNext() {
		int last = activeThreads.size() - 1;
		int bestIndex = -1;
		int bestKey = -1;
		for (int i = 0; i <= last; i++) {
			ScriptThread thread = (ScriptThread) activeThreads.get(i);
			if (thread.paused || !thread.getOwner().getEnvironment().isRunning())
				continue;
			// With priority 0 and sequence 3 the key is 3; with priority 1 and sequence 0 it is
			// 65536, so priority outranks sequence. On equal keys the later index wins because of
			// >=.
			int high = thread.priority << 16;
			int key = thread.sequence | high;
			if (key >= bestKey) {
				bestKey = key;
				bestIndex = i;
			}
		}

		// move the most recently run, highest priority thread to the top
		if (bestIndex >= 0 && bestIndex != last)
			activeThreads.swap(bestIndex, last);
		// Per-pass state: depth marks, instruction counters, the debug flag and run order all
		// restart here.
		for (int i = 0; i < maxDepths.length; i++)
			maxDepths[i] = 0;

		stats[0] = stats[1];
		stats[1] = 0;
		ScriptValue debug = findGlobal("Debug");
		if (debug != null)
			debugEnabled = debug.isBooleanTrue();
		else
			debugEnabled = false;
		runOrder = 0;
	}

	public static void removeKey(BoundedMap map, String key) {
		map.remove(key);
	}

	/**
	 * The first definition stores a copy. Later definitions assign into the existing object, so
	 * references already taken to it see the new value.
	 */
	public static void putGlobal(BoundedMap map, String key, ScriptValue value) {
		ScriptValue existing = (ScriptValue) map.get(key);
		if (existing == null)
			map.put(key, new ScriptValue(value));
		else
			existing.assign(value);
	}

	public static ScriptValue getFrom(BoundedMap map, String key) {
		return (ScriptValue) map.get(key);
	}

	public static void removeGlobal(String key) {
		removeKey(globals, key);
	}

	/**
	 * A missing key gets a new ScriptValue stored in the map, so writes through the returned value
	 * land in the scope.
	 */
	public static ScriptValue getOrCreate(BoundedMap map, String key) {
		ScriptValue value = (ScriptValue) map.get(key);
		if (value == null) {
			value = new ScriptValue();
			map.put(key, value);
		}
		return value;
	}

	public static void clearCache() {
		scriptCache.clear();
	}

	static {
		// Each of the six pooled helper threads gets 16 frames, 32 stack slots, 128 variables and
		// nine argument slots, plus one return slot per index.
		MemoryManager.registerEntry(scriptCache = new MemoryBuffer("script", 2097152, 5242880));
		globals = new BoundedMap(128);
		threads = new ScriptThread[6];
		argStacks = new ScriptValue[6][];
		returnValues = new ScriptValue[9];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new ScriptThread((FunctionDispatcher) null, 16, 32, 128);
			threads[i].detached = true;
			ScriptValue[] args = new ScriptValue[9];
			for (int j = 0; j < 9; j++)
				args[j] = new ScriptValue();
			argStacks[i] = args;
			returnValues[i] = new ScriptValue();
		}
		// Slot 1 is the resting value, so call() first uses slot 2.
		threadDepth = 1;
		sentinel = new Object();
		runOrder = 0;
		instanceCount = 0;
		nameBuilder = new StringBuffer();
		activeThreads = new ObjectList();
		maxDepths = new int[8];
		stats = new int[2];
		// Stays true until the first scheduleNext reads the Debug global.
		debugEnabled = true;
	}

	public DistanceTracker getDistanceTracker() {
		return distanceTracker;
	}

	public String getName() {
		return name;
	}

	public boolean hasFunction(String functionName) {
		if (functionName == null)
			return false;
		return functions.get(functionName) != null;
	}

	public int getLevel() {
		return depth;
	}

	/**
	 * Adds a script's functions to the existing table without clearing it, loading the script into
	 * the cache if needed. A name already present throws before it is replaced, leaving the
	 * functions added so far in place.
	 */
	public void declareFunction(String scriptName) {
		ScriptData data = (ScriptData) scriptCache.find(scriptName);
		if (data == null) {
			data = ScriptData.load(scriptName);
			scriptCache.add(data);
		}
		for (int i = 0; i < data.strings.length; i++) {
			String functionName = data.strings[i];
			FunctionDef existing = (FunctionDef) functions.get(functionName);
			if (existing != null)
				throw new EngineException("Already define function " + existing.name);
			// data.strings holds the function names, and the other arrays at the same index hold
			// that function's constants and code.
			FunctionDef function = new FunctionDef(scriptName, functionName, data.stringArrays[i], data.floatArrays[i], data.intArrays[i], data.shortArrays[i]);
			functions.put(functionName, function);
		}
	}

	/**
	 * Makes the named function the only frame, with an empty stack, pc 0 and locals at offset 0.
	 * An unknown name throws.
	 */
	public final void enterFunction(String functionName) {
		FunctionDef function = (FunctionDef) functions.get(functionName);
		if (function != null) {
			currentFunction = function;
			variableBase = 0;
			strings = function.strings;
			floats = function.floats;
			ints = function.ints;
			code = function.code;
			frameCount = 0;
			stackTop = 0;
			pc = 0;
		} else
			throw new EngineException("Invalid function " + functionName);
	}

	public FunctionDispatcher getOwner() {
		return dispatcher;
	}

	/**
	 * Linear scan of the function table for any function loaded from that script.
	 */
	public boolean hasScript(String scriptName) {
		BoundedMap.DrawableIterator iterator = functions.valueIterator();
		while (iterator.hasNext()) {
			FunctionDef function = (FunctionDef) iterator.next();
			if (function.scriptName.equals(scriptName))
				return true;
		}
		return false;
	}

	public ScriptThread getRoot() {
		ScriptThread thread = this;
		while (thread.parent != null)
			thread = thread.parent;
		return thread;
	}

	/**
	 * Runs a function to completion on the next pooled detached thread. The helper shares this
	 * thread's dispatcher, name, functions, local globals and depth. The result is the pooled
	 * returnValues slot for that level, which the next call at the same depth overwrites.
	 */
	public ScriptValue call(String functionName, ScriptValue[] args) {
		ScriptThread thread = threads[++threadDepth];
		thread.parent = this;
		thread.dispatcher = dispatcher;
		thread.name = name;
		thread.functions = functions;
		thread.localGlobals = localGlobals;
		thread.depth = depth;
		thread.enterFunction(functionName);
		// The argument count comes from the name's final digit, so args needs at least that many
		// entries.
		int argCount = getArgCount(functionName);
		thread.copyArgs(argCount, args);
		try {
			thread.callStack.push(thread.currentFunction);
			// Suspension builtins set suspendCount; zeroing it before each run() lets a
			// synchronous call keep going until its code ends.
			do {
				thread.suspendCount = 0;
			} while (!thread.run());
			thread.callStack.pop();
		} catch (Exception e) {
			// stackTrace reads the static current, so it points at the failing helper only while
			// the message is built. Without any current thread the message is "Initialize error".
			ScriptThread previous = current;
			current = thread;
			EngineException error = new EngineException(previous != null ? stackTrace() : "Initialize error", e);
			current = previous;
			PrintStream out = System.out;
			out.println("\ninvoke error:");
			e.printStackTrace(out);
			// Drops borrowed references so the pooled thread keeps none of the caller's state.
			thread.parent = null;
			thread.dispatcher = null;
			thread.name = null;
			thread.functions = null;
			thread.localGlobals = null;
			throw error;
		}
		// The value left on top of the helper's stack is the call's result; an empty stack yields
		// null.
		if (thread.stackTop > 0) {
			ScriptValue result = returnValues[threadDepth];
			ScriptValue[] threadStack = thread.stack;
			int top = thread.stackTop - 1;
			result.assign(threadStack[top]);
		} else
			returnValues[threadDepth].setNull();

		thread.parent = null;
		thread.dispatcher = null;
		thread.name = null;
		thread.functions = null;
		thread.localGlobals = null;
		return returnValues[threadDepth--];
	}

	public boolean isActive() {
		return active;
	}

	public boolean isDetached() {
		return detached;
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * Executes instructions until suspendCount becomes nonzero or pc passes the end of code. It
	 * returns true only when the code has ended.
	 */
	public final boolean run() {
		do {
			if (suspendCount != 0 || pc >= code.length) {
				break;
			}
			stats[1]++;
			int offset = pc++;
			int instruction = code[offset];
			// low 5 bits hold the opcode, the rest an operand biased by 1024 or a jump target
			int opcode = 31 & instruction;
			// Example: push-int 3 has target 1027 and is encoded as 1027 << 5 | 2 = 32866. That is
			// stored as the short -32670, and masking with 65535 restores 32866 before the shift
			// gives 1027 and the bias gives 3.
			int target = (65535 & instruction) >> 5;
			int operand = target - 1024;
			// Reports every instruction with its function and offset while the network hook is
			// connected.
			if (NetworkUtils.connected) {
				NetworkUtils.onEvent(this, currentFunction.scriptName, currentFunction.name, offset, opcode);
			}
			switch (opcode) {
				case 1:
					stack[stackTop].setBoolean(operand != 0);
					stackTop++;
					break;
				case 2:
					stack[stackTop].setInt(operand);
					stackTop++;
					break;
				case 3:
					stack[stackTop].setInt(ints[operand]);
					stackTop++;
					break;
				case 4:
					stack[stackTop].setString(strings[operand]);
					stackTop++;
					break;
				case 5:
					// Pushes a copy of a local, following a reference to its target.
					ScriptValue value = variables[variableBase + operand].resolveRefer();
					stack[stackTop].assign(value);
					stackTop++;
					break;
				case 6:
					// Pops a key path and pushes a copy of the element it reaches; getVariable
					// does not create missing entries here.
					ScriptValue element = getVariable(operand, false);
					stack[stackTop].assign(element);
					stackTop++;
					break;
				case 7:
					stackTop--;
					ScriptValue variable = variables[variableBase + operand];
					// A local holding a reference (type 6) passes a non-reference value through to
					// its target. Storing a reference replaces the reference itself.
					if (variable.getType() == 6 && stack[stackTop].getType() != 6)
						variable = variable.resolveRefer();
					variable.assign(stack[stackTop]);
					break;
				case 8:
					// Path assignment; assignIndexed pops the path, count and value.
					assignIndexed(operand);
					break;
				case 9:
					stackTop--;
					break;
				case 10:
					stack[stackTop].setNull();
					stackTop++;
					break;
				case 11:
					// Compound assignment on a local: pops the operand and an operation code, then
					// applies them to the resolved variable.
					stackTop -= 2;
					ScriptValue resolved = variables[variableBase + operand].resolveRefer();
					resolved.applyBinary(stack[stackTop], stack[stackTop + 1].getInt());
					break;
				case 12:
					invokeMethod(operand);
					break;
				case 13:
					stackTop--;
					// Below the name's arguments sits the variable offset the callee's locals will
					// start at.
					int base = stack[stackTop].getInt();
					String functionName = strings[operand];
					int argCount = getArgCount(functionName);
					String redirected = parseCallName(functionName, argCount);
					if (redirected != null) {
						argCount--;
						functionName = redirected;
					}
					// A script function returns its definition with arguments left on the stack; a
					// builtin has already pushed its result and gives null, so no frame is pushed.
					FunctionDef function = invokeFunction(functionName, argCount);
					if (function != null) {
						callStack.push(function);
						pushFrame(base, function, argCount);
						waiting.push(sentinel);
					}
					break;
				case 14:
					// Returning from the outermost frame ends the thread by moving pc past the
					// code.
					if (frameCount >= 1) {
						callStack.pop();
						popFrame();
						// stop every thread spawned by the returning function
						while (true) {
							Object waiter = waiting.pop();
							if (waiter == sentinel)
								break;
							((ScriptThread) waiter).suspend();
						}
					} else
						pc = code.length;
					break;
				case 15:
					stackTop--;
					// Pops the condition and jumps when it is false; target is the absolute
					// instruction index.
					if (!stack[stackTop].isTrue())
						pc = target;
					break;
				case 16:
					pc = target;
					break;
				case 17:
					// On a match both values are popped before jumping. Otherwise only the top is
					// popped, and the lower value stays for the next comparison.
					if (stack[stackTop - 1].equals(stack[stackTop - 2])) {
						stackTop -= 2;
						pc = target;
					} else
						stackTop--;
					break;
				case 18:
					stack[stackTop - 1].applyUnary(operand);
					break;
				case 19:
					stackTop--;
					stack[stackTop - 1].applyBinary(stack[stackTop], operand);
					break;
				case 20:
					// Pushes a reference to the local itself rather than a copy of it.
					stack[stackTop].setRefer(variables[variableBase + operand]);
					stackTop++;
					break;
				case 21:
					// Like case 6, but missing map entries along the path are created so the
					// reference has somewhere to point.
					ScriptValue reference = getVariable(operand, true);
					stack[stackTop].setRefer(reference);
					stackTop++;
					break;
				case 22:
					stackTop--;
					// Stores into the local with no check for a reference.
					variables[variableBase + operand].assign(stack[stackTop]);
					break;
				case 23:
					ScriptValue arrayVariable = variables[variableBase + operand];
					// Appends a copy of the popped value, creating the array on first use.
					ObjectList array = arrayVariable.getArray();
					if (array == null) {
						array = new ObjectList();
						arrayVariable.setArray(array);
					}
					array.add(new ScriptValue(stack[--stackTop]));
					break;
				case 24:
					// Cases 24 and 25 jump without popping, so the tested value stays as the
					// expression result.
					if (stack[stackTop - 1].isTrue())
						pc = target;
					break;
				case 25:
					if (!stack[stackTop - 1].isTrue())
						pc = target;
					break;
				case 26:
					if (!debugEnabled)
						pc += operand;
					break;
				case 27:
					stack[stackTop].setDecimal(floats[operand]);
					stackTop++;
					break;
				case 28:
					// Pops the value, then the key, and stores copies of both in the local's map,
					// creating the map on first use.
					ScriptValue mapVariable = variables[variableBase + operand];
					BoundedMap map = mapVariable.getMap();
					if (map == null) {
						map = new BoundedMap();
						mapVariable.setMap(map);
					}
					stackTop--;
					ScriptValue mapValue = stack[stackTop];
					stackTop--;
					ScriptValue mapKey = stack[stackTop];
					map.put(new ScriptValue(mapKey), new ScriptValue(mapValue));
					break;
				default:
					throw new EngineException("Invalid command " + opcode);
			}
		} while (true);
		return pc >= code.length;
	}

	/**
	 * Resumes every child first, then clears paused and removes one unit of suspension, so each
	 * pause is balanced by one resume.
	 */
	public void resume() {
		for (int i = 0; i < children.size(); i++)
			((ScriptThread) children.get(i)).resume();

		paused = false;
		if (suspendCount > 0)
			suspendCount--;
	}

	/**
	 * Does nothing after the first time. It suspends the whole subtree, unlinks this thread from
	 * its parent and from the active list, and returns its memory. Raising suspendCount stops a
	 * run() that is in progress.
	 */
	public void suspend() {
		if (!active)
			return;
		// An active child's suspend removes it from this list, which brings the next child to
		// index 0.
		while (children.size() > 0)
			((ScriptThread) children.get(0)).suspend();

		if (parent != null) {
			parent.waiting.remove(this);
			parent.children.remove(this);
		}
		activeThreads.remove(this);
		active = false;
		suspendCount++;
		MemoryManager.returnMemory(memoryUsage);
	}

	public void pause() {
		for (int i = 0; i < children.size(); i++)
			((ScriptThread) children.get(i)).pause();
		paused = true;
		suspendCount++;
	}

	/**
	 * Searches from the end of activeThreads, where scheduleNext puts its pick, for the first
	 * running unpaused thread, and returns the name of that thread's current function.
	 */
	public String getActiveSourceName() {
		for (int i = activeThreads.size() - 1; i >= 0; i--) {
			ScriptThread thread = (ScriptThread) activeThreads.get(i);
			if (thread.getOwner().getEnvironment().isRunning() && !thread.paused)
				return thread.currentFunction.name;
		}

		return null;
	}

	/**
	 * Runs one slice of this thread and suspends it once its code ends. It returns true only for
	 * an inactive thread; the caller presumably uses that to drop it.
	 */
	public boolean step() {
		if (!active)
			return true;
		if (started && !paused) {
			// Record this thread's place in the pass and raise the depth mark for its environment
			// before running.
			sequence = runOrder++;
			priority = -1;
			int index = dispatcher.getEnvironment().getIndex();
			if (depth > maxDepths[index])
				maxDepths[index] = depth;
			RenderState.setGame(this);
			ScriptThread.current = this;
			if (run()) {
				suspend();
			}
			if (suspendCount > 0)
				suspendCount--;
			return false;
		} else {
			// A thread that is not started or is paused gets sequence -1, so it never beats a
			// thread that ran this pass.
			sequence = -1;
			priority = -1;
			return false;
		}
	}

	/**
	 * Restores the caller's function, locals offset and pc. The callee's stack is trimmed to one
	 * slot above the caller's stack base.
	 */
	public final void popFrame() {
		Frame frame = callFrames[--frameCount];
		currentFunction = frame.function;
		variableBase = frame.variableBase;
		pc = frame.pc;
		int newTop = frame.stackBase + 1;
		// keep the returned value, if any, at the caller's stack base
		if (stackTop != newTop) {
			ScriptValue result = stack[frame.stackBase];
			ScriptValue[] values = stack;
			int top = stackTop - 1;
			result.assign(values[top]);
		}
		stackTop = newTop;
		strings = currentFunction.strings;
		floats = currentFunction.floats;
		ints = currentFunction.ints;
		code = currentFunction.code;
	}

	// function names end with their argument count digit
	public final int getArgCount(String functionName) {
		// Example: "Move_2" ends in '2', and '2' minus 48 gives 2.
		return functionName.charAt(functionName.length() - 1) - 48;
	}

	/**
	 * Pops a key path whose count sits on top. For a local, every key is a path step. For index -1
	 * or below, the first key names the scope entry and is created if missing. Example: [.. "pos",
	 * "x", 2] with index -1 pops three slots and reads "x" inside localGlobals["pos"].
	 */
	public final ScriptValue getVariable(int index, boolean create) {
		int count = stack[stackTop - 1].getInt();
		stackTop -= count + 1;
		if (index >= 0) {
			ScriptValue value = variables[variableBase + index].resolveRefer();
			if (create)
				return indexPath(value, stackTop, count);
			else
				return resolvePath(value, stackTop, count);
		}
		BoundedMap scope;
		if (index == -1)
			scope = localGlobals;
		else
			scope = globals;
		ScriptValue root = getOrCreate(scope, stack[stackTop].getString()).resolveRefer();
		if (count == 1)
			return root;
		if (create)
			return indexPath(root, stackTop + 1, count - 1);
		else
			return resolvePath(root, stackTop + 1, count - 1);
	}

	/**
	 * Walks the keys from stack[offset], handling arrays (type 5) and maps (type 8); a missing map
	 * entry gets a fresh value. Any other type throws with both values in the message.
	 */
	public final ScriptValue indexPath(ScriptValue start, int offset, int count) {
		ScriptValue value = start;
		for (int i = 0; i < count; i++) {
			ScriptValue key = stack[offset + i];
			switch (value.getType()) {
				case 5:
					value = value.elementAt(key.getInt());
					break;
				case 8:
					ScriptValue entry = value.getMapValue(key);
					if (entry != null)
						value = entry;
					else
						value = value.putMapEntry(key, new ScriptValue());
					break;
				default:
					System.err.println(String.format("sobj:%s", start));
					String message = String.format("Unable to access %s(%d):%s(%d)", key, key.getType(), value, value.getType());
					throw new EngineException(message);
			}
		}
		return value.resolveRefer();
	}

	/**
	 * Dispatches on the hash of the builtin's name and passes unmatched names to the dispatcher.
	 * Value-producing cases return the shared returnValue, and the others return null. Runs of
	 * consecutive hash values match names that differ only in their final argument-count digit.
	 */
	public final ScriptValue invokeBuiltin(String functionName, ScriptValue[] args) {
		switch (functionName.hashCode()) {
		case -526561474:
			returnValue.setString(args[0].toString());
			return returnValue;
		case -526561473:
			returnValue.setString(CodecUtil.formatValue(args[0], args[1].getInt()));
			return returnValue;
		case 168237322:
			// Sizes for the next spawned thread, clamped to at least 16, 32 and 64.
			nextStackSize = Math.max(args[0].getInt(), 16);
			nextValueSize = Math.max(args[1].getInt(), 32);
			nextVariableSize = Math.max(args[2].getInt(), 64);
			return null;
		case 168237323:
			nextStackSize = Math.max(args[0].getInt(), 16);
			nextValueSize = Math.max(args[1].getInt(), 32);
			nextVariableSize = Math.max(args[2].getInt(), 64);
			nextDepth = args[3].getInt();
			return null;
		case 1252859529:
			// Yield: run() stops before the next instruction and resumes on a later step.
			suspendCount = 1;
			return null;
		case 1252859530:
			suspendCount = args[0].getInt();
			return null;
		case -2060038241:
			// Removes this thread from the scheduler's list without suspending it; the later case
			// below adds it back if it is absent.
			activeThreads.remove(this);
			return null;
		case -1773536609:
			if (args[0].getType() == 5)
				args[0].getArray().clear();
			else
				args[0].getMap().clear();
			return null;
		case -1579197247:
			returnValue.setBigger(new DoubleValue(args[0]).value);
			return returnValue;
		case -1323136907:
			returnValue.setInt(depth);
			return returnValue;
		case -1316897676:
			returnValue.setBoolean(activeThreads.indexOf(this) >= 0);
			return returnValue;
		case -979743746:
			returnValue.setBoolean(canRun());
			return returnValue;
		case -611829181:
			returnValue.setString(args[0].typeName());
			return returnValue;
		case -448178345:
			returnValue.assign(args[0].getChild(args[1]));
			return returnValue;
		case -342935076:
			returnValue.setString(name);
			return returnValue;
		case -240364744:
			if (activeThreads.indexOf(this) < 0)
				activeThreads.push(this);
			return null;
		case 73596374:
			Log2.print(args[0].toString());
			return null;
		case 74111469:
			returnValue.setMap(new BoundedMap());
			return returnValue;
		case 86957174:
			returnValue.setInt(CodecUtil.asInt(args[0]));
			return returnValue;
		case 205528677:
			declareFunction(args[0].getString());
			return null;
		case 464674174:
			getOwner().getEnvironment().setLimit(args[0].getInt());
			return null;
		case 606431309:
			returnValue.assign(args[0].setElement(args[1].getInt(), args[2]));
			return returnValue;
		case 930210730:
			returnValue.setArray(new ObjectList());
			return returnValue;
		case 1237835885:
			returnValue.assign(args[0].append(args[1]));
			return returnValue;
		case 1264181185:
			returnValue.setBoolean(hasFunction(args[0].getString()));
			return returnValue;
		case 1397383784:
			returnValue.setDecimal(CodecUtil.asFloat(args[0]));
			return returnValue;
		case 1434120217:
			returnValue.setString(getActiveSourceName());
			return returnValue;
		case 1538270043:
			returnValue.setObject(this);
			return returnValue;
		case 1593011047:
			if (args[0].getType() == 5)
				returnValue.setInt(args[0].getArray().indexOf(args[1]));
			else
				returnValue.setObject(args[0].getMap().get(args[1]));
			return returnValue;
		case 2001045816:
			returnValue.setInt(args[0].length2());
			return returnValue;
		case 2004637079:
			unloadScript(args[0].getString());
			return null;
		case -1161610552:
		case -1161610551:
		case -1161610550:
		case -1161610549:
		case -1161610548:
		case -1161610547:
		case -1161610546:
		case -1161610545:
		case -1161610544:
			// Plain spawn: the child runs independently of the current frame.
			returnValue.setInt(spawn(this, functionName, args, false).id);
			return returnValue;
		case -791767488:
		case -791767487:
		case -791767486:
		case -791767485:
		case -791767484:
		case -791767483:
		case -791767482:
		case -791767481:
		case -791767480:
			// Bound spawn: the child is pushed onto waiting, so it is suspended when the current
			// function returns.
			ScriptThread spawned = spawn(this, functionName, args, false);
			waiting.push(spawned);
			returnValue.setInt(spawned.id);
			return returnValue;
		case -28462027:
		case -28462026:
		case -28462025:
		case -28462024:
		case -28462023:
		case -28462022:
		case -28462021:
		case -28462020:
		case -28462019:
			// Root spawn: the child is owned by the root ancestor instead of the caller.
			returnValue.setInt(spawn(this, functionName, args, true).id);
			return returnValue;
		default:
			return dispatcher.invoke(this, functionName, args);
		}
	}

	/**
	 * For a builtin, the arguments are popped into an argument slot array, the builtin runs, and
	 * its result is pushed where the first argument was.
	 */
	public final FunctionDef invokeFunction(String functionName, int argCount) {
		FunctionDef function = (FunctionDef) functions.get(functionName);
		if (function != null)
			return function;
		else {
			ScriptValue[] args = argStacks[detached ? threadDepth : 0];
			stackTop -= argCount;
			for (int i = 0; i < argCount; i++)
				args[i].assign(stack[stackTop + i]);
			ScriptValue result = invokeBuiltin(functionName, args);
			stack[stackTop].assign(result);
			stackTop++;
			return null;
		}
	}

	/**
	 * Creates a child thread whose entry name comes from args[0]. Example: a spawn builtin ending
	 * in 3 with ("Walk", a, b) gives argCount 2 and entry "Walk_2", and a and b move to args[0]
	 * and args[1].
	 */
	public final ScriptThread spawn(ScriptThread caller, String functionName, ScriptValue[] args, boolean fromRoot) {
		ScriptThread owner;
		// A detached helper is transient, so its children are owned by the thread that made the
		// call().
		if (fromRoot)
			owner = getRoot();
		else if (caller.detached)
			owner = caller.parent;
		else
			owner = caller;
		ScriptThread thread = new ScriptThread(owner);
		int argCount = getArgCount(functionName) - 1;
		nameBuilder.append(args[0].getString()).append('_').append(argCount);
		String entryName = nameBuilder.toString();
		nameBuilder.setLength(0);
		// drop the function name from the front of the arguments
		for (int i = 0; i < argCount; i++) {
			args[i].assign(args[i + 1]);
		}
		owner.children.add(thread);
		thread.callFunction(entryName, args);
		// A child spawned from a call() helper starts with one unit of suspension, so it executes
		// nothing until a later step.
		if (caller.detached)
			thread.suspendCount++;
		// Without a pending nextDepth the child inherits its owner's depth.
		if (nextDepth <= 0)
			thread.depth = owner.depth;
		else {
			thread.depth = nextDepth;
			nextDepth = 0;
		}
		FileUtil environment = thread.getOwner().getEnvironment();
		// A child below its environment's depth mark for this pass gets its first slice right away
		// and is queued as pending; otherwise it is added as active.
		if (thread.depth < maxDepths[environment.getIndex()]) {
			environment.addPending(thread);
			thread.run();
			thread.suspendCount--;
		} else {
			environment.addActive(thread);
		}
		return thread;
	}

	@Override
	public int hashCode() {
		return id;
	}

	public void setPriority(int value) {
		priority = value;
	}

	/**
	 * Saves the caller's state with stackBase set below the callee's arguments, then switches to
	 * the callee at pc 0 with its locals offset by variableOffset. Running out of frames becomes
	 * an EngineException.
	 */
	public final void pushFrame(int variableOffset, FunctionDef function, int argCount) {
		try {
			callFrames[frameCount].set(currentFunction, pc, variableBase, stackTop - argCount);
			frameCount++;
		} catch (IndexOutOfBoundsException e) {
			throw new EngineException("Function stack overflow");
		}
		currentFunction = function;
		variableBase += variableOffset;
		strings = function.strings;
		floats = function.floats;
		ints = function.ints;
		code = function.code;
		pc = 0;
	}

	public final void copyArgs(int count, ScriptValue[] args) {
		for (int i = 0; i < count; i++)
			stack[stackTop++].assign(args[i]);
	}

	/**
	 * Clamps the sizes to at least 16 frames, 64 variables and 32 stack slots and fills every slot
	 * with a ScriptValue. The memory figure for 64 variables is 2048 + 96 * 28 = 4736.
	 */
	public final void init(FunctionDispatcher owner, int frameSize, int stackSize, int variableSize) {
		dispatcher = owner;
		active = true;
		callFrames = new Frame[Math.max(frameSize, 16)];
		for (int i = 0; i < callFrames.length; i++)
			callFrames[i] = new Frame();

		variables = new ScriptValue[Math.max(variableSize, 64)];
		for (int i = 0; i < variables.length; i++)
			variables[i] = new ScriptValue();

		stack = new ScriptValue[Math.max(stackSize, 32)];
		for (int i = 0; i < stack.length; i++)
			stack[i] = new ScriptValue();

		memoryUsage = 2048 + (32 + variables.length) * 28;
		MemoryManager.allocate(memoryUsage);
	}

	/**
	 * Replaces the function table and local globals with the named script's functions. With start
	 * set, it registers the thread as active at depth 50 and enters "Main_0", whose zero argument
	 * count means the null args array is never read.
	 */
	public final void load(String scriptName, boolean start) {
		functions.clear();
		localGlobals.clear();

		ScriptData data = (ScriptData) scriptCache.find(scriptName);
		if (data == null) {
			data = ScriptData.load(scriptName);
			scriptCache.add(data);
		}
		for (int i = 0; i < data.strings.length; i++) {
			String functionName = data.strings[i];
			FunctionDef function = new FunctionDef(scriptName, functionName, data.stringArrays[i], data.floatArrays[i], data.intArrays[i], data.shortArrays[i]);
			functions.put(functionName, function);
		}
		name = scriptName;
		if (!start)
			return;
		depth = 50;
		dispatcher.getEnvironment().addActive(this);
		callFunction("Main_0", null);
	}

	/**
	 * Read-only form of indexPath: a missing array index or map key returns null instead of
	 * creating anything.
	 */
	public final ScriptValue resolvePath(ScriptValue start, int offset, int count) {
		ScriptValue value = start;
		for (int i = 0; i < count; i++) {
			ScriptValue key = stack[offset + i];
			switch (value.getType()) {
				case 5:
					ObjectList array = value.getArray();
					int index = key.getInt();
					if (array.size() > index)
						value = (ScriptValue) array.get(index);
					else
						return null;
					break;
				case 8:
					value = value.getMapValue(key);
					if (value == null)
						return null;
					break;
				default:
					System.err.println(String.format("sobj:%s", start));
					String message = String.format("Unable to access %s(%d):%s(%d)", key, key.getType(), value, value.getType());
					throw new EngineException(message);
			}
		}
		return value.resolveRefer();
	}

	/**
	 * Handles a builtin that calls a function named by its first argument, which must take exactly
	 * one fewer argument. It shifts the arguments down over the name. Example: [.., "Foo_2", a, b]
	 * with argCount 3 becomes [.., a, b] and returns "Foo_2", and run() then lowers its count to
	 * 2.
	 */
	public final String parseCallName(String functionName, int argCount) {
		switch (functionName.hashCode()) {
		case -1442983381:
		case -1442983380:
		case -1442983379:
		case -1442983378:
		case -1442983377:
		case -1442983376:
		case -1442983375:
		case -1442983374:
		case -1442983373:
			String target = stack[stackTop - argCount].getString();
			if (getArgCount(target) == argCount - 1) {
				while (argCount > 0) {
					stack[stackTop - argCount].assign(stack[stackTop - argCount + 1]);
					argCount--;
				}
				stackTop--;
				return target;
			} else
				throw new EngineException("Don't call function " + target);
		default:
			return null;
		}
	}

	/**
	 * Compound assignment on a path: the stack holds the keys, their count, the operand and the
	 * operation code on top. The path is resolved with creation before the operation is applied.
	 */
	public final void invokeMethod(int index) {
		int operation = stack[stackTop - 1].getInt();
		ScriptValue operand = stack[stackTop - 2];
		int count = stack[stackTop - 3].getInt();
		stackTop -= count + 3;
		ScriptValue value;
		int offset = stackTop;
		if (index >= 0) {
			value = variables[variableBase + index].resolveRefer();
		} else {
			BoundedMap scope;
			if (index == -1)
				scope = localGlobals;
			else
				scope = globals;
			value = getOrCreate(scope, stack[stackTop].getString()).resolveRefer();
			// A count of 1 means the global entry itself is the target.
			if (count == 1) {
				value.applyBinary(operand, operation);
				return;
			}
			offset++;
			count--;
		}
		value = indexPath(value, offset, count);
		value.applyBinary(operand, operation);
	}

	/**
	 * Only a thread still at pc 0 is entered, so a thread already running keeps its position. The
	 * first frame gets its own sentinel group, and step() is allowed to run it.
	 */
	public final void callFunction(String functionName, ScriptValue[] args) {
		if (pc != 0)
			return;
		enterFunction(functionName);
		int argCount = getArgCount(functionName);
		copyArgs(argCount, args);
		callStack.push(currentFunction);
		waiting.push(sentinel);
		started = true;
	}

	/**
	 * True when this thread is on top of activeThreads or descends from the top, or when the top
	 * thread is paused or its environment is stopped. Helpers defer to the current game thread,
	 * and nothing runs while FileUtil reports loading.
	 */
	public boolean canRun() {
		if (detached)
			return RenderState.getCurrentGame().canRun();
		if (FileUtil.isLoaded())
			return false;
		if (!getOwner().getEnvironment().isRunning())
			return false;
		if (activeThreads.size() == 0)
			return true;
		ScriptThread top = (ScriptThread) activeThreads.peek();
		if (top == this)
			return true;
		if (!top.getOwner().getEnvironment().isRunning() || top.paused)
			return true;
		for (ScriptThread ancestor = parent; ancestor != null; ancestor = ancestor.parent) {
			if (ancestor == top)
				return true;
		}
		return false;
	}

	/**
	 * Path assignment: the stack holds the keys, their count and the source value on top. For a
	 * global with count 1 the entry itself is overwritten.
	 */
	public final void assignIndexed(int index) {
		ScriptValue source = stack[stackTop - 1];
		int count = stack[stackTop - 2].getInt();
		stackTop -= count + 2;
		ScriptValue value;
		int offset = stackTop;
		if (index >= 0) {
			value = variables[variableBase + index];
			value = value.resolveRefer();
		} else {
			BoundedMap scope;
			if (index == -1)
				scope = localGlobals;
			else
				scope = globals;
			value = getOrCreate(scope, stack[stackTop].getString()).resolveRefer();
			if (count == 1) {
				value.assign(source);
				return;
			}
			offset++;
			count--;
		}
		value = indexPath(value, offset, count);
		value.assign(source);
	}

	/**
	 * Names are collected first and removed after iteration, so the map is not changed while it is
	 * being iterated. Scripts absent from the cache are ignored.
	 */
	public void unloadScript(String scriptName) {
		if (scriptCache.find(scriptName) == null)
			return;
		BoundedMap.DrawableIterator iterator = functions.valueIterator();
		ObjectList removed = new ObjectList();
		while (iterator.hasNext()) {
			FunctionDef function = (FunctionDef) iterator.next();
			if (function.scriptName != null && function.scriptName.equals(scriptName))
				removed.add(function.name);

		}
		for (int i = 0; i < removed.size(); i++) {
			functions.remove(removed.get(i));
		}
	}

	/**
	 * Child constructor: shares the owner's function and local-global maps and dispatcher, and
	 * uses the one-shot sizes when all three are set.
	 */
	public ScriptThread(ScriptThread owner) {
		functions = owner.functions;
		localGlobals = owner.localGlobals;
		children = new ObjectList();
		if (nextStackSize < 1 || nextValueSize < 1 || nextVariableSize < 1)
			init(owner.dispatcher, 16, 32, 64);
		else {
			init(owner.dispatcher, nextStackSize, nextValueSize, nextVariableSize);
			nextStackSize = 0;
			nextValueSize = 0;
			nextVariableSize = 0;
		}
		parent = owner;
		name = owner.name;
	}

	/**
	 * Caller state saved by pushFrame and restored by popFrame.
	 */
	public final class Frame {
		public FunctionDef function;
		public int pc;
		public int variableBase;
		public int stackBase;

		public Frame() {
		}

		public void set(FunctionDef function, int pc, int variableBase, int stackBase) {
			this.function = function;
			this.pc = pc;
			this.variableBase = variableBase;
			this.stackBase = stackBase;
		}
	}

	/**
	 * One loaded script function: its source script name, its constant pools and its instruction
	 * array.
	 */
	public final class FunctionDef {
		public String scriptName;
		public String name;
		public String[] strings;
		public float[] floats;
		public int[] ints;
		public short[] code;

		public FunctionDef(String scriptName, String name, String[] strings, float[] floats, int[] ints, short[] code) {
			this.scriptName = scriptName;
			this.name = name;
			this.strings = strings;
			this.floats = floats;
			this.ints = ints;
			this.code = code;
		}
	}
}
