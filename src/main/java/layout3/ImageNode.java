/*
 * Image component node that adds no behaviour, so ComponentNode's size, position and scaling rules
 * apply unchanged.
 */
package layout3;

import json.Attributes;

public class ImageNode extends ComponentNode {

    public ImageNode(Attributes attributes, Attributes node, int maxWidth, int maxHeight, float designScale) {
        super(attributes, node, maxWidth, maxHeight, designScale);

    }

}
