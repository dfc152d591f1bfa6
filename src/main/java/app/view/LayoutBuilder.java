/*
 * Builds a plain container element: a TaggedRelativeLayout with the element's position as its id.
 * It is laid out in its parent, given background, style and click handling, and then filled with
 * its child elements.
 */
package app.view;

import android.content.Context;
import android.view.ViewGroup;

import json.Attributes;
import ui.view.TaggedRelativeLayout;

public class LayoutBuilder extends ViewComponent {

    public LayoutBuilder(Context context, PageLayout pageLayout) {
        super(context, pageLayout);
    }

    @Override
    public void setProps(Attributes attributes, ViewGroup parentVLayout, boolean leaf, int index) {
        super.setProps(attributes, parentVLayout, leaf, index);
        view = new TaggedRelativeLayout(context);
        view.setId(position);
        Attributes att = attributes.getAttributes("att"); // extra attributes
        Attributes event = attributes.getAttributes("event"); // extra event
        Attributes style = attributes.containsKey("style") ? attributes.getAttributes("style") : null;

        applyLayout(attributes, parentVLayout, view);
        applyBackground(style, view);
        applyStyle(att, view);
        bindClickListeners(event, view);

        // Children are added last, after this container has been placed in its parent and styled.
        addChildViews(attributes, leaf, index);
    }

}
