/*
 * A text component that scales its font-size and line-height with the layout and, when no width or
 * height is given, sizes itself from its text and font size.
 */
package layout3;

import app.support.log.ResourceUtil;
import json.Attributes;
import json.JsonArray;

/**
 * 显示文本的控件
 */
public class TextWidget extends ComponentNode {
    public TextWidget(Attributes node, Attributes tnode, int width, int height, float scale) {
        super(node, tnode, width, height, scale);
    }

    @Override
    public void scaleLayout(float scale) {
        super.scaleLayout(scale);
        // font-size comes from the output node with default 25, e.g. 25 at scale 0.5 becomes 12
        // after truncation; line-height -1 means unset and is left alone.
        int fs = getIntAttrOnNode("att", "font-size", 25);
        putAttrInt("att", "font-size", (int) (fs * scale));
        fs = getIntAttr("att", "line-height", -1);
        if (fs != -1) {
            putAttrInt("att", "line-height", (int) (fs * scale));
        }
    }

    /**
     * 计算文本控件的尺寸
     */
    @Override
    public void computeSize() {
        JsonArray size = getLayoutSize();
        int width = size.getInt(0);
        int height = size.getInt(1);
        if (width == 0) {
            width = (int) (ResourceUtil.measureTextWidth(getText(), getFontSize()) * designScale);
        } else {
            width = getNodeSize().getInt(0);
        }
        if (height == 0) {
            // 默认只显示一行
            height = (int) (getFontSize() * 120 / 100 * designScale);
        } else {
            height = getNodeSize().getInt(1);
        }
        Attributes att = attributes.getObject("att");
        // Only when the source att exists without line-height is the computed height written into
        // the output att, which is created if absent.
        if (att != null && !att.containsKey("line-height")) {
            att = node.getObject("att");
            if (att == null) {
                att = new Attributes();
                node.set("att", att);
            }
            att.set("line-height", height);
        }
        setSize(width, height);
    }

    public int getFontSize() {
        return getIntAttr("att", "font-size", 25);
    }

    public String getText() {
        return getStringAttr("att", "text", "");
    }

}
