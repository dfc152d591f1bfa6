/*
 * Builds a QR code element. setProps creates a TaggedRelativeLayout, lays it out and styles it,
 * then has NativeBridge draw the code from att's "qrStr" into that layout. Clicks are bound and
 * children added after that.
 */
package app.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.jsbridge.NativeBridge;

import json.Attributes;
import json.JsonArray;
import ui.view.TaggedRelativeLayout;

public class QrCodeBuilder extends ViewComponent {

    public QrCodeBuilder(Context context, PageLayout pageLayout) {
        super(context, pageLayout);
    }

    /**
     * Width and height come from the element's layout.size, for example [200, 200].
     */
    public final void bindQrCode(View qrCodeLayout, @NonNull Attributes att, @NonNull Attributes attributes) {
        String qrStr = att.getString("qrStr"); // qrcode
        Attributes layout = attributes.getAttributes("layout");
        Integer width, height ;
        // Nothing is drawn unless both "layout" and its "size" exist; the array must then hold at
        // least two ints.
        if (layout != null) {
            JsonArray size = layout.getArray("size");
            if (size != null) {
                width = size.getInt(0);
                height = size.getInt(1);
                NativeBridge.setQRCode(qrStr, width, height, (ViewGroup) qrCodeLayout, Dimens.density);
            }
        }
    }

    @Override
    public void setProps(Attributes attributes, ViewGroup parentVLayout, boolean leaf, int index) {
        super.setProps(attributes, parentVLayout, leaf, index);
        view = new TaggedRelativeLayout(context);
        view.setId(position);
        Attributes att = attributes.getAttributes("att"); // extra attributes
        Attributes event = attributes.getAttributes("event"); // extra event
        Attributes style = attributes.containsKey("style") ? attributes.getAttributes("style") : null;

        // Layout runs before bindQrCode, so the container is placed before the code is drawn into
        // it.
        applyLayout(attributes, parentVLayout, view);
        applyBackground(style, view);
        applyStyle(att, view);
        bindQrCode(view, att, attributes);
        bindClickListeners(event, view);

        addChildViews(attributes, leaf, index);
    }

}
