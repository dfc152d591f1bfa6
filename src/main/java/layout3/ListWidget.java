/*
 * A list component whose children all take the list's own size, and whose att.page entries each
 * become a BoxWidget of that size. prepare builds, prepares and sizes each child from the childs
 * array, then rewrites att.page in the source attributes.
 */
package layout3;

import java.util.ArrayList;
import java.util.List;

import json.Attributes;
import json.JsonArray;

public class ListWidget extends ComponentNode {
    public List<ComponentNode> children = new ArrayList<ComponentNode>();

    public ListWidget(Attributes node, Attributes tnode, int width, int height, float scale) {
        super(node, tnode, width, height, scale);
    }

    @Override
    public void scaleLayout(float scale) {
        super.scaleLayout(scale);
        for (ComponentNode child : children) {
            child.scaleLayout(scale);
        }

    }

    @Override
    public void prepare() {
        // The source list is read before the output childs entry is replaced by an empty array.
        JsonArray childs = attributes.getArray("childs");
        node.set("childs", new JsonArray());
        JsonArray size = getNodeSize();
        if (childs != null) {
            for (int i = 0; i < childs.size(); i++) {
                Attributes childNode = childs.getAttributes(i);
                ComponentNode child = createComponent(childNode, addChildPath(childsPath), this);
                children.add(child);
                child.getNodeSize();
                child.prepare();
                // Each child is forced to the list's node size after its own prepare, overriding
                // its own size.
                child.setSize(size.getInt(0), size.getInt(1));
                child.copyProps();
            }
        }
        Attributes att = attributes.getObject("att");
        if (att != null && att.getArray("page") != null) {
            JsonArray pages = att.getArray("page");
            JsonArray views = new JsonArray();
            for (int i = 0; i < pages.size(); i++) {
                Attributes page = pages.getAttributes(i);
                Attributes view = new Attributes();
                BoxWidget widget = new BoxWidget(page, view, size.getInt(0), size.getInt(1), designScale);
                widget.init();
                views.add(view);
            }
            // The source page array is replaced by the Attributes objects handed to each widget as
            // its second argument.
            att.set("page", views);
        }

    }
}
