/*
 * Draws and drives a full-screen list panel on the application's canvas, in one of several modes:
 * a scrolling list of chess moves with move numbers and piece icons, plain wrapped text, a
 * selectable menu with tiled row backgrounds, an animated cursor and optional checkboxes or a
 * spinner, or a gradient-coloured list with right-aligned values. Content enters through setItems
 * or wrapText, which fill lines, lineCount, visibleRows and scrollOffset, and paintScreen reads
 * that state to draw the title, rows, scroll indicators and soft-key bar. handleKey changes the
 * selection, scrolling or spinner value, or fires a command, and then asks the canvas to repaint.
 * Each call to tick advances the cursor slide and bob, the blink of the gradient list, or key
 * auto-repeat. The cursor position and the cursor, pointer and tile images are static, so every
 * panel shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Panel state lives in plain fields that setItems, wrapText, handleKey and tick mutate and
 * paintScreen only reads, so content or mode changes take effect on the next repaint.
 */
class MoveListPanel {
    /**
     * When true, rows get a highlighted selection, tiled backgrounds and the cursor, and the up
     * and down keys move selectedIndex instead of only scrolling.
     */
    boolean selectable;
    boolean gradientMode; // Gradient-coloured list
    int originX;
    String title;
    int lineCount = 0;
    int visibleRows = 0;
    int scrollOffset = 0; // Scrolling
    public int selectedIndex = 0;
    String[] lines;
    int width; // Overall window size
    int height; // Overall window size
    Command cmd_Left; // Currently left and right commands
    Command cmd_Right;
    CommandListener cmd_Listener;
    Image backgroundImage; // Main panel background
    Image headerImage; // Can be used in place of title
    int anchor; // Aligns text
    int titleColor;
    int textColor;
    int backgroundColor;
    int textIndent = 8;
    /**
     * Subtracted from the free height when visibleRows is computed, so -1 (message mode) gains one
     * pixel and 0 (move list mode) gains none; paintScreen also uses a negative value to shrink
     * the centred block to lineCount rows.
     */
    int headerOffset = -1;
    /**
     * lastKey holds the key being auto-repeated by tick, and 0 means none; repeatCount counts
     * ticks since it was pressed.
     */
    int lastKey, repeatCount = 0;
    /**
     * Counts down through the bob animation for selectable lists (indexes bobX, bobY and bobRow),
     * and counts up as a blink timer in gradient mode, where bit 3 toggles the selected row's
     * colour.
     */
    int animFrame = 0;
    /**
     * spinValue 0 disables the spinner; any positive value shows it on the last line, and LEFT and
     * RIGHT keep it inside spinMin to spinMax.
     */
    int spinValue, spinMin, spinMax; // Spinner control
    /**
     * Static, so the cursor's drawn y is kept across panels and slides from the previous panel's
     * position toward the new target.
     */
    static int cursorY; // Animated cursor position
    static Image pointerImage; 
    static Image cursorImage;
    static Image tileImage;
    MoveListPanel linkedPanel;

    Font titleFont; // Title font scheme
    Font listFont; // List font scheme
    Vector items; // List items
    /**
     * True only for the move list set by setItems with at least one move; it switches painting to
     * move rows and makes up and down scroll two rows at a time.
     */
    boolean numbered;
    
    // Bobble constants
    static final int[] bobX = { 0, 3, 3, 0, 3, 6, 3 };
    /**
     * Per-frame offsets for the cursor bob, indexed by animFrame 0 to 6: bobY moves the cursor
     * image, bobX shifts the pointer image vertically, and bobRow picks its row.
     */
    static final int[] bobY = { 0, 0, -3, -6, -3, 0, 0 };
    /**
     * Selects which 42-pixel row of pointerImage is shown for each frame; frames 2 to 5 use the
     * third row.
     */
    static final int[] bobRow = { 0, 1, 2, 2, 2, 2, 1 };

    static Font labelFont;
    static Chess app;

    // Constructor
    MoveListPanel() {
        width = 240;
        height = 320;
        // Set fonts
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        listFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // labelFont is static and only the six-argument constructor assigns it, so one such panel
        // must have been built before this constructor runs. Example: a 16-pixel label font leaves
        // height 320 - 18 = 302 for the list, and the bottom strip holds the command bar.
        height -= labelFont.getHeight() + 2;
        // Calculate visible rows
        visibleRows = (height - 7) / listFont.getHeight();
        // Colors
        textColor = 0x000000;
        backgroundColor = 0xffffff;
        anchor = Graphics.HCENTER;
    }

    /**
     * Builds a titled panel; selectable panels use a large plain list font, left alignment and a
     * 36-pixel indent that leaves room for the cursor, while other panels centre a medium bold
     * font.
     */
    MoveListPanel(String title, int originX, int titleColor, int textColor, int backgroundColor, boolean selectable) {
        this.title = title;
        this.originX = originX;
        // Colors
        this.titleColor = titleColor;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        width = 240;
        height = 320;
        // Set fonts
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        listFont = selectable ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE) : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        height -= labelFont.getHeight() + 2;
        // Selectable lists are left-aligned and indented
        this.selectable = selectable;
        if (selectable) {
            anchor = Graphics.LEFT;
            textIndent = 36;
        } else {
            anchor = Graphics.HCENTER;
        }
    }

    // Set list items
    public void setItems(Vector aItems) {
        // A non-empty Vector holds one Integer per move, which paintScreen and formatMove unpack;
        // an empty one switches to a one-line message.
        if (aItems.size() > 0) { // If list size greater than zero, set list items
            numbered = true;
            // wrapText runs first because it resets scrollOffset and selectedIndex, replaces items
            // and leaves lines as an empty, non-null array; items is then overwritten with the
            // moves.
            wrapText("");
            items = aItems;
            headerOffset = 0;
            // When initialWhite is false one extra leading row is counted, and paintScreen draws
            // it as "..." before the first move.
            lineCount = items.size() + (ChessBoardScreen.initialWhite ? 0 : 1); // Item count and the placeholder row
            // Reset visible rows
            visibleRows = (height - titleFont.getHeight() - 7 - headerOffset) / 26;
            // Scroll to the last items if they don't all fit
            if (visibleRows < lineCount) {
                // Example: 16 rows with 10 visible gives scrollOffset 6, so the newest moves are
                // on screen.
                scrollOffset = lineCount - visibleRows;
            }
            anchor = Graphics.LEFT;
        }
        else { // List is empty, display a message instead
            items = aItems;
            numbered = false;
            anchor = Graphics.HCENTER;
            headerOffset = -1;
            // headerOffset is set before wrapText so its visibleRows calculation gains the extra
            // pixel.
            wrapText(Chess.getString(190));
        }
    }

    // Wrap text
    public void wrapText(String aText) { // Set wrap text
        // lastNewline is where the current output line starts, lastLinebreak is the end of the
        // text already accepted on it, and nextNewline and nextLinebreak are the next paragraph
        // end and word end.
        int lastNewline = 0, nextNewline, lastLinebreak = 0, nextLinebreak; // Counters
        lineCount = 0; // Initialise line count
        scrollOffset = 0; // Initialise scroll offset
        selectedIndex = 0; // Initialise selected index

        // Initialise item Vector
        items = new Vector();
        // Set font
        Font font = (selectable || gradientMode) ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE) : listFont;
        int rowHeight = font.getHeight() + (selectable ? 5 : 1);

        // Reset visible rows
        visibleRows = (height - (title != null ? titleFont.getHeight() : 0) - (headerImage != null ? headerImage.getHeight() : 0) - 7 - headerOffset) / rowHeight;

        // This also overwrites textColor, so a colour passed to the constructor does not survive a
        // call to wrapText.
        if (selectable) { // If list is selectable, change anchor & text color
            anchor = Graphics.LEFT;
            textIndent = 36;
            textColor = 0xf9a628;
        } else {
            anchor = Graphics.HCENTER;
            textColor = 0xffc845;
        }
        // While text is not exhausted, process it
        while (lastLinebreak < aText.length()) {
            nextNewline = aText.indexOf('\n', lastLinebreak);

            if (nextNewline < 0) {
                nextNewline = aText.length();
            }

            while (lastLinebreak < nextNewline) {
                // The search starts one past lastLinebreak so the space that ended the previous
                // word is skipped.
                nextLinebreak = aText.indexOf(' ', lastLinebreak + 1);

                if (nextLinebreak < 0) {
                    nextLinebreak = aText.length();
                }

                // A word never runs past the paragraph end, so each '\n' forces a line break.
                if (nextNewline < nextLinebreak) {
                    nextLinebreak = nextNewline;
                }

                // Only plain lists are wrapped
                if (font.stringWidth(aText.substring(lastNewline, nextLinebreak)) > width - 32
                        && !selectable && !gradientMode) {
                    if (lastLinebreak > lastNewline) { // If not enough space for this word
                        items.addElement(aText.substring(lastNewline, lastLinebreak)); // Add current line to list
                        // Skips the space at lastLinebreak, so the next line does not begin with
                        // it.
                        lastNewline = lastLinebreak + 1; // Start new line
                    } else { // Split a word that is too long by itself
                        // A single word too wide for the line is cut at the midpoint of the
                        // current span, and the second half starts the next line.
                        items.addElement(aText.substring(lastNewline, (nextLinebreak + lastNewline) / 2));
                        lastNewline = (nextLinebreak + lastNewline) / 2;
                    }
                }

                lastLinebreak = nextLinebreak;
            }

            // Whatever remains up to the paragraph end becomes a line, even when it is empty, so
            // "a\n\nb" yields three lines.
            items.addElement(aText.substring(lastNewline, nextNewline));
            lastNewline = nextNewline + 1;
            lastLinebreak = lastNewline;
        }

        // Reassign line count (number of lines in current text)
        lineCount = items.size();
        // Initialise line array
        lines = new String[lineCount];

        // Copies into an array so painting can index the lines directly.
        for (int i = 0; i < lineCount; i++) {
            lines[i] = (String) items.elementAt(i);
        }
    }

    protected void paintScreen(Graphics g) {
        // v tracks the y where the next element goes: 1 with no title or header, otherwise just
        // below whichever was drawn.
        int v = 1;

        // Fill background
        if (backgroundImage == null) {
            g.setColor(backgroundColor);
            // Only the panel height is filled; paintCommandBar covers the strip below it.
            g.fillRect(0, 0, width, height);
        } else {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(backgroundImage, width / 2, 0,
                    Graphics.HCENTER | Graphics.TOP);
        }

        // Redraw title, if exists
        if (title != null) {
            // The title bar is the title font's height plus one pixel, and list layout starts
            // below it.
            v = titleFont.getHeight() + 1;
            if (backgroundImage == null) {
                g.setColor(titleColor);
                g.fillRect(0, 0, width, titleFont.getHeight() + 1);
                // OR with 0x555555 lightens and AND darkens each channel of titleColor, giving a
                // raised bevel.
                g.setColor(0x555555 | titleColor);
                g.drawRect(0, 0, width, titleFont.getHeight());
                g.setColor(0x555555 & titleColor);
                g.drawLine(0, titleFont.getHeight(), width, titleFont.getHeight());
                g.drawLine(width - 1, titleFont.getHeight(), width - 1, 0);
            }
            g.setFont(titleFont);
            drawGradientText(g, title, width / 2, 1, Graphics.HCENTER | Graphics.TOP, 0xfcfca5, 0xcca634);
        } else if (headerImage != null) {
            v = headerImage.getHeight() + 4;
            g.drawImage(headerImage, width / 2, 2,
                    Graphics.HCENTER | Graphics.TOP);
        }

        if (lines != null) {
            // listTop keeps the list's top edge for the separator line and the scroll track, since
            // v is then moved to centre the rows.
            int listTop = v;
            Font font = (selectable || gradientMode) ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE) : listFont;
            // Set font
            g.setFont(font);
            int rowHeight = font.getHeight() + (selectable ? 5 : 1);

            // Calculate initial list paint coordinate
            if (gradientMode && !selectable) {
                v += 5;
            } else if (numbered) {
                // Centres the full block of visibleRows 26-pixel move rows in the space left below
                // the title.
                v += 1 + (height - v - visibleRows * 26) / 2;
            } else {
                // Centres either all lines, when there are fewer than fit and headerOffset is
                // negative, or a full page. Example: height 302, v 21, 3 lines of rowHeight 20: v
                // becomes 21 + 2 + (302 - 21 - 5 - 60) / 2 = 131.
                v += 2 + (height - v - 5
                        - (lineCount < visibleRows && headerOffset < 0 ? lineCount : visibleRows)
                        * rowHeight) / 2;
            }
            int baseY = v;
            // Paint menu list
            g.setColor(0xffff90); // Draw top separator
            g.drawLine(0, listTop, width, listTop);
            g.drawLine(0, height - 2, width, height - 2); // Draw bottom separator
            g.setColor(textColor);

            if (gradientMode) { // Gradient effect
                if (!selectable) { // List gradient mode
                    // Calculate each list item position
                    for (int i = 0; (i < visibleRows) && (i < lineCount); i++) {
                        // The selected row is drawn white while bit 3 of animFrame is clear and in
                        // its normal colour otherwise; tick toggles that bit every 8 ticks.
                        if ((scrollOffset + i != selectedIndex)
                                || ((animFrame & 8) != 0)) {
                            // Interpolates each channel linearly between two colours by the row's
                            // index k out of lineCount, computing on the packed value and shifting
                            // the channel down; at k = 0 the red channel is exactly 0xfe.
                            g.setColor(
                                    (0xfedc81 * (lineCount - i - scrollOffset)
                                            + 0xaf8c30 * (scrollOffset + i))
                                            / lineCount >> 16,
                                    (0x00dc00 * (lineCount - scrollOffset - i)
                                            + 0x008c00 * (scrollOffset + i))
                                            / lineCount >> 8,
                                    (0x000081 * (lineCount - scrollOffset - i)
                                            + 0x000030 * (scrollOffset + i))
                                            / lineCount);
                        } else { // Change selected colour
                            g.setColor(0xffffff);
                        }

                        // A '\r' splits a row into a left label and a right-aligned value.
                        int split = lines[scrollOffset + i].indexOf('\r');

                        if (split < 0) {
                            split = lines[scrollOffset + i].length();
                        }

                        String a = lines[scrollOffset + i].substring(0, split);
                        // The right part is used only when at least two characters follow the
                        // '\r': "Level\r12" gives "12", but "X\r1" gives "".
                        String b = split < lines[scrollOffset + i].length() - 2 ? lines[scrollOffset + i]
                                .substring(split + 1, lines[scrollOffset + i].length())
                                : "";

                        int line = split;

                        // Drops characters from the end of the label until it fits beside the
                        // value and a 20-pixel margin.
                        while ((font.stringWidth(a) > width - 8 - 20 - titleFont.stringWidth(b))
                                && (line > 0)) {
                            a = lines[scrollOffset + i].substring(0, line--);
                        }

                        // When the list overflows, values sit 8 pixels further left to clear the
                        // scroll track.
                        g.drawString(b, width
                                - ((visibleRows < lineCount) ? 8 + 8 : 8),
                                baseY - 1,
                                Graphics.RIGHT | Graphics.TOP);
                        g.drawString(a, 8, baseY - 1,
                                Graphics.LEFT | Graphics.TOP);
                        baseY += font.getHeight() + (selectable ? 5 : 1);

                        // Draws single-pixel dots every 8 pixels between the end of the label and
                        // the value, near the bottom of the row just drawn.
                        for (int j = 8; j < width - 9
                                - titleFont.stringWidth(b); j += 8) {
                            if (j > font.stringWidth(a) + 9) {
                                g.drawLine(j, baseY - 7, j, baseY - 7);
                            }
                        }
                    }
                } else { // Selectable list
                    // The cursor is drawn before the rows, so row text paints over it.
                    paintCursor(g);
                    // Keeps animFrame to its low three bits for paintCursor and tick.
                    animFrame &= 7;

                    // Calculate each list item position
                    for (int i = 0; (i < visibleRows)
                            && (scrollOffset + i < lineCount); i++) {
                        // Decide background colour
                        if (scrollOffset + i == selectedIndex) {
                            // The selected row gets a dark fill only without a background image,
                            // and its text is white in both cases.
                            g.setColor(0x400000);
                            if (backgroundImage == null) {
                                g.fillRect(0, baseY, width, font.getHeight());
                            }
                            g.setColor(0xffffff);
                        }
                        else {
                            g.setColor(textColor);
                        }

                        int split = lines[scrollOffset + i].indexOf('\r');

                        if (split < 0) {
                            split = lines[scrollOffset + i].length();
                        }

                        String a = lines[scrollOffset + i].substring(0, split);
                        int line = split;

                        // First fits the label alone, then fits the label and the value together,
                        // shortening only the label.
                        while ((font.stringWidth(a) > width - textIndent - 20)
                                && (line > 0)) {
                            a = lines[scrollOffset + i].substring(0, line--);
                        }

                        String b = split < lines[scrollOffset + i].length() - 2 ? lines[scrollOffset + i]
                                .substring(split + 1, lines[scrollOffset + i]
                                        .length()) : "";
                        line = split;

                        while ((font.stringWidth(a) + font.stringWidth(b) > width
                                - textIndent - 20)
                                && (line > 0)) {
                            a = lines[scrollOffset + i].substring(0, line--);
                        }

                        g.drawString(b, width - 16,
                                baseY - 1, Graphics.RIGHT | Graphics.TOP);
                        g.drawString(a, textIndent, baseY - 1, Graphics.LEFT
                                | Graphics.TOP);
                        baseY += font.getHeight() + 5;
                    }
                }
            } else { // Paint according to mode
                if (numbered) { // Paint mode: numbered
                    // One leading "..." row is drawn when initialWhite is false, so each row index
                    // is shifted by one to find its move.
                    int numShift = ChessBoardScreen.initialWhite ? 0 : 1;

                    // Paint move items
                    for (int i = 0; (i < visibleRows) && (i < lineCount); i++) {
                        int tx = width / 2;

                        // Even rows sit at a third of the width with the move number, which is row
                        // / 2 + 1, so rows 0 and 1 share "1."; odd rows sit at the centre.
                        if (((scrollOffset + i) & 1) == 0) {
                            tx = width / 3;
                            g.drawString("" + ((scrollOffset + i) / 2 + 1) + ".",
                                    tx - 24 - 8, baseY - 1,
                                    Graphics.RIGHT | Graphics.TOP);
                        }

                        if (scrollOffset + i - numShift >= 0) {
                            // The piece code is the move's low three bits, plus 32 on even rows,
                            // plus 64.
                            ChessBoardScreen.drawPiece(g, tx - 24 - 4, baseY - 1,
                                    ((((Integer) items
                                            .elementAt(scrollOffset + i - numShift))
                                                    .intValue() & 7)
                                            + ((((i + scrollOffset) & 1) ^ 1) << 5))
                                            + 64);
                            g.drawString(formatMove(scrollOffset + i - numShift),
                                    tx + 4, baseY - 1,
                                    Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.drawString("...", tx - 24, baseY - 1,
                                    Graphics.LEFT | Graphics.TOP);
                        }

                        baseY += 26;
                    }
                } else { // Paint mode: normal
                    // Paint list items
                    int firstBaseY = baseY;
                    
                    // Selectable lists take two passes, tiled backgrounds first and text second,
                    // so the cursor painted between them sits behind the text; non-selectable
                    // lists stop after the first pass.
                    for (int labeling = 0; labeling < 2; ++labeling) {
                        baseY = firstBaseY;
                        for (int i = 0; (i < visibleRows) && (i < lineCount); i++) {
                            int spinStep = font.getHeight();
                            
                            // The spinner replaces the last line's text with spinValue followed by
                            // that text, inside a box sized for four digits.
                            if ((spinValue > 0)
                                    && (scrollOffset + i == lineCount - 1)) {
                                int bubbleWidth = font.stringWidth("9999"
                                        + lines[scrollOffset + i]);
                                g.setColor(0x9e7c2a);
                                g.drawRect((width - bubbleWidth) / 2, baseY,
                                        bubbleWidth, font.getHeight());

                                // Each j draws a vertical line two pixels shorter, forming 5-pixel
                                // triangles on either side; an arrow is drawn in the box colour
                                // instead of white once its limit is reached.
                                for (int j = 1; j < 5 + 1; j++) {
                                    g.setColor(spinValue < spinMax ? 0xffffff
                                            : 0x9e7c2a);
                                    g.drawLine((width + bubbleWidth) / 2 + j + 2, baseY
                                            + (spinStep / 2) - 5 + j,
                                            (width + bubbleWidth) / 2 + j + 2, baseY
                                                    + (spinStep / 2) + 5 - j);
                                    g.setColor(spinValue > spinMin ? 0xffffff
                                            : 0x9e7c2a);
                                    g.drawLine((width - bubbleWidth) / 2 - j - 2, baseY
                                            + (spinStep / 2) - 5 + j,
                                            (width - bubbleWidth) / 2 - j - 2, baseY
                                                    + (spinStep / 2) + 5 - j);
                                }

                                g.setColor(textColor);
                                g.drawString("" + spinValue
                                        + lines[scrollOffset + i],
                                        width / 2, baseY - 1,
                                        anchor | Graphics.TOP);
                            } else {
                                // Decide background colour
                                if (selectable
                                        && (scrollOffset + i == selectedIndex)) {
                                    g.setColor(0x400000);
                                    if (backgroundImage == null) {
                                        g.fillRect(0, baseY, width, font.getHeight());
                                    }
                                    g.setColor(0xffffff);
                                } else {
                                    g.setColor(textColor);
                                }

                                // A selectable line with a '\r' is a checkbox option: the label
                                // comes before it, and a '1' right after it draws a ticked box.
                                if (selectable
                                        && (lines[scrollOffset + i].indexOf(13) >= 0)) {
                                    int split = lines[scrollOffset + i].indexOf('\r');
                                    String a = lines[scrollOffset + i]
                                            .substring(0, split);
                                    int line = split;

                                    while ((font.stringWidth(a) > width
                                            - textIndent - 34)
                                            && (line > 0)) {
                                        a = lines[scrollOffset + i].substring(0,
                                                line--);
                                    }

                                    if (labeling == 0) {
                                        // The strip spans the label plus the indent plus 23
                                        // pixels. Example: a 100-pixel label at indent 36 gives a
                                        // strip 159 pixels wide.
                                        drawTiledStrip(g, 5, baseY,
                                                font.stringWidth(a) + textIndent + 16
                                                        + 12 - 17 + 12,
                                                rowHeight - 1, scrollOffset
                                                        + i == selectedIndex);
                                    } else {
                                        g.drawString(a, textIndent, baseY + 1 - 1,
                                                anchor | Graphics.TOP);
                                        g.setColor(0x412c01);
                                        g.fillRect(font.stringWidth(a)
                                                + textIndent + 5, baseY
                                                + (rowHeight - 12) / 2, 10, 10);
                                        g.setColor(textColor);
                                        g.drawRect(font.stringWidth(a)
                                                + textIndent + 5, baseY
                                                + (rowHeight - 12) / 2, 10, 10);
                                        g.setColor(0xffffff);
                                        if (lines[scrollOffset + i]
                                                .charAt(split + 1) == '1') {
                                            g.fillRect(font.stringWidth(a)
                                                    + textIndent + 8,
                                                    baseY + (rowHeight - 6) / 2, 5,
                                                    5);
                                        }
                                    }
                                } else if (selectable) {
                                    if (labeling == 0) {
                                        drawTiledStrip(g, 5, baseY,
                                                font.stringWidth(lines[scrollOffset
                                                        + i]) + textIndent
                                                        + 12 - 17 + 12,
                                                rowHeight - 1, scrollOffset
                                                        + i == selectedIndex);
                                    } else {
                                        g.drawString(lines[scrollOffset + i],
                                                textIndent, baseY + 1 - 1,
                                                anchor | Graphics.TOP);
                                    }
                                } else {
                                    g.drawString(lines[scrollOffset + i],
                                            anchor == Graphics.LEFT ? textIndent : width / 2,
                                            baseY - 1, anchor
                                                    | Graphics.TOP);
                                }
                            }

                            baseY += rowHeight;
                        }
                        
                        if (selectable && labeling == 0) { // Paint cursor
                            paintCursor(g);
                        }
                        else {
                            // With the increment in the for header this ends the loop after one
                            // pass for non-selectable lists.
                            labeling++;
                        }
                    }

                    // Keeps animFrame to its low three bits for paintCursor and tick.
                    animFrame &= 7;
                }
            }

            // Paint scroll buttons
            if (backgroundImage == null) {
                g.setColor(backgroundColor);
                // Clears the strip at the bottom of the panel before drawing the up and down
                // triangles.
                g.fillRect(0, height - 6, width, 6);
                g.setColor(0x000000);

                // An up triangle shows when rows are hidden above and a down triangle when rows
                // are hidden below.
                if (scrollOffset > 0) {
                    for (int i = 0; i < 4; i++) {
                        g.drawLine(width / 2 - 7 + i,
                                height - 1 - i, width / 2 - i, height - 1 - i);
                    }
                }

                if (scrollOffset + visibleRows < lineCount) {
                    for (int i = 0; i < 4; i++) {
                        g.drawLine(width / 2 + i, height - 5 + i,
                                width / 2 + 7 - i, height - 5 + i);
                    }
                }
            } else if ((cursorImage != null) && (visibleRows < lineCount)
                    && (lineCount > 1)) {
                g.setColor(textColor);
                g.drawLine(width - 7 - 1, listTop + 8, width - 7 - 1,
                        height - 10);
                // The thumb travels over the track in proportion to position / range. Example:
                // height 302 and listTop 21 give track 246, and selectedIndex 5 of 11 lines gives
                // 246 * 5 / 10 = 123. The range is never zero: lineCount > 1 and visibleRows <
                // lineCount are both required here.
                int track = height - 18 - listTop - 17;
                int position = selectable ? selectedIndex : scrollOffset;
                int range = selectable ? lineCount - 1 : lineCount - visibleRows;
                // The 14x17 clip shows only one frame of cursorImage; paintCommandBar resets the
                // clip afterwards.
                g.setClip(width - 14 - 1, listTop + 8 + track * position / range,
                        14, 17);
                g.drawImage(cursorImage, width - 1,
                        listTop + 8 + track * position / range,
                        Graphics.RIGHT | Graphics.TOP);
            }
        }

        // Paint the Command Bar
        paintCommandBar(g);
    }

    // Handle keys
    protected void handleKey(int keyCode) {
        // Key code -10 is ignored outright.
        if (keyCode == -10)
            return;

        boolean changed = false;

        // Respond to left / right soft keys
        if (keyCode == -6) {
            if (cmd_Left != null) {
                // Soft keys run the command in their slot with the canvas as the displayable and
                // return before navigation handling.
                cmd_Listener.commandAction(cmd_Left, Chess.canvas);
            }

            return;
        } else if (keyCode == -7) {
            if (cmd_Right != null) {
                cmd_Listener.commandAction(cmd_Right, Chess.canvas);
            }

            return;
        }

        // Respond to up / down keys
        int gameAction = -1;

        // An IllegalArgumentException from getGameAction means the key code is not valid, so the
        // key is ignored.
        try {
            gameAction = toGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return;
        }

        // Allow numerical keys to navigate, as well
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                gameAction = Canvas.UP;
                break;
            case Canvas.KEY_NUM8:
                gameAction = Canvas.DOWN;
                break;
        }

        switch (gameAction) {
            case Canvas.UP:
                if (selectable) {
                    if (selectedIndex > 0) {
                        selectedIndex--;

                        // Frame 6 starts the bob that tick counts down; a new press does not
                        // restart a bob already past frame 3.
                        if (animFrame < 3) {
                            animFrame = 6;
                        }
                    }

                    // Keeps the selection in view by scrolling up to it when it moves above the
                    // first visible row.
                    scrollOffset = scrollOffset > selectedIndex ? selectedIndex
                            : scrollOffset;
                } else if (scrollOffset > 0) {
                    scrollOffset--;
                }

                // In move lists this second step makes each press scroll two rows, one full move
                // pair.
                if (numbered && (scrollOffset > 0)) {
                    scrollOffset--;
                }

                changed = true;
                // Saving the key lets tick auto-repeat it until clearRepeat is called.
                lastKey = keyCode;

                break;
            case Canvas.DOWN:
                if (selectable) {
                    if (selectedIndex < lineCount - 1) {
                        selectedIndex++;

                        if (animFrame < 3) {
                            animFrame = 6;
                        }
                    }

                    // Example: visibleRows 5, scrollOffset 0 and selectedIndex moving to 5 gives
                    // scrollOffset 5 - 5 + 1 = 1.
                    scrollOffset = scrollOffset + visibleRows <= selectedIndex ? (selectedIndex
                            - visibleRows) + 1
                            : scrollOffset;
                } else if (scrollOffset + visibleRows < lineCount) {
                    scrollOffset++;
                }

                if (numbered && (scrollOffset + visibleRows < lineCount)) {
                    scrollOffset++;
                }

                changed = true;
                lastKey = keyCode;

                break;
            case Canvas.RIGHT:
                // The spinner is adjusted only when active, which means spinValue is above zero.
                if ((spinValue > 0) && (spinValue < spinMax)) {
                    spinValue++;
                    lastKey = keyCode;
                }

                changed = true;
                break;
            case Canvas.LEFT:
                if ((spinValue > 0) && (spinValue > spinMin)) {
                    spinValue--;
                    lastKey = keyCode;
                }

                changed = true;
                break;
            case Canvas.FIRE:
                // FIRE triggers the left command only if it is of type OK, and it does not request
                // a repaint itself.
                if (cmd_Left != null) {
                    if (cmd_Left.getCommandType() == Command.OK) {
                        cmd_Listener.commandAction(cmd_Left, Chess.canvas);
                    }
                }
        }

        // Notify canvas of required repaint
        if (changed) {
            repaint();
        }
    }

    protected void clearRepeat(int keyCode) {
        // Stops auto-repeat whatever key was released.
        lastKey = 0;
        repeatCount = 0;
    }

    // Draw textbox
    void drawTextBox(Graphics g, String text, int x, int y, int width, int height, boolean hasBackdrop, int anchor)
    {
        // Adding 24 makes wrapText's width - 32 limit equal box width - 8, leaving 4 pixels of
        // padding per side; afterwards this.width stays equal to the box width.
        this.width = width + 24;

        g.setFont(listFont);
        // wrapText also replaces lines, items and textColor and resets scrolling, so this panel's
        // list content is lost.
        wrapText(text);
        this.width -= 24;

        // Vertically centre if height doesn't fit exactly
        if (height != 4 + (listFont.getHeight() * lineCount) + 4) {
            int centreY = y + (height / 2);

            height = 4 + (listFont.getHeight() * lineCount) + 4;
            y = centreY - (4 + (listFont.getHeight() * lineCount) + 4) / 2 - 2;
        }

        if (hasBackdrop) {
            // Draw backdrop
            for (int i = 0; i < height; i++) {
                // Only the red channel changes, fading from 0xb5 at the top to 0x76 at the bottom.
                g.setColor((0xb5 * (height - i) + 0x76 * i) / height << 16);
                g.drawLine(x, y + i, x + width - 1, y + i);
            }

            // A dark frame offset by one pixel behind a textColor frame, plus short corner strokes
            // at top-left and bottom-right.
            g.setColor(0);
            g.drawRect(x + 1, y + 1, width - 1, height - 1);
            g.setColor(textColor);
            g.drawRect(x, y, width - 1, height - 1);
            g.drawLine(x + 2, y + 2, x + 2, y + 2);
            g.drawLine(x + 2, y + 4, x + 2, y + 4 + 4);
            g.drawLine(x + 4, y + 2, x + 4 + 8, y + 2);

            g.drawLine(x + width - 3, y + height - 3, x + width - 3, y + height - 3);
            g.drawLine(x + width - 3, y + height - 5, x + width - 3, y + height - 5 - 4);
            g.drawLine(x + width - 3 - 10, y + height - 3, x + width - 3 - 2, y + height - 3);
        }

        int ty = y + 4;
        // The start x depends on the anchor: 4 pixels in for LEFT, the centre for HCENTER, 4
        // pixels from the right otherwise.
        int tx = x
                + ((anchor & Graphics.LEFT) > 0 ? 4
                        : (anchor & Graphics.HCENTER) > 0 ? (width + 1) / 2
                                : width - 4);

        for (int i = 0; i < lineCount; i++) {
            for (int j = 0; j < 2; j++) {
                // Pass j = 0 draws a black shadow one pixel down and right, and pass j = 1 draws
                // the line in textColor on top.
                g.setColor(textColor * j);
                g.drawString(lines[i], tx + (1 - j), (ty + (1 - j)) + i * listFont.getHeight() - 1,
                        anchor);
            }
        }
    }

    void drawDefaultBox(Graphics g, String text, int x, int y, int width,
            int height) {
        drawTextBox(g, text, x, y, width, height, true, Graphics.HCENTER
                | Graphics.TOP);
    }

    void drawBoxWithFont(Graphics g, String text, int x, int y, int width,
            int height, Font f) {
        // Replaces this panel's list font for all later painting, not only for this box.
        listFont = f;
        drawDefaultBox(g, text, x, y, width, height);
    }

    // Set command listener
    public void setCommandListener(CommandListener listener) {
        cmd_Listener = listener;
    }

    // Add command to menu screen
    public void addCommand(Command cmd) {
        if (cmd != null) {
            // Priority 1 fills the left soft-key slot and any other priority the right, replacing
            // whatever was there.
            if (cmd.getPriority() == 1) {
                cmd_Left = cmd;
            } else {
                cmd_Right = cmd;
            }
        }
    }

    // Remove command from menu screen
    public void removeCommand(Command cmd) {
        if (cmd != null) {
            if (cmd.getPriority() == 1) {
                // Clears a slot only if it holds this exact Command object.
                if (cmd_Left == cmd) {
                    cmd_Left = null;
                }
            } else {
                if (cmd_Right == cmd) {
                    cmd_Right = null;
                }
            }
        }
    }

    // Paint command bar
    void paintCommandBar(Graphics g) {
        // Clears any clip left by the list drawing so the bar at the bottom is not cut off.
        g.setClip(0, 0, 240, 320);
        g.setFont(labelFont);

        // The bar is the title font's height plus 4 pixels tall and starts at the panel height.
        int h = 4 + titleFont.getHeight();
        int cx, cy;

        if (backgroundImage == null) {
            g.setColor(backgroundColor);
            g.fillRect(0, height, width, h);
        }

        if ((cmd_Left != null) && (cmd_Left.getLabel() != null)) {
            cx = 2;
            cy = height + 2;

            // Paint left command
            drawOutlinedText(g, cmd_Left.getLabel(), cx, cy, Graphics.LEFT | Graphics.TOP,
                    backgroundImage == null ? 0xeeee00 : 0, backgroundImage == null ? 0 : 0xffffff);
        }

        if ((cmd_Right != null) && (cmd_Right.getLabel() != null)) {
            cx = width - 2;
            cy = height + 2;

            // Paint right command
            drawOutlinedText(g, cmd_Right.getLabel(), cx, cy, Graphics.RIGHT | Graphics.TOP,
                    backgroundImage == null ? 0xeeee00 : 0, backgroundImage == null ? 0 : 0xffffff);
        }
    }

    // Cursor position
    int cursorPosition() {
        // Repeats paintScreen's centring of selectable rows, using the title font height + 5 as
        // row height, then steps down to the selected visible row and centres a 16-pixel cursor in
        // it.
        int h = headerImage != null ? headerImage.getHeight() + 4 : titleFont
                .getHeight() + 1;

        return h
                + (2 + (height
                        - h
                        - 7
                        - (lineCount < visibleRows ? lineCount
                                : visibleRows) * (titleFont.getHeight() + 5))
                        / 2) + (titleFont.getHeight() + 5)
                * (selectedIndex - scrollOffset) + (titleFont.getHeight() - 16)
                / 2;
    }

    // Tick
    void tick() {
        // Animate, if selectable
        if (selectable) {
            // Masks animFrame to the range the bob tables are indexed by.
            animFrame &= 7;

            int cursor = cursorPosition();
            if ((animFrame == 0) && (cursor != cursorY)) {
                // Frame 3 is the slide state: when the cursor's target row changes, an idle cursor
                // starts moving.
                animFrame = 3;
            }

            if (cursorImage != null) {
                if (animFrame == 0) {
                    if (cursorY != cursor) {
                        cursorY = cursor;
                        repaint();
                    }
                } else if (animFrame == 3) {
                    // Slides 8 pixels per tick and snaps once within 8 of the target, then counts
                    // down frames 2 and 1 for the landing bob. Example: after a key press
                    // animFrame 6 ticks down to 3, slides, then goes 2, 1, 0.
                    if ((cursorY > cursor - 8) && (cursorY < cursor + 8)) {
                        cursorY = cursor;
                        animFrame--;
                    } else if (cursorY > cursor) {
                        cursorY -= 8;
                    } else if (cursorY < cursor) {
                        cursorY += 8;
                    }

                    repaint();
                } else {
                    animFrame--;
                    repaint();
                }
            }
        } else if (gradientMode) {
            // The counter counts up, and a repaint is needed only when bit 3 flips, every 8 ticks,
            // which is when the selected row's colour changes.
            animFrame++;
            if ((animFrame & 8) != ((animFrame - 1) & 8)) {
                repaint();
            }
        } else {
            if (lastKey != 0) {
                // Repeating starts on the fourth tick after a press; consecutive integers always
                // differ in parity, so the inner test always holds and the key then repeats on
                // every tick.
                if (repeatCount++ > 2) {
                    if ((animFrame & 1) != ((animFrame - 1) & 1)) {
                        handleKey(lastKey);
                    }
                }
            }
        }
    }

    // Paint cursor
    void paintCursor(Graphics g) {
        if (cursorImage != null) {
            // Draws two clipped parts of cursorImage, each shifted by the frame's bobY with
            // different scaling. Example: frame 3 (bobY -6) moves the first part 4 pixels right
            // and 10 up.
            g.setClip(22 - bobY[animFrame] * 2 / 3, cursorY + 16 - 12
                    + (bobY[animFrame] * 5 / 3) - 1, 15, 12);
            g
                    .drawImage(cursorImage, 12 - bobY[animFrame] * 2 / 3,
                            (cursorY + 16 - 12)
                                    + (bobY[animFrame] * 5 / 3) - 1,
                            Graphics.LEFT | Graphics.TOP);
            g.setClip(17, cursorY + (bobY[animFrame] * 1) - 1, 10, 16);
            g.drawImage(cursorImage, 17, cursorY + (bobY[animFrame] * 1) - 1,
                    Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, 240, 320);
        }

        if (pointerImage != null) {
            int anchor = Graphics.LEFT | Graphics.TOP;

            // pointerImage holds 42-pixel rows; the image is shifted up by 42 times bobRow so the
            // clip shows that frame's row, with bobX moving it vertically.
            g.setClip(0, cursorY - 42 + bobX[animFrame], 48, 42);
            g.drawImage(pointerImage, 0, cursorY - 42 + bobX[animFrame]
                    - (42 * bobRow[animFrame]), anchor);
            g.setClip(0, 0, 240, 320);
        }
    }

    // Draw outlined text
    static void drawOutlinedText(Graphics g, String text, int x, int y,
            int anchor, int outlineColor, int fillColor) {
        // Moves up one pixel, then draws the text four times offset by one pixel in the outline
        // colour and once in the fill colour in the middle.
        y--;
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    // Draw gradient text
    static void drawGradientText(Graphics g, String text, int x, int y,
            int anchor, int color1, int color2) {
        int h = g.getFont().getHeight();

        // Draws an outlined base filled with the averaged packed colour, so the outline surrounds
        // the gradient drawn next.
        drawOutlinedText(g, text, x, y, anchor, 0, (color1 + color2) / 2);

        for (int i = 0; i < h; i++) {
            // Clips each pass to one pixel row so each row of the text gets its own colour;
            // clipRect narrows the current clip, which is reset after each row.
            g.clipRect(0, y + i, 256, 1);

            // Weights lean toward color1 near the top and color2 near the bottom. Example: h 20
            // and i 0 give t 256 and ft 12, mostly color1, while i 19 gives t 12 and ft 256.
            int ft = 256 / (h - i);
            int t = 256 / (i + 1);

            g.setColor(
                    ((color1 >> 16) * t + (color2 >> 16) * ft) / (ft + t),
                    (((color1 >> 8) & 0xff) * t + ((color2 >> 8) & 0xff) * ft)
                            / (ft + t),
                    ((color1 & 0xff) * t + (color2 & 0xff) * ft) / (ft + t));
            // Drawn one pixel up to line up with the outlined base, which drawOutlinedText also
            // moved up by one.
            g.drawString(text, x, y - 1, anchor);
            g.setClip(0, 0, 240, 320);
        }
    }

    // Format move
    String formatMove(int index) {
        String moveText = "";
        // Packed move: the low three bits are a piece type, bits 16 to 18 and 19 to 21 are the
        // source column and row, bits 24 to 26 and 27 to 29 the target's, and bits 8 to 10 a
        // second piece type.
        int info = ((Integer) items.elementAt(index)).intValue();

        // Type 6 moving more than one column prints castling notation: "0-0-0" when moving toward
        // lower columns and "0-0" otherwise.
        if (((info & 7) == 6)
                && (Math.abs(((info >> 16) & 7) - ((info >> 24) & 7)) > 1)) {
            moveText += (((info >> 16) & 7) > ((info >> 24) & 7)) ? "0-0-0"
                    : "0-0";
        } else {
            moveText += ((info & 7) > 1) ? Chess.getString(117 + (info & 7) - 2) : "";
            // Columns become letters from 'a' and rows count down from 8. Example: column 4 and
            // row 6 give "e2".
            moveText += "" + (char) ('a' + ((info >> 16) & 7)) + (8 - ((info >> 19) & 7));
            // Bit 0x10 chooses a string from Chess.getString as the separator instead of "-".
            moveText += ((info & 0x10) != 0) ? Chess.getString(122) : "-";
            moveText += "" + (char) ('a' + ((info >> 24) & 7)) + (8 - ((info >> 27) & 7));
            // A suffix is added only when the second piece type differs from the first.
            moveText += ((info & 7) != ((info >> 8) & 7)) ? Chess.getString(117 + ((info >> 8) & 7) - 2)
                    : "";
        }

        // Bit 0x40 takes precedence over bit 0x20 when choosing the trailing suffix.
        moveText += ((info & 0x40) != 0) ? Chess.getString(124) : ((info & 0x20) != 0) ? Chess.getString(123) : "";

        return moveText;
    }

    // Draw tiled strip
    void drawTiledStrip(Graphics g, int x, int y, int width, int height,
            boolean selected) {
        // The row is built from two horizontal strips taken from the top and bottom of a
        // 26-pixel-tall cell in tileImage; selected rows use the cell 26 pixels lower.
        int stripHeight = (height + 1) / 2;
        int tileOffset = selected ? 26 : 0;

        for (int j = y; j < y + height - 1; j += stripHeight) {
            g.setClip(x, j, 12, stripHeight);
            g.drawImage(tileImage, x, j - tileOffset,
                    Graphics.LEFT | Graphics.TOP);

            // The middle is filled with 10-pixel-wide slices taken from image column 12, and the
            // last slice is clipped so it does not overlap the right cap.
            for (int i = x + 12; i < x + width - 12; i += 10) {
                g.setClip(i, j, Math.min(10, ((x + width) - 12) - i),
                        stripHeight);
                g.drawImage(tileImage, i - 12, j - tileOffset,
                        Graphics.LEFT | Graphics.TOP);
            }

            g.setClip(x + width - 12, j, 12, stripHeight);
            g.drawImage(tileImage, x + width - tileImage.getWidth(), j
                    - tileOffset, Graphics.LEFT | Graphics.TOP);

            // Moves the source so the second strip comes from the cell's bottom stripHeight rows.
            // Example: height 19 gives stripHeight 10, using cell rows 0 to 9 and then 16 to 25.
            tileOffset += 26 - stripHeight;
        }

        g.setClip(0, 0, 240, 320);
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public int toGameAction(int keyCode) {
        // The canvas throws IllegalArgumentException for an invalid key code, and handleKey
        // catches it.
        return Chess.canvas.getGameAction(keyCode);
    }

    void repaint() {
        Chess.canvas.repaint();
    }

    void serviceRepaints() {
        Chess.canvas.serviceRepaints();
    }
}
