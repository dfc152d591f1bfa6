package util;

import app.render.ScriptValue;
import app.script.table.ObjectList;

public abstract class MarkupParser {

    /**
     * parse markup to formatted text and a list of link targets
     * @param markup markup text or a empty text
     * @return a list holding the formatted text and the list of link targets
     */
    public static ScriptValue parseMarkup(String markup) {
        // Always two elements: the formatted string, then the link list, which is empty when there
        // are no links.
        ObjectList result = new ObjectList(2);
        ScriptValue format = new ScriptValue();
        ObjectList link = new ObjectList();
        ScriptValue lk = new ScriptValue(link);
        // Null or empty input yields just "$N".
        if (markup == null || markup.length() == 0) {
            format.setString("$N");
        } else {
            try {
                StringBuilder sb = new StringBuilder(512);
                // Split drops trailing empty lines, so "a\nb\n" gives "a$Nb" with no final $N.
                String[] lines = markup.split("\n|\r\n");
                int l = 0;
                for (String line : lines) {
                    sb.append(replaceLinks(link, line));
                    if (l++ < lines.length - 1) {
                        sb.append("$N");
                    }
                }
                format.setString(sb.toString());
            } catch (Exception e) {
                // On any failure the raw markup plus "$N" is used.
                format.setString(new StringBuilder(markup).append("$N").toString());
                e.printStackTrace(System.err);
            }
        }
        result.add(format);
        result.add(lk);
        return new ScriptValue(result);
    }

    /**
     * strips line and bold tags and turns each [url=path]title[/url] into
     * an indexed link marker, adding the path to the link list
     */
    public static String replaceLinks(ObjectList link, String line) {
        if (link == null || line == null) return "";
        if (line.length() == 0) return "";

        String formatted = line.replaceAll("<br/>", "").replaceAll("</br>", "")
                .replaceAll("<b>", "").replaceAll("</b>", "");

        // "[url=p]t[/url]" as the first link becomes "$E00$C29t$C28$E00" and adds p to link. The
        // index counts on from link.size(), so numbering continues across lines.
        for (int i = 0; i < formatted.length(); ) {
            int start = formatted.indexOf("[url=", i);
            if (start == -1) break;
            int mid = formatted.indexOf("]", start);
            if (mid == -1) break;
            int end = formatted.indexOf("[/url]", mid);
            // An unclosed tag stops the scan and leaves the rest of the line as it is.
            if (end == -1) break;

            String path = formatted.substring(start + 5, mid);
            String title = formatted.substring(mid + "]".length(), end);
            String index = String.format("$E%02d", link.size());
            String replaced = new StringBuilder(formatted.substring(0, start))
                    .append(index).append("$C29").append(title).append("$C28").append(index).toString();
            formatted = replaced + formatted.substring(end + "[/url]".length());
            // Resumes after the inserted marker, so the title is not searched again.
            i = replaced.length();

            link.add(new ScriptValue(path));
        }
        return formatted;
    }
}
