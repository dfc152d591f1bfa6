/*
 * Plain holder for one callback's key, target attributes, MessageSink and data string, all set by
 * the constructor and public for direct access.
 */
package app.session;

import json.Attributes;

import jsvalue.MessageSink;

public class CallbackEntry {

    public MessageSink mode;
    public String data;
    public String key;
    public Attributes target;

    public CallbackEntry(String key, Attributes target, MessageSink mode, String data) {
        this.key = key;
        this.target = target;
        this.mode = mode;
        this.data = data;

    }


}
