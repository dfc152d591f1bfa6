/*
 * Runs compiled script functions on a stack machine: loadFunctions turns module JSON into
 * per-module function tables, and callFunction walks a function's byte-coded Code array with an
 * operand stack, numbered variable slots and an argument list. Values travel as wrappers: the NaN,
 * infinity, undefined and null singletons, JsonObject and JsonReader containers, and IntegerValue
 * around raw Java objects, and most operators apply script rules to strings, BigInteger, NaN and
 * infinities. Calls to names missing from the module table, and calls on wrapped Java objects, go
 * to the NativeBridge or to reflection through invokeMethod, getMember, argTypes and argValues.
 * Globals are static and shared by every interpreter, while locals, function tables and the bridge
 * belong to one instance, and the instance built last is kept in instance. A module must be loaded
 * before its functions are called, because callFunction returns undefined for an unknown module or
 * function.
 */
package app.jsbridge;

import com.belvivo.kibistore.KibiApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jsvalue.IntegerValue;
import jsvalue.JsonArray;
import jsvalue.JsonObject;
import jsvalue.JsonReader;
import jsvalue.JsonValues;
import jsvalue.MessageSink;
import jsvalue.NaNValue;
import jsvalue.NegativeInfinityValue;
import jsvalue.NullValue;
import jsvalue.PathLookup;
import jsvalue.PositiveInfinityValue;
import jsvalue.UndefinedValue;
import app.support.log.AppLogger;
import numeric.NumberBox;

public class ScriptInterpreter {
    //    全局变量容器
    public static JsonObject globals = new JsonObject();
    //    局部变量容器
    public JsonObject locals = new JsonObject();
    //    模块的function 容器
    public Map functionTables = new HashMap();
    /**
     * Built in the constructor, either directly or from nativeBridgeClass; the interpreter relies
     * on it for toNumber, toBool and toStr conversions, for wrapping reflection results and for
     * running functions missing from the module table.
     */
    public NativeBridge bridge;
    /**
     * 任务注册
     */
    public TaskRegistry registry;

    // ============================================================
    //  便捷 API：用集合保存任意全局值
    // ============================================================
    public static void setGlobal(String name, MessageSink value) {
        // Writes into the static globals object, so the value is seen by every interpreter and by
        // scripts through the global scope opcodes.
        globals.put(name, value);
    }

    /**
     * 获取全局变量
     *
     * @param name
     * @return
     */
    public static Object getGlobal(String name) {
        // Returns the raw Java object only when the global is a value wrapper; a missing name, or
        // a global that asValue does not turn into a value, gives null.
        if (!globals.has(name)) {
            return null;
        } else {
            IntegerValue jv = globals.get(name).asValue();
            if (jv == null) {
                return null;
            } else {
                return jv.getRaw();
            }
        }
    }

    /**
     * Each call builds a fresh interpreter, and its constructor makes it the shared instance.
     */
    public static ScriptInterpreter create() {
        return new ScriptInterpreter();
    }

    /**
     * The interpreter made last, or a new one.
     */
    public static ScriptInterpreter getInstance() {
        // Nothing is stored here, because the constructor itself sets instance, so later calls
        // return the interpreter created by this one.
        return instance != null ? instance : create();
    }

    /**
     * Overwritten by every constructor call, so it always refers to the interpreter built most
     * recently.
     */
    public static ScriptInterpreter instance;
    /** print compares each line with the answers given by NativeBridge.setAnswer. */
    public static boolean replayMode = false;


    /**
     * When true, callFunction logs each opcode before it runs and, after it, the stack, variables,
     * argument list and try records.
     */
    public static boolean debug = false;
    public static boolean verbose = false;
    /**
     * 自定义NativeBridge
     */
    public static Class nativeBridgeClass = null;

    /**
     * Takes effect only for interpreters built afterwards; the class needs a public constructor
     * taking a ScriptInterpreter, or construction fails with the RuntimeException from
     * newInstance.
     */
    public static void setNativeBridgeClass(Class nativeBridgeClass) {
        ScriptInterpreter.nativeBridgeClass = nativeBridgeClass;
    }

    /**
     * Rewrites each "Code" array into one comma-separated string so loadFunctions can split it:
     * "Code": [1, 2, 3] becomes "Code": "1,2,3". The lazy match ends at the first closing bracket,
     * so a Code array must not contain nested arrays.
     */
    public static String normalizeCodeArrays(String jsonContent) {
        //正则匹配 "Code": [ 到对应的 ]
        Pattern pattern = Pattern.compile("\"Code\"\\s*:\\s*\\[(.*?)\\]");
        Matcher matcher = pattern.matcher(jsonContent);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String inner = matcher.group(1);
            // 去除数组里面的空格
            inner = inner.replaceAll("\\s", "");
            matcher.appendReplacement(sb, "\"Code\": \"" + inner + "\"");
        }
        // appendReplacement copies the text between matches plus the rewritten entry, and
        // appendTail copies what follows the last match; JSON without any Code array therefore
        // comes back unchanged.
        matcher.appendTail(sb);
        return sb.toString();
    }

    // 类注册表（NEW 指令按名称查找类）
    public static Map<String, Class<?>> classRegistry = new HashMap<>();

    static {
        //注册CustomDate类
        classRegistry.put("CustomDate", CustomDate.class);
        // The static block runs once when the class loads, so these entries are in the shared
        // globals before any interpreter exists; Date holds the plain string CustomDate, the same
        // key used in classRegistry.
        globals.put("NaN", NaNValue.INSTANCE);
        globals.put("Infinity", PositiveInfinityValue.INSTANCE);
        globals.put("Date", new IntegerValue("CustomDate"));
    }

    /**
     * The bridge is built first and the task registry second, both bound to this interpreter, and
     * only then is this object published through instance.
     */
    public ScriptInterpreter() {
        if (nativeBridgeClass == null) {
            bridge = new NativeBridge(this);
        } else {
            bridge = (NativeBridge) newInstance(nativeBridgeClass, ScriptInterpreter.class, this);
        }
        this.registry = new TaskRegistry(this);
        instance = this;
    }

    /**
     * Converts through the bridge and unwraps to a Java Number; case 6 chooses between int, long
     * and double addition from the boxed type returned here.
     */
    public final Number evalNumber(MessageSink val) {
        return bridge.toNumber(val).asNumber();
    }

    /**
     * 取栈顶元素，栈为空返回 undefined（避免 EmptyStackException）。
     */
    public final MessageSink popOrUndefined(Stack<MessageSink> stack) {
        if (stack.isEmpty()) return UndefinedValue.INSTANCE;
        return stack.pop();
    }

    /**
     * 设置局部变量，跳过 null 值。
     */
    public void setLocalChecked(String name, MessageSink value) {
        if (value != null) locals.put(name, value);
    }


    /**
     * 根据对象类型分别处理属性设置
     */
    public final void setProperty(Object obj, MessageSink key, MessageSink value) {
        // JsonObject targets are keyed by the key's string form, while a plain Map uses the key
        // wrapper itself as key; wrapped Java objects and every other target raise a
        // RuntimeException, which inside callFunction goes to the innermost try handler.
        if (obj instanceof JsonObject) {
            ((JsonObject) obj).put(key.asString(), value);
        } else if (obj instanceof Map<?, ?>) {
            //noinspection unchecked
            ((Map<MessageSink, MessageSink>) obj).put(key, value);
        } else if (obj instanceof IntegerValue) {
            Object raw = ((IntegerValue) obj).getRaw();
            throw new RuntimeException("为支持的对象取值类型:" + raw.getClass());
        } else {
            throw new RuntimeException("为支持的对象取值类型:" + obj.getClass());
        }
    }

    /**
     * Unlike setLocalChecked, stores whatever is passed, null included.
     */
    public void setLocal(String name, MessageSink value) {
        locals.put(name, value);
    }

    public final MessageSink toNumberValue(MessageSink o) {
        return bridge.toNumber(o);
    }

    /**
     * Looks up an object stored under tagName in locals and its function member name; if either is
     * missing nothing happens. The setValue call is posted to the UI thread of the application's
     * current activity, so it runs later and the caller does not wait for it.
     */
    public void invokeOnUi(String tagName, String name, Object value) {

        JsonObject message = locals.getObject(tagName);
        if (message == null) {
            return;
        }
        IntegerValue func = message.getFunction(name);
        if (func == null) {
            return;
        }
        KibiApplication.appState.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                func.setValue(value);
            }
        });

    }

    /**
     * 严格相等（===），NaN 与任何值都不相等
     */
    public final boolean strictEquals(MessageSink a, MessageSink b) {
        // NaN is unequal to everything, itself included, so NaN === NaN is false; all other pairs
        // fall to the wrappers' equals, so this differs from case 22 only when a NaN is involved.
        if (!(a instanceof NaNValue) && !(b instanceof NaNValue)) {
            return a.equals(b);
        }
        return false;
    }

    /**
     * Pads the list with nulls up to the index before setting, so writing index 4 of a two-element
     * list adds three nulls and leaves size 5 with indexes 2 and 3 null. Reading such a padded
     * slot in case 19 yields Java null, not undefined.
     */
    public final void setAt(List list, int varIndex, Object value) {
        if (varIndex < 0) {
            throw new IllegalArgumentException("索引不能为负");
        }
        // 自动扩充 list，填充 null
        while (list.size() <= varIndex) {
            list.add(null);
        }
        list.set(varIndex, value);
    }

    /**
     * 解析模块 JSON，把其中的函数登记到 modClass 对应的函数表，返回以函数名为键的对象
     */
    public MessageSink loadFunctions(String modClass, String json) {
        // A null source gives the null value and registers nothing. Functions go into the table
        // for modClass, created on first use, so every file loaded for one module shares one table
        // and a later function with the same name replaces the earlier entry.
        if (json == null) {
            return NullValue.INSTANCE;
        }
        Map funcTable = (Map) functionTables.get(modClass);
        if (funcTable == null) {
            funcTable = new HashMap<>();
            functionTables.put(modClass, funcTable);
        }
        // Newlines, tabs and carriage returns are removed before Code arrays are flattened, so the
        // pattern in normalizeCodeArrays never meets a line break inside an array.
        JsonObject root = (JsonObject) JsonValues.parse(
                normalizeCodeArrays(json.replaceAll("[\n\t]", "").replaceAll("[\r]", "")));
        // The "<initNumbers 0>" entry supplies a Numbers array read as BigIntegers into one list;
        // that same list is attached to every function from this source, and case 73 indexes into
        // it.
        JsonObject initNumbers = root.getObject("<initNumbers 0>");
        JsonReader numbers = new JsonReader();
        if (initNumbers != null) {
            JsonReader initList = initNumbers.getArray("Numbers");
            for (int i = 0; i < initList.size(); i++) {
                numbers.addNumber(initList.get(i).asBigInteger());
            }
        }
        Iterator iterator = root.keys().iterator();
        JsonObject names = new JsonObject();
        while (iterator.hasNext()) {
            String funName = (String) iterator.next();
            // Only the two number-table keys are skipped, so every other top-level key is treated
            // as a function and must hold a Code entry.
            if ("Numbers".equals(funName) || "<initNumbers 0>".equals(funName)) {
                continue;
            }
            AppLogger.logInfo("key==" + funName);
            // The returned object maps each function name to a string value of that name; case 37
            // reads such a member and calls the function named by its string, which is how
            // functions loaded by case 65 are reached as methods of the pushed object.
            names.put(funName, new IntegerValue(funName));
            JsonObject fun = root.get(funName).asObject();
            String codeText = fun.get("Code").asString();
            String[] codeParts = codeText.split(",");
            // Splitting an empty string yields one empty element, so that case is replaced by a
            // zero-length array and the function runs no instructions.
            if ("".equals(codeText)) {
                codeParts = new String[0];
            }
            // 指令串转为字节码数组
            JsonArray code = new JsonArray(codeParts.length);
            // fill turns the split text into the code read through code.at; the Code entry is
            // overwritten in place, so afterwards each function object holds its byte array
            // instead of the text.
            code.fill(codeParts);
            fun.put("Code", code);
            fun.put("Numbers", numbers);
            funcTable.put(funName, fun);
        }
        return names;
    }

    /**
     * Inside the bounds the value is cut to its low 32 bits before complementing, so 5 gives -6;
     * outside them the full 64-bit complement is taken, so 5000000000 gives -5000000001. Results
     * that fit an int come back as Integer, the rest as Long.
     */
    public Number bitNot(long acc) {
        if (acc == -4294967296l || acc == 4294967295l) {
            System.out.println("");
        }
        if (acc > 4294967295l || acc < -4294967296l) {
            BigInteger longBigInteger = BigInteger.valueOf(acc);
            acc = longBigInteger.not().longValue();
        } else {
            acc = ~((int) acc);
        }
        if (acc > Integer.MAX_VALUE || acc < Integer.MIN_VALUE) {
            return acc;
        } else {
            return (int) (acc);
        }
    }

    /**
     * JS `in` 运算符：检查对象是否包含指定键/属性。
     */
    public final boolean hasProperty(MessageSink obj, MessageSink key) {
        // Arrays answer only for numeric keys: for a two-element array, key 1 gives true and key 2
        // false, and the string "1" gives false because isNumber fails. Objects check their own
        // keys, wrapped Java maps check the key's string form, other wrapped objects check for a
        // public field of that name, and every remaining value gives false.
        String keyStr = key.asString();
        if (obj.isArray()) {
            if (key.isNumber()) {
                int idx = key.asInt();
                return idx >= 0 && idx < obj.asArray().size();
            }
            return false;
        }
        if (obj.isObject()) {
            return obj.asObject().has(keyStr);
        }
        if (obj.isValue()) {
            Object raw = obj.asValue().getRaw();
            if (raw instanceof Map) return ((Map<?, ?>) raw).containsKey(keyStr);
            try {
                raw.getClass().getField(keyStr);
                return true;
            } catch (NoSuchFieldException ignore) {
            }
        }
        return false;
    }


    /**
     * Looks up a public constructor with exactly the single parameter type pt and calls it with
     * arg; any failure, including an exception thrown inside the constructor, becomes a
     * RuntimeException with the cause attached.
     */
    public Object newInstance(Class clazzType, Class pt, Object arg) {
        try {
            Constructor constructor = clazzType.getConstructor(pt);
            return constructor.newInstance(arg);
        } catch (Exception e) {
            throw new RuntimeException("实例化失败", e);
        }
    }

    /**
     * Arrays, wrapped lists and strings yield their indexes through IntRangeIterator, objects
     * their key names and wrapped maps their keys. Anything else, such as null or a number, gets
     * an iterator that is empty from the start, so a for-in loop over it ends at once in case 76.
     */
    public final Iterator keyIterator(MessageSink obj) {
        Iterator it = null;
        if (obj.isArray()) {
            it = new IntRangeIterator(obj.asArray().size());
        } else if (obj.isObject()) {
            it = obj.asObject().keys().iterator();
        } else if (obj.isValue()) {
            Object raw = obj.asValue().getRaw();
            if (raw instanceof Map) {
                it = ((Map<?, ?>) raw).keySet().iterator();
            } else if (raw instanceof List) {
                it = new IntRangeIterator(((List<?>) raw).size());
            } else if (raw instanceof String) {
                it = new IntRangeIterator(((String) raw).length());
            }
        }
        if (it == null) {
            //返回一个空的迭代器
            it = new Iterator() {
                public boolean hasNext() {
                    return false;
                }

                public Object next() {
                    return null;
                }
            };
        }
        return it;
    }

    /**
     * 提取元素迭代器。
     */
    public final Iterator valueIterator(MessageSink obj) {
        // Mirrors keyIterator but yields elements: array items, object and map values, list items
        // and, through CharIterator, a string's characters; unsupported values again give an empty
        // iterator.
        Iterator it = null;
        if (obj.isArray()) {
            it = obj.asArray().iterator();
        } else if (obj.isObject()) {
            it = obj.asObject().values().iterator();
        } else if (obj.isValue()) {
            Object raw = obj.asValue().getRaw();
            if (raw instanceof Map) it = ((Map<?, ?>) raw).values().iterator();
            else if (raw instanceof List) it = ((List<?>) raw).iterator();
            else if (raw instanceof String) it = new CharIterator((String) raw);
        }
        if (it == null) {
            it = new Iterator() {
                public boolean hasNext() {
                    return false;
                }

                public Object next() {
                    return null;
                }
            };
        }
        return it;
    }

    /**
     * Maps the special doubles onto the shared NaN and infinity singletons so that later isNaN,
     * isInfinite and instanceof checks find them; finite results are always wrapped as Double, so
     * 10 - 3 leaves 7.0 rather than an Integer.
     */
    public MessageSink fromDouble(double num) {
        if (Double.isNaN(num)) return NaNValue.INSTANCE;
        if (num == Double.NEGATIVE_INFINITY) return NegativeInfinityValue.INSTANCE;
        if (num == Double.POSITIVE_INFINITY) return PositiveInfinityValue.INSTANCE;
        return new IntegerValue(Double.valueOf(num));
    }

    /**
     * 构建异常上下文栈的字符串表示（"[[10,2],[20,3]]"），用于调试日志。
     */
    public final String stackToString(Stack<int[]> es) {
        // Each try record prints as its handler address followed by its variable slot.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int[] t : es) {
            sb.append("[");
            sb.append(t[0]);
            sb.append(",");
            sb.append(t[1]);
            sb.append("]");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * A null name, an unknown module or an unknown function returns undefined instead of failing.
     * The function object must hold Code, ConstantTable, Numbers, MaxCallDepth and MaxLocal; thiz
     * becomes this, and null means the globals object. The result is whatever is on top of the
     * stack once pc passes the end of the code.
     */
    public MessageSink callFunction(String modClass, String funName, JsonReader args, MessageSink thiz) {

        if (funName == null) {
            return UndefinedValue.INSTANCE;
        }
        //只支持调程序自定义的
        Map funcTable = (Map) functionTables.get(modClass);
        if (funcTable == null) {
            return UndefinedValue.INSTANCE;
        }
        JsonObject fun = (JsonObject) funcTable.get(funName);
        if (fun == null) {
            return UndefinedValue.INSTANCE;
        }
        JsonArray code = fun.getJsonArray("Code");
        JsonReader constantTable = fun.getArray("ConstantTable");
        JsonReader numbers = fun.getArray("Numbers");
        int maxCallDepth = fun.get("MaxCallDepth").asInt();
        // MaxLocal only caps how many arguments are copied into variable slots; slots beyond it
        // are still created on demand by setAt.
        int maxLocal = fun.get("MaxLocal").asInt();

        //变量表，按下标存取
        List<MessageSink> variables = new ArrayList<>(maxLocal);
        //存参数
        JsonReader argumentsArg = new JsonReader();
        // Every argument goes into the arguments list, but only the first MaxLocal also become
        // variables 0, 1 and so on; with MaxLocal 2 and three arguments, the third is reachable
        // only through the arguments scope.
        if (args != null) {
            for (int i = 0; i < (int) args.size(); i++) {
                //把参数和个数设置到类变量中
                MessageSink pval = args.get(i);
                argumentsArg.add(pval);
                if (i < maxLocal) {
                    //按参数顺序给变量赋值
                    variables.add(pval);
                }
            }
        }
        // The operand stack and try records belong to this call alone, so a nested call through
        // case 36, 37 or 69 has its own handlers; an exception the callee does not handle arrives
        // here as a RuntimeException and meets this frame's catch.
        Stack<MessageSink> stack = new Stack<>();
        //异常栈
        Stack<int[]> returnStack = new Stack<>();

        // pc indexes bytes of the Code array; each case advances it by its own width, one byte for
        // the opcode plus one or two per operand, and the loop stops once pc reaches or passes the
        // end.
        int pc = 0;
        while (pc < code.size()) {
            int instr = code.at(pc);
            if (bridge.count == 32) {
                System.out.println("");
            }
            if (debug) AppLogger.logInfo("序号:" + pc + " ， 指令:" + instr);
            // An exception inside any single instruction is caught at the bottom of the loop and
            // either jumps to the innermost try handler or leaves this call.
            try {
                switch (instr) {
                    case 0:
                        // 弹出栈顶
                        popOrUndefined(stack);
                        pc += 1;
                        break;
                    case 1:
                        // 加载常量
                        int constIndex = (code.at(pc + 1) << 8) | code.at(pc + 2);
                        MessageSink constVal = constantTable.get(constIndex);
                        // Plain value constants are copied on load so that later in-place changes,
                        // such as case 15 calling setValue on an existing property, cannot reach
                        // the constant table; objects and arrays are pushed as shared references.
                        if (constVal.isValue()) {
                            stack.push(constVal.copy());
                        } else {
                            stack.push(constVal);
                        }
                        pc += 3;
                        break;
                    case 2:
                        // true
                        stack.push(new IntegerValue(Boolean.TRUE));
                        pc += 1;
                        break;
                    case 3:
                        // false
                        stack.push(new IntegerValue(Boolean.FALSE));
                        pc += 1;
                        break;
                    case 4:
                        // null
                        stack.push(NullValue.INSTANCE);
                        pc += 1;
                        break;
                    // thiz is null for calls made through case 36 and for outside callers that
                    // pass none, so this then resolves to the globals object.
                    case 5: // this —— 返回当前函数运行的this
                        if (thiz == null) {
                            stack.push(globals);
                        } else {
                            //当前函数
                            stack.push(thiz);
                        }
                        pc += 1;
                        break;
                    case 6:
                        // 加法
                        MessageSink namex = popOrUndefined(stack);
                        MessageSink namey = popOrUndefined(stack);
                        IntegerValue name = namex.asValue();
                        IntegerValue namez = namey.asValue();
                        if (name == null || namez == null) {
                            stack.push(addValues(namey, namex));
                            pc += 1;
                            break;
                        }
                        //任意一个是字符串 则为拼接
                        if (name.isString() || namez.isString()) {
                            // Concatenation keeps operand order, so "a" + 1 gives "a1" and 1 + "a"
                            // gives "1a".
                            String str = bridge.toStr(namez).asString() + bridge.toStr(name).asString();
                            stack.push(new IntegerValue(str));
                        } else if (namex.isBigInteger() || namey.isBigInteger()) {
                            // With a BigInteger on either side the other is converted through
                            // asBigInteger and the sum stays BigInteger.
                            BigInteger val3 = namex.asBigInteger().add(namey.asBigInteger());
                            stack.push(new IntegerValue(val3));
                        } else {
                            try {
                                Number number = evalNumber(namex);
                                Number number2 = evalNumber(namey);
                                //如果是 int或者long
                                if ((number instanceof Long || number2 instanceof Long) && (number instanceof Long || number instanceof Integer) && (number2 instanceof Long || number2 instanceof Integer)) {
                                    // Two integral operands with at least one Long add as long,
                                    // two Integers add as int, and every other mix, Float
                                    // included, adds as double; Integer 2 plus Long 3 pushes Long
                                    // 5, while 2 plus 1.5 pushes Double 3.5.
                                    Long val3 = number2.longValue() + number.longValue();
                                    stack.push(new IntegerValue(val3));
                                } else if (number instanceof Integer && number2 instanceof Integer) {
                                    Integer val3 = number2.intValue() + number.intValue();
                                    stack.push(new IntegerValue(val3));
                                } else if (number instanceof Long) {
                                    Double val3 = number2.doubleValue() + number.doubleValue();
                                    stack.push(new IntegerValue(val3));
                                } else if (number instanceof Float || number2 instanceof Float) {
                                    Double val3 = number2.doubleValue() + number.doubleValue();
                                    stack.push(new IntegerValue(val3));
                                } else {
                                    Double val3 = number2.doubleValue() + number.doubleValue();
                                    stack.push(new IntegerValue(val3));
                                }
                            } catch (Exception e) {
                                String message = e.getMessage();
                                // A conversion failure is rethrown as NumberFormatException with
                                // the same message, which the outer handler sends to a try block
                                // or out of the call.
                                throw new NumberFormatException(message);
                            }
                        }
                        pc += 1;
                        break;
                    case 7:
                        // 减法
                        MessageSink za = (MessageSink) stack.pop();
                        MessageSink z = (MessageSink) stack.pop();
                        //如果是 BigInteger
                        if (za.isBigInteger() || z.isBigInteger()) {
                            // A BigInteger on either side makes both BigInteger, so the difference
                            // is exact and a plain number on the other side is widened through
                            // asBigInteger.
                            BigInteger val3 = z.asBigInteger().subtract(za.asBigInteger());
                            stack.push(new IntegerValue(val3));
                        } else {
                            MessageSink n1 = toNumberValue(z);
                            MessageSink n2 = toNumberValue(za);
                            Double val3 = n1.asDouble() - n2.asDouble();
                            stack.push(fromDouble(val3));
                        }
                        pc += 1;
                        break;
                    case 8:
                        // 乘法
                        MessageSink ac = (MessageSink) stack.pop();
                        MessageSink ab = (MessageSink) stack.pop();
                        //如果是 BigInteger
                        if (ac.isBigInteger() || ab.isBigInteger()) {
                            BigInteger val3 = ac.asBigInteger().multiply(ab.asBigInteger());
                            stack.push(new IntegerValue(val3));
                        } else {
                            MessageSink n1 = toNumberValue(ab);
                            MessageSink n2 = toNumberValue(ac);
                            Double val3 = n1.asDouble() * n2.asDouble();
                            stack.push(fromDouble(val3));
                        }
                        pc += 1;
                        break;
                    case 9:
                        // 除法
                        MessageSink ad = (MessageSink) stack.pop();
                        MessageSink ae = (MessageSink) stack.pop();
                        //如果是 BigInteger
                        if (ad.isBigInteger() || ae.isBigInteger()) {
                            // BigInteger division truncates toward zero, so 7 divided by 2 gives
                            // 3, and a zero divisor throws ArithmeticException into the outer
                            // handler.
                            BigInteger val3 = ae.asBigInteger().divide(ad.asBigInteger());
                            stack.push(new IntegerValue(val3));
                        } else {
                            MessageSink n1 = toNumberValue(ae);
                            MessageSink n2 = toNumberValue(ad);
                            // 任一操作数为 NaN → 结果 NaN
                            if (n1.isNaN() || n2.isNaN()) {
                                // NaN operands and Infinity / Infinity give NaN here; finite
                                // division by zero is left to double arithmetic, so 1 / 0 becomes
                                // the Infinity singleton through fromDouble and 0 / 0 becomes NaN.
                                stack.push(NaNValue.INSTANCE);
                            }
                            // Infinity / Infinity → NaN
                            else if (n1.isInfinite() && n2.isInfinite()) {
                                stack.push(NaNValue.INSTANCE);
                            } else {
                                Double val3 = n1.asDouble() / n2.asDouble();
                                stack.push(fromDouble(val3));
                            }
                        }
                        pc += 1;
                        break;
                    case 10:
                        // 创建对象，键值对个数取自常量表
                        int zta = (code.at(pc + 1) << 8) | code.at(pc + 2);
                        // The constant holds the number of entries, each taking two stack slots
                        // with the key on top and its value beneath, so code must push value then
                        // key for every pair; when a key repeats, the value popped last wins.
                        int zc = constantTable.get(zta).asInt();

                        JsonObject obj00 = new JsonObject();
                        for (int i = 0; i < zc; i++) {
                            MessageSink key = (MessageSink) stack.pop();
                            MessageSink vv = (MessageSink) stack.pop();
                            obj00.put(key.asString(), vv);
                        }
                        stack.push(obj00);
                        pc += 3;
                        break;
                    case 11:
                        // 创建数组
                        int zta2 = (code.at(pc + 1) << 8) | code.at(pc + 2);
                        //数组 长度
                        int zc2 = constantTable.get(zta2).asInt();
                        // Elements are added in pop order, so the value pushed last becomes index
                        // 0: pushing a, b and c with count 3 builds [c, b, a].
                        JsonReader jsonValues = new JsonReader(zc2);
                        for (int i = 0; i < zc2; i++) {
                            MessageSink voo = (MessageSink) stack.pop();
                            jsonValues.add(voo);
                        }
                        stack.push(jsonValues);
                        pc += 3;
                        break;
                    case 12:
                        // 属性读，属性名取自常量表
                        MessageSink obj = (MessageSink) stack.pop();
                        // The object comes from the stack and the property name from the constant
                        // table; getMember throws for targets that are not a JsonObject, Map or
                        // IntegerValue, and that exception reaches the outer handler.
                        int prdAddrssIndex = (code.at(pc + 1) << 8) | code.at(pc + 2);
                        MessageSink prdKey = (MessageSink) constantTable.get(prdAddrssIndex);
                        //   查找对象属性
                        MessageSink member = getMember(obj, prdKey.asString());
                        stack.push(member);
                        pc += 3;
                        break;
                    case 13:
                        // 属性写，属性名取自常量表
                        MessageSink val82 = (MessageSink) stack.pop();
                        MessageSink val92 = (MessageSink) stack.pop();
                        int prdaIndex = (code.at(pc + 1) << 8) | code.at(pc + 2);
                        MessageSink keyOff = (MessageSink) constantTable.get(prdaIndex);
                        // The object sits above the value, so code pushes the value first; after
                        // the write the object, not the value, is pushed back.
                        setProperty(val82, keyOff, val92);
                        stack.push(val82);
                        pc += 3;
                        break;
                    case 14:
                        // 按名称/下标取值
                        MessageSink nameP = (MessageSink) stack.pop();
                        // The name or index is on top with the container beneath it.
                        MessageSink objP = (MessageSink) stack.pop();
                        MessageSink k32 = NullValue.INSTANCE;
                        // A string container names a scope: global and local read those objects by
                        // name, arguments reads this call's argument list by index, and any other
                        // string yields dotted text, so container "Math" with name "max" pushes
                        // the string "Math.max", which case 69 can split on the dot.
                        if (objP.isValue() && objP.asValue().isString()) {
                            String typeName = objP.asString();
                            if ("global".equals(typeName)) {
                                k32 = globals.get(nameP.asString());
                            } else if ("local".equals(typeName)) {
                                k32 = locals.get(nameP.asString());
                            } else if ("arguments".equals(typeName)) {
                                //参数
                                k32 = argumentsArg.get(nameP.asInt());
                            } else {
                                String pre = objP.asString() + "." + nameP.asString();
                                k32 = new IntegerValue(pre);
                            }
                        } else if (objP instanceof JsonReader) {
                            // Arrays are indexed with the name's integer value.
                            k32 = ((JsonReader) objP).get(nameP.asInt());
                        } else if (objP.isUndefined() || objP.isNull()) {
                            // Reading from undefined or null throws, and the outer handler sends
                            // that to a try block or out of the call.
                            throw new RuntimeException("非法访问" + objP.toString());
                        } else {
                            k32 = getMember(objP, nameP.asString());
                        }
                        // A lookup that returns Java null is pushed as the null value, so an
                        // unknown name read here never yields undefined.
                        if (k32 == null) {
                            k32 = NullValue.INSTANCE;
                        }
                        stack.push(k32);
                        pc += 1;
                        break;
                    case 15:
                        // 按名称/下标赋值
                        MessageSink nameS = (MessageSink) stack.pop();
                        // Stack order from the top is name, container, value. For the three scope
                        // names the value is pushed back; for any other string container nothing
                        // is stored or pushed.
                        MessageSink objS = (MessageSink) stack.pop();
                        MessageSink valS = (MessageSink) stack.pop();
                        if (objS.isValue() && objS.asValue().isString()) {
                            String typeName = objS.asString();
                            if ("global".equals(typeName)) {
                                stack.push(valS);
                                globals.put(nameS.asString(), valS);
                            } else if ("local".equals(typeName)) {
                                stack.push(valS);
                                locals.put(nameS.asString(), valS);
                            } else if ("arguments".equals(typeName)) {
                                //参数
                                stack.push(valS);
                                argumentsArg.set(nameS.asInt(), valS);
                            }
                            pc += 1;
                            break;
                        } else if (objS instanceof JsonObject) {
                            // When the property already holds a plain value and the new one is
                            // also plain, the existing wrapper gets setValue instead of being
                            // replaced, so other references to that same wrapper see the change
                            // too.
                            MessageSink old = ((JsonObject) objS).get(nameS.asString());
                            if (old == null) {
                                ((JsonObject) objS).put(nameS.asString(), valS);
                            } else {
                                if (old.isValue() && valS.isValue()) {
                                    old.asValue().setValue(((IntegerValue) valS).getRaw());
                                } else {
                                    ((JsonObject) objS).put(nameS.asString(), valS);
                                }
                            }
                        } else if (objS instanceof JsonReader) {
                            // Arrays follow the same rule by index: the current slot is read first
                            // and its wrapper reused when both sides are plain values.
                            MessageSink old = ((JsonReader) objS).get(nameS.asInt());
                            if (old.isValue() && valS.isValue()) {
                                old.asValue().setValue(((IntegerValue) valS).getRaw());
                            } else {
                                ((JsonReader) objS).set(nameS.asInt(), valS);
                            }
                        }
                        // For objects and arrays the container, not the value, ends up on the
                        // stack.
                        stack.push(objS);
                        pc += 1;
                        break;
                    case 16:
                        // 条件为假时跳转
                        MessageSink cond = (MessageSink) stack.pop();
                        if (!bridge.toBool(cond).asBoolean()) {
                            // Jump offsets are unsigned 16-bit and count from the end of this
                            // three-byte instruction: at pc 10 with bytes 0 and 5, a false
                            // condition moves to 18 and a true one to 13.
                            pc = pc + 3 + (code.at(pc + 1) << 8 | code.at(pc + 2));
                        } else {
                            pc += 3;
                        }
                        break;
                    // Uses the same offset rule as case 16 with no condition, so it can only move
                    // forward.
                    case 17:
                        // 向前跳转
                        pc = pc + 3 + (code.at(pc + 1) << 8 | code.at(pc + 2));
                        break;
                    case 18:
                        // undefined
                        stack.push(UndefinedValue.INSTANCE);
                        pc++;
                        break;
                    case 19:
                        // 读变量
                        int varIndex = code.at(pc + 1);

                        // The slot index is a single byte, so only slots 0 to 255 are addressable;
                        // a slot never written throws IndexOutOfBoundsException, and one padded by
                        // setAt returns Java null.
                        stack.push(variables.get(varIndex));
                        pc += 2;
                        break;
                    case 20:
                        // 加载常量副本
                        constIndex = (code.at(pc + 1) << 8) | code.at(pc + 2);
                        // Unlike case 1, every constant is copied here, whatever its kind.
                        stack.push(constantTable.get(constIndex).copy());
                        pc += 3;
                        break;
                    // The same reference is pushed twice, not a copy, so changes through either
                    // stack entry affect both.
                    case 21:
                        // 复制栈顶
                        MessageSink valA = (MessageSink) stack.pop();
                        stack.push(valA);
                        stack.push(valA);
                        pc += 1;
                        break;
                    case 22:
                        // 相等
                        MessageSink yv = (MessageSink) stack.pop();
                        MessageSink xv = (MessageSink) stack.pop();
                        // Equality uses the wrappers' equals directly, so, unlike strictEquals,
                        // NaN gets no special treatment here.
                        if (xv.equals(yv)) {
                            stack.push(new IntegerValue(Boolean.TRUE));
                        } else {
                            stack.push(new IntegerValue(Boolean.FALSE));
                        }
                        pc += 1;
                        break;
                    case 23:
                        // 条件为真时跳转
                        MessageSink jnzVal = (MessageSink) stack.pop();
                        if (bridge.toBool(jnzVal).asBoolean()) {
                            pc = pc + 3 + (code.at(pc + 1) << 8 | code.at(pc + 2));
                        } else {
                            pc += 3;
                        }
                        break;
                    case 24:
                        // 向后跳转
                        pc = pc + 3 - (code.at(pc + 1) << 8 | code.at(pc + 2));
                        break;
                    case 26:
                        // 写变量，并把新值压栈
                        int sdvIndex = code.at(pc + 1);
                        // Writes through setAt, so storing to slot 5 in a function with two slots
                        // pads slots 2 to 4 with null; the stored value is pushed back so an
                        // assignment can be used as an expression.
                        MessageSink sdv = (MessageSink) stack.pop();
                        setAt(variables, sdvIndex, sdv);
                        stack.push((MessageSink) variables.get(sdvIndex));
                        pc += 2;
                        break;
                    case 29:
                        // 小于
                        MessageSink pl2 = (MessageSink) stack.pop();
                        MessageSink pl1 = (MessageSink) stack.pop();
                        // Two strings compare by UTF-16 code units, so "Z" < "a" is true; two
                        // BigIntegers compare exactly; everything else is converted to numbers,
                        // and any NaN makes the result false.
                        if (pl1.isString() && pl2.isString()) {
                            Boolean fre = pl1.asString().compareTo(pl2.asString()) < 0;
                            stack.push(new IntegerValue(fre));
                        } else if (pl1.isBigInteger() && pl2.isBigInteger()) {
                            Boolean fre = pl1.asBigInteger().compareTo(pl2.asBigInteger()) < 0;
                            stack.push(new IntegerValue(fre));
                        } else {
                            MessageSink v2 = toNumberValue(pl2);
                            MessageSink v1 = toNumberValue(pl1);
                            //任意一个为nan
                            if (v1.isNaN() || v2.isNaN()) {
                                stack.push(new IntegerValue(Boolean.FALSE));
                            }
                            // Infinity 相关
                            else if (v1.isInfinite() || v2.isInfinite()) {
                                // Double.compare orders negative infinity below every finite value
                                // and positive infinity above, so -Infinity < 5 is true and
                                // Infinity < Infinity is false.
                                if (Double.compare(v1.asDouble(), v2.asDouble()) < 0)
                                    stack.push(new IntegerValue(Boolean.TRUE));
                                else
                                    stack.push(new IntegerValue(Boolean.FALSE));
                            } else {
                                Boolean ltR = v1.asDouble() < v2.asDouble();
                                stack.push(new IntegerValue(ltR));
                            }
                        }
                        pc += 1;
                        break;
                    case 30:
                        // 小于等于
                        MessageSink pl2v = (MessageSink) stack.pop();
                        MessageSink pl1v = (MessageSink) stack.pop();
                        // Follows the same scheme as case 29 with <=, so because NaN makes every
                        // numeric comparison false, NaN <= NaN is false as well.
                        if (isStringValue(pl2v) && isStringValue(pl1v)) {
                            Boolean desiredCapacity = pl1v.asString().compareTo(pl2v.asString()) <= 0;
                            stack.push(new IntegerValue(desiredCapacity));
                        } else if (pl2v.isBigInteger() && pl1v.isBigInteger()) {
                            Boolean desiredCapacity = pl1v.asBigInteger().compareTo(pl2v.asBigInteger()) <= 0;
                            stack.push(new IntegerValue(desiredCapacity));
                        } else {
                            MessageSink v2 = toNumberValue(pl2v);
                            MessageSink v1 = toNumberValue(pl1v);
                            //任意一个为nan
                            if (v1.isNaN() || v2.isNaN()) {
                                stack.push(new IntegerValue(Boolean.FALSE));
                            }
                            // Infinity 相关
                            else if (v1.isInfinite() || v2.isInfinite()) {
                                if (Double.compare(v1.asDouble(), v2.asDouble()) <= 0)
                                    stack.push(new IntegerValue(Boolean.TRUE));
                                else
                                    stack.push(new IntegerValue(Boolean.FALSE));
                            } else {
                                Boolean ltR = v1.asDouble() <= v2.asDouble();
                                stack.push(new IntegerValue(ltR));
                            }
                        }
                        pc += 1;
                        break;
                    case 31:
                        // 大于
                        MessageSink pl2g = (MessageSink) stack.pop();
                        MessageSink pl1g = (MessageSink) stack.pop();
                        // Same scheme again with >, strings first, then BigIntegers, then numbers
                        // with the NaN and infinity checks.
                        if (isStringValue(pl2g) && isStringValue(pl1g)) {
                            Boolean ltR = pl1g.asString().compareTo(pl2g.asString()) > 0;
                            stack.push(new IntegerValue(ltR));
                        } else if (pl2g.isBigInteger() && pl1g.isBigInteger()) {
                            Boolean ltR = pl1g.asBigInteger().compareTo(pl2g.asBigInteger()) > 0;
                            stack.push(new IntegerValue(ltR));
                        } else {
                            MessageSink v2 = toNumberValue(pl2g);
                            MessageSink v1 = toNumberValue(pl1g);
                            //任意一个为nan
                            if (v1.isNaN() || v2.isNaN()) {
                                stack.push(new IntegerValue(Boolean.FALSE));
                            }
                            // Infinity 相关
                            else if (v1.isInfinite() || v2.isInfinite()) {
                                if (Double.compare(v1.asDouble(), v2.asDouble()) > 0)
                                    stack.push(new IntegerValue(Boolean.TRUE));
                                else
                                    stack.push(new IntegerValue(Boolean.FALSE));
                            } else {
                                Boolean ltR = v1.asDouble() > v2.asDouble();
                                stack.push(new IntegerValue(ltR));
                            }
                        }
                        pc += 1;
                        break;
                    case 32:
                        // 大于等于
                        MessageSink pl2e = (MessageSink) stack.pop();
                        MessageSink pl1e = (MessageSink) stack.pop();
                        if (isStringValue(pl2e) && isStringValue(pl1e)) {
                            Boolean ltR = pl1e.asString().compareTo(pl2e.asString()) >= 0;
                            stack.push(new IntegerValue(ltR));
                        } else if (pl2e.isBigInteger() && pl1e.isBigInteger()) {
                            Boolean ltR = pl1e.asBigInteger().compareTo(pl2e.asBigInteger()) >= 0;
                            stack.push(new IntegerValue(ltR));
                        } else {
                            MessageSink v2 = toNumberValue(pl2e);
                            MessageSink v1 = toNumberValue(pl1e);
                            //任意一个为nan
                            if (v1.isNaN() || v2.isNaN()) {
                                stack.push(new IntegerValue(Boolean.FALSE));
                            }
                            // Infinity 相关
                            else if (v1.isInfinite() || v2.isInfinite()) {
                                if (Double.compare(v1.asDouble(), v2.asDouble()) >= 0)
                                    stack.push(new IntegerValue(Boolean.TRUE));
                                else
                                    stack.push(new IntegerValue(Boolean.FALSE));
                            } else {
                                Boolean ltR = v1.asDouble() >= v2.asDouble();
                                stack.push(new IntegerValue(ltR));
                            }
                        }
                        pc += 1;
                        break;
                    case 33:
                        // 不相等
                        MessageSink py = (MessageSink) stack.pop();
                        MessageSink px = (MessageSink) stack.pop();
                        // The inverse of case 22, again through the wrappers' equals.
                        if (px.equals(py) == false) {
                            stack.push(new IntegerValue(Boolean.TRUE));
                        } else {
                            stack.push(new IntegerValue(Boolean.FALSE));
                        }
                        pc += 1;
                        break;
                    // Moving pc to the end stops the loop, and the value left on top of the stack
                    // becomes the function's result.
                    case 35:
                        // 在当前函数里 终止
                        pc = code.size();
                        break;
                    case 36: {
                        //立即调用一个函数
                        int naa = code.at(pc + 1);
                        // The function name is on top and the one-byte operand gives the argument
                        // count; arguments are added in pop order, so the value pushed last
                        // becomes argument 0.
                        MessageSink faa = (MessageSink) stack.pop();
                        //函数名
                        String funName121 = faa.asString();
                        JsonReader faObj = new JsonReader(naa);
                        for (int i = 0; i < naa; i++) {
                            MessageSink vv = (MessageSink) stack.pop();
                            faObj.add(vv);
                        }
                        faObj.seal();
                        //查找程序自己作用域 自定义的
                        if (!funcTable.containsKey(funName121)) {
                            //拿不到 去本地 找
                            try {
                                // Names missing from this module's table go to the bridge; its
                                // failures show a toast and are rethrown with only the message,
                                // which this frame's handler can still catch.
                                stack.push(bridge.doFunc(modClass, funName121, faObj));
                            } catch (Exception e) {
                                e.printStackTrace();
                                NativeBridge.showToast("遇到未知异常");
                                throw new RuntimeException(e.getMessage());
                            }
                        } else {
                            // Module functions run recursively with a null this, so this inside
                            // them is the globals object.
                            stack.push(callFunction(modClass, funName121, faObj, null));
                        }
                        pc += 2;
                        break;
                    }
                    case 37:
                        // 调用对象方法：操作数为参数个数，栈上依次为方法名、this 对象、参数
                        if (pc == 374) {
                            AppLogger.logInfo("");
                        }
                        // The one-byte operand is the argument count; the method name is on top,
                        // the receiver beneath it, then the arguments, which again land in pop
                        // order.
                        int ncnt = code.at(pc + 1);
                        MessageSink fnNmqscn1 = ((MessageSink) stack.pop()); // name
                        String funName1 = fnNmqscn1.asString();
                        MessageSink objScpcfn = (MessageSink) stack.pop(); // thisobj
                        //参数
                        JsonReader fOqbj = new JsonReader();
                        for (int i = ncnt - 1; i >= 0; i--) {
                            MessageSink val645 = (MessageSink) stack.pop();
                            fOqbj.add(val645);
                        }
                        fOqbj.seal();

                        // A wrapped Java object with a public method of that name and exactly
                        // matching parameter types is called through reflection; substring and
                        // split always take the script path instead.
                        if (isNativeMethod(objScpcfn, funName1, fOqbj)) {
                            //Java 对象自身的方法
                            stack.push(invokeMethod(objScpcfn, funName1, fOqbj));
                        } else {
                            // Otherwise a member of that name on the receiver, when present,
                            // supplies the real function name, so a property holding the string
                            // "helper" calls helper; getMember still throws for unsupported
                            // receivers.
                            MessageSink funMsg = getMember(objScpcfn, funName1);
                            if (!funMsg.isUndefined() && !funMsg.isNull()) {
                                funName1 = funMsg.asString();
                            }
                            //查找程序自己作用域 自定义的
                            if (!funcTable.containsKey(funName1)) {
                                //拿不到 去本地 找
                                if (!fOqbj.isEmpty() && (fOqbj.get(0).isString() && ("arguments").equals(fOqbj.get(0).asString()))) {
                                    // For bridge calls a first argument given as the string
                                    // "arguments" is replaced by this call's argument list, and
                                    // the receiver is appended as the last argument.
                                    fOqbj.set(0, argumentsArg);
                                }
                                fOqbj.add(objScpcfn);
                                stack.push(bridge.doFunc(modClass, funName1, fOqbj));
                            } else {
                                // Module functions receive the receiver as their this.
                                stack.push(callFunction(modClass, funName1, fOqbj, objScpcfn));
                            }
                        }
                        pc += 2;
                        break;
                    case 38:
                        // 创建 Date 对象
                        MessageSink pvDate = (MessageSink) stack.pop();
                        // The constructor name is on top, then the one-byte count of arguments
                        // taken in pop order; a CustomDate is built from them and wrapped, and
                        // when the name is exactly Date the new object also replaces the Date
                        // global.
                        String key = pvDate.asString();
                        constIndex = code.at(pc + 1);
                        JsonReader faObj = new JsonReader();
                        for (int i = constIndex - 1; i >= 0; i--) {
                            MessageSink val645 = (MessageSink) stack.pop();
                            faObj.add(val645);
                        }
                        faObj.seal();
                        CustomDate date = new CustomDate(faObj);
                        IntegerValue dateObj = new IntegerValue(date);
                        if ("Date".equals(key)) {
                            globals.put(key, dateObj);
                        }
                        stack.push(dateObj);
                        pc += 2;
                        break;
                    case 43:
                        // 位或
                        MessageSink por = (MessageSink) stack.pop();
                        MessageSink vor = (MessageSink) stack.pop();
                        if (por.isBigInteger() || vor.isBigInteger()) {
                            BigInteger bi = vor.asBigInteger().or(por.asBigInteger());
                            stack.push(new IntegerValue(bi));
                        } else {
                            MessageSink v1 = toNumberValue(por);
                            MessageSink v2 = toNumberValue(vor);
                            Integer orResult;
                            // When either number is NaN, a long or fractional, the operation is
                            // skipped and the other side's int value is used, or 0 if it has no
                            // plain value: 6 | 2.5 gives 6, while 6 | 3 gives 7.
                            if (v1.isNaN() || v1.isLong() || v1.isDecimal()) {
                                orResult = v2.asValue() != null ? v2.asInt() : 0;
                            } else if (v2.isNaN() || v2.isLong() || v2.isDecimal()) {
                                orResult = v1.asValue() != null ? v1.asInt() : 0;
                            } else {
                                orResult = v1.asInt() | v2.asInt();
                            }
                            stack.push(new IntegerValue(orResult));
                        }
                        pc += 1;
                        break;
                    case 44:
                        // 位与
                        por = (MessageSink) stack.pop();
                        vor = (MessageSink) stack.pop();
                        if (por.isBigInteger() || vor.isBigInteger()) {
                            BigInteger bi = vor.asBigInteger().and(por.asBigInteger());
                            stack.push(new IntegerValue(bi));
                        } else {
                            MessageSink v1 = toNumberValue(por);
                            MessageSink v2 = toNumberValue(vor);
                            Integer andResult;
                            // Any such operand makes the result 0, so 6 & 2.5 gives 0 while 6 & 3
                            // gives 2.
                            if (v1.isNaN() || v1.isLong() || v1.isDecimal()
                                    || v2.isNaN() || v2.isLong() || v2.isDecimal()) {
                                andResult = 0;
                            } else {
                                andResult = v1.asInt() & v2.asInt();
                            }
                            stack.push(new IntegerValue(andResult));
                        }
                        pc += 1;
                        break;
                    case 45:
                        // 位异或
                        por = (MessageSink) stack.pop();
                        vor = (MessageSink) stack.pop();
                        if (por.isBigInteger() || vor.isBigInteger()) {
                            BigInteger bi = vor.asBigInteger().xor(por.asBigInteger());
                            stack.push(new IntegerValue(bi));
                        } else {
                            MessageSink v1 = toNumberValue(por);
                            MessageSink v2 = toNumberValue(vor);
                            Integer xorResult;
                            // Same fallback as bitwise or: 6 ^ 2.5 gives 6, while 6 ^ 3 gives 5.
                            if (v1.isNaN() || v1.isLong() || v1.isDecimal()) {
                                xorResult = v2.asValue() != null ? v2.asInt() : 0;
                            } else if (v2.isNaN() || v2.isLong() || v2.isDecimal()) {
                                xorResult = v1.asValue() != null ? v1.asInt() : 0;
                            } else {
                                xorResult = v1.asInt() ^ v2.asInt();
                            }
                            stack.push(new IntegerValue(xorResult));
                        }
                        pc += 1;
                        break;
                    case 46:
                        // 取模
                        por = (MessageSink) stack.pop();
                        vor = (MessageSink) stack.pop();
                        if (por.isBigInteger() || vor.isBigInteger()) {
                            // BigInteger.mod always returns a non-negative result and throws
                            // ArithmeticException for a modulus of zero or less. Plain numbers use
                            // Java's double remainder, which keeps the dividend's sign, so -7 % 3
                            // gives -1.0.
                            BigInteger bi = vor.asBigInteger().mod(por.asBigInteger());
                            stack.push(new IntegerValue(bi));
                        } else {
                            MessageSink n1 = toNumberValue(vor);
                            MessageSink n2 = toNumberValue(por);
                            Double dv = n1.asDouble() % n2.asDouble();
                            stack.push(fromDouble(dv));
                        }
                        pc += 1;
                        break;
                    case 47:
                        // 逻辑非
                        MessageSink top = (MessageSink) stack.pop();
                        // Special values are decided by type before the bridge is asked: NaN,
                        // undefined and null give true; infinities, arrays and objects give false;
                        // everything else negates the bridge's truth value.
                        if (top instanceof NaNValue) {
                            stack.push(new IntegerValue(Boolean.TRUE));
                        } else if (top instanceof PositiveInfinityValue || top instanceof NegativeInfinityValue) {
                            stack.push(new IntegerValue(Boolean.FALSE));
                        } else if (top instanceof UndefinedValue) {
                            //undefined 取反为 true
                            stack.push(new IntegerValue(Boolean.TRUE));
                        } else if (top instanceof JsonReader || top instanceof JsonObject) {
                            //数组和对象 取反为 false
                            stack.push(new IntegerValue(Boolean.FALSE));
                        } else if (top instanceof NullValue || top instanceof NaNValue) {
                            stack.push(new IntegerValue(Boolean.TRUE));
                        } else {
                            Boolean falsea = !bridge.toBool(top).asBoolean();
                            stack.push(new IntegerValue(falsea));
                        }
                        pc += 1;
                        break;

                    case 49:
                        // 取负
                        MessageSink top2 = (MessageSink) stack.pop();
                        // Infinities swap singletons directly. Plain numbers keep their Java type,
                        // so a Long stays Long, a Double stays Double and Integer 5 becomes
                        // Integer -5; non-numbers become NaN.
                        if (top2 instanceof PositiveInfinityValue) {
                            //相反数是 负无穷
                            stack.push(NegativeInfinityValue.INSTANCE);
                        } else if (top2 instanceof NegativeInfinityValue) {
                            //相反数是 正无穷
                            stack.push(PositiveInfinityValue.INSTANCE);
                        } else {
                            if (top2.isValue() && top2.asValue().isNumber()) {
                                IntegerValue nov = top2.asValue();
                                Object o = nov.getRaw();
                                //数值类型准确取负 原类型保持
                                Number v28 = (o instanceof BigInteger) ? (((BigInteger) o).negate())
                                        : (nov.asNumber() instanceof Long) ? (Number) Long.valueOf(-nov.asLong())
                                        : (nov.asNumber() instanceof Double) ? (Number) Double.valueOf(-nov.asDouble())
                                        : (nov.isFloat(nov.asNumber())) ? (Number) Float.valueOf(-nov.asFloat())
                                        : Integer.valueOf(-nov.asInt());
                                stack.push(new IntegerValue((Object) v28));
                            } else {
                                stack.push(NaNValue.INSTANCE);
                            }
                        }
                        pc += 1;
                        break;
                    case 51:
                        // 进入 try 块：登记 catch 位置和保存异常的变量下标
                        int[] t = new int[2];
                        // Operands are a two-byte handler offset and a one-byte variable slot, and
                        // the handler address counts from the end of the four-byte instruction: at
                        // pc 20 with offset 12 and slot 3, execution goes on at 24 and the record
                        // stores 36 and 3.
                        int catchPoint = (code.at(pc + 1) << 8) | code.at(pc + 2);
                        pc += 4;
                        int varSlot = code.at(pc - 1);
                        t[0] = catchPoint + pc;
                        t[1] = varSlot;
                        // Records nest like try blocks, with the innermost one on top.
                        returnStack.push(t);
                        break;
                    case 52:
                        // 离开 try 块
                        pc += 1;
                        // Leaving a block normally drops its record, so every 51 must be matched
                        // by a 52 or a handled throw on each path through the code.
                        returnStack.pop();
                        break;
                    case 53:
                        // 抛出异常
                        MessageSink ex = (MessageSink) stack.pop();

                        // With no record, the thrown value's string form becomes a
                        // RuntimeException, which the outer handler rethrows out of this call.
                        if (returnStack.isEmpty()) {
                            throw new RuntimeException(ex.toString());
                        }
                        // Otherwise the innermost record is removed, the thrown value goes into
                        // its variable slot and execution jumps to the handler; the operand stack
                        // is not unwound.
                        int[] retA = returnStack.pop();
                        pc = retA[0];
                        setAt(variables, retA[1], ex);
                        break;
                    case 54:
                        // 左移
                        MessageSink pv = (MessageSink) stack.pop();
                        MessageSink pt = (MessageSink) stack.pop();
                        // A BigInteger left operand shifts exactly. For plain numbers a NaN, long
                        // or fractional left side gives 0, and such a shift count leaves the left
                        // side unchanged; Java's int shift uses only the low five bits of the
                        // count, so 1 << 33 gives 2.
                        if (pt.isBigInteger()) {
                            int le = pv.asInt();
                            BigInteger shl = pt.asBigInteger().shiftLeft(le);
                            stack.push(new IntegerValue(shl));
                        } else {
                            MessageSink n1 = toNumberValue(pt);
                            MessageSink n2 = toNumberValue(pv);
                            Integer i32;
                            if (n1.isNaN() || n1.isLong() || n1.isDecimal()) {
                                i32 = 0;
                            } else if (n2.isNaN() || n2.isLong() || n2.isDecimal()) {
                                i32 = n1.asValue() != null ? n1.asInt() : 0;
                            } else {
                                i32 = n1.asInt() << n2.asInt();
                            }
                            stack.push(new IntegerValue(i32));
                        }
                        pc += 1;
                        break;
                    case 55:
                        // 右移
                        MessageSink pv2 = (MessageSink) stack.pop();
                        MessageSink pt2 = (MessageSink) stack.pop();
                        if (pt2.isBigInteger()) {
                            int le = pv2.asInt();
                            BigInteger shl = pt2.asBigInteger().shiftRight(le);
                            stack.push(new IntegerValue(shl));
                        } else {
                            MessageSink n1 = toNumberValue(pt2);
                            MessageSink n2 = toNumberValue(pv2);
                            Integer i32;
                            if (n1.isNaN() || n1.isLong() || n1.isDecimal()) {
                                i32 = 0;
                            } else if (n2.isNaN() || n2.isLong() || n2.isDecimal()) {
                                i32 = n1.asValue() != null ? n1.asInt() : 0;
                            } else {
                                // >> is arithmetic and keeps the sign, so -8 >> 1 gives -4.
                                i32 = n1.asInt() >> n2.asInt();
                            }
                            stack.push(new IntegerValue(i32));
                        }
                        pc += 1;
                        break;
                    case 57:
                        // 加载作用域引用或常量
                        int id23 = (code.at(pc + 1) << 8) | code.at(pc + 2);
                        // The constant names a scope: global, local and arguments push the live
                        // containers themselves, so later writes into them change the scope; any
                        // other constant is pushed as it is, without copying.
                        MessageSink refer = constantTable.get(id23);
                        String qv = refer.asString();
                        switch (qv) {
                            case "global":
                                stack.push(globals);
                                break;
                            case "local":
                                stack.push(locals);
                                break;
                            case "arguments":
                                //参数
                                stack.push(argumentsArg);
                                break;
                            default:
                                stack.push(refer);
                                break;
                        }
                        pc += 3;
                        break;

                    // 65: 加载其他文件中的函数
                    case 65:
                        String jsPath = ((MessageSink) stack.pop()).asString();
                        // The path on the stack gets .json appended and is read through the
                        // bridge; its functions join this module's table, and the name object from
                        // loadFunctions is pushed for later method calls.
                        String js = bridge.requireFile(jsPath + ".json");
                        MessageSink fe = loadFunctions(modClass, js);
                        stack.push(fe);
                        pc += 1;
                        break;
                    case 66:
                        // Skips the opcode and its two operand bytes and does nothing else.
                        pc += 3;
                        break;
                    case 67:
                        //67: 打印栈顶值
                        AppLogger.logInfo("Log:" + stack.pop());
                        pc += 1;
                        break;
                    case 68:
                        // 按位取反
                        MessageSink aT = (MessageSink) stack.pop();
                        // BigInteger values complement exactly, NaN and infinities give -1, and
                        // other numbers go through bitNot, so ~5 gives -6.
                        if (aT.isBigInteger()) {
                            BigInteger bi = aT.asBigInteger().not();
                            stack.push(new IntegerValue(bi));
                        } else {
                            MessageSink a = bridge.toNumber(aT);
                            if (a instanceof PositiveInfinityValue || a instanceof NegativeInfinityValue || a instanceof NaNValue) {
                                //Infinity NaN 负无穷与正无穷不能位运算 为-1
                                Integer aa = -1;
                                stack.push(new IntegerValue(aa));
                            } else {
                                IntegerValue nn2 = (IntegerValue) a;
                                Number aa = bitNot(nn2.asLong());
                                stack.push(new IntegerValue(aa));
                            }
                        }
                        pc += 1;
                        break;
                    // NEW
                    case 69:
                        // The one-byte operand is the argument count; the name is on top and the
                        // arguments follow in pop order.
                        int cnt = code.at(pc + 1);
                        MessageSink fnNmq = (MessageSink) stack.pop(); // name
                        String funName2 = fnNmq.asString();
                        JsonReader faObj2 = new JsonReader();
                        for (int i = 0; i < cnt; i++) {
                            MessageSink vv = (MessageSink) stack.pop();
                            faObj2.add(vv);
                        }
                        faObj2.seal();
                        //从自定义函数里面找,没有找到就是走定义类里面
                        if (!funcTable.containsKey(funName2)) {
                            // A name without a dot goes to the bridge, with the same "arguments"
                            // replacement as case 37.
                            String[] argArray = funName2.split("\\.");
                            if (argArray.length == 1) {
                                if (!faObj2.isEmpty() && (faObj2.get(0).isString() && "arguments".equals(faObj2.get(0).asString()))) {
                                    faObj2.set(0, argumentsArg);
                                }
                                stack.push(bridge.doFunc(modClass, funName2, faObj2));
                            } else {
                                // A dotted name splits into a class key and a method name, and
                                // only these first two parts are used; the class must be
                                // registered in classRegistry and the method must be public,
                                // static and take no arguments.
                                String className = argArray[0];
                                String methodName = argArray[1];
                                Class<?> clazzType = classRegistry.get(className);
                                Method m = null;
                                if (clazzType != null) {
                                    try {
                                        m = clazzType.getMethod(methodName);
                                    } catch (NoSuchMethodException e) {
                                    }
                                }
                                if (m != null) {
                                    try {
                                        Object o = m.invoke(null);
                                        // A Java result that is not already a wrapper is wrapped
                                        // before it is pushed.
                                        MessageSink mmv = (o instanceof MessageSink) ? (MessageSink) o : new IntegerValue(o);
                                        stack.push(mmv);
                                    } catch (IllegalAccessException e) {
                                        throw new RuntimeException(e);
                                    } catch (InvocationTargetException e) {
                                        throw new RuntimeException(e);
                                    }
                                } else {
                                    // 对象的方法或字段
                                    MessageSink msg = (MessageSink) stack.pop();
                                    // Without such a static method, one more value is popped and
                                    // the name is called as a public no-argument method of that
                                    // wrapper object, or read as its public field.
                                    try {
                                        Method method = msg.getClass().getMethod(methodName);
                                        Object aa = method.invoke(msg);
                                        stack.push((MessageSink) aa);
                                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                                        try {
                                            Field field = msg.getClass().getField(methodName);
                                            Object aa = field.get(msg);
                                            stack.push((MessageSink) aa);
                                        } catch (NoSuchFieldException | IllegalAccessException e1) {
                                            ReflectiveOperationException ee = e1;
                                        }
                                    }
                                }
                            }
                        } else {
                            // 取出最后一个非null的变量作为this
                            MessageSink thisObj = null;
                            // For a module function, this becomes the last variable slot that is
                            // neither Java null nor the null value; with no such slot it stays
                            // null, which callFunction turns into the globals object.
                            for (int i = variables.size() - 1; i >= 0; i--) {
                                MessageSink mm = variables.get(i);
                                if (mm != null && !mm.isNull()) {
                                    thisObj = mm;
                                    break;
                                }
                            }
                            // 库内函数作用域, 函数
                            stack.push(callFunction(modClass, funName2, faObj2, thisObj));
                        }
                        pc += 2;
                        break;
                    // Strict equality differs from case 22 only in that any NaN makes the result
                    // false.
                    case 70:
                        // === 恒等
                        Boolean seq = strictEquals((MessageSink) stack.pop(), (MessageSink) stack.pop());
                        stack.push(new IntegerValue(seq));
                        pc += 1;
                        break;
                    case 71:
                        // !== 非恒等
                        Boolean sne = !strictEquals((MessageSink) stack.pop(), (MessageSink) stack.pop());
                        stack.push(new IntegerValue(sne));
                        pc += 1;
                        break;
                    case 72:
                        // 无符号右移
                        MessageSink a72 = (MessageSink) stack.pop();
                        // Results are Long so values of 2^31 and above stay positive: -8 >>> 1
                        // gives 2147483644. A NaN, long or fractional value gives 0, and such a
                        // shift count pushes the value's unsigned form unchanged.
                        MessageSink valNum = toNumberValue((MessageSink) stack.pop());
                        MessageSink shiftNum = toNumberValue(a72);

                        if (valNum.isNaN() || valNum.isLong() || valNum.isDecimal()) {
                            Integer zero = 0;
                            stack.push(new IntegerValue(zero));
                        } else if (shiftNum.isNaN() || shiftNum.isLong() || shiftNum.isDecimal()) {
                            Long result = Integer.toUnsignedLong(valNum.asInt());
                            stack.push(new IntegerValue(result));
                        } else {
                            int s = shiftNum.asInt();
                            Long result = Integer.toUnsignedLong(valNum.asInt() >>> s);
                            stack.push(new IntegerValue(result));
                        }
                        pc += 1;
                        break;
                    case 73:
                        // Indexes the Numbers list shared by all functions of one loaded source;
                        // the entry is pushed without copying.
                        int constIntA = (code.at(pc + 1) << 8) | code.at(pc + 2);
                        // 数值常量
                        MessageSink constVal2 = numbers.get(constIntA);
                        stack.push(constVal2);
                        pc += 3;
                        break;
                    case 74: // in - 属性存在性检查
                        MessageSink objIn = (MessageSink) stack.pop();
                        MessageSink keyIn = (MessageSink) stack.pop();
                        // The object is on top and the key beneath it, matching key in obj with
                        // the key pushed first.
                        Boolean has = hasProperty(objIn, keyIn);
                        stack.push(new IntegerValue(has));
                        pc += 1;
                        break;
                    case 75: // 键迭代器
                        MessageSink objK = (MessageSink) stack.pop();
                        // The raw Iterator is wrapped so it can sit on the stack until case 76
                        // reads it back.
                        Iterator iteratorK = keyIterator(objK);
                        stack.push(new IntegerValue(iteratorK));
                        pc += 1;
                        break;

                    case 76: // 迭代下一项，存入操作数指定的变量，并压入是否取到
                        // The iterator is consumed here, so the loop must push it again before
                        // every step. On success true is pushed and the item is stored in the slot
                        // named by the one-byte operand; when exhausted, or when the value is not
                        // a wrapped iterator, false is pushed and the slot is left alone.
                        MessageSink iterObj = (MessageSink) stack.pop();
                        if (iterObj.isValue() && iterObj.asValue().getRaw() instanceof Iterator) {
                            Iterator it = (Iterator) iterObj.asValue().getRaw();
                            if (it.hasNext()) {
                                Object keyObj = it.next();
                                stack.push(new IntegerValue(Boolean.TRUE));
                                setAt(variables, code.at(pc + 1), (keyObj instanceof MessageSink) ? (MessageSink) keyObj : new IntegerValue(keyObj));
                            } else {
                                stack.push(new IntegerValue(Boolean.FALSE));
                            }
                        } else {
                            stack.push(new IntegerValue(Boolean.FALSE));
                        }
                        pc += 2;
                        break;
                    // Builds the for-of iterator, which case 76 steps through exactly like a key
                    // iterator.
                    case 77: // 值迭代器
                        MessageSink objV = (MessageSink) stack.pop();
                        Iterator iteratorV = valueIterator(objV);
                        stack.push(new IntegerValue(iteratorV));
                        pc += 1;
                        break;

                    case 79: // 正则表达式字面量
                    {
                        int constIndex80 = (code.at(pc + 1) << 8) | code.at(pc + 2);
                        final String pattern = constantTable.get(constIndex80).asString();
                        try {
                            Pattern p;
                            String flags = "";
                            // The constant holds the literal text, and the letters after the last
                            // slash are the flags, so "/ab+c/gi" gives flags "gi" and body "ab+c".
                            // Only i, m and s map to Pattern flags; g is merely recorded on the
                            // wrapper through setGlobalFlag.
                            Matcher flagMatcher = Pattern.compile("/([a-z]*)$", Pattern.CASE_INSENSITIVE).matcher(pattern);
                            if (flagMatcher.find()) {
                                flags = flagMatcher.group(1);
                            }
                            // 移除首尾斜杠和标志,得到正文
                            String body = pattern.replaceAll("^/|/" + flags + "$", "");

                            int f = 0;
                            if (flags.contains("i")) f |= Pattern.CASE_INSENSITIVE;
                            if (flags.contains("m")) f |= Pattern.MULTILINE;
                            if (flags.contains("s")) f |= Pattern.DOTALL;
                            p = Pattern.compile(body, f);


                            IntegerValue iv = new IntegerValue(p);
                            iv.setGlobalFlag(flags.contains("g"));
                            stack.push(iv);
                        } catch (PatternSyntaxException e) {
                            System.err.println("无效的正则表达式: /" + pattern + "/");
                            e.printStackTrace();
                            // An invalid pattern is logged and pushed as the null value instead of
                            // ending the call.
                            stack.push(NullValue.INSTANCE);
                        }
                        pc += 3;
                        break;
                    }
                    case 82: {
                        // 如果left为undefined/null就返回right,否则返回left
                        MessageSink b = popOrUndefined(stack);
                        // The right operand is on top. Only undefined and null fall through to the
                        // right side, so false ?? 5 and 0 ?? 5 keep the left value.
                        MessageSink a = popOrUndefined(stack);
                        boolean lNotNullUndef = (a == null || a.isUndefined() || a.isNull());

                        if (!lNotNullUndef) {
                            stack.push(a);
                        } else {
                            stack.push(b);
                        }
                        pc += 1;
                        break;
                    }
                    case 83:
                        // 值为 undefined/null 时跳转
                        MessageSink vb = popOrUndefined(stack);
                        // The value is consumed, and the offset counts from the end of the
                        // three-byte instruction: at pc 50 with offset 8, undefined or null goes
                        // on at 61 and any other value at 53.
                        catchPoint = (code.at(pc + 1) << 8) | code.at(pc + 2);
                        pc += 2;

                        if (vb == null || vb.isUndefined() || vb.isNull()) {
                            pc += catchPoint;
                        }
                        pc += 1;
                        break;
                    default:
                        AppLogger.logInfo("未支持的指令:" + instr);
                        break;

                }
            } catch (Exception e) {
                // Exceptions from any instruction land here. With a try record from this call, the
                // innermost handler gets the exception message as a string in its variable slot;
                // with none, the exception leaves callFunction as a RuntimeException carrying only
                // the message.
                e.printStackTrace();
                if (returnStack.size() > 0) {
                    int[] retA = returnStack.pop();
                    pc = retA[0];
                    setAt(variables, retA[1], new IntegerValue(e.getMessage()));
                } else if (returnStack.size() == 0) {
                    throw new RuntimeException(e.getMessage());
                } else {
                    return new IntegerValue(e.getMessage());
                }
            }

            // Debug output follows every instruction, including ones that jumped to a handler.
            if (debug) AppLogger.logInfo("===================================================");
            if (debug)
                AppLogger.logInfo("指令:" + instr + ",stack:" + Arrays.toString(stack.toArray()) + ",variable:" + Arrays.toString(variables.toArray()) + " , argsStack:" + argumentsArg.toString() + ",exceptin:" + stackToString(returnStack));
        }

        // A function that leaves nothing on the stack returns undefined.
        if (stack.isEmpty()) {
            return UndefinedValue.INSTANCE;
        }

        return stack.pop();
    }

    /**
     * 按路径取局部变量
     *
     * @param key 变量名
     * @return 变量值
     */
    public MessageSink getGlobalValue(String key) {
        // Searches locals, not globals, along a key path through PathLookup; a path that is not
        // found returns null.
        MessageSink mv = PathLookup.find(locals, key);
        return mv == null ? null : mv;
    }

    /**
     * Joins className and key with a dot for the lookup in locals; a found entry is cast to
     * IntegerValue, so one that is an object or array throws ClassCastException.
     */
    public IntegerValue getNested(String className, String key) {
        MessageSink mv = PathLookup.find(locals, className + "." + key);
        if (mv == null) return null;
        return (IntegerValue) mv;
    }

    /**
     * Case 6 calls this with the left operand as lhs whenever one side has no plain value.
     * Infinities of the same sign keep that sign, while opposite signs, two NaNs, or NaN mixed
     * with an infinity give NaN.
     */
    public MessageSink addValues(MessageSink lhs, MessageSink rhs) {
        if (lhs instanceof PositiveInfinityValue && rhs instanceof PositiveInfinityValue) {
            return PositiveInfinityValue.INSTANCE;
        } else if (lhs instanceof NegativeInfinityValue && rhs instanceof NegativeInfinityValue) {
            return NegativeInfinityValue.INSTANCE;
        } else if (lhs instanceof NaNValue && rhs instanceof NaNValue) {
            return NaNValue.INSTANCE;
        } else if ((lhs instanceof NaNValue || rhs instanceof NaNValue) && (lhs instanceof PositiveInfinityValue || rhs instanceof NegativeInfinityValue)) {
            return NaNValue.INSTANCE;
        } else if (lhs != rhs && (lhs instanceof PositiveInfinityValue || lhs instanceof NegativeInfinityValue) && (rhs instanceof PositiveInfinityValue || rhs instanceof NegativeInfinityValue)) {
            return NaNValue.INSTANCE;
        } else {
            IntegerValue lv = lhs.asValue();
            IntegerValue rv = rhs.asValue();
            // With a special number on the left and a plain value on the right, a string right
            // side concatenates with the left's string form and anything else returns the left
            // unchanged, so Infinity + 5 gives Infinity; a non-value right side gives NaN for NaN
            // or infinities and otherwise appends "[object Object]".
            if (lhs instanceof NaNValue || lhs instanceof PositiveInfinityValue || lhs instanceof NegativeInfinityValue) {
                //一个操作数是值
                if (rv != null) {
                    //只有当numberValue为string 才进行拼接
                    if (rv.isString()) {
                        String str = lhs.toString() + rv.asString();
                        return new IntegerValue(str);
                    }
                    return lhs;
                } else if (rhs instanceof NaNValue) {

                    return NaNValue.INSTANCE;
                } else if ((lhs instanceof NaNValue) && ((rhs instanceof PositiveInfinityValue || rhs instanceof NegativeInfinityValue))) {
                    return NaNValue.INSTANCE;
                }
                return (new IntegerValue(lhs.toString() + "[object Object]"));
            } else if (lv != null && (rhs instanceof NaNValue || rhs instanceof PositiveInfinityValue || rhs instanceof NegativeInfinityValue)) {
                // A plain left with a special right: a string concatenates with the right's string
                // form and any other value yields the right, so 5 + Infinity gives Infinity.
                if (lv.isString()) {
                    String str = lv.asString() + rhs.toString();
                    return new IntegerValue(str);
                } else {
                    //另一个操作数 为value 则取另一个值
                    return rhs;
                }
            } else {
                // Every other mix, such as an object with an object or a value with an object,
                // gives NaN.
                return NaNValue.INSTANCE;
            }
        }
    }

    /**
     * Builds the Java arguments for invokeMethod in the same order as argTypes: NumberBox raws
     * become boxed float or int to match float.class or int.class, other raws pass as they are,
     * and non-value wrappers pass as the wrapper itself.
     */
    public final Object[] argValues(JsonReader args) {
        Object[] arg1 = new Object[args.size()];

        for (int i = 0; i < args.size(); i++) {
            MessageSink ma = args.get(i);
            if (ma.isValue()) {
                Object oa = ma.asValue().getRaw();
                if (oa instanceof NumberBox) {
                    NumberBox na = ((NumberBox) oa);
                    if (na.isFloat()) {
                        arg1[i] = na.floatValue();
                    } else {
                        arg1[i] = na.intValue();
                    }
                } else {
                    arg1[i] = oa;
                }
            } else {
                arg1[i] = ma;
            }
        }
        return arg1;
    }

    public TaskRegistry getRegistry() {
        return registry;
    }

    public NativeBridge getBridge() {
        return this.bridge;
    }



    /**
     * 调用指定对象的 Java 方法，找不到方法时读取同名字段
     */
    public final MessageSink invokeMethod(Object target, String methodName, JsonReader jbd) {

        // A value wrapper is unwrapped to its raw object first. Without arguments only a public
        // no-argument method matches; with arguments the types from argTypes must match exactly,
        // and the result goes through bridge.wrapResult.
        try {
            if (target instanceof IntegerValue) {
                target = ((IntegerValue) target).getRaw();
            }
            Object result;
            if (jbd == null || jbd.size() <= 0) {
                //从类中查找方法（而不是对象实例）
                Method m = target.getClass().getMethod(methodName);
                result = m.invoke(target);
            } else {
                Class[] argmTypes = argTypes(jbd);
                Object[] argValues = argValues(jbd);
                Method m = target.getClass().getMethod(methodName, argmTypes);
                // 调用方法
                result = m.invoke(target, argValues);
            }

            // 处理返回值
            return bridge.wrapResult(result);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Any reflection failure, including an exception thrown inside the called method,
            // falls back to a public field of the same name and then to undefined, so reading name
            // on a wrapped object works for either a name() method or a public name field.
            try {

                Field f = target.getClass().getField(methodName);
                Object ov = f.get(target);
                return bridge.wrapResult(ov);
            } catch (NoSuchFieldException | IllegalAccessException e1) {
                //找不到属性或者方法则返回 undefined
                return UndefinedValue.INSTANCE;
            }
        }
    }

    /**
     * 根据对象类型分别处理属性读取
     */
    public final MessageSink getMember(Object obj, String key) {
        // JsonObject and Map targets are read by the key string, and a wrapped Java object gets
        // its public no-argument method of that name, or public field, through invokeMethod; any
        // other target type throws. Java null becomes the null value and raw results are wrapped.
        Object val;
        if (obj instanceof JsonObject) {
            val = ((JsonObject) obj).get(key);
        } else if (obj instanceof Map<?, ?>) {
            //noinspection unchecked
            val = ((Map<Object, Object>) obj).get(key);
        } else if (obj instanceof IntegerValue) {
            val = invokeMethod(((MessageSink) obj).asValue().getRaw(), key, null);
        } else {
            //不支持的
            throw new RuntimeException("不支持的对象类型访问: obj:" + obj.getClass() + " ,key:" + key);
        }
        if (val == null) {
            return NullValue.INSTANCE;
        } else if (val instanceof MessageSink) {
            return (MessageSink) val;
        } else {
            return new IntegerValue(val);
        }
    }

    /**
     * Reads one name from this interpreter's locals only, without path lookup.
     */
    public MessageSink getLocal(String key) {
        return locals.get(key);
    }

    /**
     * Class[] 这里面可能是 IntegerValue 不是 value
     *
     * @param args
     * @return
     */
    public final Class[] argTypes(JsonReader args) {
        // Class.getMethod matches parameter types exactly, so these must equal the declared types:
        // a NumberBox maps to primitive float or int, a raw String to String.class and a container
        // to its own class. A method declared with Object or long parameters is therefore not
        // found for such arguments.
        Class[] argArray = new Class[args.size()];
        for (int i = 0; i < args.size(); i++) {
            MessageSink ma = args.get(i);
            if (ma.isValue()) {
                Object oa = ma.asValue().getRaw();
                if (oa instanceof NumberBox) {
                    NumberBox na = ((NumberBox) oa);
                    if (na.isFloat()) {
                        argArray[i] = float.class;
                    } else {
                        argArray[i] = int.class;
                    }
                } else {
                    argArray[i] = oa.getClass();
                }
            } else {
                argArray[i] = ma.getClass();
            }
        }
        return argArray;
    }

    /**
     * 判断是否是字符串值
     */
    public final boolean isStringValue(MessageSink o) {
        // The comparison opcodes use this to choose string ordering only when both sides are plain
        // string values.
        return (o.isValue() && o.asValue().isString());
    }

    /**
     * 判断被包装的 Java 对象是否有按参数类型匹配的同名公共方法（substring 和 split 除外）。
     */
    public final boolean isNativeMethod(MessageSink o, String funName, JsonReader args) {
        // Only a value wrapper can take the reflection path. The check uses the same exact-type
        // lookup as invokeMethod, so when it returns true invokeMethod finds that same method.
        if ("substring".equals(funName) || "split".equals(funName)) {
            return false;
        }
        if (!o.isValue()) {
            return false;
        }
        Object ref = o.asValue().getRaw();
        try {
            if (!args.isEmpty()) {
                //对象方法
                Class clazz = ref.getClass();
                clazz.getMethods();
                Class[] argTypes = argTypes(args);
                Method method = ref.getClass().getMethod(funName, argTypes);
                return true;
            } else {
                Method method = ref.getClass().getMethod(funName);
                return true;
            }
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

}
