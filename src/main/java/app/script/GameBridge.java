/*
 * Bridges script calls to engine services. accept hashes the called function's name and, through
 * two nested switches on that hash, either writes a result into the supplied return value or
 * performs an action. These actions include a TCP connection, a WebSocket session, HTTP downloads,
 * CSV table lookups, file reads and writes, random numbers and word filtering. The TCP connection
 * and the WebSocket session live in the timer and session fields; each is stopped before being
 * replaced and set to null when closed. Buffers are shared across calls on one instance, and
 * nestingDepth records when valueBuffer is lent out, so each borrowing start call must be matched
 * by its end call before the buffer can be lent again.
 */
package app.script;

import app.ResourceLoader;
import app.convert.JsonConverter;
import app.engine.ScriptThread;
import app.packet.DesBase64Codec;
import app.packet.HttpHelper;
import app.packet.PacketReader;
import app.packet.PacketWriter;
import app.packet.TcpManager;
import app.packet.WebSocketServer;
import app.render.CodecUtil;
import app.render.DataStore;
import app.render.Journal;
import app.render.ScriptValue;
import app.script.table.BoundedMap;
import app.script.table.ObjectList;
import app.support.profile.ActionRouter;
import app.support.profile.BrowserHost;
import app.support.profile.SyncGuard;
import app.support.log.AppLogger;
import util.BadWordFilter;
import util.CachedCsvTable;
import util.Digest;
import util.DeviceInfo;
import util.JsonUtil;
import util.MarkupParser;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * 游戏运行时环境，按函数名向脚本提供引擎功能
 */
public abstract class GameBridge implements Journal {

	/**
	 * Set from JsonUtil.isWindows() in the constructor; when true, both reset and commit also stop
	 * the WebSocket session.
	 */
	public boolean debugMode = false;
	/**
	 * Current TCP connection, or null; getTimerValue reports -1 and checkTimer reports success
	 * without sending while it is null.
	 */
	public TcpManager timer;
	/**
	 * Current WebSocket server, or null; getSessionCount then returns -1 and getSessionText
	 * returns null.
	 */
	public WebSocketServer session;
	/**
	 * Two-slot argument array reused by compareValues for every comparison, so its slots are
	 * overwritten on each call.
	 */
	public ScriptValue[] argBuffer = new ScriptValue[2];
	/**
	 * Shared list lent to the key/value-to-array calls when the script does not ask for a fresh
	 * list; its contents last only until the matching end call clears it.
	 */
	public ObjectList valueBuffer = new ObjectList(1024);
	/**
	 * 0 while valueBuffer is free and 1 while it is lent; the start calls throw unless it is 0,
	 * and the end calls throw unless it is at least 1.
	 */
	public int nestingDepth = 0;
	/**
	 * Reader that readPacked refills with the downloaded HTTP bytes on each call before decoding
	 * one value.
	 */
	public PacketReader packer = new PacketReader(131072);
	/**
	 * Writer that encodeValue serializes into before copying the bytes out.
	 */
	public PacketWriter encoder = new PacketWriter(32768);

	/** 初始化游戏环境 */
	public GameBridge() {
		debugMode = JsonUtil.isWindows();
		argBuffer = new ScriptValue[2];
	}

	/**
	 * Casts each element to String and wraps it, so a non-String element raises
	 * ClassCastException; for example {"a","b"} becomes an array value of two strings.
	 */
	public static ScriptValue packStrings(Object[] arr) {
		ObjectList al = new ObjectList();
		for (int i = 0; i < arr.length; i++) {
			al.add(new ScriptValue((String) arr[i]));
		}
		return new ScriptValue(al);
	}

	/**
	 * Inverse of packStrings: returns null unless the value's type code is 5, and otherwise
	 * converts every element with toString.
	 */
	public static Object[] unpackStrings(ScriptValue y) {
		if (y.getType() != 5) return null;
		ObjectList al = y.getArray();
		Object[] arr = new Object[al.size()];
		for (int i = 0; i < al.size(); i++) {
			arr[i] = ((ScriptValue) al.get(i)).toString();
		}
		return arr;
	}

	@Override
	public void reset() {
		System.out.println("卸载游戏环境");
		if (timer != null) {
			timer.stop();
			timer = null;
		}
		if (debugMode && session != null) {
			session.stop();
			session = null;
		}
	}

	public final void stopTimer() {
		if (timer != null) {
			timer.stop();
			timer = null;
		}
	}

	@Override
	public void commit() {
		System.out.println("重置游戏环境");
		if (debugMode && session != null) {
			session.stop();
			session = null;
		}
		CachedCsvTable.warmUp();
	}

	public final int getTimerValue() {
		if (timer != null)
			return timer.getState();
		else
			return -1;
	}

	/**
	 * Stops any existing connection first, so only one TcpManager is ever held; the timeouts are
	 * passed through unchanged, and accept converts the script's seconds to milliseconds before
	 * calling.
	 */
	public final void startTimer(String hostname, int port, int connectTimeout, int readTimeout) {
		if (timer != null)
			stopTimer();
		timer = new TcpManager(hostname, port, connectTimeout, readTimeout);
	}

	public final boolean checkTimer(ScriptValue v) {
		if (timer == null) return true;
		// The value is serialized to JSON text, and the boolean from send is returned as is.
		String data = JsonConverter.valueToString(v);
		return timer.send(data);
	}

	public final void readTimerData(ScriptValue v) {
		// Result cases: no connection, a "{}" message or text that parses to null give an empty
		// string; a null from receive gives a null value; anything else gives the parsed JSON
		// value.
		if (timer == null) {
			v.setString("");
			return;
		}
		String data = timer.receive();
		if (data == null) {
			v.assign(null);
			return;
		}
		if (data.equals("{}")) {
			v.setString("");
			return;
		}
		ScriptValue y = null;
		try {
			// UTF-8 is always available in Java, so in practice y stays null only when parseBytes
			// itself returns null.
			y = JsonConverter.parseBytes(data.getBytes("UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(System.out);
		}
		if (y == null) {
			v.setString("");
			return;
		}
		v.assign(y);
	}

	public final void openSession(String hostname, String param) {
		// As with startTimer, the old server is stopped before a new one is created.
		if (session != null)
			closeSession();
		session = new WebSocketServer(hostname, param);
	}

	public final void closeSession() {
		if (session != null) {
			session.stop();
			session = null;
		}
	}

	public final String getSessionText() {
		if (session == null)
			return null;
		else
			return session.getMessage();
	}

	public final int getSessionCount() {
		if (session == null)
			return -1;
		else
			return session.getState();
	}

	/**
	 * 将数据对象序列化后编码成字符串
	 * @param y 数据
	 * @return 编码结果，失败时为 null
	 */
	public final String encodeValue(ScriptValue y) {
		// The serialized bytes are copied into an array of exactly encoder.size() bytes, then
		// encoded by DesBase64Codec; any exception is printed and turned into null.
		try {
			encoder.writeValue(y);
			byte[] data = new byte[encoder.size()];
			encoder.copyTo(data, 0);
			return DesBase64Codec.encodeBytes(data, false);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return null;
		}
	}

	public final String getUniqueId() {
		try {
			// When select fails, a random UUID is stored under "id" and saved, and later calls
			// load and return that stored value; any exception yields an empty string.
			if (!DataStore.select("unqueid")) {
				String id = UUID.randomUUID().toString();
				DataStore.putEntry("id", new ScriptValue(id));
				DataStore.save();
				return id;
			} else {
				DataStore.load();
				return DataStore.getEntry("id").getString();
			}
		} catch (Exception e) {
			return "";
		}
	}

	public final ScriptValue readPacked() {
		try {
			// If getData returns null, data.length throws and the catch returns null, just as a
			// decoding failure does.
			byte[] data = HttpHelper.getData();
			packer.fill(data, 0, data.length);
			ScriptValue y = new ScriptValue();
			packer.readValue(y);
			return y;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return null;
		}
	}

	/** 用脚本中的比较函数对列表的 [left, right] 区间做快速排序 */
	public final void quickSort(ObjectList arr, int left, int right, ScriptThread env, String fnName) {
		// Median-of-three quick sort in which compareValues(x, y) returning true means x belongs
		// before y. Ranges of two and three elements are finished by direct swaps. For example,
		// [3,1] with a less-than function swaps once and stops.
		while (left < right) {
			if (compareValues(env, fnName, arr.get(right), arr.get(left))) {
				Object temp = arr.get(left);
				arr.set(left, arr.get(right));
				arr.set(right, temp);
			}
			if (right - left == 1) break;
			// After these swaps arr[left] <= arr[mid] <= arr[right], so mid holds the median of
			// the three, and a three-element range is already sorted.
			int mid = (left + right) / 2;
			if (compareValues(env, fnName, arr.get(mid), arr.get(left))) {
				Object temp = arr.get(mid);
				arr.set(mid, arr.get(left));
				arr.set(left, temp);
			} else if (compareValues(env, fnName, arr.get(right), arr.get(mid))) {
				Object temp = arr.get(mid);
				arr.set(mid, arr.get(right));
				arr.set(right, temp);
			}
			if (right - left == 2) break;
			// The pivot is parked at right - 1. arr[left] and arr[right] are already on the
			// correct sides and act as sentinels that stop the two scans below.
			Object pivot = arr.get(mid);
			Object backup = arr.get(mid);
			arr.set(mid, arr.get(right - 1));
			arr.set(right - 1, backup);
			// i moves right to the first element not before the pivot, and j moves left to the
			// first element the pivot is not before; crossed indexes end the partition.
			int i = left;
			int j = right - 1;
			while (true) {
				while (i <= right) {
					++i;
					if (!compareValues(env, fnName, arr.get(i), pivot))
						break;
				}
				while (j >= left) {
					--j;
					if (!compareValues(env, fnName, pivot, arr.get(j)))
						break;
				}
				// The pivot is swapped into its final slot i. The recursion handles the smaller
				// side and the loop continues on the larger one, which keeps the recursion depth
				// logarithmic in the range length.
				if (j < i) {
					Object temp = arr.get(i);
					arr.set(i, arr.get(right - 1));
					arr.set(right - 1, temp);
					if (i - left < right - i) {
						quickSort(arr, left, i - 1, env, fnName);
						left = i + 1;
					} else {
						quickSort(arr, i + 1, right, env, fnName);
						right = i - 1;
					}
					break;
				} else {
					Object temp = arr.get(i);
					arr.set(i, arr.get(j));
					arr.set(j, temp);
				}
			}
		}
	}

	public final boolean compareValues(ScriptThread env, String fn, Object a, Object b) {
		// Elements must be ScriptValue instances because of these casts; the script function's
		// return value is judged by isBooleanTrue.
		ScriptValue[] args = argBuffer;
		args[0] = (ScriptValue) a;
		args[1] = (ScriptValue) b;
		ScriptValue rv = env.call(fn, argBuffer);
		return rv.isBooleanTrue();
	}

	/** 按函数名分派脚本调用，已处理时返回 true */
	@Override
	public boolean accept(ScriptThread env, String fnName, Object argsObj, Object retObj) {
		boolean ret = false;
		final ScriptValue[] args = (ScriptValue[]) argsObj;
		final ScriptValue rt = (ScriptValue) retObj;
		// Dispatch uses String.hashCode of the name, so two names with the same hash would share a
		// case.
		int msg = fnName.hashCode();
		// Runs before every dispatch, including for names that end up unhandled.
		SyncGuard.guard();
		switch (msg) {
			case -1626702538:
				rt.setInt(ActionRouter.getState());
				return true;
			case -1257113030:
				rt.setInt(1);
				return true;
			case -849777381:
				rt.setString("");
				return true;
			case -542156326: {
				// A null from takeParams becomes a null result rather than an empty array.
				Object[] r3 = ActionRouter.takeParams();
				if (r3 != null)
					rt.assign(packStrings(r3));
				else
					rt.assign(null);
				return true;
			}
			case -65120089:
				// If args[1] is not of type 5, unpackStrings passes null as the parameter array.
				ActionRouter.dispatch(args[0].getString(), unpackStrings(args[1]));
				return true;
			case 44414001:
				rt.setInt(999);
				return true;
			case 472058909:
				rt.setString("00000000-0000-0000-0000-000000000000");
				return true;
			case 491580797:
				rt.setString(getUniqueId());
				return true;
			case 1958493066:
				rt.setString("00-00-00-00-00-00");
				return true;
			case 2104323444:
				rt.setInt(256);
				return true;
			// Hashes not matched above fall through to this second switch; unmatched names reach
			// the final return false.
			default:
				switch (msg) {
					case -2124248795:
						rt.setInt(BrowserHost.getState());
						return true;
					case -2070492177:
						rt.assign(CachedCsvTable.obtain(args[0].getString()).keyList());
						return true;
					case -2063108814:
						rt.assign(CachedCsvTable.obtain(args[0].getString()).asMap());
						return true;
					// Copies the map's keys into a list. A true args[1] gives a fresh list;
					// otherwise valueBuffer is borrowed and nestingDepth raised, and the matching
					// end call must run before any other borrow.
					case -2060290380: {
						BoundedMap m1 = args[0].getMap();
						ObjectList l;
						if (args[1].isBooleanTrue()) {
							l = new ObjectList();
						} else {
							if (nestingDepth != 0) throw new RuntimeException("Illegal state for startKeyToArray:" + nestingDepth);
							++nestingDepth;
							l = valueBuffer;
						}
						l.clear();
						BoundedMap.DrawableIterator i = m1.keyIterator();
						while (i.hasNext())
							l.add(i.next());
						rt.setArray(l);
						return true;
					}
					case -1986620138:
						rt.setBoolean(checkTimer(args[0]));
						return true;
					case -1913762828:
						rt.setBoolean(args[0].getMap().containsKey(args[1]));
						return true;
					case -1861107403:
						// args[0] must hold the CachedCsvTable object returned by the table-obtain
						// case (188594332), or the cast fails.
						rt.setInt(((CachedCsvTable) args[0].getObject()).keyAt(args[1].getInt()));
						return true;
					case -1851145297:
						rt.assign(packStrings(BrowserHost.getResult()));
						return true;
					case -1819362684: {
						String d2 = args[0].getString();
						int i3 = args[1].getInt();
						rt.assign(CachedCsvTable.obtain(d2).valueOf(i3));
						return true;
					}
					case -1812552559:
						rt.setString(encodeValue(args[0]));
						return true;
					case -1559490391: {
						String s = args[0].getString();
						if (s == null)
							rt.setNull();
						else
							rt.assign(MarkupParser.parseMarkup(s));
						return true;
					}
					case -1504350047: {
						ScriptValue first = args[0];
						return true;
					}
					case -1374247522:
						rt.setInt(getTimerValue());
						return true;
					case -1366787047: {
						// Throws if nothing is borrowed; clearing valueBuffer also empties the
						// array handed out by the start call, because that array is the same list.
						if (nestingDepth < 1) throw new RuntimeException("invalid state for endValueToArray:" + nestingDepth);
						--nestingDepth;
						valueBuffer.clear();
						return true;
					}
					case -1242912794:
						rt.assign(JsonUtil.loadJsonFile(args[0].getString()));
						return true;
					case -1216180599: {
						// Reads the whole file using available() as its length in a single read,
						// then decodes it as UTF-8; a missing file or an exception gives null.
						String path = args[0].getString();
						if (ResourceLoader.fileExists(path)) {
							try {
								InputStream inp = ResourceLoader.openFile(path);
								byte[] data = new byte[inp.available()];
								inp.read(data);
								rt.setString(new String(data, "UTF-8"));
							} catch (Exception e) {
								e.printStackTrace();
								rt.setNull();
							}
						} else
							rt.setNull();
						return true;
					}
					case -1181677964:
						rt.setInt(HttpHelper.getStatus());
						return true;
					case -1176816696:
						rt.setInt(getSessionCount());
						return true;
					case -1160673384:
						rt.setDecimal(DeviceInfo.getInstance().nextDouble());
						return true;
					case -1160673383:
						rt.setInt(DeviceInfo.getInstance().nextInt(args[0].getInt()));
						return true;
					case -1160673382:
						rt.setInt(DeviceInfo.getInstance().nextIntInRange(args[0].getInt(), args[1].getInt()));
						return true;
					case -1145343916:
						BadWordFilter.loadBlackWords();
						return true;
					case -1092380183:
						rt.assign(CachedCsvTable.obtain(args[0].getString()).asRows());
						return true;
					case -967483635: {
						String path = args[0].getString();
						// Same read pattern as the text case, but the bytes are decoded by
						// CodecUtil into a script value.
						if (ResourceLoader.fileExists(path)) {
							try {
								InputStream inp = ResourceLoader.openFile(path);
								byte[] data = new byte[inp.available()];
								inp.read(data);
								rt.assign(CodecUtil.decodeValue(data));
							} catch (Exception e) {
								e.printStackTrace();
								rt.setNull();
							}
						} else
							rt.setNull();
						return true;
					}
					case -880732783:
						rt.setBoolean(BadWordFilter.containsBlackWord(args[0].getString()));
						return true;
					case -834077524:
						rt.setString(JsonUtil.randomId());
						return true;
					case -713906488:
						rt.assign(readPacked());
						return true;
					case -703292104:
						// Saves the last HTTP payload to path; the result is false when there is
						// no payload or the write throws.
						try {
							String path = args[0].getString();
							byte[] data = HttpHelper.getData();
							if (data == null)
								rt.setBoolean(false);
							else {
								ResourceLoader.writeFile(path, data);
								rt.setBoolean(true);
							}
						} catch (Exception e) {
							e.printStackTrace(System.out);
							rt.setBoolean(false);
						}
						return true;
					case -622382837:
						// Script timeouts are in seconds; for example 5 becomes 5000 ms.
						startTimer(args[0].getString(), args[1].getInt(), args[2].getInt() * 1000, args[3].getInt() * 1000);
						return true;
					case -556010660:
						rt.assign(((CachedCsvTable) args[0].getObject()).keyList());
						return true;
					case -544663328:
						rt.assign(((CachedCsvTable) args[0].getObject()).valueAt(args[1].getInt()));
						return true;
					case -540668115: {
						String path = null;
						try {
							// path stays null when writeGzipTemp throws, so the script then
							// receives a null string.
							path = JsonUtil.writeGzipTemp(HttpHelper.getData(), args[0].getString());
						} catch (Exception e) {
							e.printStackTrace(System.out);
						}
						rt.setString(path);
						return true;
					}
					case -494238498:
						DeviceInfo.getInstance().setSeed(args[0].getInt());
						return true;
					case -492110109:
						// Lower-case hex without padding: 255 gives "ff" and -1 gives "ffffffff".
						rt.setString(String.format("%x", args[0].getInt()));
						return true;
					case -402955486:
						readTimerData(rt);
						return true;
					case -356677161: {
						String s3 = args[0].getString();
						int i4 = args[1].getInt();
						rt.assign(CachedCsvTable.obtain(s3).valueAt(i4));
						return true;
					}
					case -212469117:
						rt.setString(BadWordFilter.censor(args[0].getString()));
						return true;
					case -87264239:
						rt.setInt(((CachedCsvTable) args[0].getObject()).size2());
						return true;
					case 85111063:
						try {
							// Reads the file, turns it into text with Digest.decode and parses
							// that as JSON; any failure in reading or decoding yields null.
							InputStream inp = ResourceLoader.openFile(args[0].getString());
							byte[] data = new byte[inp.available()];
							inp.read(data);
							inp.close();
							new Digest();
							String ret1 = Digest.decode(data);
							ScriptValue y = null;
							try {
								y = JsonConverter.parseBytes(ret1.getBytes("UTF-8"), "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace(System.out);
							}
							rt.assign(y);
						} catch (Exception e) {
							e.printStackTrace(System.err);
							rt.assign(null);
						}
						return true;
					case 92503906: {
						BoundedMap m = args[0].getMap();
						ObjectList l;
						if (args[1].isBooleanTrue()) {
							l = new ObjectList();
						} else {
							if (nestingDepth != 0) throw new RuntimeException("Illegal state for startValueToArray:" + nestingDepth);
							++nestingDepth;
							l = valueBuffer;
						}
						l.clear();
						BoundedMap.DrawableIterator i = m.valueIterator();
						while (i.hasNext())
							l.add(i.next());
						rt.setArray(l);
						return true;
					}
					case 94639391:
						// Formats the int as a character, so 65 gives "A"; the next case returns
						// the first code point and throws on an empty string.
						rt.setString(String.format("%c", args[0].getInt()));
						return true;
					case 106006099:
						rt.setInt(args[0].getString().codePointAt(0));
						return true;
					case 177294763: {
						if (nestingDepth < 1) throw new RuntimeException("invalid state for endKeyToArray:" + nestingDepth);
						--nestingDepth;
						valueBuffer.clear();
						return true;
					}
					case 181943838: {
						ObjectList list = args[0].getArray();
						String fn = args[1].getString();
						// For an empty list right is -1, so quickSort's loop never runs.
						quickSort(list, 0, list.size() - 1, env, fn);
						return true;
					}
					case 181943839: {
						ObjectList list = args[0].getArray();
						// Same as the previous case, but the comparison function runs in the
						// thread object passed as args[1].
						ScriptThread thread = (ScriptThread) args[1].getObject();
						String fn = args[2].getString();
						quickSort(list, 0, list.size() - 1, thread, fn);
						return true;
					}
					case 188594332:
						rt.setObject(CachedCsvTable.obtain(args[0].getString()));
						return true;
					case 283047889:
						rt.assign(((CachedCsvTable) args[0].getObject()).asRows());
						return true;
					case 311504154:
						rt.assign(((CachedCsvTable) args[0].getObject()).asMap());
						return true;
					case 375104363:
						BrowserHost.start3(args[0].getString());
						return true;
					case 583347698:
						try {
							byte[] data = HttpHelper.getData();
							String path = args[0].getString();
							// ret keeps its initial false when getData or saveBytes throws.
							ret = CodecUtil.saveBytes(data, path);
						} catch (Exception e) {
							e.printStackTrace(System.out);
						}
						rt.setBoolean(ret);
						return true;
					case 599892767:
						rt.setInt(CachedCsvTable.obtain(args[0].getString()).size2());
						return true;
					case 860937255:
						rt.setInt(HttpHelper.getTotal());
						return true;
					case 868413996:
						rt.setString(getSessionText());
						return true;
					case 1058396277:
						HttpHelper.request(args[0].getString(), args[1].getString(), args[2].isBooleanTrue());
						return true;
					case 1102532303:
						rt.setString(DesBase64Codec.signRequest(args[0].getString()));
						return true;
					case 1121220557:
						rt.assign(((CachedCsvTable) args[0].getObject()).valueOf(args[1].getInt()));
						return true;
					case 1288590582:
						rt.setInt(HttpHelper.getProgress());
						return true;
					case 1337204329:
						rt.setInt(DeviceInfo.getInstance().getSeed());
						return true;
					case 1435107528:
						openSession(args[0].getString(), args[1].getString());
						return true;
					case 1536059893: {
						String d1 = args[0].getString();
						String d2 = args[1].getString();
						if (d1 != null) {
							String url = d1;
							// Appends d2 as a query part: "a" with "x=1" gives "a?x=1", and
							// "a?b=2" gives "a?b=2&x=1"; a null d1 does nothing.
							int c3 = url.lastIndexOf("?");
							url = c3 == -1 ? (url + "?" + d2) : (url + "&" + d2);
							JsonUtil.openFile(url);
						}
						return true;
					}
					case 1702809959:
						stopTimer();
						return true;
					case 1719759897:
						System.out.println("GetPointer:" + args[0].resolveRefer());
						return true;
					case 1730610209: {
						String path = args[0].getString();
						String text = args[1].getString();
						try {
							// The text is written as UTF-8 bytes, and any exception yields false.
							ResourceLoader.writeFile(path, text.getBytes("UTF-8"));
							rt.setBoolean(true);
						} catch (Exception e) {
							e.printStackTrace(System.out);
							rt.setBoolean(false);
						}
						return true;
					}
					case 1912964922:
						rt.setBoolean(ResourceLoader.fileExists(args[0].getString()));
						return true;
					case 1984459652:
						AppLogger.logInfo(args[0].getString());
						return true;
					case 2075267072: {
						String s4 = null;
						try {
							byte[] d4 = HttpHelper.getData();
							if (d4 != null)
								s4 = new String(d4, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace(System.out);
						}
						rt.setString(s4);
						return true;
					}
				}
		}
		// False tells the caller that this bridge did not handle the name.
		return false;
	}

}
