/*
 * Lays out a marked-up string into positioned lines of text and image records, draws them, and
 * builds optional clickable spans. The constructor scans the text once: it turns each visible
 * character into a packed attribute code and cuts the codes into runs at attribute changes and at
 * $N breaks. It then places each run with layoutLine, which wraps onto later lines, shifts aligned
 * groups with justify, and builds Span buttons with allocateGroups. The lines and texts lists are
 * then read by draw, drawText, drawIcons and Span.draw, which reports presses and hints through a
 * static five-slot pool shared by every instance.
 */
package app.render2;

import app.GlContext;
import app.engine.RenderState;
import app.engine.Shader2;
import app.engine.Sprite;
import app.engine.TextureImage;
import app.render.CodecUtil;
import app.render.ScriptValue;
import app.script.table.IntList;
import app.script.table.ObjectList;

public final class TextArea {
    /**
     * Argument array that Span.draw passes to RenderState.loadEffect; its five slots are created
     * once in the static block and overwritten by every span of every instance.
     */
    public static ScriptValue pool = new ScriptValue(new ObjectList());
    /**
     * One IntList per laid-out line, holding 4-int records. For text, a record is x,
     * alignBits<<16|slot, the index into texts, and width|group<<16 (or 0). For an image, it is x,
     * y, the negated region code and the image width.
     */
    public ObjectList lines;
    public ObjectList texts;
    /**
     * Indexed by group minus one; allocateGroups builds it only when some character had a $E
     * group, otherwise it stays null.
     */
    public ObjectList[] lineGroups;
    public String fontName;
    public ScriptValue config;
    public String label;
    public String hint;
    /**
     * Vertical step between lines; the constructor replaces it with width when the bounds end in
     * 0.
     */
    public int lineSpacing;
    public int align;
    /**
     * Acts as glyph height: text is scaled by maxWidth over the sprite's pixel scale, and images
     * are centred vertically within it.
     */
    public int maxWidth;
    public int colorIndex;
    /**
     * Sprite id used for text; the constructor changes it only on a $F code, because its parameter
     * of the same name is the starting color instead.
     */
    public int fontId;
    /**
     * Last layout bound; when it is given as 0 it becomes the x where layout ended.
     */
    public int extent;
    public static float[] charOffsets;
    public static float[] charWidths;

    static {
        for (int i = 0; i < 5; ++i) {
            pool.getArray().add(new ScriptValue());
        }

        // Both start at 512 entries, and layoutLine doubles them together.
        charOffsets = new float[512];
        charWidths = new float[512];
    }

    public TextArea(String text, ScriptValue value, int spacing, int align, int width, int fontId) {
        this(text, (String)null, value, spacing, align, width, fontId, 0, 0);
    }

    /**
     * script gives the horizontal bounds: type 5 is an array of ints, type 2 a single right bound
     * with left 0, and anything else yields {0, 0}.
     */
    public TextArea(String text, String fontName, ScriptValue script, int spacing, int align, int width, int fontId, int colorIndex, int offset) {
        this.lines = new ObjectList();
        this.texts = new ObjectList();
        int type = script.getType();
        this.fontName = fontName;
        int[] bounds;
        if (type == 5) {
            ObjectList values = script.getArray();
            bounds = new int[values.size()];

            for (int i = 0; i < values.size(); ++i) {
                bounds[i] = ((ScriptValue)values.get(i)).getInt();
            }
        } else {
            bounds = new int[]{0, type == 2 ? script.getInt() : 0};
        }

        this.lineSpacing = spacing;
        this.align = align;
        this.maxWidth = width;
        this.colorIndex = colorIndex;
        this.extent = bounds[bounds.length - 1];
        // An extent of 0 means unbounded: the right edge becomes 32767, which justify treats as no
        // alignment, and the final cursor x later becomes the extent.
        if (this.extent == 0) {
            bounds[bounds.length - 1] = 32767;
            this.lineSpacing = width;
        }

        int regionCount;
        if (fontName != null) {
            regionCount = TextureImage.obtain(fontName).getRegionCount();
        } else {
            regionCount = 0;
        }

        // Example: offset 5 gives sizeBase 4 and a starting size of 1. Each code stores
        // sizeBase+size from bit 16, and getAlignBits reads back bits 16 and 17 of it.
        int sizeBase = offset / 2 * 2;
        // codes and chars grow in step: one packed code and one character (or image region+1) per
        // emitted position.
        IntList codes = new IntList(text.length());
        IntList chars = new IntList(codes.size());
        // Start positions of runs in codes; -1 marks a line break
        IntList runs = new IntList();
        runs.add(0);
        ObjectList lineBounds = new ObjectList();
        // The run* variables hold the attributes of the current run. color starts from the fontId
        // parameter, which afterwards keeps the color to restore.
        int runColor = fontId;
        int runSize = offset - sizeBase;
        int size = runSize;
        int style = 0;
        int runGroup = 0;
        int group = 0;
        int column = 0;
        int runImage = 0;
        int runColumn = 0;
        int maxGroup = 0;
        int color = runColor;

        // Each value-taking code is '$' plus a letter plus two characters, four in total; $$ and
        // $N advance two, and an unknown letter is dropped with its '$'. A '$' as the last
        // character makes charAt throw.
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            int image = 0;
            boolean emit = false;
            if (ch == '$') {
                ch = text.charAt(index + 1);
                switch (ch) {
                case '$':
                    ++index;
                    emit = true;
                    break;
                case 'A':
                case 'a':
                    // Only the first $A since the last $N or $T sets the style. Style is not
                    // compared when splitting runs, so a run keeps the style of its first
                    // character.
                    if (style == 0) {
                        style = CodecUtil.parseCode(text, index + 2, index + 4);
                    }

                    index += 3;
                    break;
                case 'C':
                case 'c':
                    color = CodecUtil.parseCode(text, index + 2, index + 4);
                    if (color >= 0) {
                        // Switching to a new color saves the run's color in the fontId parameter,
                        // so a later negative $C returns to it.
                        if (color != runColor) {
                            fontId = runColor;
                        }
                    } else {
                        // A negative color restores the previous one
                        color = fontId;
                    }

                    index += 3;
                    break;
                case 'E':
                case 'e':
                    // Groups are stored 1-based; repeating the current run's group code ends the
                    // group by setting it to 0.
                    group = CodecUtil.parseCode(text, index + 2, index + 4) + 1;
                    index += 3;
                    if (group == runGroup) {
                        group = 0;
                    }
                    break;
                case 'F':
                case 'f':
                    this.fontId = CodecUtil.parseCode(text, index + 2, index + 4);
                    index += 3;
                    break;
                case 'I':
                case 'i':
                    // The character slot holds region+1 so that 0 can mean none; layoutLine
                    // subtracts 1 again and stores the negation for drawIcons.
                    ch = (char)(CodecUtil.parseCode(text, index + 2, index + 4) + 1);
                    if (ch > '\0' && ch <= regionCount) {
                        emit = true;
                        image = 1;
                    }

                    index += 3;
                    break;
                case 'N':
                case 'n':
                    // When codes are still empty, appendRun adds nothing, so a second break would
                    // follow -1 directly. In that case 0,0 is inserted so that an empty run
                    // separates the breaks and each break advances a line.
                    appendRun(codes, runs);
                    if (runs.get(runs.size() - 1) == -1) {
                        runs.add(0);
                        runs.add(0);
                    }

                    runs.add(-1);
                    // Also resets the $A style for the new line.
                    ++index;
                    style = 0;
                    break;
                case 'S':
                case 's':
                    size = CodecUtil.parseCode(text, index + 2, index + 4);
                    index += 3;
                    break;
                case 'T':
                case 't':
                    // Columns are stored 1-based in 4 bits; 0 means the whole bounds range.
                    column = CodecUtil.parseCode(text, index + 2, index + 4) + 1;
                    index += 3;
                    style = 0;
                    break;
                default:
                    ++index;
                }
            } else {
                emit = true;
            }

            if (emit) {
                // maxGroup is the highest 1-based group and becomes the length of lineGroups. The
                // packed code gives color 6 bits, group 3, style 2, column 4 and image 1; values
                // are not masked, so one that is too large spills into the next field.
                if (group > maxGroup) {
                    maxGroup = group;
                }

                // size | image flag | column | style | group | color
                int strCode = (sizeBase + size) << 16 | image << 15 | column << 11 | style << 9 | group << 6 | color;
                // Any change of image, column, color, group or size closes the run. After an
                // image, runImage is -1, which never equals 0 or 1, so every image is a run of one
                // and the next character starts a fresh run.
                if (runImage != image || runColumn != column || runColor != color || runGroup != group || runSize != size) {
                    appendRun(codes, runs);
                    runColor = color;
                    runColumn = column;
                    runGroup = group;
                    runSize = size;
                    runImage = image > 0 ? -1 : 0;
                }

                codes.add(strCode);
                chars.add(ch);
            }
        }

        // Example for "ab$ncd": runs becomes 0,2 at the break, then -1 is added. This call repeats
        // 2 and adds 4, giving 0,2,-1,2,4. The loop lays out 0..2, starts a new line at -1, then
        // lays out 2..4.
        appendRun(codes, runs);
        int[] cursor = new int[2];
        int lineIndex = 0;
        int boundIndex = 0;
        int x = 0;
        int savedLine = 0;
        int next;

        // Each adjacent pair of entries is a run. Pairs ending at -1 are skipped, a pair starting
        // at -1 advances one line, and every other pair is laid out between the bounds of its
        // column.
        for (int run = 0; run < runs.size() - 1; run = next) {
            next = run + 1;
            if (runs.get(next) != -1) {
                if (runs.get(run) < 0) {
                    ++lineIndex;
                    x = 0;
                } else {
                    int startPos;
                    for (startPos = run; runs.get(startPos) < 0; ++startPos) {
                    }
                    int start = runs.get(startPos);

                    int endPos;
                    for (endPos = next; runs.get(endPos) < 0; ++endPos) {
                    }
                    int end = runs.get(endPos);

                    // Example with bounds {0,100,200}: column 2 uses 100..200, while column 0
                    // spans 0..200.
                    int bound = getLineIndex(codes.get(runs.get(run)));
                    int left;
                    int right;
                    if (bound > 0) {
                        left = bounds[bound - 1];
                        right = bounds[bound];
                    } else {
                        left = bounds[0];
                        right = bounds[bounds.length - 1];
                    }

                    // Moving to a later column from a numbered one returns to the line where the
                    // previous column began, so the columns sit side by side. Going back, or
                    // leaving column 0, starts below every existing line. In both cases x restarts
                    // at 0.
                    if (boundIndex != bound) {
                        if (boundIndex < bound && boundIndex != 0) {
                            lineIndex = savedLine;
                        } else {
                            lineIndex = this.lines.size();
                        }

                        savedLine = lineIndex;
                        x = 0;
                    }

                    // cursor carries the line and x into layoutLine and back, since the call may
                    // wrap onto later lines.
                    cursor[0] = lineIndex;
                    cursor[1] = x;
                    layoutLine(codes, chars, lineBounds, cursor, start, end, left, right);
                    x = cursor[1];
                    lineIndex = cursor[0];
                    boundIndex = bound;
                }
            }
        }

        // With unbounded layout, the extent is the x reached by the last laid-out run, relative to
        // its left bound.
        if (this.extent == 0) {
            this.extent = cursor[1];
        }

        // Consecutive records sharing the same packed bounds are justified together. Example pairs
        // [s,A, s,A, s,B] give justify(0,4) and then justify(4,6).
        for (int line = 0; line < this.lines.size(); ++line) {
            IntList lineBound = (IntList)lineBounds.get(line);
            if (lineBound.size() != 0) {
                int end = 2;
                int start = 0;
                while (end < lineBound.size() - 1) {
                    if (lineBound.get(end + 1) == lineBound.get(start + 1)) {
                        end += 2;
                        continue;
                    }

                    this.justify(lineBound, line, start, end);
                    start = end;
                }

                if (start != end) {
                    this.justify(lineBound, line, start, end);
                }
            }
        }

        // Spans need the final x positions, so they are built after justify.
        if (maxGroup > 0) {
            this.allocateGroups(maxGroup);
        }

    }

    public static ScriptValue getPool() {
        return pool;
    }

    /**
     * These static accessors give the inner Span class its reads of the outer instance.
     */
    public static ScriptValue getItemFrom(TextArea textArea, ScriptValue script, int index) {
        return textArea.getItem(script, index);
    }

    public static String getLabel(TextArea textArea) {
        return textArea.label;
    }

    public static int getLineSpacing(TextArea textArea) {
        return textArea.lineSpacing;
    }

    public static int getMaxWidth(TextArea textArea) {
        return textArea.maxWidth;
    }

    public static ScriptValue getConfig(TextArea textArea) {
        return textArea.config;
    }

    public static String getHint(TextArea textArea) {
        return textArea.hint;
    }

    /**
     * Bits 9–10 hold the $A value, which justify uses as the mode: 1 centres and 2 aligns right.
     */
    public final int getStyle(int data) {
        int type = data >> 9 & 3;
        return type;
    }

    /**
     * Returns -1 when the last buffered character is above 384, so the cut falls right there.
     * Otherwise it returns the index after the last space, ';', ',' or character above 384, or 0
     * if there is none. Example: "hello wor" gives 6, moving "wor" down.
     */
    public final int findBreak(StringBuffer buffer) {
        if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) > 384) {
            return -1;
        } else {
            for (int i = buffer.length() - 1; i >= 0; --i) {
                char ch = buffer.charAt(i);
                if (ch == ' ' || ch == ';' || ch == ',' || ch > 384) {
                    i++;

                    return i;
                }
            }

            return 0;
        }
    }

    /**
     * Throws if index is outside the script's array; Span.draw uses it to reach pool slots.
     */
    public final ScriptValue getItem(ScriptValue script, int index) {
        return (ScriptValue)script.getArray().get(index);
    }

    /**
     * Draws lines from highlightLineIndex onward, anchored at clickA/clickB. The origin is offset
     * by align applied to extent and to the height of the drawn lines.
     */
    public void draw(int highlightLineIndex, int pixelRow, float clickA, float clickB) {
        if (!RenderState.canRender()) {
            return;
        }

        boolean capture = RenderState.needsCapture();
        int end = this.lines.size();
        int limit = highlightLineIndex + pixelRow;
        if (limit > end) {
            limit = end;
        }

        // A negative count draws up to the last line
        if (pixelRow >= 0) {
            end = limit;
        }

        float originX = clickA + TextureImage.originOffsetX(this.align, this.extent);
        float originY;
        // Without capture the y axis is flipped below, so the vertical offset is subtracted rather
        // than added.
        if (capture) {
            originY = clickB + TextureImage.originOffsetY(this.align, this.lineSpacing * (end - highlightLineIndex));
        } else {
            originY = clickB - TextureImage.originOffsetY(this.align, this.lineSpacing * (end - highlightLineIndex));
        }

        boolean translated = originX != 0.0F || originY != 0.0F;
        // endPass and endLayer are guarded by the same condition so they pair up around the matrix
        // changes.
        if (translated || !capture) {
            RenderState.endPass();
            if (translated) {
                RenderState.translateMatrix(originX, originY, 0.0F);
            }

            if (!capture) {
                RenderState.scaleMatrix(1.0F, -1.0F, 1.0F);
            }
        }

        // Clipping is on for the font image mesh, the group spans and the main mesh, then turned
        // off.
        RenderState.pushClip(true);
        TextureImage image = this.fontName != null ? TextureImage.obtain(this.fontName) : null;
        if (image != null && !image.isOutlineOnly()) {
            RenderState.drawMeshWithTexture(this, image, highlightLineIndex, end);
        }

        if (this.lineGroups != null) {
            for (int group = 0; group < this.lineGroups.length; ++group) {
                ObjectList spans = this.lineGroups[group];
                if (spans != null) {
                    for (int i = 0; i < spans.size(); ++i) {
                        ((TextArea.Span)spans.get(i)).draw(highlightLineIndex, end);
                    }
                }
            }
        }

        RenderState.drawMesh(this, highlightLineIndex, end);
        RenderState.pushClip(false);
        if (translated || !capture) {
            RenderState.endLayer();
        }
    }

    /**
     * Draws the text records of lines hicount to locount-1 and skips image records. The shader is
     * disabled whenever the alignBits/slot pair differs from the previous record, and re-enabled
     * after each draw.
     */
    public void drawText(GlContext motion, int hicount, int locount) {
        Sprite sprite = Sprite.getInstance(this.fontId);
        float scale = (float)this.maxWidth / sprite.getPixelScale();
        Shader2.setEnabled(false);
        motion.pushModelMatrix();
        int lastAlign = -1;
        int lastSlot = -1;

        for (int line = hicount; line < locount; ++line) {
            IntList spans = (IntList)this.lines.get(line);

            for (int i = 0; i < spans.size(); i += 4) {
                int textIndex = spans.get(i + 2);
                if (textIndex >= 0) {
                    String text = (String)this.texts.get(textIndex);
                    if (text.length() >= 1) {
                        int textData = spans.get(i + 1);
                        // Unpacks the textData that layoutLine stored: alignBits above bit 16,
                        // slot below.
                        int alignBits = textData >> 16 & 0xffff;
                        int slot = textData & 0xffff;
                        if (lastAlign != alignBits || lastSlot != slot) {
                            Shader2.setEnabled(false);
                            lastSlot = slot;
                            lastAlign = alignBits;
                        }

                        motion.pushModelMatrix();
                        motion.setTranslation((float)spans.get(i), 0.0F, 0.0F);
                        motion.setScale(scale, scale, 1.0F);
                        sprite.drawText(motion, text, 0, slot, this.colorIndex, false, alignBits, 0);
                        motion.popModelMatrix();
                        Shader2.setEnabled(true);
                    }
                }
            }

            // Applied after every line, including lines with no text.
            motion.setTranslation(0.0F, (float)this.lineSpacing, 0.0F);
        }

        motion.popModelMatrix();
        Shader2.setEnabled(false);
    }

    /**
     * Draws the image records of the given lines at their stored x and y as region -textIndex-1;
     * for example, region 3 is stored as -4.
     */
    public void drawIcons(GlContext motion, TextureImage image, int hicount, int locount) {
        Shader2.setEnabled(false);
        motion.pushModelMatrix();

        for (int line = hicount; line < locount; ++line) {
            IntList spans = (IntList)this.lines.get(line);

            for (int i = 0; i < spans.size(); i += 4) {
                int textIndex = spans.get(i + 2);
                // Negative entries are image regions
                if (textIndex < 0) {
                    motion.pushModelMatrix();
                    motion.setTranslation((float)spans.get(i), (float)spans.get(i + 1), 0.0F);
                    image.drawRegion(motion, -textIndex - 1, 0.0F);
                    motion.popModelMatrix();
                    Shader2.setEnabled(true);
                }
            }

            motion.setTranslation(0.0F, (float)this.lineSpacing, 0.0F);
        }

        motion.popModelMatrix();
        Shader2.setEnabled(false);
    }

    /**
     * label and hint are effect names that Span.draw hands to RenderState.loadEffect; without a
     * label no span is drawn.
     */
    public void setData(ScriptValue data, String label, String hint) {
        this.config = new ScriptValue(data);
        this.label = label;
        this.hint = hint;
    }

    /**
     * start and end are pair indexes into data, two ints per record; halving and multiplying by 4
     * reaches the 4-int records in the line. Example: bounds 0..200 with a first x of 0, a last
     * text at x 80 measuring 40 gives actualWidth 120. Mode 1 shifts by 40 and mode 2 by 80; any
     * other mode shifts by 0.
     */
    public final void justify(IntList data, int lineIndex, int start, int end) {
        int extent = data.get(start + 1);
        int mode = data.get(start);
        if (mode == 0) {
            return;
        }

        int boundary = 0xffff & extent;
        if (boundary == 32767) {
            return;
        }

        int left = extent >> 16;
        int nextTextData = end / 2 * 4;
        int lastTextData = nextTextData - 4;
        int lineStartXIndex = start / 2 * 4;
        IntList line = (IntList)this.lines.get(lineIndex);
        int lineStartX = line.get(lineStartXIndex);
        int lastTextX = line.get(lastTextData);
        int lastTextCode = line.get(nextTextData - 2);
        int offset = 0;
        // Measured from the first record's x to the end of the last one: text widths come from the
        // sprite, while an image uses its stored width.
        int actualWidth = lastTextX - lineStartX + (lastTextCode >= 0 ? Math.round(Sprite.getInstance(this.fontId).measureText((String)this.texts.get(lastTextCode), 0, this.maxWidth)) : line.get(nextTextData - 1));
        int range = boundary - left;
        switch (mode) {
        case 1:
            offset = (range - actualWidth) / 2;
            break;
        case 2:
            offset = range - actualWidth;
        }

        for (int i = lineStartXIndex; i <= lastTextData; i += 4) {
            line.set(i, line.get(i) + offset);
        }

    }

    /**
     * Appends the codes size as a run end, unless codes is empty. Right after a -1, if text was
     * added since the entry before it, that entry is repeated so the next run starts where the
     * break was.
     */
    public final void appendRun(IntList code, IntList length) {
        if (code.size() != 0) {
            boolean moved = length.size() > 1 && length.get(length.size() - 2) != code.size();
            boolean lineBreak = length.get(length.size() - 1) == -1;
            if (moved && lineBreak) {
                length.add(length.get(length.size() - 2));
            }

            length.add(code.size());
        }
    }

    /**
     * lineWidth receives the left bound and preserveSpaces the right one, while cursor[1] is x
     * relative to the left. Each call adds one record to line cursor[0] and one style/bounds pair
     * to length. When the text wraps, it recurses with the remainder.
     */
    public final void layoutLine(IntList code, IntList data, ObjectList length, int[] cursor, int start, int end, int lineWidth, int preserveSpaces) {
        // Creates every line up to cursor[0], since column jumps and wraps can skip ahead.
        while (cursor[0] >= this.lines.size()) {
            this.lines.add(new IntList());
            length.add(new IntList());
        }

        IntList line = (IntList)this.lines.get(cursor[0]);
        IntList bound = (IntList)length.get(cursor[0]);
        int bold = getBold(code.get(start));
        // A one-character run with bit 15 set is an image, sized by its region's right and bottom
        // edges.
        if (end - start == 1 && bold > 0) {
            TextureImage image = TextureImage.obtain(this.fontName);
            int imageIndex = data.get(start) - 1;
            int rightX = (int)image.getRegionRight(imageIndex);
            int bottomY = (int)image.getRegionBottom(imageIndex);
            int x = cursor[1];
            // An image that would pass the right bound moves to a fresh line, unless it is already
            // first on its line; there it is placed even if too wide.
            if (lineWidth + x + rightX > preserveSpaces && x > 0) {
                cursor[0]++;
                cursor[1] = 0;
                layoutLine(code, data, length, cursor, start, end, lineWidth, preserveSpaces);
                return;
            }

            bound.add(getStyle(code.get(start)));
            bound.add(lineWidth << 16 | preserveSpaces);
            line.add(cursor[1] + lineWidth);
            cursor[1] += rightX;
            // Centres the image in maxWidth: a maxWidth of 20 and a bottom of 12 give 4.
            line.add((this.maxWidth - bottomY) / 2);
            line.add(-data.get(start));
            line.add(rightX);
            return;
        }

        // textData takes the size bits and color of the run's first code.
        int textData = getAlignBits(code.get(start)) << 16 | getSlot(code.get(start));
        Sprite sprite = Sprite.getInstance(this.fontId);
        float scale = (float)this.maxWidth / sprite.getPixelScale();
        float x = cursor[1];
        StringBuffer buffer = new StringBuffer();
        int pos = start;
        int count = 0;
        float width = 0.0F;

        for (; pos < end; ++pos) {
            int ch = data.get(pos);
            // A leading space at the start of a line is skipped
            if (ch != 32 || pos != start || x != 0.0F) {
                float charWidth = sprite.getAdvance(ch) * scale;
                float left = lineWidth;
                float right = preserveSpaces;
                // Punctuation may overhang the right bound instead of wrapping
                if (left + x + charWidth > right && ch != 12289 && ch != 65307 && ch != 65292 && ch != 12290 && ch != 59 && ch != 44
                        && ch != 46) {
                    // A result of -1 cuts before this character. A result of 0 with room on a
                    // fresh line moves the whole segment down, and a positive index keeps the text
                    // up to the break.
                    int breakAt = this.findBreak(buffer);
                    if (breakAt == 0 && left + width + charWidth >= right) {
                        breakAt = -1;
                    }

                    if (breakAt > -1) {
                        buffer.delete(breakAt, buffer.length());
                        // These arrays hold the x and width before each buffered character, so
                        // they restore the state at the cut. They are static, so all instances
                        // share them, and they grow when a segment outruns them.
                        x = charOffsets[breakAt];
                        width = charWidths[breakAt];
                        pos = start + breakAt;
                    }
                    break;
                }

                if (count == charOffsets.length) {
                    charOffsets = java.util.Arrays.copyOf(charOffsets, count * 2);
                    charWidths = java.util.Arrays.copyOf(charWidths, count * 2);
                }
                charOffsets[count] = x;
                charWidths[count] = width;
                ++count;
                buffer.append((char)ch);
                x += charWidth;
                width += charWidth;
            }
        }

        bound.add(getStyle(code.get(start)));
        bound.add(lineWidth << 16 | preserveSpaces);
        line.add(lineWidth + cursor[1]);
        line.add(textData);
        line.add(this.texts.size());
        // A grouped record stores its width in the low 16 bits and the group above them, which
        // allocateGroups unpacks.
        int flags = getFlags(code.get(start));
        if (flags > 0) {
            line.add((int)width | flags << 16);
        } else {
            line.add(0);
        }

        // Non-empty text gets a one-character prefix: '\0' when it has no group, '#' when it has
        // one.
        if (buffer.length() > 0) {
            if (flags <= 0) {
                buffer.insert(0, '\0');
            } else {
                buffer.insert(0, '#');
            }
        }

        this.texts.add(buffer.toString());
        // Characters left after a break continue at the start of the next line.
        if (pos < end) {
            cursor[0]++;
            cursor[1] = 0;
            layoutLine(code, data, length, cursor, pos, end, lineWidth, preserveSpaces);
            return;
        }

        // Without a wrap, x becomes the start for the next run on this line.
        cursor[1] = (int)x;
    }

    /**
     * Line count times lineSpacing; no lines gives 0.
     */
    public int getHeight() {
        return this.getLineCount() * this.lineSpacing;
    }

    /**
     * The low 6 bits hold the color from $C or the starting color.
     */
    public final int getSlot(int j) {
        int k = j & 63;
        return k;
    }

    public int getLineCount() {
        return this.lines.size();
    }

    /**
     * Bits 6–8 hold the 1-based $E group, or 0 when there is none.
     */
    public final int getFlags(int j) {
        int flags = j >> 6 & 7;
        return flags;
    }

    public int getWidth() {
        return this.extent;
    }

    @Override
    public String toString() {
        // Joins at most the first 10 texts, including their prefix characters, and appends "..."
        // when there are more.
        StringBuffer buffer = new StringBuffer();
        int min = Math.min(10, this.texts.size());

        for (int i = 0; i < min; ++i) {
            buffer.append(this.texts.get(i));
        }

        if (min < this.texts.size()) {
            buffer.append("...");
        }

        return "TextArea " + buffer.toString();
    }

    public final int getBold(int i) {
        int bold = i >> 15 & 1;
        return bold;
    }

    /**
     * Bits 16–17 of the sizeBase+size field.
     */
    public final int getAlignBits(int i) {
        int alignBits = i >> 16 & 3;
        return alignBits;
    }

    /**
     * Bits 11–14 hold the 1-based $T column, or 0 for the full width.
     */
    public final int getLineIndex(int i) {
        int lineIndex = i >> 11 & 15;
        return lineIndex;
    }

    /**
     * Builds one Span per grouped text record, in line order. Its button is text width + 24 wide
     * and lineSpacing + 8 high.
     */
    public final void allocateGroups(int groupCount) {
        this.lineGroups = new ObjectList[groupCount];

        for (int line = 0; line < this.lines.size(); ++line) {
            IntList spans = (IntList)this.lines.get(line);

            for (int i = 0; i < spans.size(); i += 4) {
                int textIndex = spans.get(i + 2);
                int flags = spans.get(i + 3);
                if (textIndex >= 0 && flags > 0) {
                    int group = (flags >> 16) - 1;
                    int textWidth = flags & 0xffff;
                    ObjectList spanList = this.lineGroups[group];
                    if (spanList == null) {
                        spanList = new ObjectList();
                        this.lineGroups[group] = spanList;
                    }

                    TextArea.Span span = new Span();
                    span.index = group;
                    span.lineIndex = line;
                    span.offsetX = spans.get(i);
                    span.textWidth = textWidth;
                    span.painter = new Button2(textWidth + 24, this.lineSpacing + 8, 0);
                    spanList.add(span);
                }
            }
        }

    }

    /**
     * Clickable frame around one grouped text record, drawn by TextArea.draw.
     */
    public final class Span {
        public Button2 painter;
        public int index;
        public int lineIndex;
        public int offsetX;
        public int textWidth;

        public Span() {
        }

        /**
         * Acts only on lines from activeIndex to mode inclusive, and only when there is a label.
         */
        public void draw(int activeIndex, int mode) {
            if (this.lineIndex >= activeIndex && this.lineIndex <= mode && getLabel(TextArea.this) != null) {
                int pressed = this.painter.update(RenderState.getCurrentGame().getOwner().getPlatform().inputEnabled);
                int y = this.lineIndex * getLineSpacing(TextArea.this) - (getLineSpacing(TextArea.this) - getMaxWidth(TextArea.this)) / 2;
                this.painter.draw(this.offsetX - 12, y - 4, true);
                // Result 3 runs the label effect with the group in slot 0 and config in slot 1;
                // result 2 releases the active button.
                if (pressed == 3) {
                    getItemFrom(TextArea.this, getPool(), 0).setInt(this.index);
                    getItemFrom(TextArea.this, getPool(), 1).assign(getConfig(TextArea.this));
                    RenderState.loadEffect(getLabel(TextArea.this), getPool());
                } else if (pressed == 2) {
                    Button2.releaseActive();
                }

                // The hint effect runs on every draw of the span, with group, config, x, y and
                // width in pool slots 0 to 4.
                if (getHint(TextArea.this) != null) {
                    getItemFrom(TextArea.this, getPool(), 0).setInt(this.index);
                    getItemFrom(TextArea.this, getPool(), 1).assign(getConfig(TextArea.this));
                    getItemFrom(TextArea.this, getPool(), 2).setInt(this.offsetX);
                    getItemFrom(TextArea.this, getPool(), 3).setInt(y);
                    getItemFrom(TextArea.this, getPool(), 4).setInt(this.textWidth);
                    RenderState.loadEffect(getHint(TextArea.this), getPool());
                }

            }
        }
    }
}
