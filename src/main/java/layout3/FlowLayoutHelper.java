/*
 * Flow layout engine for one BoxWidget, working in integer positions where index 0 is x or width
 * and index 1 is y or height. The owner calls accumulateFixed for every flow child first, then
 * resolveSize and placeChild per flow child, measureChild for absolute children, and
 * layoutChildren once its own size is known. Placement keeps a cursor along the main axis and a
 * line offset along the cross axis, wrapping when enabled; layoutChildren then shifts origins for
 * both alignment settings and adds the leading padding. State such as extents, counts and the
 * justify gap accumulates in fields over that single pass.
 */
package layout3;

import json.JsonArray;
import layout2.Alignment;
import layout2.Orientation;
import layout2.Position;

public class FlowLayoutHelper {
    public BoxWidget owner;
    public Orientation orientation;
    public Alignment mainAlign;
    public Alignment crossAlign;
    public boolean wrap;
    public JsonArray hostSize;
    public JsonArray padding;

    /**
     * Main-axis room for one line before wrapping; stays 0 when wrap is off, where it is not read.
     */
    public int maxLine;
    /**
     * lineCursor is the next main position, lineOffset the cross position of the current line, and
     * lineExtent the largest cross size seen in that line.
     */
    public int lineCursor;
    public int lineOffset;
    public int lineExtent;

    /**
     * Axis indices set by the constructor: mainPos equals mainSize and crossPos equals crossSize,
     * and the margin fields select padding or margin entries, 3 and 1 along x, 0 and 2 along y.
     */
    public int mainPos;
    public int crossPos;
    public int mainSize;
    public int crossSize;
    public int mainStartMargin;
    public int crossStartMargin;
    public int mainEndMargin;
    public int crossEndMargin;

    /**
     * freeSize starts as the inner node size and shrinks by each fixed child plus its margins;
     * autoCount counts per axis the children sized -2.
     */
    public int[] freeSize = new int[2];
    public int[] autoCount = new int[2];
    /**
     * Furthest content end reached on each axis by placed and measured children.
     */
    public int[] maxExtent = new int[] { 0, 0 };
    /**
     * Number of placeChild calls, that is, of flow children.
     */
    public int itemCount = 0;
    /**
     * Sentinel for no gap yet; distributeSpacing stores the first line's gap here and reuses it
     * for every later line.
     */
    public int fixedGap = Integer.MAX_VALUE;

    public FlowLayoutHelper(BoxWidget owner) {
        this.owner = owner;
        this.orientation = owner.getOrientation();
        this.mainAlign = owner.getMainAlign();
        this.crossAlign = owner.getCrossAlign();
        this.wrap = owner.isWrap();
        JsonArray pad = owner.getPaddingPath();
        JsonArray size = owner.getNodeSize();
        hostSize = size;
        padding = pad;
        freeSize[0] = size.getInt(0) - pad.getInt(1) - pad.getInt(3);
        freeSize[1] = hostSize.getInt(1) - pad.getInt(0) - pad.getInt(2);
        int limit = 0;
        // Under Vertical the main axis is x, so a wrapped line may be as long as the inner width;
        // otherwise the inner height.
        if (wrap) {
            if (orientation == Orientation.Vertical)
                limit = size.getInt(0) - pad.getInt(3) - pad.getInt(1);
            else
                limit = size.getInt(1) - pad.getInt(0) - pad.getInt(2);
        }
        maxLine = limit;
        lineCursor = 0;
        lineOffset = 0;
        lineExtent = 0;
        mainPos = orientation == Orientation.Vertical ? 0 : 1;
        crossPos = orientation == Orientation.Vertical ? 1 : 0;
        mainSize = orientation == Orientation.Vertical ? 0 : 1;
        crossSize = orientation == Orientation.Vertical ? 1 : 0;
        mainStartMargin = orientation == Orientation.Vertical ? 3 : 0;
        mainEndMargin = orientation == Orientation.Vertical ? 1 : 2;
        crossStartMargin = orientation == Orientation.Vertical ? 0 : 3;
        crossEndMargin = orientation == Orientation.Vertical ? 2 : 1;
    }

    /**
     * Only absolute children count: pos plus size widens maxExtent, e.g. pos (10, 20) with size
     * 50x30 reaches 60 on x and 50 on y.
     */
    public void measureChild(ComponentNode child) {
        if (child.getAbsoluteLayout() != null) {
            JsonArray pos = child.getPosPath();
            JsonArray size = child.getNodeSize();
            int start = pos.getInt(mainPos) + size.getInt(mainSize);
            if (maxExtent[mainSize] < start)
                maxExtent[mainSize] = start;
            start = pos.getInt(crossPos) + size.getInt(crossSize);
            if (maxExtent[crossSize] < start)
                maxExtent[crossSize] = start;
        }
    }

    /**
     * Justifies the line [fromIndex, toIndex): the slack extent minus usedMain is split into count
     * - 1 gaps, e.g. 300 with 240 used over 4 children gives 20, so children move by 0, 20, 40 and
     * 60. A single child gets gap 0, a line without slack is left as is, and pos is only a scratch
     * buffer.
     */
    public final void distributeSpacing(int extent, int usedMain, int count, int fromIndex, int toIndex, int[] pos) {
        int gap = 0;
        if (count == 1)
            gap = 0;
        else
            gap = (extent - usedMain) / (count - 1);
        if (fixedGap == Integer.MAX_VALUE) {
            fixedGap = gap;
        } else {
            gap = fixedGap;
        }
        if (extent > usedMain) {
            int offset = 0;
            for (int i = fromIndex; i < toIndex; i++) {
                ComponentNode child = (ComponentNode) owner.children.get(i);
                if (child.getAbsoluteLayout() == null && child.getAnchorParent() == Position.NONE) {
                    Point2 po = child.origin;
                    pos[0] = po.posX;
                    pos[1] = po.posY;
                    pos[mainPos] += offset;
                    offset += gap;
                    po.posX = pos[0];
                    po.posY = pos[1];
                }
            }
        }
    }

    /**
     * Shifts each flow child of the line by half the slack, e.g. 300 with 200 used moves each by
     * 50; count is not read.
     */
    public final void alignCenterLine(int extent, int usedMain, int count, int fromIndex, int toIndex, int[] pos) {
        int offset = (extent - usedMain) / 2;
        for (int i = fromIndex; i < toIndex; i++) {
            ComponentNode child = (ComponentNode) owner.children.get(i);
            if (child.getAbsoluteLayout() == null && child.getAnchorParent() == Position.NONE) {
                Point2 po = child.origin;
                pos[0] = po.posX;
                pos[1] = po.posY;
                pos[mainPos] += offset;
                po.posX = pos[0];
                po.posY = pos[1];
            }
        }
    }

    /**
     * Shifts the line by the whole slack so it ends at extent, e.g. 300 with 200 used moves each
     * child by 100.
     */
    public final void alignEndLine(int extent, int usedMain, int count, int fromIndex, int toIndex, int[] pos) {
        int offset = extent - usedMain;
        for (int i = fromIndex; i < toIndex; i++) {
            ComponentNode child = (ComponentNode) owner.children.get(i);
            if (child.getAbsoluteLayout() == null && child.getAnchorParent() == Position.NONE) {
                Point2 po = child.origin;
                pos[0] = po.posX;
                pos[1] = po.posY;
                pos[mainPos] += offset;
                po.posX = pos[0];
                po.posY = pos[1];
            }
        }
    }

    /**
     * -2 marks an axis that takes an equal share of what fixed siblings leave, e.g. freeSize 300
     * with autoCount 2 gives 150; a zero count divides by 1 and a negative share becomes 1.
     */
    public void resolveSize(ComponentNode child) {
        JsonArray size = child.getNodeSize();
        int width = size.getInt(0);
        int height = size.getInt(1);
        if (width == -2) {
            width = freeSize[0] / (autoCount[0] == 0 ? 1 : autoCount[0]);
            if (width < 0)
                width = 1;
        }
        if (height == -2) {
            height = freeSize[1] / (autoCount[1] == 0 ? 1 : autoCount[1]);
            if (height < 0)
                height = 1;
        }
        child.setSize(width, height);
    }

    /**
     * With the index pairs the constructor sets, both branches read maxExtent[1], so this is the
     * vertical extent in either orientation; getMainExtent likewise always reads maxExtent[0].
     */
    public int getCrossExtent() {
        return crossSize == 1 ? maxExtent[crossSize] : maxExtent[mainSize];
    }

    public int getMainExtent() {
        return mainSize == 0 ? maxExtent[mainSize] : maxExtent[crossSize];
    }

    /**
     * Fixed axes subtract size plus margins from freeSize; -2 axes are only counted, so their own
     * margins are not deducted.
     */
    public void accumulateFixed(ComponentNode child) {
        JsonArray size = child.getNodeSize();
        int width = size.getInt(0);
        int height = size.getInt(1);
        JsonArray margin = child.getMarginPath();
        if (width == -2) {
            autoCount[0]++;
        } else {
            freeSize[0] -= size.getInt(0) + margin.getInt(3) + margin.getInt(1);
        }
        if (height == -2) {
            autoCount[1]++;
        } else
            freeSize[1] -= size.getInt(1) + margin.getInt(0) + margin.getInt(2);
    }

    /**
     * Writes the margin-box origin of a w by h item into pos. Without wrap the cursor never moves
     * from 0, so each item opens a new line at the previous offset plus h, stacking along the
     * cross axis.
     */
    public void placeInLine(int w, int h, int[] pos) {
        if (wrap) {
            pos[mainPos] = lineCursor;
            pos[crossPos] = lineOffset;
            // Keeps the line's cross size without this item, in case the item has to move to the
            // next line.
            int prevExtent = lineExtent;
            if (h > lineExtent)
                lineExtent = h;
            lineCursor = pos[mainPos] + w;
            // 一行放不下时换到下一行
            if (lineCursor > maxLine) {
                // A moved child opens the next line, so the cursor restarts just past it; otherwise
                // the next line starts empty.
                lineCursor = pos[mainPos] > 0 ? w : 0;
                // Example: maxLine 100, cursor 80 and w 30 give 110, so the item moves to main 0
                // at offset plus prevExtent and the cursor becomes 30. An item already at main 0
                // that overflows alone stays, and the next line starts below it using lineExtent.
                lineOffset = pos[crossPos] + (pos[mainPos] > 0 ? prevExtent : lineExtent);
                lineExtent = pos[mainPos] > 0 ? h : 0;
                if (pos[mainPos] > 0) {
                    pos[mainPos] = 0;
                    pos[crossPos] = lineOffset;
                }
            }
        } else {
            pos[mainPos] = lineCursor;
            pos[crossPos] = lineOffset;
            lineOffset = pos[crossPos] + h;
        }
    }

    public void layoutChildren() {
        int[] pos = new int[2];
        int[] scratch = new int[2];
        // Inner lengths come from the host size minus padding, or from the measured extents when
        // the host size is not positive.
        int spaceCross = hostSize.getInt(crossSize);
        int crossExtent =
                spaceCross > 0 ? (spaceCross - (padding.getInt(crossStartMargin) + padding.getInt(crossEndMargin))) : maxExtent[crossSize];
        int spaceMain = hostSize.getInt(mainSize);
        int mainExtent =
                spaceMain > 0 ? (spaceMain - (padding.getInt(mainStartMargin) + padding.getInt(mainEndMargin))) : maxExtent[mainSize];

        int lineStart = 0;
        int lineUsed = 0;
        int lineCount = 0;
        // Cross-axis slack drives mainAlign: center moves each flow child by half of it, both
        // moves the k-th child by k times slack over itemCount, e.g. 60 over 3 children gives 0,
        // 20, 40. spacingPush is 0 without slack.
        int rowGap = itemCount != 0 ? (crossExtent - maxExtent[crossSize]) / itemCount : 0;
        int spacingPush = crossExtent > maxExtent[crossSize] ? rowGap : 0;
        int mainOffset = (crossExtent - maxExtent[crossSize]) / 2;
        int spacingAccum = 0;
        int i = 0;
        for (i = 0; i < owner.children.size(); i++) {
            ComponentNode child = (ComponentNode) owner.children.get(i);
            if (child.getAbsoluteLayout() == null && child.getAnchorParent() == Position.NONE) {
                Point2 po = child.origin;
                pos[0] = po.posX;
                pos[1] = po.posY;
                switch (mainAlign) {
                case center:
                    pos[crossPos] += mainOffset;
                    break;
                case both:
                    pos[crossPos] += spacingAccum;
                    spacingAccum += spacingPush;
                    break;
                default:
                    break;
                }
                // A child whose main position minus its start margin is 0 opens a line, so the
                // line [lineStart, i) is aligned first; i != lineStart skips the first child.
                // lineUsed sums sizes without margins.
                switch (crossAlign) {
                case both: {
                    JsonArray size = child.getNodeSize();
                    if (pos[mainPos] - child.getMarginPath().getInt(mainStartMargin) == 0) {
                        if (i != lineStart)
                            distributeSpacing(mainExtent, lineUsed, lineCount, lineStart, i, scratch);
                        lineStart = i;
                        lineUsed = 0;
                        lineCount = 0;
                    }
                    lineUsed += size.getInt(mainSize);
                    lineCount++;
                    break;
                }
                case center: {
                    JsonArray size = child.getNodeSize();
                    if (pos[mainPos] - child.getMarginPath().getInt(mainStartMargin) == 0) {
                        if (i != lineStart)
                            alignCenterLine(mainExtent, lineUsed, lineCount, lineStart, i, scratch);
                        lineStart = i;
                        lineUsed = 0;
                        lineCount = 0;
                    }
                    lineUsed += size.getInt(mainSize);
                    lineCount++;
                    break;
                }
                case right: {
                    JsonArray size = child.getNodeSize();
                    if (pos[mainPos] - child.getMarginPath().getInt(mainStartMargin) == 0) {
                        if (i != lineStart)
                            alignEndLine(mainExtent, lineUsed, lineCount, lineStart, i, scratch);
                        lineStart = i;
                        lineUsed = 0;
                        lineCount = 0;
                    }
                    lineUsed += size.getInt(mainSize);
                    lineCount++;
                    break;
                }
                default:
                    break;
                }
                // Padding entries 3 and 0 are added only after the line-start check, which expects
                // positions from the content edge; the line helpers shift relatively, so origins
                // already holding padding stay correct.
                pos[0] += padding.getInt(3);
                pos[1] += padding.getInt(0);
                Point2 po2 = child.origin;
                po2.posX = pos[0];
                po2.posY = pos[1];
            }
        }
        // The last line has no following line start, so it is aligned here.
        if (crossAlign == Alignment.both)
            if (lineCount > 0)
                distributeSpacing(mainExtent, lineUsed, lineCount, lineStart, owner.children.size(), scratch);
        if (crossAlign == Alignment.center)
            if (lineCount > 0)
                alignCenterLine(mainExtent, lineUsed, lineCount, lineStart, owner.children.size(), scratch);
        if (crossAlign == Alignment.right)
            if (lineCount > 0)
                alignEndLine(mainExtent, lineUsed, lineCount, lineStart, owner.children.size(), scratch);
    }

    /**
     * The margin box goes through placeInLine, then the start margins give the content origin,
     * whose end widens maxExtent.
     */
    public void placeChild(ComponentNode child) {
        itemCount++;
        JsonArray size = child.getNodeSize();
        int width = size.getInt(mainSize);
        int w2 = size.getInt(crossSize);
        JsonArray mar = child.getMarginPath();
        int w = width + (mar.getInt(mainStartMargin) + mar.getInt(mainEndMargin));
        int h = w2 + (mar.getInt(crossStartMargin) + mar.getInt(crossEndMargin));
        int[] pos = new int[2];
        placeInLine(w, h, pos);
        pos[mainPos] += mar.getInt(mainStartMargin);
        pos[crossPos] += mar.getInt(crossStartMargin);
        int start = pos[mainPos] + size.getInt(mainSize);
        if (maxExtent[mainSize] < start)
            maxExtent[mainSize] = start;
        start = pos[crossPos] + size.getInt(crossSize);
        if (maxExtent[crossSize] < start)
            maxExtent[crossSize] = start;
        // With mainAlign right and a known cross length the cross position is mirrored, e.g.
        // length 400, position 10 and h 50 give 340.
        if (mainAlign == Alignment.right) {
            if (hostSize.getInt(crossSize) > 0)
                pos[crossPos] = hostSize.getInt(crossSize) - pos[crossPos] - h;
        }
        Point2 po = child.origin;
        po.posX = pos[0];
        po.posY = pos[1];
    }
}
