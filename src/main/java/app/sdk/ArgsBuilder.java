/*
 * Collects named, typed settings as a map from name to a {type, value} pair and flattens them into
 * a string array that starts with the marker "InitializeConfig" and continues in [name, type,
 * value] triples. addAll reads the same flat format back in and skips the marker, so toArray
 * output can be fed straight into addAll. Writing a name again replaces its earlier entry.
 */
package app.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArgsBuilder {
    /**
     * Keyed by setting name, and each value is a two-element array {type, value}. HashMap order is
     * unspecified, so the order of triples in toArray is not stable.
     */
    public Map<String, String[]> params = new HashMap();


    public void setNeedPayOrder(boolean flag) {
        put("AppNeedPayOrder", "Boolean", flag + "");
    }

    /**
     * 是否走SDK返回的接口退出游戏
     */
    public void setWillCheckExit(boolean flag) {
        put("AppWillCheckExit", "Boolean", flag + "");
    }


    //参数按 [名称, 类型, 值] 三个一组
    public ArgsBuilder addAll(String[] args) {
        if (args == null || args.length == 0) {
            return this;
        }
        List list = new ArrayList();
        for (String arg : args) {
            // Dropping the marker lets an array made by toArray be parsed again; the marker is
            // compared before trimming.
            if (arg.equals("InitializeConfig")) {
                continue;
            }
            list.add(arg.trim());
        }
        // For example, seven items left after filtering gives 7 % 3 = 1 and throws; the message
        // reports the unfiltered length, which includes any marker.
        if (list.size() % 3 != 0) {
            throw new IllegalArgumentException("the length of array should be 3x but the act length is :: " + args.length);
        }

        for (int i = 0; i < list.size(); i += 3) {
            put((String) list.get(i), (String) list.get(i + 1), (String) list.get(i + 2));
        }

        return this;
    }


    /**
     * value是数组 [类型, 值]
     */
    public void put(String key, String type, String value) {
        // A second put with the same key overwrites the earlier type and value.
        params.put(key, new String[]{type, value});
    }

    // Agent(代理号)，Number类型
    public ArgsBuilder setAgent(String value) {
        put("Agent", "Number", value);
        return this;
    }

    // Channel(渠道号)，Number类型
    public ArgsBuilder setChannel(String value) {
        put("Channel", "Number", value);
        return this;
    }

    /**
     * 把参数转成string[] :
     * [参数名, 类型, 值]
     */
    public String[] toArray() {
        List list = new ArrayList();
        // The marker always comes first; for example setChannel("5") alone yields
        // ["InitializeConfig", "Channel", "Number", "5"].
        list.add("InitializeConfig");
        for (Map.Entry entry : params.entrySet()) {
            list.add(entry.getKey());
            list.add(((String[]) entry.getValue())[0]);
            list.add(((String[]) entry.getValue())[1]);
        }

        // List 转换为 String[]
        return (String[]) list.toArray(new String[0]);
    }


}
