package com.nokia.imageexchange.client;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Log;

/**
 * Overlay information screen.
 */
public final class ImageInfoOverlay {
    
    /* Font sizes to use */
    private static final Font infoFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /* Display instance */
    private Graphics graphics;
    
    /* Display size and layout details */
    private int width;
    private int height;
    private int clipWidth;
    private int clipHeight;
    private int clipX;
    private int clipY;
    private int centerY;
    
    /* Title position */
    private int titleX = 0;
    
    /* Info box position */
    private int infoX;
    private int infoY;
    private int infoWidth;
    private int infoHeight;
    
    /* Bottom label position */
    private int bottomY = 0;
    
    /* Action icons position */
    private int iconsX;
    private int textY = 0;
    private int iconRightX;
    private int textLeftX;
    private int iconY;
    private int iconSize = 18;
    private int line1Y;
    private int line2Y;
    
    /* Current display position */
    private int index;
    private int total;
    
    /* Image data being drawn */
    private Image photo = null;
    private Image infoBackground;
    private Image uploadIcon;
    private Image privateIcon;
    private Image publicIcon;
    private Image sharedIcon;
    private Image commentsIcon;
    private ImageData item = null;
    private String label = null;
    private boolean infoEnabled = true;
    private boolean editable = false;
    private boolean infoShown = false;
    
    /* Current instance of overlay */
    private static ImageInfoOverlay instance = null;
    
    /**
     * Creates screen instance.
     * 
     * @param graphics Display graphics instance
     * @param width Display physical width
     * @param height Display physical height
     * @param small flag indicating a small display
     */
    public ImageInfoOverlay(Graphics graphics, int width, int height, boolean small, boolean infoEnabled) {
        this.graphics = graphics;
        // The most recently constructed overlay is what getInstance returns; ImageMenu reads it to
        // offer show or hide info.
        instance = this;
        String path = small ? "small/" : "large/";
        
        /* Load icons */
        try {
            // Each icon is loaded in its own try, so one missing file leaves only that field null.
            this.uploadIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + path + "White-Uploading.png");
        } catch (IOException ioe) {
            Log.error("Error reading upload icon: " + ioe);
        }
        try {
            this.privateIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + path + "White-Private.png");
        } catch (IOException ioe) {
            Log.error("Error reading private icon: " + ioe);
        }
        try {
            this.publicIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + path + "White-Public.png");
        } catch (IOException ioe) {
            Log.error("Error reading public icon: " + ioe);
        }
        try {
            this.sharedIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + path + "White-Shared.png");
            // The shared icon's width sets iconSize for all icons; if it fails to load, the
            // default of 18 is kept.
            this.iconSize = sharedIcon.getWidth();
        } catch (IOException ioe) {
            Log.error("Error reading share focus icon: " + ioe);
        }
        try {
            this.commentsIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + path + "White-Comments.png");
        } catch (IOException ioe) {
            Log.error("Error reading comments icon: " + ioe);
        }
        
        /* Update layout */
        layout(width, height);
    }
    
    /**
     * Updates layout to match the display size.
     * 
     * @param width Display physical width
     * @param height Display physical height
     */
    public final void layout(int width, int height) {
        this.width = width;
        this.height = height;
        
        /* Set clip rectangle to cover physical screen */
        graphics.setClip(0, 0, width, height);
        // Later positions are derived from the clip read back here, not from the parameters.
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        
        int lineHeight = infoFont.getHeight();
        // e.g. clipY 0 and clipHeight 320 give 160.
        centerY = clipY + (clipHeight / 2);
        
        /* Action icons */
        this.iconsX = clipX + clipWidth - (iconSize * 4) + infoFont.stringWidth("10/10");
        if (this.iconsX < clipX) {
            this.iconsX = clipX;
        }
        
        /* Bottom info */
        bottomY = clipY + clipHeight - 2 * lineHeight;

        /* Title area at bottom */
        this.titleX = clipX + 20;
        if (titleX > iconsX) {
            titleX = iconsX;
        }
        
        /* Action icons */
        textY = centerY - lineHeight;
        
        /* Info box background image */
        int alphaLevels = Display.getDisplay(ImageExchangeLite.get()).numAlphaLevels();
        Log.debug("Alpha levels = " + alphaLevels);
        
        infoWidth = width - 20;
        infoX = 10;
        // The sample string sizes the box for a full counter and timestamp; when it does not fit
        // in width - 20, the box grows to the string plus half a line, never wider than the
        // screen.
        if (infoFont.stringWidth("123/9999 09:09:09 24:12:2009") > infoWidth) {
            infoWidth = infoFont.stringWidth("123/9999 09:09:09 24:12:2009") + lineHeight / 2;
            if (infoWidth > width) {
                infoWidth = width;
            }
            // Centres the widened box; the +1 rounds an odd margin up, e.g. width 240 and
            // infoWidth 233 give infoX 4.
            infoX = (width - infoWidth + 1) / 2;
        }
        
        if (iconSize > lineHeight) {
            // With icons taller than a text line, the box holds one icon row, a 4 px gap and one
            // text line; otherwise 2.5 lines, e.g. lineHeight 16 gives 40.
            infoHeight = iconSize + 4 + lineHeight;
        } else {
            infoHeight = (int) (lineHeight * 2.5);
        }
        
        this.iconRightX = infoX + infoWidth - lineHeight / 4;
        // The box sits 3.5 lines plus 4 px above the bottom; height 320 and lineHeight 16 give
        // infoY 260.
        this.infoY = height - (int) (lineHeight * 3.5) - 4;
        this.textLeftX = infoX + lineHeight / 4;
        if (iconSize > lineHeight) {
            this.line1Y = (infoY + 2);
        } else {
            this.line1Y = infoY + lineHeight / 4;
        }
        if (iconSize > lineHeight) {
            this.line2Y = (line1Y + iconSize + lineHeight / 4 - 2);
        } else {
            this.line2Y = (line1Y + 5 * lineHeight / 4 - 2);
        }
        this.iconY = line1Y;
        // One-pixel nudges: text moves down when the icon is taller and the line height is odd;
        // the icon moves down when the line is at least 3 px taller than the icon.
        if ((lineHeight < iconSize) && (lineHeight % 2 == 1)) {
            line1Y++;
        } else if (lineHeight >= (iconSize + 3)) {
            iconY++;
        }
        
        /* Create a small image to use as background for information */
        infoBackground = Image.createImage(infoWidth, infoHeight);
        Graphics g = infoBackground.getGraphics();
        g.setColor(0x00787881);
        g.fillRoundRect(0, 0, infoWidth, infoHeight, lineHeight, lineHeight);
        
        /* Adjust semi-transparency */
        try {
            int[] argb = new int[4 * infoBackground.getWidth() * infoBackground.getHeight()];
            infoBackground.getRGB(argb, 0, infoBackground.getWidth(), 0, 0, infoWidth, infoHeight);
            // Outside the rounded rectangle the mutable image is still its initial white, so pure
            // white pixels become fully transparent and leave round corners; every other pixel is
            // box colour.
            for (int i = 0; i < argb.length; i++) {
                if (argb[i] != 0xFFFFFFFF) {
                    // Only with more than two alpha levels is the box made semi-transparent (alpha
                    // 0x70, about 44%); otherwise it stays opaque grey.
                    if (alphaLevels > 2) {
                        argb[i] = 0x70787881;
                    }
                } else {
                    argb[i] = 0x00000000;
                }
            }
            infoBackground = Image.createRGBImage(argb, infoWidth, infoHeight, true);
        } catch (OutOfMemoryError e) {
            // If the ARGB copy cannot be allocated, infoBackground keeps the opaque box with white
            // corners.
            Log.error("Out of memory when creating info background");
            e.printStackTrace();
            System.gc();
        }
    }
    
    /**
     * Returns the current instance of screen for external operations.
     * 
     * @return Instance of image information overlay
     */
    public static ImageInfoOverlay getInstance() {
        return instance;
    }
    
    /**
     * Returns flag indicating if the information overlay is visible.
     * 
     * @return true if visible, false otherwise
     */
    public final boolean isInfoVisible() {
        // Visible only when enabled in the constructor and toggled on; infoShown may be true while
        // disabled.
        return infoEnabled && infoShown;
    }
    
    /**
     * Toggles information overlay visibility.
     */
    public final void toggleInfo() {
        // When disabled, the call does nothing, not even a redraw.
        if (infoEnabled) {
            infoShown = !infoShown;
            // Repaints the photo, reloading it, so hiding the overlay erases it; flushGraphics
            // then pushes the buffer to the screen.
            drawPhoto(true);
            MainScreen.getInstance().flushGraphics();
        }
    }
    
    /**
     * Sets the image data to be drawn.
     * 
     * @param newItem Image data instance
     * @param index Display index
     * @param total Display total
     * @param editable Flag indicating if the item can be changed
     * @param label Optional label to display
     * @param load Flag indicating if the image should be loaded from external storage
     * @return true if drawing the photo succeeds, false otherwise
     */
    final boolean setImage(ImageData newItem, int index, int total, boolean editable, String label, boolean load) {
        item = newItem;
        this.index = index;
        this.total = total;
        this.editable = editable;
        this.label = label;
        // All fields are stored before drawing because drawPhoto and drawInfo read them.
        return drawPhoto(load);
    }
    
    /**
     * Draws the photo on screen.
     * 
     * @param load Flag indicating if the image should be loaded from external storage
     * @return true if draw succeeds, false otherwise
     */
    final boolean drawPhoto(boolean load) {
        if (item == null) {
            Log.error("No image data found");
            return false;
        }
        photo = item.getScaledImage(load);
        
        /* Clear entire screen */
        graphics.setColor(0x00000000);
        // The whole screen is blacked out first so a smaller photo leaves no trace of the previous
        // one.
        graphics.fillRect(0, 0, width, height);
        
        // getScaledImage may return null; the screen is then left cleared black, buttons are not
        // drawn and false is returned.
        if (photo != null) {
            /* Draw image in the center of available space */
            graphics.drawImage(photo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
           
            /* Draw the rest on the screen */
            if (infoShown) {
                drawInfo();
            }
            MainScreen.getInstance().drawButtons();

            return true;
        }
        return false;
    }
    
    /** 
     * Updates position information with new image index and total.
     * 
     * @param index Display index
     * @param total Display total
     */
    final void updateInfo(int index, int total) {
        this.index = index;
        this.total = total;
        // Draws only the overlay over what is already on screen; the photo is not redrawn, and
        // nothing is drawn while the overlay is hidden.
        drawInfo();
    }
    
    /**
     * Displays transfer progress on screen.
     * 
     * @param percent progress percentage 
     */ 
    final void drawProgress(int percent) {
        graphics.setColor(0x00000000); 
        // Clears from two lines below the centre to the bottom edge before printing, so a shorter
        // new value leaves no digits behind.
        graphics.fillRect(0, height / 2 + 2 * infoFont.getHeight(), width, height);
        graphics.setColor(0x00ffffff);
        graphics.drawString(String.valueOf(percent) + "%", width / 2, height / 2 + 2 * infoFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
    }
    
    /**
     * Draws image information, including title, display counter, and various icons.
     */
    private void drawInfo() {
        if (infoEnabled) {
            if (infoShown) {
                graphics.drawImage(infoBackground, width / 2, infoY, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0x00ffffff);
                
                /* Pixel counters for block alignment */
                String text;
                int newComments = item.getNewCommentsForUi();
                // Elements are laid out right to left: x starts at the right inset and moves left
                // by each drawn width, with 2 px gaps between groups.
                int x = iconRightX;
                
                /* Comments */
                if (newComments >= 0) {
                    if (newComments > 0) {
                        graphics.drawImage(ImageList.newCommentsIcon, x, iconY, Graphics.RIGHT | Graphics.TOP);
                        x -= iconSize;
                        text = (new Integer(newComments)).toString();
                        graphics.setColor(0x00ff0000);
                        graphics.drawString(text, x, line1Y, Graphics.RIGHT | Graphics.TOP);
                        x -= infoFont.stringWidth(text);
                        graphics.setColor(0x00ffffff);
                    } else {
                        graphics.drawImage(commentsIcon, x, iconY, Graphics.RIGHT | Graphics.TOP);
                        x -= iconSize;
                    }
                    x -= 2;
                }
                
                /* Public/private/shared icon */
                int sharedCount = item.getSharedCount();
                // Any publish state other than 1 or 4 shows the public icon.
                if (item.getPublishState() != 1 && item.getPublishState() != 4) {
                    graphics.drawImage(publicIcon, x, iconY, Graphics.RIGHT | Graphics.TOP);
                    x -= iconSize;
                } else {
                    // The private icon appears only for a non-editable, unlabelled, unshared item
                    // with upload state 3; otherwise the shared icon is drawn, with its count when
                    // positive.
                    if (!editable && (label == null) && sharedCount <= 0) {
                        if (item.getUploadState() == 3) {
                            graphics.drawImage(privateIcon, x, iconY, Graphics.RIGHT | Graphics.TOP);
                            x -= iconSize;
                        }
                    } else {
                        graphics.drawImage(sharedIcon, x, iconY, Graphics.RIGHT | Graphics.TOP);
                        x -= iconSize;
                        if (sharedCount > 0) {
                            // The count is drawn 2 px closer to the icon than the other gaps.
                            x += 2;
                            text = (new Integer(sharedCount)).toString();
                            graphics.drawString(text, x, line1Y, Graphics.RIGHT | Graphics.TOP);
                            x -= infoFont.stringWidth(text);
                        }
                    }
                }
                x -= 2;
                
                /* Upload status icon */
                if (item.getUploadState() == 2) {
                    graphics.drawImage(uploadIcon, x, iconY, Graphics.RIGHT | Graphics.TOP);
                    x -= iconSize;
                }
                
                /* Title */
                String title = ImageList.truncateText(item.getTitle(), x - textLeftX);
                if (title != null) {
                    graphics.drawString(title, textLeftX, line1Y, Graphics.LEFT | Graphics.TOP);
                }
                
                /* Timestamp */
                String time = item.isOnServer() ? item.getRelativeTime() : item.getTimestampString();
                if (time != null) {
                    graphics.drawString(time, iconRightX, line2Y, Graphics.RIGHT | Graphics.TOP);
                } else {
                    // An empty string lets the label width below be computed when there is no
                    // timestamp.
                    time = "";
                }
                // A label replaces the position counter on the second line.
                if (label != null) {
                    int labelWidth = iconRightX - infoFont.stringWidth(time) - textLeftX;
                    graphics.drawString(ImageList.truncateText(label, labelWidth), textLeftX, line2Y, Graphics.LEFT | Graphics.TOP);
                } else {
                    /* Position */
                    if (item.isUploadPending()) {
                        graphics.drawString(String.valueOf(index + 1), textLeftX, line2Y, Graphics.LEFT | Graphics.TOP);
                    } else {
                        // Shown 1-based, e.g. index 0 of 12 reads "1/12"; local items show only
                        // the number.
                        graphics.drawString(String.valueOf(index + 1) + '/' + total, textLeftX, line2Y, Graphics.LEFT | Graphics.TOP);
                    }
                }
            } 
        }
    }
}
