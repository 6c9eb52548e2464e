/*
 * Draws a title (a logo image, or the app title text if the logo fails to load), a one-line status
 * text with an optional count beside it, and a three-row focus bar, all onto one Graphics context
 * that the owning MainScreen flushes. The constructor loads the images, works out the button
 * sizes, calls layout and then draws the title. layout derives every position from the clip area.
 * While the title is visible, only the title and status text are drawn. After hideTitle, repaint
 * and the count and row setters also draw the rows. Moving the selection redraws the rows, with
 * the focused row drawn as a dark bar with an arrow.
 */
package com.nokia.imageexchange.client;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Log;

public final class FocusBarWidget {

    private final MainScreen display;

    /**
     * Every width and height here is measured with this font, and the constructor sets it on the
     * graphics. Measured and drawn text therefore match only while that graphics keeps this font.
     */
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // graphics context used for rendering
    private Graphics graphics;

    // dimensions of area to render in
    private int clipX, clipY, clipWidth, clipHeight, contentHeight;

    // (x,y) position of title icon/text
    private int titleY, centerX;

    // (row1Y, row2Y) lines of left text
    private int leftTextX, row1Y, row2Y, leftTextWidth;

    // line of right text "count" (row2Y when the title is hidden)
    private int countY, rightTextX, rightTextWidth;

    // the encompassing height of a single text line
    private int lineHeight;

    // image to render on top section of screen
    private Image titleImage = null;

    // images to render on screen focus button end caps
    private Image focusLeftEndImage = null;
    private Image focusRightEndImage = null;

    // the focus bar's left X-coordinate
    private int buttonLeftX;

    // Y-offsets of focus bar's three rows
    private int buttonRow1Y, buttonRow2Y, buttonRow3Y;

    // icon images
    private static Image newPictureIcon = null;
    /**
     * These icons are static, so a later instance replaces the icons and widths for every earlier
     * instance, including the small or large choice.
     */
    private static Image newCommentsIcon = null;

    // icon width if image was loaded successfully
    private static int newPictureIconWidth = 0;
    /**
     * If an icon fails to load, its width stays 0, so the width sum in the constructor and the
     * cursor in drawCounts leave no room for it.
     */
    private static int newCommentsIconWidth = 0;

    /**
     * Derived from the end-cap height minus 4 and two borders; for example, an end image 30 tall
     * with border 2 gives 22.
     */
    private int buttonInnerHeight, buttonInnerWidth;

    private int endImageHeight;
    /**
     * Offset from a row's top to the top of a focused label; it centers the font inside the
     * end-cap height.
     */
    private int textBaseline;

    private int endInsetLeft, barInsetLeft, barInsetRight;
    private int cornerRadius;
    private int borderThickness;
    private int rowPadding;

    // labels of rows
    private final String firstLabel;
    private final String thirdLabel;
    private final String secondLabel;

    // currently selected row
    private int selectedRow = 0;

    /**
     * Right limit for the arrow tip and for the counts in unfocused rows.
     */
    private int rightEdgeX;
    /**
     * Shared left x of all three labels; drawLabel truncates each label to the space between here
     * and its end x.
     */
    private int labelX;
    /**
     * The constructor replaces this with half the inner button height.
     */
    private int arrowWidth = 8;
    /**
     * Height of the strip that redrawButtons clears before redrawing the rows.
     */
    private int buttonsHeight;
    /**
     * While true, the status text sits at countY, repaint skips the rows and the setters store
     * values without drawing.
     */
    private boolean titleVisible = true;
    /**
     * Inactive rows are skipped by the selection moves and drawn with a dimmed label unless
     * focused.
     */
    private boolean secondRowActive = false;
    private boolean thirdRowActive = false;
    private boolean small = false;
    /**
     * Top counts belong to the first row and bottom counts to the second; the third row never
     * shows counts.
     */
    private int topPictureCount = 0;
    private int topCommentCount = 0;
    private int bottomCommentCount = 0;
    private int bottomPictureCount = 0;

    /**
     * Expects the graphics clip to already be the widget's area, because every size is taken from
     * it. Changes the font and stroke style on that graphics and draws the title straight away.
     */
    public FocusBarWidget(MainScreen display, Graphics graphics, boolean small) {
        this.display = display;

        firstLabel = Strings.get(Strings.FIRST_ROW_LABEL);
        thirdLabel = Strings.get(Strings.THIRD_ROW_LABEL);
        secondLabel = Strings.get(Strings.SECOND_ROW_LABEL);

        this.graphics = graphics;
        this.small = small;

        // initialize dimension values
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();

        // intialize font
        graphics.setFont(font);
        lineHeight = font.getHeight();

        // set solid stroke style
        graphics.setStrokeStyle(Graphics.SOLID);

        // Total fixed content height: one text line, three end-cap rows, and the logo height or
        // two more lines. layout spreads the remaining space as gaps.
        contentHeight = lineHeight;


        // load left button end image
        String imgName = "/com/nokia/imageexchange/client/icons/Focus_button_end_left.png";
        if (small) {
            imgName = "/com/nokia/imageexchange/client/icons/Focus_button_end_left_small.png";
        }

        try {
            focusLeftEndImage = Image.createImage(imgName);

            // Reserves one end-cap height for each of the three rows. If the image fails to load,
            // endImageHeight stays 0.
            contentHeight += 3 * focusLeftEndImage.getHeight();
            endImageHeight = focusLeftEndImage.getHeight();
        } catch (IOException e) {
            Log.error("Error reading focus button left end image: " + e);
        }


        // load right button end image
        imgName = "/com/nokia/imageexchange/client/icons/Focus_button_end_right.png";
        if (small) {
            imgName = "/com/nokia/imageexchange/client/icons/Focus_button_end_right_small.png";
        }

        try {
            focusRightEndImage = Image.createImage(imgName);
        } catch (IOException e) {
            Log.error("Error reading focus button right end image: " + e);
        }


        // load title image
        imgName = "/com/nokia/imageexchange/client/logo.png";
        if (small) {
            imgName = "/com/nokia/imageexchange/client/logo-small.png";
        }

        try {
            titleImage = Image.createImage(imgName);

            contentHeight += titleImage.getHeight();
        } catch (IOException e) {
            Log.error("Error reading title image: " + e);

            // Without a logo, two text lines are reserved for the text title instead.
            contentHeight += 2 * lineHeight;
        }

        String subDir = (small ? "small/" : "large/");

        // load new picture icon
        try {
            newPictureIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + subDir + "White-Picture.png");
            newPictureIconWidth = newPictureIcon.getWidth();
        } catch (IOException e) {
            Log.error("Error reading new picture icon: " + e);
        }

        // load new comments icon
        try {
            newCommentsIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + subDir + "White-Comments.png");
            newCommentsIconWidth = newCommentsIcon.getWidth();
        } catch (IOException e) {
            Log.error("Error reading new comments icon: " + e);
        }

        // adjust insets to the button size

        if (small) {
            endInsetLeft = 3;
            barInsetLeft = 4;
            barInsetRight = 7;
            borderThickness = 1;
            cornerRadius = 8;
        } else {
            endInsetLeft = 4;
            barInsetLeft = 5;
            barInsetRight = 9;
            borderThickness = 2;
            cornerRadius = 12;
        }

        // Vertical offset of an unfocused rounded button inside its row: the border plus 2 pixels.
        rowPadding = 2 + borderThickness;

        // calculate inner button dimensions
        buttonInnerHeight = endImageHeight - 4 - (borderThickness << 1);
        // For example, an end height of 30 and a font height of 15 give (30-15)/2 = 7, and the odd
        // font height then moves it to 8.
        textBaseline = ((endImageHeight - font.getHeight()) / 2);

        // check for odd line height and nudge baseline one
        // pixel down if necessary
        if (font.getHeight() % 2 == 1) {
            ++textBaseline;
        }

        // calculate (unsqueezed) inner button width
        int fixedInsets = small ? 6 : 11;
        // Half the inner height, for example 11 for an inner height of 22; drawArrow uses it as
        // both the length and the height of the triangle.
        arrowWidth = buttonInnerHeight >> 1;
        // Wide enough for the first label plus four digits, both icons, the arrow, and fixed and
        // extra padding.
        buttonInnerWidth = font.stringWidth(firstLabel + "9999") + fixedInsets + 4 + newPictureIconWidth + newCommentsIconWidth + arrowWidth;

        // Capped at the clip width minus two left end insets and 4 pixels; for example, 240 - 8 -
        // 4 = 228 for the large layout.
        if (buttonInnerWidth > (clipWidth - (endInsetLeft << 1) - 4)) {
            // cut width if too wide for given width
            buttonInnerWidth = (clipWidth - (endInsetLeft << 1) - 4);
        }

        // drawTitle reads centerX, titleY and row1Y, so layout must run first.
        layout(clipX, clipY, clipWidth, clipHeight);

        drawTitle();
    }

    /**
     * Can be called again with a new area to recompute all positions. buttonInnerWidth is only
     * ever reduced here, so it never grows back after a narrower area. The last step shrinks
     * clipHeight to end at the bottom of the third row.
     */
    public void layout(int clipX, int clipY, int clipWidth, int clipHeight) {
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;

        centerX = clipX + clipWidth / 2;

        if (small) {
            // The small layout centers the title a third of the way down instead of halfway.
            titleY = clipY + clipHeight / 3;
        } else {
            titleY = clipY + clipHeight / 2;
        }

        leftTextX = centerX;

        // Splits the leftover height into 13 units. For example, (320 - 190) / 13 gives 10. Any
        // difference from -12 to 12 truncates to 0 and is raised to 1, while larger overflows give
        // 0 with no spacing.
        int gap = (int) ((clipHeight - contentHeight) / 13f);
        if (gap == 0) {
            gap = 1;
        } else if (gap < 0) {
            gap = 0;
        }

        // With a logo, both status rows share the y below the logo; for example, 0 + 70 + 60 =
        // 130.
        if (titleImage != null) {
            row1Y = clipY + 7 * gap + titleImage.getHeight();
            row2Y = row1Y;
        } else {
            // With the text title, row1Y is the bottom of the title text and the status line sits
            // two gaps below it.
            row1Y = clipY + 5 * gap + lineHeight;
            row2Y = row1Y + 2 * gap;
        }

        // count line goes below the title; the text title's status line sits at row2Y
        countY = titleImage != null ? titleY + (titleImage.getHeight() / 2) + lineHeight : row2Y;

        // minus 2px for the left edge, 2 px for the right one
        if (buttonInnerWidth > (clipWidth - (endInsetLeft << 1) - 4)) {

            // cut width if too wide for given width
            buttonInnerWidth = (clipWidth - (endInsetLeft << 1) - 4);
        }

        // Centers the inner bar horizontally on the area.
        buttonLeftX = centerX - (buttonInnerWidth / 2);

        // 3 or 6 px from left edge
        labelX = buttonLeftX + (small ? 3 : 6);

        // The rows start one line plus two gaps below the status line, and each next row is one
        // end height plus one gap further down. With row2Y 130, a line height of 15, a gap of 10
        // and an end height of 30, this gives 165, 205 and 245.
        buttonRow1Y = row2Y + lineHeight + 2 * gap;

        buttonRow2Y = buttonRow1Y + endImageHeight + gap;
        buttonRow3Y = buttonRow2Y + endImageHeight + gap;

        // 3 or 5px from right edge of the bar
        rightEdgeX = buttonLeftX + buttonInnerWidth - (small ? 3 : 5);

        // Three rows plus two gaps is exactly the strip that redrawButtons clears.
        buttonsHeight = 3 * endImageHeight + 2 * gap;
        // With the numbers above, the height becomes 245 + 30 - 0 = 275, so repaint clears only
        // down to the bottom of the bar.
        this.clipHeight = buttonRow3Y + endImageHeight - clipY;
    }

    /**
     * While the title is visible, the logo is centered on titleY. Once hidden, its bottom aligns
     * at row1Y, above the status line and rows. The text title always sits with its bottom at
     * row1Y.
     */
    private void drawTitle() {
        // title can be either a title text or title image
        if (titleImage != null) {
            int alignment;

            if (titleVisible) {
                alignment = Graphics.HCENTER | Graphics.VCENTER;
            } else {
                alignment = Graphics.HCENTER | Graphics.BOTTOM;
            }

            // image is centered horizontally on the screen
            graphics.drawImage(titleImage, centerX, titleVisible ? titleY : row1Y, alignment);
        } else {
            // text title language string
            String title = Strings.get(Strings.APP_TITLE);

            // text is relative to center-horizontally and bottom-vertically
            graphics.drawString(title, centerX, row1Y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Switches to row mode; from now on repaint and the setters with draw set also draw the focus
     * bar.
     */
    public void hideTitle() {
        titleVisible = false;
        repaint();
    }

    /**
     * Clears the area from layout, then redraws the title, a blank left status text and, in row
     * mode, the rows.
     */
    public void repaint() {
        graphics.setColor(0xffffff);
        graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
        drawTitle();

        // little trick, sets both left and right parts of the title text
        drawText("", false);

        if (!titleVisible) {
            drawRows();
        }
    }

    /**
     * Moves focus to the next active row below, skipping an inactive second row. It does nothing
     * and draws nothing when no active row lies below.
     */
    public void advanceSelection() {
        if (selectedRow == 0) {
            if (secondRowActive) {
                selectedRow = 1;
                drawRows();
            } else if (thirdRowActive) {
                selectedRow = 2;
                drawRows();
            }
        } else if (selectedRow == 1 && thirdRowActive) {
            selectedRow = 2;
            drawRows();
        }
    }

    /**
     * From the third row, focus goes to the second if it is active, otherwise to the first. On the
     * first row nothing changes.
     */
    public void retreatSelection() {
        if (selectedRow == 1 || selectedRow == 2) {
            if (selectedRow == 2 && secondRowActive) {
                selectedRow = 1;
            } else {
                selectedRow = 0;
            }
            drawRows();
        }
    }

    /**
     * Clears a full-width strip from the top of the first row so that no remnants of the old focus
     * bar remain before redrawing.
     */
    private void redrawButtons() {
        graphics.setColor(0xffffff);
        graphics.fillRect(clipX, buttonRow1Y, clipWidth, buttonsHeight);
        drawRows();
    }

    /**
     * The focused row gets the dark bar, the arrow and a label at textBaseline, with its counts
     * ending arrowWidth + 2 pixels left of the right edge. Other rows get a grey rounded button
     * shifted by rowPadding, with labels at rowPadding + 3. Each label is truncated to end where
     * its counts begin. The first label is always drawn as enabled, and the others are dimmed when
     * inactive and unfocused.
     */
    private void drawRows() {
        int labelEndX;
        if (selectedRow == 0) {
            drawBarBackground(buttonRow1Y);
            drawArrow(buttonRow1Y + (endImageHeight >> 1));
            labelEndX = drawCounts(topCommentCount, topPictureCount, rightEdgeX - arrowWidth - 2, buttonRow1Y);
            drawLabel(firstLabel, buttonRow1Y + textBaseline, labelEndX, true);

            drawButtonBackground(buttonRow2Y + rowPadding);
            labelEndX = drawCounts(bottomCommentCount, bottomPictureCount, rightEdgeX, buttonRow2Y);
            drawLabel(secondLabel, buttonRow2Y + rowPadding + 3, labelEndX, secondRowActive);

            drawButtonBackground(buttonRow3Y + rowPadding);
            drawLabel(thirdLabel, buttonRow3Y + rowPadding + 3, rightEdgeX, thirdRowActive);
        } else if (selectedRow == 1) {
            drawButtonBackground(buttonRow1Y + rowPadding);
            labelEndX = drawCounts(topCommentCount, topPictureCount, rightEdgeX, buttonRow1Y);
            drawLabel(firstLabel, buttonRow1Y + rowPadding + 3, labelEndX, true);

            drawBarBackground(buttonRow2Y);
            drawArrow(buttonRow2Y + (endImageHeight >> 1));
            labelEndX = drawCounts(bottomCommentCount, bottomPictureCount, rightEdgeX - arrowWidth - 2, buttonRow2Y);
            drawLabel(secondLabel, buttonRow2Y + textBaseline, labelEndX, true);

            drawButtonBackground(buttonRow3Y + rowPadding);
            drawLabel(thirdLabel, buttonRow3Y + rowPadding + 3, rightEdgeX, thirdRowActive);
        } else {
            drawButtonBackground(buttonRow1Y + rowPadding);
            labelEndX = drawCounts(topCommentCount, topPictureCount, rightEdgeX, buttonRow1Y);
            drawLabel(firstLabel, buttonRow1Y + rowPadding + 3, labelEndX, true);

            drawButtonBackground(buttonRow2Y + rowPadding);
            labelEndX = drawCounts(bottomCommentCount, bottomPictureCount, rightEdgeX, buttonRow2Y);
            drawLabel(secondLabel, buttonRow2Y + rowPadding + 3, labelEndX, secondRowActive);

            drawBarBackground(buttonRow3Y);
            drawArrow(buttonRow3Y + (endImageHeight >> 1));
            drawLabel(thirdLabel, buttonRow3Y + textBaseline, rightEdgeX - arrowWidth, true);
        }
        display.flushGraphics();
    }

    /**
     * The end caps sit endInsetLeft outside the inner width. The three fills are a top border
     * strip, the body starting 2 pixels below it, and a bottom border strip, leaving a 2-pixel
     * line above and below the body unfilled.
     */
    private void drawBarBackground(int y) {
        graphics.drawImage(focusLeftEndImage, buttonLeftX - endInsetLeft, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(focusRightEndImage, buttonLeftX + buttonInnerWidth + endInsetLeft, y, Graphics.RIGHT | Graphics.TOP);

            graphics.setColor(0x6e6e78);
            graphics.fillRect(buttonLeftX + barInsetLeft, y, buttonInnerWidth - barInsetRight, borderThickness);
            graphics.fillRect(buttonLeftX + barInsetLeft, y + borderThickness + 2, buttonInnerWidth - barInsetRight, buttonInnerHeight);
            graphics.fillRect(buttonLeftX + barInsetLeft, y + buttonInnerHeight + 4 + borderThickness, buttonInnerWidth - barInsetRight, borderThickness);
    }

    /**
     * Receives the row top already shifted by rowPadding. Clears a 4-pixel white margin around the
     * button first, which wipes out a bar drawn there while the row had focus.
     */
    private void drawButtonBackground(int y) {
        graphics.setColor(0xffffff);
        graphics.fillRect(buttonLeftX - 4, y - 4, buttonInnerWidth + 9, buttonInnerHeight + 8);
        graphics.setColor(0xb0b0b0);
        graphics.fillRoundRect(buttonLeftX, y, buttonInnerWidth, buttonInnerHeight, cornerRadius, cornerRadius);
    }

    /**
     * Truncates through ImageList.truncateText to fit between labelX and endX, and draws in white
     * when enabled or light grey when not.
     */
    private void drawLabel(String str, int y, int endX, boolean enabled) {
        str = ImageList.truncateText(str, endX - labelX);

        graphics.setColor(enabled ? 0xffffff : 0xd0d0d0);
        graphics.drawString(str, labelX, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * A right-pointing triangle with its tip at rightEdgeX on y and its base arrowWidth to the
     * left, spanning y plus or minus half of arrowWidth.
     */
    private void drawArrow(int y) {
        graphics.setColor(0xffffff);
        int halfArrow = (arrowWidth >> 1);

        graphics.fillTriangle(rightEdgeX, y, rightEdgeX - arrowWidth, y - halfArrow, rightEdgeX - arrowWidth, y + halfArrow);
    }

    /**
     * Draws from right to left starting at endX: the comment icon and its number (only the icon
     * from 100 up), then a 2-pixel spacer, then the picture icon and its number (">999" from 1000
     * up). Returns the cursor left of the last item drawn, which callers use as the label's right
     * bound. For example, with endX 200, a comment icon 16 wide and "5" 7 wide, the cursor ends at
     * 175 before the picture part.
     */
    private int drawCounts(int commentsCount, int pictureCount, int endX, int y) {
        int writeCursorX = endX;

        graphics.setColor(0xffffff);


        if (commentsCount > 0) {
            graphics.drawImage(newCommentsIcon, writeCursorX, (y + (endImageHeight >> 1)), Graphics.RIGHT | Graphics.VCENTER);

            writeCursorX -= newCommentsIconWidth;
            if (commentsCount < 100) {
                String text = new Integer(commentsCount).toString();
                graphics.drawString(text, writeCursorX, y + textBaseline, Graphics.TOP | Graphics.RIGHT);
                writeCursorX -= font.stringWidth(text);
            }
        }

        // The spacer is applied even when no comment count is drawn.
        writeCursorX -= 2;

        if (pictureCount > 0) {
            graphics.drawImage(newPictureIcon, writeCursorX, (y + (endImageHeight >> 1)), Graphics.RIGHT | Graphics.VCENTER);

            writeCursorX -= newPictureIconWidth;
            if (pictureCount < 1000) {
                String text = new Integer(pictureCount).toString();
                graphics.drawString(text, writeCursorX, y + textBaseline, Graphics.TOP | Graphics.RIGHT);
                writeCursorX -= font.stringWidth(text);
            } else {
                graphics.drawString(">999", writeCursorX, y + textBaseline, Graphics.TOP | Graphics.RIGHT);
                writeCursorX -= font.stringWidth(">999");
            }
        }
        return writeCursorX;
    }

    /**
     * Replaces the left status text and recomputes where a following count will go.
     */
    public void setLabel(String str) {
        drawText(str, false);
    }

    /**
     * Draws the number at rightTextX, which the last left-text draw set, so the count lands one
     * space after the status text.
     */
    public void setCountText(int n) {
        drawText("" + n, true);
    }

    /**
     * Erases the count using the width stored by the last count draw.
     */
    public void clearRightLabel() {
        graphics.setColor(0xffffff);
        int y = titleVisible ? countY : row2Y;
        graphics.fillRect(rightTextX, y, rightTextWidth, lineHeight);
    }

    /**
     * Erases the previous text of the same side using the stored widths, measures the new text and
     * draws it. The line is at countY while the title is visible and at row2Y after that. Left
     * text is centered on centerX, and the count position follows from it.
     */
    private void drawText(String str, boolean isCount) {
        graphics.setColor(0xffffff);
        // Erase the old text
        int y = titleVisible ? countY : row2Y;
        if (isCount) {
            // right hand number
            graphics.fillRect(rightTextX, y, rightTextWidth, lineHeight);
        } else {
            // just left hand text
            graphics.fillRect(leftTextX, y, leftTextWidth, lineHeight);
        }


        int textX;
        if (isCount) {
            textX = rightTextX;
            rightTextWidth = font.stringWidth(str);
        } else {
            // these status texts get a number appended, so reserve room for it
            if (str.equals(MainScreen.getInstance().getStatusText(6)) ||
                str.equals(MainScreen.getInstance().getStatusText(8))) {
                // These two status texts reserve the width of " 999" for the number appended
                // later, so that the text and the number are centered together; the text is
                // therefore moved left by half that width.
                leftTextWidth = font.stringWidth(str + " 999");
            } else {
                leftTextWidth = font.stringWidth(str);
            }
            leftTextX = centerX - (leftTextWidth / 2);
            // The count starts one space after the actual text, not after the reserved width.
            rightTextX = leftTextX + font.stringWidth(str + " ");
            textX = leftTextX;
        }


        // Status text is drawn in grey on the white cleared background.
        graphics.setColor(0x787881);

        graphics.drawString(str, textX, y, Graphics.LEFT | Graphics.TOP);
        display.flushGraphics();
    }

    /**
     * Stores the count. It redraws only in row mode and when asked, and resets the clip to the
     * widget area first.
     */
    public void setTopPictureCount(int topPictureCount, boolean draw) {
        this.topPictureCount = topPictureCount;

        if (draw && !titleVisible) {
            graphics.setColor(0xffffff);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            redrawButtons();
            display.flushGraphics();
        }
    }

    /**
     * Stores both comment counts; it redraws under the same conditions as the picture count
     * setter.
     */
    public void setCounts(int topCommentCount, int bottomCommentCount, boolean draw) {
        this.topCommentCount = topCommentCount;
        this.bottomCommentCount = bottomCommentCount;

        if (draw && !titleVisible) {
            graphics.setColor(0xffffff);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            redrawButtons();
            display.flushGraphics();
        }
    }

    /**
     * Changes no pixels; the next drawRows shows the dimmed or enabled label.
     */
    public void setSecondRowActive(boolean active) {
        this.secondRowActive = active;
    }

    /**
     * When asked and in row mode, redraws so the third label shows its new state right away.
     */
    public void setThirdRowActive(boolean active, boolean draw) {
        this.thirdRowActive = active;
        if (!titleVisible && draw) {
            graphics.setColor(0xffffff);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            redrawButtons();
            display.flushGraphics();
        }
    }

    /**
     * When it redraws, it also marks the second row active. If draw is false or the title is
     * visible, only the count is stored and the active flag is left alone.
     */
    public void setBottomCount(int pictureCount, boolean draw) {
        this.bottomPictureCount = pictureCount;

        if (draw && !titleVisible) {
            graphics.setColor(0xffffff);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);

            if (!secondRowActive) { // if second row was not active, the next row is made active
                secondRowActive = true;
            }
            redrawButtons();
            display.flushGraphics();
        }
    }

    /**
     * 0, 1 or 2 for the first, second or third row.
     */
    public int getSelectedRow() {
        return selectedRow;
    }
}
