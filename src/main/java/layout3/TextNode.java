/*
 * Text component node that measures its size from its text and font when layout.size gives zero.
 * It also scales font-size and line-height together with size and position.
 */
package layout3;

import app.support.log.ResourceUtil;
import json.Attributes;
import json.JsonArray;

public class TextNode extends ComponentNode {

    public TextNode(Attributes attributes, Attributes node, int maxWidth, int maxHeight, float designScale) {
        super(attributes, node, maxWidth, maxHeight, designScale);

    }

    @Override
    public void scaleLayout(float scale) {
        super.scaleLayout(scale);
        // font-size is read from the node, so repeated scaling compounds: 25 becomes 50, then 100
        // at scale 2. The int *= float truncates, so 25 at 0.5 becomes 12.
        int fontSize = this.getIntAttrOnNode("att", "font-size", 25);
        fontSize *= scale;
        putAttrInt("att", "font-size", fontSize);
        // line-height is read from the source attributes, so each call rescales the original
        // value. 30 gives 60 at scale 2 on every call.
        int lineHeight = this.getIntAttr("att", "line-height", -1);
        if (lineHeight != -1) {
            lineHeight *= scale;
            putAttrInt("att", "line-height", lineHeight);
        }
    }

    @Override
    public void computeSize() {

        // A zero width is measured from att.text and att.font-size (defaults "" and 25). Otherwise
        // it keeps the width the constructor already resolved into node.layout.size, including
        // percent and fill rules.
        JsonArray size = this.getLayoutSize();
        int width = size.getInt(0);
        int height = size.getInt(1);
        // 如果宽度为0，按文本测量
        if (width == 0) {
            String text = this.getText();
            int fontSize = this.getFontSize();
            width = ResourceUtil.measureTextWidth(text, fontSize);
        } else {
            width = getNodeSize().getInt(0);
        }
        // 如果高度为0，我们进行估算
        if (height == 0) {
            //给20%的边距
            int fontSize = this.getFontSize();
            // Font 25 gives height 30.
            height = fontSize * 120 / 100;  // 20% 边距
        } else {
            height = getNodeSize().getInt(1);
        }
        setSize(width, height);
    }

    public int getFontSize() {
        return this.getIntAttr("att", "font-size", 25);
    }

    public String getText() {
        return this.getStringAttr("att", "text", "");
    }


}
