/*
 * Every member is static, so all callers share one failed-file and one URL. init has to run before
 * failures can be kept: until it does, keepFailed drops them. Writes to the failed file and the
 * read-then-delete in resendFailed hold the same class lock.
 */
package app.track;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.game.PrefStore;
import app.net.AgentHttp;
import json.Attributes;
import resources.StringIds;

/**
 * Analytics events: each is posted as JSON to the log server (string URL_log_common) on a background thread; one
 * that fails is kept, a line each, in the file set by init, and resendFailed posts those again. The activation
 * report goes once to activeUrl (set by the script) or the string URL_log_active.
 */
public abstract class DataTracker {
    /**
     * Gates only trackEvent; sendActive and resendFailed run either way.
     */
    public static boolean reportEnabled = true;
    public static String activeUrl;
    public static String activeParam;
    public static File failedFile;
    public static String logUrl;

    /**
     * Makes the folder if missing; the URL read here is cached so later events need no Context
     * lookup.
     */
    public static void init(Context context, String dir, String fileName) {
        File folder = new File(context.getFilesDir(), dir);
        folder.mkdirs();
        failedFile = new File(folder, fileName);
        logUrl = context.getString(StringIds.URL_log_common);
    }

    public static void trackEvent(Context context, boolean dev, String event, String agent, String channel, String devid, Object... props) {
        if (!reportEnabled) return;
        Attributes body = new Attributes();
        body.put("event", event);
        body.put("dev", dev);
        body.put("agent", agent);
        body.put("channel", channel);
        body.put("devid", devid);
        body.put("props", props);
        // Falls back to reading the string again when init has not run.
        String url = logUrl != null ? logUrl : context.getString(StringIds.URL_log_common);
        // async true posts on a new thread, so the caller never waits on the network.
        post(url, body.toJSONString(), true);
    }

    public static boolean hasSentActive(Context context, String agent, String channel) {
        // One flag per agent and channel pair, so a new channel reports its own activation.
        return "true".equals(PrefStore.getString(context, "app_active", "sent_" + agent + "_" + channel));
    }

    public static void sendActive(Context context, String agent, String channel, String devid) {
        Attributes body = new Attributes();
        body.put("event", "active");
        body.put("agent", agent);
        body.put("channel", channel);
        body.put("devid", devid);
        if (activeParam != null) body.put("param", activeParam);
        String url = activeUrl != null ? activeUrl : context.getString(StringIds.URL_log_active);
        // Runs off the caller's thread. The flag is saved only when the response is non-null; a
        // failed activation is not written to the failed file, so hasSentActive stays false and it
        // can be sent again later.
        new Thread(() -> {
            if (AgentHttp.getInstance().request(url, body.toJSONString()) != null) {
                PrefStore.putString(context, "app_active", "sent_" + agent + "_" + channel, "true");
            }
        }).start();
    }

    public static void resendFailed() {
        List<String> lines;
        // Reads and deletes under the class lock that keepFailed also holds, so a failure being
        // written now lands either in the lines read or in a fresh file after the delete.
        synchronized (DataTracker.class) {
            if (failedFile == null || !failedFile.exists()) return;
            try {
                lines = new ArrayList<>(Files.readAllLines(failedFile.toPath()));
            } catch (IOException e) {
                // An unreadable file is left in place for a later attempt.
                return;
            }
            // Deleted before resending, so any line that fails again is appended by keepFailed to
            // a new file rather than duplicated.
            failedFile.delete();
        }
        // Posts each line on the calling thread, one after another.
        for (String line : lines) {
            int tab = line.indexOf('\t');
            // Splits at the first tab, so the body may itself hold tabs; a line with no tab or an
            // empty URL is skipped.
            if (tab > 0) post(line.substring(0, tab), line.substring(tab + 1), false);
        }
    }

    static void post(String url, String body, boolean async) {
        Runnable send = () -> {
            // A null response counts as failure, and the pair is kept for resendFailed.
            if (AgentHttp.getInstance().request(url, body) == null) keepFailed(url, body);
        };
        if (async) new Thread(send).start();
        else send.run();
    }

    /**
     * Static synchronized, so it locks DataTracker.class; the writer appends, and one line holds
     * url, tab, body.
     */
    static synchronized void keepFailed(String url, String body) {
        if (failedFile == null) return;
        try (FileWriter out = new FileWriter(failedFile, true)) {
            out.write(url + "\t" + body + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
