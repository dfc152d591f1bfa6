/*
 * Turns one component description (attributes, read only) into an output node (node). It sizes the
 * node from layout.size relative to the parent's width and height, then positions it from the
 * anchors plus manual and absolute offsets. The constructor already writes node.layout.size. init
 * then runs prepare, computeSize and copyProps, and copyProps ends in applyLayout, which writes
 * node.layout.pos. Arrays under node.layout are created on demand by ensurePath and changed in
 * place, which is what scaleLayout relies on. createComponent picks the subclass for a child from
 * its "type" string.
 */
package layout3;

import app.support.log.ResourceUtil;
import json.Attributes;
import json.JsonArray;
import json.JsonParser;
import layout2.Fit;
import layout2.FilterMode;
import layout2.Position;

public abstract class ComponentNode {
    public static JsonArray childsPath = JsonParser.parseArray("[\"childs\"]");
    public float designScale;
    public int maxWidth;
    /**
     * The source description. Getters such as getLayoutSize, getIntAttr and getEnumAttr read from
     * here, never from node.
     */
    public Attributes attributes = null; //origin
    /**
     * The output description. setPos, setSize, putAttrInt and copyProps write here.
     */
    public Attributes node = null;//new
    /**
     * Starts at (0,0). applyLayout adds it to offset to get the final position.
     */
    public Point2 origin = new Point2();
    public Point2 offset = new Point2();

    public int maxHeight;
    /**
     * Shared static defaults that lookupPath returns when a key is missing, so any caller that
     * edits a looked-up array would change the default for every node.
     */
    public static JsonArray defaultPairPath = (JsonArray) JsonParser.parse("[0,0]");
    public static JsonArray defaultQuadPath = (JsonArray) JsonParser.parse("[0,0,0,0]");

    /**
     * Applies the same size rules as computeSize inline, so a subclass override of computeSize
     * does not run during construction. maxWidth and maxHeight are the parent's size; zero or less
     * means there is no limit to resolve against.
     */
    public ComponentNode(Attributes attributes, Attributes node, int maxWidth,
                         int maxHeight, float designScale) {
        this.designScale = designScale;
        this.maxHeight = maxHeight;
        this.maxWidth = maxWidth;
        this.node = node;
        this.attributes = attributes;
        // A missing layout.size yields the shared [0,0], so width and height then start at 0.
        JsonArray size = getLayoutSize();
        int width = size.getInt(0);
        int height = size.getInt(1);

        if (maxWidth > 0) {
            String sizeUnit = getSizeUnit(0);
            if ("%".equals(sizeUnit)) {
                // 宽度表达式是一个百分比数字
                width = maxWidth * width / 100;
                int limit = getRatioLimit(0);
                if (limit > 0) {
                    if (width > limit) {
                        width = limit;
                    }
                }
            } else {
                // A width of -1 means fill the parent, so it becomes maxWidth.
                if (width == -1) {
                    width = maxWidth;
                }
            }
        }

        if (maxHeight > 0) {
            String sizeUnit = getSizeUnit(1);
            if ("%".equals(sizeUnit)) {
                // 高度表达式是一个百分比数字
                height = maxHeight * height / 100;
                int limit = getRatioLimit(1);
                if (limit > 0) {
                    if (height > limit) {
                        height = limit;
                    }
                }
            } else {
                if (height == -1) {
                    height = maxHeight;
                }
            }
        }
        setSize(width, height);
    }

    /**
     * Fits a box to an expected aspect ratio inside finalWidth by finalHeight and returns
     * whole-number sides. The comparison of both ratios against 1 chooses which side is kept.
     */
    public static Point2 computeFlexSize(float finalWidth,
                                         float finalHeight, float expectAspectRatio) {
        boolean expectAspectRatioOne = expectAspectRatio <= 1;
        float finalAspectRatio = finalWidth / finalHeight;
        boolean finalAspectRatioOne = finalAspectRatio <= 1;

        Point2 result = new Point2();

        result.posX = (int) finalWidth;
        result.posY = (int) finalHeight;
        // Both ratios are 1 or below: width stays and height follows. 300x400 with 0.5 gives
        // 300x600.
        if (expectAspectRatioOne && finalAspectRatioOne) {
            result.posY = (int) (finalWidth / expectAspectRatio);
        } else if (!expectAspectRatioOne && finalAspectRatio > 1) {
            result.posX = (int) (finalHeight * expectAspectRatio);
        } else if (expectAspectRatioOne && finalAspectRatio >= 1) {
            result.posX = (result.posY) * 3 / 4;
        } else if (!expectAspectRatioOne && finalAspectRatio < 1) {
            result.posY = (result.posX) * 3 / 4;
        }
        return result;
    }

    /**
     * Needs node.layout.size computed first, because the anchor shift is taken from the node's own
     * size. Only the manual layout.offset is multiplied by scale; the absolute offset is added
     * unscaled.
     */
    public void applyLayout(float scale) {
        JsonArray nodeSize = getNodeSize();
        // 首先根据锚点 计算偏移量
        Position anchor = getAnchor();
        // Replaces offset with a new value, so calling this again does not add to the previous
        // result.
        this.offset = anchorOffset(anchor, nodeSize.getInt(0),
                nodeSize.getInt(1));

        //anchor parent
        Position anchorParent = getAnchorParent();
        if (anchorParent != Position.NONE) {
            //同时根据parent的锚点 计算一个偏移量
            Point2 point2 = anchorOffset(anchorParent, this.maxWidth, maxHeight);
            offset.posX -= point2.posX;
            offset.posY -= point2.posY;
        }

        // 计算layout中手动指定的偏移
        JsonArray offsetPath = getLayoutPath("layout", "offset", 2);
        offset.posX += offsetPath.getInt(0) * scale;
        offset.posY += offsetPath.getInt(1) * scale;
        //absolute
        JsonArray absoluteLayout = getAbsoluteLayout();
        if (absoluteLayout != null) {
            offset.posX += absoluteLayout.getInt(0);
            offset.posY += absoluteLayout.getInt(1);
        }
        // The node's att is created first so that mergeMissingKeys always has a target to merge
        // into.
        Attributes att = node.getAttributes("att");
        if (att == null) {
            att = new Attributes();
            node.put("att", att);
        }
        //att原样输出
        Attributes oldatt = (Attributes) attributes.get("att");
        ResourceUtil.mergeMissingKeys(oldatt, att);
        // 计算出相对于父节点的绝对位置
        setPos(origin.posX + offset.posX, origin.posY + offset.posY);
    }

    /**
     * Multiplies the node's own size and position in place, truncating to int, so size 101 at
     * scale 0.5 becomes 50. Offsets and attributes are left alone.
     */
    public void scaleLayout(float scale) {
        JsonArray nodeSize = getNodeSize();
        nodeSize.set(0, (int) (nodeSize.getInt(0) * scale));
        nodeSize.set(1, (int) (nodeSize.getInt(1) * scale));

        JsonArray posPath = getPosPath();
        posPath.set(0, (int) (posPath.getInt(0) * scale));
        posPath.set(1, (int) (posPath.getInt(1) * scale));
    }

    /**
     * Creates the section on node when it is missing before storing the value.
     */
    public void putAttrInt(String att, String key, int val) {
        Attributes attributes = node.getAttributes(att);
        if (attributes == null) {
            attributes = new Attributes();
            node.put(att, attributes);
        }
        attributes.put(key, val);
    }

    public void setPos(int x, int y) {
        // ensurePath creates [0,0] when absent. An existing longer array keeps its entries past
        // index 1.
        JsonArray posPath = ensurePath(this.node, "layout", "pos", 2);
        posPath.set(0, x);
        posPath.set(1, y);
    }

    public void setSize(int w, int h) {
        JsonArray posPath = ensurePath(this.node, "layout", "size", 2);
        posPath.set(0, w);
        posPath.set(1, h);
    }

    /**
     * The order matters: computeSize must fill node.layout.size before copyProps calls
     * applyLayout, which reads that size for the anchor shift.
     */
    public void init() {
        prepare();
        computeSize();
        copyProps();
    }

    public void prepare() {
    }

    /**
     * Copies these six top-level keys whatever get returns for them, present or not.
     */
    public void copyProps() {
        node.put("type", attributes.get("type"));
        node.put("id", attributes.get("id"));
        node.put("style", attributes.get("style"));
        node.put("feature", attributes.get("feature"));
        node.put("state", attributes.get("state"));
        node.put("event", attributes.get("event"));

        // Requires a layout section in attributes. Without one, origin is null and the containsKey
        // call below throws.
        Attributes origin = attributes.getAttributes("layout");
        Attributes target = node.getAttributes("layout");
        if (target == null) {
            target = new Attributes();
            node.put("layout", target);
        }
        if (origin.containsKey("type")) {
            target.put("type", origin.get("type"));
        }
        if (origin.containsKey("padding")) {
            target.put("padding", origin.get("padding"));
        }
        if (origin.containsKey("margin")) {
            target.put("margin", origin.get("margin"));
        }
        if (attributes.containsKey("design-size")) {
            node.put("design-size", attributes.get("design-size"));
        }
        // Scale 1 positions the node with its manual offset unscaled.
        applyLayout(1);
    }

    /**
     * Recomputes the size from the source layout.size and overwrites node.layout.size. TextNode
     * replaces this step.
     */
    public void computeSize() {
        JsonArray layoutSize = getLayoutSize();
        int width = layoutSize.getInt(0);
        int height = layoutSize.getInt(1);

        if (maxWidth > 0) {
            String sizeUnit = getSizeUnit(0);
            if ("%".equals(sizeUnit)) {
                // 宽度表达式是一个百分比数字
                width = maxWidth * width / 100;
                int limit = getRatioLimit(0);
                if (limit > 0) {
                    if (width > limit) {
                        width = limit;
                    }
                }
            } else {
                if (width == -1) {
                    width = maxWidth;
                }
            }
        }

        if (maxHeight > 0) {
            String sizeUnit = getSizeUnit(1);
            if ("%".equals(sizeUnit)) {
                // 高度表达式是一个百分比数字
                height = maxHeight * height / 100;
                int limit = getRatioLimit(1);
                if (limit > 0) {
                    if (height > limit) {
                        height = limit;
                    }
                }
            } else {
                if (height == -1) {
                    height = maxHeight;
                }
            }
        }
        setSize(width, height);
    }

    /**
     * Returns the shift that puts the given point of a width by height box on the origin. Halves
     * truncate, so width 101 at CenterTop gives -50. NONE and any other value give (0,0).
     */
    public final Point2 anchorOffset(Position anchor, int width, int height) {
        switch (anchor) {
            case LeftTop:
                return new Point2(0, 0);
            case CenterTop:
                return new Point2(-width / 2, 0);
            case RightTop:
                return new Point2(-width, 0);
            case RightMiddle:
                return new Point2(-width, -height / 2);
            case RightBottom:
                return new Point2(-width, -height);
            case CenterBottom:
                return new Point2(-width / 2, -height);
            case LeftBottom:
                return new Point2(0, -height);
            case LeftMiddle:
                return new Point2(0, -height / 2);
            case CenterMiddle:
                return new Point2(-width / 2, -height / 2);
            default:
                return new Point2(0, 0);
        }
    }

    /**
     * The child's maximum size is this parent's node size. That size always exists because
     * getNodeSize creates it, and the child inherits this node's designScale.
     */
    public ComponentNode createComponent(Attributes attributes, Attributes node, ComponentNode parent) {
        JsonArray parentSize = parent.getNodeSize();
        int width = 0, height = 0;
        if (parentSize != null) {
            width = parentSize.getInt(0);
            height = parentSize.getInt(1);
        }

        String type = attributes.getString("type");
        // A null type would make the string switch throw. Any unlisted type falls through to the
        // warning below and still gets a BoxWidget, so a node is always returned.
        switch (type) {
            case "checkbox":
            case "scrollview":
            case "view":
            case "recycleview":
            case "RecyclerView":
                return new BoxWidget(attributes, node, width, height, designScale);

            case "Swiper":
                return new ListWidget(attributes, node, width, height, designScale);
            case "Text":
                return new TextWidget(attributes, node, width, height, designScale);
            case "input":
                return new TextNode(attributes, node, width, height, designScale);
            case "Image":
                return new ImageNode(attributes, node, width, height, designScale);
            case "NinedImage":
            case "checkbox-group":
            case "picker-view":
            case "RichText":
            case "calendar":
            case "avplayer":
                return new BoxWidget(attributes, node, width, height, designScale);
            default:
                break;
        }
        System.err.println("未支持的组件:" + attributes.getString("type") + ", " + attributes.getString("id"));
        return new BoxWidget(attributes, node, width, height, designScale);
    }

    public JsonArray getAbsoluteLayout() {
        return getLayoutPath("layout", "absolute", 0);
    }

    public Position getAnchor() {
        return (Position) getEnumAttr("layout", "anchor", Position.LeftTop);
    }

    public Position getAnchorParent() {
        return (Position) getEnumAttr("layout", "anchorParent", Position.NONE);
    }

    public JsonArray getDesignSize() {
        return getLayoutPath("layout", "design-size", 0);
    }

    /**
     * defLength 0 gives null and 2 gives the shared pair. Any other value, such as 3, gives the
     * shared quad. Nothing is created in att.
     */
    public JsonArray lookupPath(Attributes att, String section, String key,
                                int defLength) {
        JsonArray defValue = null;
        if (defLength == 0) {
            defValue = null;
        } else if (defLength == 2) {
            defValue = defaultPairPath;
        } else {
            defValue = defaultQuadPath;
        }
        Attributes attr = att.getAttributes(section);
        if (attr == null) {
            return defValue;
        }
        JsonArray result = attr.getJsonArray(key);
        if (result == null) {
            return defValue;
        }
        return result;
    }

    public JsonArray getLayoutPath(String section, String key, int defLength) {
        return lookupPath(this.attributes, section, key, defLength);
    }

    public boolean readBoolean(Attributes att, String section, String key,
                               boolean defValue) {
        Attributes m = att.getAttributes(section);
        if (m == null) {
            return defValue;
        }
        Boolean result = m.getBoolean(key);
        if (result == null) {
            return defValue;
        }
        return result;
    }

    public boolean getBooleanAttr(String section, String key, boolean defValue) {
        return readBoolean(this.attributes, section, key, defValue);
    }

    /**
     * Matches the string against constant names of defValue's enum class exactly. An empty,
     * missing or unknown name returns defValue because the exception is swallowed.
     */
    public Enum getEnumAttr(String section, String key, Enum defValue) {
        Attributes m = this.attributes.getAttributes(section);
        if (m == null) {
            return defValue;
        }
        String result = m.getString(key);
        if (result == null || result.length() == 0) {
            return defValue;
        }
        try {
            Class<Enum> enumClass = defValue.getDeclaringClass();
            Object valueOf = Enum.valueOf(enumClass, result);
            return (Enum) valueOf;
        } catch (Exception e) {
        }
        return defValue;
    }

    public int getIntAttr(String section, String key, int defValue) {
        Attributes m = this.attributes.getAttributes(section);
        if (m == null) {
            return defValue;
        }
        Integer result = m.getInteger(key);
        if (result == null) {
            return defValue;
        }
        return result;
    }

    public String getStringAttr(String section, String key, String defValue) {
        Attributes m = this.attributes.getAttributes(section);
        if (m == null) {
            return defValue;
        }
        String result = m.getString(key);
        if (result == null || result.length() == 0) {
            return defValue;
        }
        return result;
    }

    public JsonArray getMarginPath() {
        return getLayoutPath("layout", "margin", 4);
    }

    /**
     * The size array is read as [w, h, unitW, unitH, limitW, limitH]. A missing limit gives 0,
     * which callers treat as no limit.
     */
    public int getRatioLimit(int i) {
        JsonArray layoutSize = getLayoutSize();
        if (layoutSize.size() > 4 + i) {
            return layoutSize.getIntValue(4 + i);
        }
        return 0;
    }

    /**
     * Unlike lookupPath, this stores what it returns: a fresh array, not shared, when the key is
     * missing. With defLength 0 it stores null and returns null. Any length other than 0 or 2 gets
     * four zeros.
     */
    public JsonArray ensurePath(Attributes origin, String elem, String key,
                                int defLength) {
        Attributes element = origin.getAttributes(elem);
        if (element == null) {
            element = new Attributes();
            origin.put(elem, element);
        }

        JsonArray result = element.getJsonArray(key);
        if (result == null) {
            switch (defLength) {
                case 0:
                    result = null;
                    break;
                case 2:
                    JsonArray jsonArray = (JsonArray) JsonParser.parse("[0,0]");
                    result = jsonArray;
                    break;
                default:
                    JsonArray jsonArray1 = (JsonArray) JsonParser.parse("[0,0,0,0]");
                    result = jsonArray1;
                    break;
            }
            element.put(key, result);
        }
        return result;
    }

    /**
     * Reads from the output node rather than the source attributes, which is how TextNode picks up
     * a font-size already written there.
     */
    public int getIntAttrOnNode(String section, String key, int defValue) {
        Attributes m = this.node.getAttributes(section);
        if (m == null) {
            return defValue;
        }
        Integer result = m.getInteger(key);
        if (result == null) {
            return defValue;
        }
        return result;
    }

    /**
     * Both this and getNodeSize read the output node and create the array if needed. getLayoutSize
     * reads the source without creating anything.
     */
    public JsonArray getPosPath() {
        return ensurePath(this.node, "layout", "pos", 2);
    }

    public JsonArray getNodeSize() {
        return ensurePath(this.node, "layout", "size", 2);
    }

    public JsonArray getPaddingPath() {
        return getLayoutPath("layout", "padding", 4);
    }

    public Fit getScaleChilds() {
        return (Fit) getEnumAttr("layout", "scaleChilds", Fit.NONE);
    }

    public FilterMode getScaleType() {
        return (FilterMode) getEnumAttr("layout", "scaleType", FilterMode.Include);
    }

    public JsonArray getLayoutSize() {
        return getLayoutPath("layout", "size", 2);
    }

    /**
     * [50,100,"%"] gives "%" for width and "vpx" for height, since the height unit at index 3 is
     * absent.
     */
    public String getSizeUnit(int index) {
        JsonArray layoutSize = getLayoutSize();
        if (layoutSize.size() > 2 + index) {
            return layoutSize.getString(2 + index);
        }
        return "vpx";
    }

    /**
     * Finds or creates the array at path under node, appends a new empty child and returns it for
     * the caller to fill. A non-array value at the path would fail the cast.
     */
    public Attributes addChildPath(JsonArray path) {
        Object byPath = ResourceUtil.getByPath((Attributes) node, path);
        JsonArray parray = (JsonArray) byPath;
        if (parray == null) {
            parray = new JsonArray();
            ResourceUtil.setByPath(node, path, parray);
        }
        Attributes child = new Attributes();
        parray.add(child);
        return child;
    }


}
