/*
 * Checks LayoutScaler's flow layout on a 750×1334 design. A parent marked "moreinrow" places its
 * children left to right and starts a new row, one row height lower, when the next child will not
 * fit. Sizes marked "%" are resolved against the parent's box.
 */
package layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import json.Attributes;
import json.JsonArray;
import json.JsonParser;

@RunWith(RobolectricTestRunner.class)
public class LayoutScalerTest {

    /**
     * Returns child i's layout entry for key as JSON text, such as "[300,0]".
     */
    static String layoutOf(JsonArray childs, int i, String key) {
        return childs.getAttributes(i).getAttributes("layout").getJsonArray(key).toString();
    }

    @Test
    public void wrappedRowsStackByTheirHeightAndPercentSizesFollowTheBox() {
        StringBuilder kids = new StringBuilder();
        // Builds five 300×100 boxes, followed in the text by a sixth box sized 50% by 50%.
        for (int i = 0; i < 5; i++) kids.append("{\"type\":\"view\",\"layout\":{\"size\":[300,100]}},");
        Attributes page = JsonParser.parseAttributes("{\"design-size\":[750,1334],\"data\":[{\"type\":\"view\",\"layout\":"
                + "{\"size\":[750,1334],\"moreinrow\":true},\"childs\":[" + kids
                + "{\"type\":\"view\",\"layout\":{\"size\":[50,50,\"%\",\"%\"]}}]}]}");
        JsonArray childs = LayoutScaler.getInstance().applyLayout(page).getJsonArray("data").getAttributes(0).getJsonArray("childs");
        // Two 300-wide boxes fit a 750 row; the third opens the next row, 100 lower.
        assertEquals("[300,0]", layoutOf(childs, 1, "pos"));
        // Boxes 0 and 1 take x 0 and 300, ending at 600 ≤ 750. Box 2 would end at 900, so it wraps
        // to y 100. Boxes 2 and 3 share that row, and box 4 starts the third row at 200.
        assertEquals("[0,100]", layoutOf(childs, 2, "pos"));
        assertEquals("[0,200]", layoutOf(childs, 4, "pos"));
        // 50% of 750 is 375, and 50% of 1334 is 667.
        assertEquals("[375,667]", layoutOf(childs, 5, "size"));
    }
}
