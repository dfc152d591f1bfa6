/*
 * Builds a container's child components from a JSON array and arranges them with a
 * FlowLayoutHelper. prepare drives the whole pass: it creates every child, totals the fixed sizes,
 * prepares and sizes each child, places flow children and measures absolute ones, sizes the box
 * from the collected extents, then aligns and commits the children. Children with an absolute
 * layout or an anchor other than NONE stay out of the flow. With a design size and Contain
 * scaling, Include children shrink by one common ratio when the box ends up smaller.
 */
package layout3;

import java.util.ArrayList;
import java.util.List;

import app.support.log.ResourceUtil;
import json.Attributes;
import json.JsonArray;
import layout2.Alignment;
import layout2.FilterMode;
import layout2.Fit;
import layout2.Orientation;
import layout2.Position;

public class BoxWidget extends ComponentNode {

    public FlowLayoutHelper layoutHelper;
    /**
     * childnode：子节点所在的路径，未设置时为 childsPath
     */
    public JsonArray childNode = null;
    public List<ComponentNode> children = new ArrayList<ComponentNode>();

    public BoxWidget(Attributes node, Attributes tnode, int width, int height, float scale) {
        super(node, tnode, width, height, scale);
        // Read after super has set attributes; prepare uses this path both to find the child array
        // and to reset it.
        this.childNode = getChildNodes();
    }

    @Override
    public void scaleLayout(float scale) {
        super.scaleLayout(scale);

        // 改变子节点尺寸，以便做缩放计算
        for (ComponentNode child : children) {
            child.scaleLayout(scale);
        }
    }

    @Override
    public void prepare() {
        // The child list is read from the source attributes first, because the next line puts an
        // empty array at the same path in the output node.
        JsonArray childs = (JsonArray) ResourceUtil.getByPath(attributes, childNode);
        ResourceUtil.setByPath(node, childNode, new JsonArray());
        // Compares references: childNode differs from childsPath when getChildNodes found an
        // att.childnode array, and then the default childs entry is emptied too.
        if (childNode != childsPath) {
            node.set("childs", new JsonArray());
        }
        // The helper reads this box's node size and padding when it is built, so it must exist
        // before any child is placed.
        layoutHelper = new FlowLayoutHelper(this);
        if (childs == null)
            return;
        // This pass must finish before any child is sized, because resolveSize splits free space
        // by the total count of auto-sized siblings, e.g. 300 free with two -2 widths gives 150
        // each.
        for (int i = 0; i < childs.size(); i++) {
            Attributes childNode = childs.getAttributes(i);
            ComponentNode child = createComponent(childNode, addChildPath(this.childNode), this);
            children.add(child);
            if (child.getAbsoluteLayout() == null && child.getAnchorParent() == Position.NONE) {
                layoutHelper.accumulateFixed(child);
            }
        }
        // A child is prepared before its own computeSize, since a nested box needs its helper and
        // extents ready. Absolute children copy their props at once and only widen the measured
        // extent.
        for (ComponentNode child : children) {
            child.prepare();
            // 给子节点赋大小
            child.computeSize();
            if (child.getAbsoluteLayout() == null && child.getAnchorParent() == Position.NONE) {
                layoutHelper.resolveSize(child);
                layoutHelper.placeChild(child);
            }
            if (child.getAbsoluteLayout() != null) {
                child.copyProps();
                layoutHelper.measureChild(child);
            }
        }
        computeSize();
        layoutHelper.layoutChildren();
        // Flow children copy their props only after layoutChildren has shifted their origins into
        // final place.
        for (ComponentNode child : children) {
            if (child.getAbsoluteLayout() == null) {
                child.copyProps();
            }
        }
        // 设置了设计尺寸且缩放方式为Contain时，若本容器需要缩小，则按比例缩放scaleType为Include的子节点
        JsonArray source = getDesignSize();
        Fit filter = getScaleChilds();
        if (source != null && filter == Fit.Contain) {
            JsonArray osize = getNodeSize();
            float mul = osize.getFloat(0);
            float muh = osize.getFloat(1);
            float dw = source.getFloat(0);
            float dh = source.getFloat(1);
            // Example: node 200x300 against design 400x400 gives rw 0.5 and rh 0.75, so every
            // Include child is scaled by 0.5; if neither ratio is below 1 nothing changes.
            float rw = mul / dw;
            float rh = muh / dh;
            // 需要缩小
            if (rw < 1 || rh < 1) {
                // 选择最小的缩放比率
                float ratio = Math.min(rw, rh);
                for (int i = 0; i < children.size(); i++) {
                    ComponentNode child = children.get(i);
                    if (child.getScaleType() != FilterMode.Include)
                        continue;
                    child.scaleLayout(ratio);
                    child.applyLayout(ratio);
                }
            }
        }
    }

    @Override
    public void computeSize() {
        JsonArray padding = getPaddingPath();
        int width = getLayoutSize().getInt(0);
        int height = getLayoutSize().getInt(1);
        // A zero layout size means fit the content: the helper's vertical extent plus padding
        // entries 0 and 2 gives the height, its horizontal extent plus entries 3 and 1 the width.
        // Valid only once prepare has created layoutHelper and placed the children.
        if (height == 0)
            height = (layoutHelper.getCrossExtent() + padding.getInt(0) + padding.getInt(2));
        else
            height = getNodeSize().getInt(1);
        if (width == 0) {
            width = layoutHelper.getMainExtent() + padding.getInt(3) + padding.getInt(1);
        } else {
            width = getNodeSize().getInt(0);
        }
        setSize(width, height);
    }

    /**
     * layout.aixalign：同一行内子元素的对齐方式（left、center、right、both），默认 left
     */
    public Alignment getCrossAlign() {
        return (Alignment) getEnumAttr("layout", "aixalign", Alignment.left);
    }

    /**
     * layout.alignment：子元素在行排列方向上的对齐方式（left、center、right、both），默认 left
     */
    public Alignment getMainAlign() {
        return (Alignment) getEnumAttr("layout", "alignment", Alignment.left);
    }

    /**
     * Falls back to the shared childsPath object when att or att.childnode is absent; the
     * reference check in prepare depends on getting that same object back.
     */
    public JsonArray getChildNodes() {
        Attributes att = attributes.getObject("att");
        if (att == null)
            return childsPath;
        JsonArray nodes = att.getArray("childnode");
        if (nodes == null)
            return childsPath;
        return nodes;
    }

    /**
     * 默认不换行；true 时一行放不下将换行显示
     */
    public boolean isWrap() {
        return getBooleanAttr("layout", "moreinrow", false);
    }

    public Orientation getOrientation() {
        return (Orientation) getEnumAttr("layout", "orientation", Orientation.Vertical);
    }

}
