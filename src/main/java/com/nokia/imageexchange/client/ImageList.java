/*
 * Draws a paged, scrolling list of image entries straight onto a supplied Graphics, one row per
 * entry with a thumbnail, two lines of text and status icons. The constructor loads a small or
 * large icon set and recalculateLayout derives row geometry from the Graphics clip, which must
 * happen before any drawing. reload and loadVisibleThumbnails size the page and fill a per-row
 * thumbnail cache. selectIndex, moveUp and moveDown move the cursor and scroll, insertItem and
 * removeItem keep the cursor, scroll offset and cache aligned as entries change, and repaint and
 * drawRow do the drawing. Item counts and deletions go through MainScreen.
 */
package com.nokia.imageexchange.client;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Log;

public final class ImageList  {
    
    
    private static final Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    /**
     * Holds the most recently constructed list; the constructor sets it and getInstance returns
     * it, so it is null until the first construction.
     */
    private static ImageList instance = null;
    
    private Vector items;
    
    /**
     * Thumbnail cache indexed by on-screen row rather than by item index; a null slot means that
     * row's image must be fetched from its ImageData when drawn.
     */
    private Vector thumbnails = new Vector();
    /**
     * Scratch slot holding the thumbnail last fetched by loadThumbnail or drawRow; drawRow reads
     * it again after drawing to decide the text layout and its return value.
     */
    private Image currentThumbnail = null;
    
    private javax.microedition.lcdui.Graphics g;
    
    /**
     * When true, drawRow takes images from the thumbnails cache and moveUp/moveDown shift the
     * cache along with the page; clearThumbnails and selectIndex reset it, repaint sets it again.
     */
    private boolean thumbnailsCached = false;
    private boolean small;
    
    /**
     * Makes repaint also draw the separator under the last visible row, which is otherwise left
     * out.
     */
    private boolean pageShortened = false;
    /**
     * Switches drawRow to a per-author summary row (name, share counts, new comments) instead of
     * the per-image title row.
     */
    private boolean detailMode = false;
    
    /**
     * Refreshed from MainScreen.getImageCount in loadVisibleThumbnails and adjusted by one in
     * insertItem and removeItem.
     */
    private int totalCount = 0;
    
    /**
     * In read-only mode fetched thumbnails are never stored in the cache and thumbnailsCached is
     * never set, so every draw fetches images again.
     */
    private boolean readOnly;
    
    /**
     * Defaults only; recalculateLayout overwrites both with rowHeight - 6.
     */
    public static int thumbHeight = 48;
    public static int thumbWidth = 48;
    
    /**
     * The two spacings are replaced by the loaded icon widths plus padding in the constructor;
     * textGap is set by recalculateLayout.
     */
    private static int uploadIconSpace = 22,
                       iconSpace = 18,
                       textGap;
    
    /**
     * Clip rectangle captured from g in recalculateLayout; clipHeight is afterwards trimmed to
     * whole rows minus 3 pixels.
     */
    private int clipX, clipY, clipWidth, clipHeight;
    
    /**
     * Row geometry, all derived in recalculateLayout: rows are rowHeight tall and each is drawn
     * around its vertical centre.
     */
    private int rowHeight;
    private int thumbCenterX;
    private int firstRowY;
    private int rowStep;
    private int halfThumbHeight;
    private int thumbLeft;
    private int contentWidth;
    private int thumbBoxHeight;
    
    private int textWidth;
    private int textLeft;
    /**
     * Vertical nudge applied to text on the second line so it lines up with the icons drawn beside
     * it.
     */
    private int textBaselineAdjust = 0;
    
    /**
     * Stays 0 if the comment icon fails to load, so no width is reserved for it.
     */
    private int commentIconSpace = 0;
    
    private Image selectedUploadIcon;
    private Image selectedPrivateIcon;
    private Image selectedPublicIcon;
    private Image selectedSharedIcon;
    private Image selectedCommentsIcon;
    private Image selectedPictureIcon;
    
    private Image unselectedUploadIcon;
    private Image unselectedPrivateIcon;
    private Image unselectedPublicIcon;
    private Image unselectedSharedIcon;
    
    private Image newPictureIcon;
    private Image unselectedPictureIcon;
    
    /**
     * Static, so all instances share it; each constructor loads it again from the chosen icon
     * folder.
     */
    private static Image commentIcon;
    static Image newCommentsIcon;
    
    /**
     * selectedIndex is an absolute item index, cursorPos a row on the page and scrollOffset the
     * item index shown in row 0; moveUp and moveDown change selectedIndex together with either
     * cursorPos or scrollOffset so their sum stays equal to it. visibleCount starts at 0 until
     * loadVisibleThumbnails sizes the page.
     */
    private int selectedIndex = 0,
                cursorPos = 0,
                scrollOffset = 0,
                rowsPerPage = 1,
                visibleCount;
    
    /**
     * Each icon is loaded in its own try block, so a missing resource only logs an error and
     * leaves that field null while the others still load. recalculateLayout reads
     * unselectedSharedIcon's height, so that icon must have loaded before the final layout step.
     */
    public ImageList(Vector items, Graphics g, boolean small, boolean readOnly) {
        this.items = items;
        this.g = g;
        // Assigns the static field, so getInstance returns this list from here on.
        this.instance = this;
        this.small = small;
        this.readOnly = readOnly;
        Log.debug("ImageList reading icons");
        
        // Both folders use the same file names; only the resolution differs.
        String iconDir = small ? "small/" : "large/";
        
        try {
            unselectedUploadIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + iconDir + "Unselected-Uploading.png");
            // Horizontal advance after the upload icon: its width plus 4 pixels.
            uploadIconSpace = unselectedUploadIcon.getWidth() + 4;
        } catch (IOException e) {
            Log.error("Error reading upload icon: " + e);
        }
        
        try {
            selectedUploadIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + iconDir + "Selected-Uploading.png");
        } catch (IOException e) {
            Log.error("Error reading upload focus icon: " + e);
        }
                
        try {
            unselectedPrivateIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + iconDir + "Unselected-Private.png");
        } catch (IOException e) {
            Log.error("Error reading private icon: " + e);
        }
        
        try {
            selectedPrivateIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + iconDir + "Selected-Private.png");
        } catch (IOException e) {
            Log.error("Error reading private focus icon: " + e);
        }
        
        try {
            unselectedPublicIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + iconDir + "Unselected-Public.png");
        } catch (IOException e) {
            Log.error("Error reading public icon: " + e);
        }
        
        try {
            selectedPublicIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + iconDir + "Selected-Public.png");
        } catch (IOException e) {
            Log.error("Error reading public focus icon: " + e);
        }
        
        try {
            unselectedSharedIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + iconDir + "Unselected-Shared.png");
            // Advance used after every status icon: the shared icon's width plus 2 pixels.
            iconSpace = unselectedSharedIcon.getWidth() + 2;
        } catch (IOException e) {
            Log.error("Error reading share focus icon: " + e);
        }
        
        try {
            selectedSharedIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + iconDir + "Selected-Shared.png");
        } catch (IOException e) {
            Log.error("Error reading share focus icon: " + e);
        }
        
        try {
            newCommentsIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + iconDir + "New-Comments.png");
        } catch (IOException e) {
            Log.error("Error reading new comments icon: " + e);
        }
        
        try {
            commentIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + iconDir + "Unselected-Comments.png");
            // Reserved width when shortening the author name in drawRow.
            commentIconSpace = commentIcon.getWidth() + 2;
        } catch (IOException e) {
            Log.error("Error reading comments icon: " + e);
        }
        
        try {
            selectedCommentsIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + iconDir + "Selected-Comments.png");
        } catch (IOException e) {
            Log.error("Error reading comments focus icon: " + e);
        }
        
        try {
            newPictureIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + iconDir + "New-Picture.png");
        } catch (IOException e) {
            Log.error("Error reading new picture icon: " + e);
        }
        
        try {
            unselectedPictureIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + iconDir + "Unselected-Picture.png");
        } catch (IOException e) {
            Log.error("Error reading picture icon: " + e);
        }
        
        try {
            selectedPictureIcon = Image.createImage("/com/nokia/imageexchange/client/icons/" + iconDir + "Selected-Picture.png");
        } catch (IOException e) {
            Log.error("Error reading picture focus icon: " + e);
        }
     
        // All strings are drawn with this font, and every width and height measurement uses the
        // same static font, so measured and drawn text agree.
        g.setFont(font);
        font.getHeight();
        
        recalculateLayout(small);
        
        Log.debug("ImageList init: "+" font height=" + font.getHeight());
    }
    
    
    /**
     * Derives the page geometry from g's current clip and the row size. Worked example, large mode
     * with clipY 0 and clipHeight 200: rowsPerPage = 200/48 = 4, rowHeight = 200/4 = 50,
     * rowsPerPage stays 4, clipHeight becomes 197 and thumbHeight 44; a 14-pixel font gives
     * textGap = (44 - 28)/6 = 2. The clip must be at least one base row tall, otherwise
     * rowsPerPage is 0 and the next division throws ArithmeticException.
     */
    public final void recalculateLayout(boolean small) {
        this.small = small;
        
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        
        if ( small )
            rowHeight = 30;
        else
            rowHeight = 48;
        
        //force integer rows per page
        rowsPerPage = clipHeight / rowHeight;
        // Spreads the leftover pixels over the rows so whole rows fill the clip height.
        rowHeight = clipHeight / rowsPerPage;
        
        //force min item height
        if ( !small && rowHeight < 43)
            rowHeight = 43;
        
        //recalc
        rowsPerPage = clipHeight / rowHeight;
   
        //remove bottom white line
        clipHeight = rowsPerPage * rowHeight - 3;
         
        //thumbnail looks best square
        thumbHeight = rowHeight - 6;
        // Thumbnail width equals its height so the image box is square.
        thumbWidth = thumbHeight;
        
        //vertical gap around the two text lines
        textGap = ( thumbHeight - 2 * font.getHeight() ) / 6;
        // Fonts taller than half the thumbnail would give a negative gap, so it is clamped to 0.
        if ( textGap < 0 )
            textGap = 0;
        
        // Adjust is +1 for an odd font height shorter than the shared icon and -2 when the font is
        // at least 3 pixels taller than the icon; otherwise it keeps its current value, which
        // starts at 0.
        if ( font.getHeight() < unselectedSharedIcon.getHeight() && font.getHeight() % 2 == 1)
            textBaselineAdjust = 1;
        else if ( font.getHeight() >= unselectedSharedIcon.getHeight() + 3)
            textBaselineAdjust = -2;
       
        // Thumbnails sit 4 pixels in from the clip's left edge and are centred horizontally at
        // thumbCenterX.
        thumbLeft = clipX + 4;
        thumbCenterX = thumbLeft + (thumbWidth / 2);
       
        // Centre of row 0; drawRow centres row r at firstRowY + r * rowStep, e.g. with rowHeight
        // 50 and clipY 0 row 2 is centred at y = 125.
        firstRowY = clipY + (rowHeight / 2);
        rowStep = rowHeight; 
        thumbBoxHeight = thumbHeight;
        halfThumbHeight = thumbBoxHeight / 2;
        // Clip width minus a 4-pixel margin on each side.
        contentWidth = clipWidth - 4 - 4;
       
        // Text starts 6 pixels right of the thumbnail; its width also drops the 6-pixel gap and a
        // 4-pixel right margin.
        textLeft = thumbLeft + thumbWidth + 6;
        textWidth = contentWidth - thumbWidth - 6 - 4;

        Log.debug( "ImageList reset: "+" best thumb height & width = " + thumbHeight );
    }
    
   
    /**
     * Returns the last constructed list, or null if none has been built yet.
     */
    public static ImageList getInstance() {
        return instance;
    }
    
    
    
    /* Sets the items that this list contains. */
    
    public final void setItems(Vector items) {
        // Replaces the backing vector and then resets scrolling and the cache through reload.
        this.items=items;
        reload();
    }
    
    /**
     * Returns to the top of the list, empties the cache and reloads with clear set, which also
     * purges entries whose image file is gone.
     */
    public final void reload() {
        scrollOffset = 0;
        cursorPos = 0;
        selectedIndex = 0;
        clearThumbnails();
        
        loadVisibleThumbnails(true);
        
    }
    
    
    /**
     * Sizes the visible page and fills the cache. Returns at once when the page already spans
     * rowsPerPage rows and there are enough items. Example outside shared view: rowsPerPage 5 and
     * 3 items give visibleCount 3 and pageShortened true.
     */
    public final void loadVisibleThumbnails(boolean clear) {
        totalCount = MainScreen.getInstance().getImageCount();
        if ( visibleCount == rowsPerPage && totalCount >= visibleCount )
            return;
        
        visibleCount = rowsPerPage;
        // Outside shared view the page shrinks to the item count. pageShortened then makes repaint
        // draw a separator under the last row as well.
        if ( visibleCount > totalCount && ! MainScreen.getInstance().isPublicView() ) {
            visibleCount = totalCount;
            pageShortened = true;
        }
        // Pads the cache with nulls so setElementAt is in range for every visible row.
        for ( int i = thumbnails.size(); i < visibleCount; i++ )
            thumbnails.addElement(null);
        
        if ( MainScreen.getInstance().isPublicView() ) {
            //In shared images view only the thumbnail of the last item is loaded here.
            if ( totalCount > 0 )
                thumbnailsCached = loadThumbnail(totalCount - 1);
        } else {
            
            // Only a clearing load checks the visible entries; otherwise the cache is left for
            // drawRow to fill.
            if ( clear ) {
                ImageData data;
                for(int i = 0; i < visibleCount; ) {
                    //drop items whose image file no longer exists
                    if ( ! loadThumbnail(i) && ! (data = (ImageData)items.elementAt(i)).imageFileExists() ) {
                        data.delete();
                        MainScreen.getInstance().deleteOwnImage(i, false);
                        // Each purged entry lowers totalCount, and the page shrinks with it once
                        // fewer items than rows remain.
                        --totalCount;
                        if ( totalCount < visibleCount ) {
                            --visibleCount;
                            pageShortened = true;
                        }
                        continue; //go around again, the next item is in this slot now
                    }
                    i++;
                }
                if ( visibleCount > 0 && ! readOnly )
                    thumbnailsCached = true;
            }
            
        }
    }
    
    
    /**
     * Moves the selection to an absolute index. Above the page, the page starts at index with the
     * cursor on row 0; below it, the page ends at index, e.g. scrollOffset 10, visibleCount 5,
     * index 17 gives scrollOffset 13 and cursorPos 4; inside it, the cursor steps row by row. The
     * list is repainted even when index is unchanged.
     */
    public final void selectIndex(int index) {
        if ( index != selectedIndex ) {
            // Clearing the flag makes the final repaint fetch every visible thumbnail from its
            // data again before setting the flag back.
            thumbnailsCached = false;
            if ( index < scrollOffset ) {
                scrollOffset = index; 
                cursorPos = 0;
                selectedIndex = index;
            }
            else if ( index >= scrollOffset + visibleCount ) {
                scrollOffset = index - visibleCount + 1;
                if ( scrollOffset < 0 ) {
                    cursorPos = -scrollOffset;
                    scrollOffset = 0;
                } else
                    cursorPos = visibleCount - 1;
                selectedIndex = index;
            }
            else {
                //within the page, step one row at a time
                if ( index < selectedIndex ) {
                    for (int i = selectedIndex - index; i > 0; i--)
                        moveUp();
                } else {
                    for (int i = index - selectedIndex; i > 0; i--)
                        moveDown();
                }
            }
            
        }
        
        repaint();

    }
    
    /**
     * Past the last row the page scrolls by one instead of moving the cursor; the cached images
     * shift up a slot so rows keep their pictures, and the new bottom slot stays null until
     * drawRow fetches it during the full repaint.
     */
    final void moveDown() {
        if ( cursorPos < visibleCount - 1 ) {
            moveCursor(cursorPos, cursorPos + 1);
            ++cursorPos;
        }
        else {
            ++scrollOffset;
            
            if ( thumbnailsCached  ) {
                thumbnails.removeElementAt(0);
                thumbnails.addElement(null); //end of page
            }
            
            repaint();
        }
        // No bound is checked here, so callers must keep selectedIndex within the list.
        ++selectedIndex;
        return;
    }

    /**
     * Mirror of moveDown: at the top row the page scrolls back by one, dropping the cached last
     * slot and inserting an empty slot at the top.
     */
    final void moveUp() {
        if ( cursorPos > 0 ) {
            moveCursor(cursorPos, cursorPos - 1);
            --cursorPos;
        }
        else {
            --scrollOffset;
            
            if ( thumbnailsCached  ) {
                thumbnails.removeElementAt(visibleCount - 1);
                thumbnails.insertElementAt(null, 0); //top of page
            }
            
            repaint();
        }
        
        selectedIndex--;
          
    }
    
   
       
    
    /**
     * Redraws only the two rows whose highlight changes, not the whole page.
     */
    private void moveCursor(int prevIndex, int newIndex) {
        drawRow(prevIndex, false, false);
        drawRow(newIndex, true, false);
    }  
    
    
    /**
     * Uses index both as the item index and as the cache slot. Returns true only when the list is
     * writable and a thumbnail was found; in read-only mode currentThumbnail is still set but
     * false is returned.
     */
    private boolean loadThumbnail(int index) {
        if ( index >= visibleCount )
            return false;
        ImageData data;
        data = (ImageData)items.elementAt(index);
        
        if(data == null) {
            Log.error("No image found");
            return false;
        }
        currentThumbnail = data.getThumbnail();
        if ( readOnly )
            return false;
        thumbnails.setElementAt(currentThumbnail, index);
        
        return currentThumbnail != null ? true : false;
     
    }
    
    
    /**
     * Nulls the first visibleCount slots, leaving the cache size unchanged.
     */
    public final void clearThumbnails() {
        for(int i = 0 ; i < visibleCount ; i++) {
            thumbnails.setElementAt(null, i);
        }
        thumbnailsCached = false;
    }
     
        
    /* Repaints this list. */       
    private void repaint() {       
        // Clears the list area and redraws every visible row, followed by the separator below it.
        ImageData data;
        int rowY;
        
        g.setColor(0xFFFFFF);
        g.fillRect(clipX, clipY, clipWidth, clipHeight);
        
        // Separators fall on row boundaries: row i's line is at clipY + (i + 1) * rowHeight, inset
        // by thumbCenterX on both ends.
        rowY = clipY + rowHeight;
        
        for(int i = 0 ; i < visibleCount ; i++, rowY += rowHeight) {
            // While a row that still has an item fails to draw, shared view removes that shared
            // image and retries the same row; otherwise the row is kept if its file exists, or the
            // entry is deleted and the row retried.
            while ( ! drawRow(i, i == cursorPos, false) && scrollOffset + i < totalCount ) {
                if ( MainScreen.getInstance().isPublicView() ) {
                    MainScreen.getInstance().removePublicImage(scrollOffset + i);
                    continue;
                }
                data = (ImageData)items.elementAt(scrollOffset + i);
                if ( data.imageFileExists() )
                    break;
                MainScreen.getInstance().deleteOwnImage(scrollOffset + i, false);
            }
            
            
            if ( i < visibleCount - 1 || pageShortened ) {
                g.setColor(0x787881);
                g.drawLine(thumbCenterX, rowY, clipWidth - thumbCenterX, rowY);
            }
            
        }
        
        // After a complete pass the cache matches the page, so later draws may use it.
        if( visibleCount > 0 && ! readOnly )
            thumbnailsCached = true;
                
    }
    
    private boolean drawRow(int row, boolean selected, boolean textOnly) {
        
        int rowY;

        // Returns false for rows past the end (after blanking them), for missing data and for
        // shared-view rows with no thumbnail; detail rows return true; other rows return whether a
        // thumbnail was available.
        rowY = firstRowY + (row * rowStep);
        if ( scrollOffset + row >= totalCount ) {
            g.setColor(0xFFFFFF);
            g.fillRect(thumbLeft, rowY - halfThumbHeight, contentWidth, thumbBoxHeight);
            return false;
        }
        
    
        ImageData data;
        data = (ImageData)items.elementAt(scrollOffset + row);
        if(data == null) {
            Log.error("No image found");
            return false;
        }
        
        if ( ! textOnly ) {
            // A cache hit needs both the flag and a non-null slot; otherwise the image is fetched
            // from the data and stored unless read-only.
            if ( ! thumbnailsCached || (currentThumbnail = (Image)thumbnails.elementAt(row)) == null ) {
                currentThumbnail = data.getThumbnail();
                if( ! readOnly )
                    thumbnails.setElementAt(currentThumbnail, row);
            }
            
            // bg color = highlighted or not
            g.setColor(selected ? 0xE4E4E4 : 0xFFFFFF);
            
            // Fills the whole row box, which also erases the previous highlight.
            g.fillRect(thumbLeft, rowY - halfThumbHeight, contentWidth, thumbBoxHeight);
            
            
            // image
            if(currentThumbnail == null) {
                Log.error("No image thumbnail available");
                if ( MainScreen.getInstance().isPublicView() )
                    return false;
            
            } else {
                g.drawImage(currentThumbnail, thumbCenterX, rowY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        
        // In small mode a row without a thumbnail moves its text into the thumbnail column and
        // widens it accordingly; textOnly checks the cached slot, a full draw checks the image
        // just fetched.
        int textLeftPos = textLeft;
        int textWidthMax = textWidth;
        
        //if there is no thumbnail (above or previously), then correct text width by the thumbnail width
        if ( small
             && ( (textOnly && thumbnails.elementAt(row) == null && ! readOnly)
             || (!textOnly && currentThumbnail == null) ) ) {
            textLeftPos = thumbLeft + 6;
            textWidthMax = clipWidth - 4 - textLeftPos - 4;
        }
        

        // A text-only redraw repaints just the background right of the thumbnail column, leaving
        // the image in place.
        if ( textOnly ) {
            g.setColor(selected ? 0xE4E4E4 : 0xFFFFFF);
            
            g.fillRect(textLeftPos, rowY - halfThumbHeight, contentWidth - textLeft + thumbLeft, thumbBoxHeight);
            
        }
        
        // Rows are drawn around the centre line: the first text line is bottom-anchored textGap
        // above it and the second line top-anchored textGap below it.
        int textX = textLeftPos;
        int textY = rowY;
        
        String authorName = data.getAuthorName();
        if ( detailMode ) {
            ExchangeUser author;
            // Absolute row 0 in detail mode stands for MainScreen.allAuthor rather than the row's
            // own account.
            if ( scrollOffset + row == 0 ) {
                author = MainScreen.allAuthor;
                authorName = author.getName();
            } else
                author = data.getAccount();
            
            authorName = truncateText(authorName, textWidthMax);

            int share = MainScreen.getInstance().countSharedImages(author);
            int newShares = MainScreen.getInstance().countNewSharesFor(author);
            int newComments = MainScreen.getInstance().getNewCommentsForAuthor(author);
            
            //draw item using various fonts, icons and different colours
            g.setColor(selected ? 0x787881 : 0x989898);
            if(authorName != null)
                g.drawString(authorName, textX, textY - textGap, Graphics.BOTTOM | Graphics.LEFT);
            
            // A count of new shares, in red with the new-picture icon, replaces the total share
            // count when both exist.
            if ( newShares > 0 ) {
                String text = new Integer(newShares).toString();
                g.setColor(0xff0000);
                g.drawString(text, textX, textY + textGap + textBaselineAdjust, Graphics.TOP | Graphics.LEFT);
                textX += font.stringWidth(text);
                g.drawImage(newPictureIcon, textX, textY + textGap, Graphics.TOP | Graphics.LEFT);
                textX += iconSpace;
                g.setColor(selected ? 0x787881 : 0x989898);
            } else if ( share > 0 ) {
                String text = new Integer(share).toString();
                g.setColor(selected ? 0x787881 : 0x989898);
                g.drawString(text, textX, textY + textGap + textBaselineAdjust, Graphics.TOP | Graphics.LEFT);
                textX += font.stringWidth(text);
                g.drawImage(selected ? selectedPictureIcon : unselectedPictureIcon, textX, textY + textGap , Graphics.TOP | Graphics.LEFT);  
                textX += iconSpace;
            }
            
            if ( newComments > 0 ) {
                String text = new Integer(newComments).toString();
                g.setColor(0xff0000);

                g.drawString(text, textX, textY + textGap + textBaselineAdjust, Graphics.TOP | Graphics.LEFT);
                textX += font.stringWidth(text);
                g.drawImage(newCommentsIcon, textX, textY + textGap , Graphics.TOP | Graphics.LEFT); 
            }            
            return true;
        }
        
        // The title may use the full text width; the author name on the second line loses room for
        // a status icon and for the comment icon and count.
        String title=data.getDisplayTitle();
        
        title=truncateText(title, textWidthMax);
        
        int commentsCount = data.getNewCommentsForUi(); 
        
        if ( authorName != null ) {
            // Example: textWidth 100, iconSpace 18, commentIconSpace 16 and a count "3" 6 pixels
            // wide leave 60 pixels for the name.
            textWidthMax -= iconSpace;
            // A negative count means no comment icon is drawn at all, so no room is reserved.
            if ( commentsCount >= 0 ) {
                textWidthMax -= commentIconSpace;
                if ( commentsCount > 0 )
                    textWidthMax -= font.stringWidth(String.valueOf(commentsCount));
            }
            
            authorName = truncateText(authorName, textWidthMax);
        }
        
        // text
        g.setColor(selected ? 0x787881 : 0x989898);
        
        boolean uploading = data.getUploadState() == 2;
        boolean uploaded = data.getUploadState() == 3;
        // isPublic holds for every publish state other than 1 and 4.
        boolean isPublic = data.getPublishState() != 1 && data.getPublishState() != 4;
        int sharedCount = data.getSharedCount();
        
        if( title != null)
            g.drawString(title, textX, textY - textGap, Graphics.BOTTOM | Graphics.LEFT);
        
        
        // The upload icon is placed before the author name on the second line.
        if ( uploading ) {
            
            g.drawImage(selected ? selectedUploadIcon : unselectedUploadIcon, textX, textY + textGap, Graphics.TOP | Graphics.LEFT);  
            textX += uploadIconSpace;
        }
                    
        if ( authorName != null ) {
            g.drawString(authorName, textX, textY + textGap + textBaselineAdjust, Graphics.TOP | Graphics.LEFT);
            // The name is followed by a 6-pixel gap before the status icon.
            textX += font.stringWidth(authorName) + 6;
        }
        
                
        // At most one status icon is drawn. The public icon wins; otherwise the shared icon
        // appears whenever there is an author name. The share count appears only without a name,
        // and the private icon only for an uploaded image with neither.
        if ( isPublic ) {
            g.drawImage(selected ? selectedPublicIcon : unselectedPublicIcon, textX, textY + textGap, Graphics.TOP | Graphics.LEFT);  
            textX += iconSpace;
        } else if ( authorName != null ) {
                g.drawImage(selected ? selectedSharedIcon : unselectedSharedIcon, textX, textY + textGap, Graphics.TOP | Graphics.LEFT);  
                textX += iconSpace;
        } else if ( authorName == null && sharedCount > 0 ) {
            String text = new Integer(sharedCount).toString();
            g.drawString(text, textX, textY + textGap + textBaselineAdjust, Graphics.TOP | Graphics.LEFT);
            // Pulls the icon 2 or 3 pixels back toward the count text.
            textX += font.stringWidth(text) - (small ? 2 : 3);
            g.drawImage(selected ? selectedSharedIcon : unselectedSharedIcon, textX, textY + textGap, Graphics.TOP | Graphics.LEFT);  
            textX += iconSpace;
        } else if ( uploaded ) {
            g.drawImage(selected ? selectedPrivateIcon : unselectedPrivateIcon, textX, textY + textGap, Graphics.TOP | Graphics.LEFT);  
            textX += iconSpace;
        } 
        
        // A positive count is drawn in red before the new-comments icon; zero shows only the plain
        // comment icon.
        if ( commentsCount >= 0 ) {
            if ( commentsCount > 0 ) {
                String text = new Integer(commentsCount).toString();
                g.setColor(0xff0000);
                g.drawString(text, textX, textY + textGap + textBaselineAdjust, Graphics.TOP | Graphics.LEFT);
                textX += font.stringWidth(text);
                g.drawImage(newCommentsIcon, textX, textY + textGap , Graphics.TOP | Graphics.LEFT); 
            } else
                g.drawImage(selected ? selectedCommentsIcon : commentIcon, textX, textY + textGap , Graphics.TOP | Graphics.LEFT); 
        } 
        
        // The return value reports whether the row had a thumbnail, which repaint uses to decide
        // whether to purge the entry.
        if ( currentThumbnail != null )
            return true;
        else
            return false;
    }
    
    
    /**
     * Maps an absolute item index to its page row and redraws it with the cursor highlight;
     * returns false when the index is off the page.
     */
    final boolean drawRowIfVisible(int idx, boolean textOnly) {
            if ( idx < scrollOffset || idx >= scrollOffset + visibleCount )
            return false;
        
        int row = idx - scrollOffset;
        return drawRow(row, row == cursorPos, textOnly);
    }
    
    
    /**
     * Updates paging state after an item is added at absolute index; visibleCount is unchanged, so
     * one item drops off the bottom when the page is full.
     */
    final void insertItem(int index, boolean repaint) {
        ++totalCount;
        // selectedIndex follows its item when something is inserted at or before it, except when
        // selectedIndex is 0.
        if ( selectedIndex > 0 && index <= selectedIndex )
            ++selectedIndex;
        
        if ( isVisible(index) ) {
            int start = index - scrollOffset;

            // With the cursor on the last row the page scrolls instead; an insert at the top row
            // only bumps scrollOffset, leaving the drawn rows unchanged. Example with start 3:
            // slots 1 and 2 move to 0 and 1, slot 2 is emptied, and rows 0 to 3 are redrawn.
            if ( cursorPos == visibleCount - 1 ) {
                if ( index == scrollOffset ) {
                    ++scrollOffset;
                    return;
                }

                //cursor on the last row: the rows above the new item move up
                //and the page scrolls down by one
                for (int i = 1; i < start; i++)
                    thumbnails.setElementAt(thumbnails.elementAt(i), i - 1);
                thumbnails.setElementAt(null, start - 1);

                ++scrollOffset;

                if ( repaint ) {
                    for (int i = 0; i <= start; i++)
                        drawRow(i, i == cursorPos, false);
                }
            } else {
                //e.g. 1, [2], 3, 4 [5]
                //to   1, [n], 2, 3, 4  (5 drops off)
                for (int i = visibleCount - 2; i >= start; i--)
                    thumbnails.setElementAt(thumbnails.elementAt(i), i + 1);
                // Slots from start move down one, the last one dropping off, and the new item's
                // slot is emptied so drawRow fetches its image.
                thumbnails.setElementAt(null, start);

                // Moves the cursor along when its item is pushed down. When selectedIndex is 0
                // the cursor stays put.
                if ( selectedIndex > 0 && cursorPos >= start )
                    ++cursorPos;

                if ( repaint ) {
                    for (int i = start; i < visibleCount; i++)
                        drawRow(i, i == cursorPos, false);
                }
            }
        }
        
    }

    /**
     * Updates paging state after the item at absolute index is removed, shifting cache slots and
     * redrawing the affected rows when repaint is set.
     */
    final void removeItem(int index, boolean repaint) {
        --totalCount;
        // Shifts selectedIndex back when an earlier item goes, or when it would point past the
        // new end.
        if ( index < selectedIndex || selectedIndex >= totalCount )
            --selectedIndex;
        
        if ( isVisible(index) ) {
            int start = index - scrollOffset;

            // When scrolled and the page already reaches the list end, the page pulls back by one:
            // slots above start shift down, slot 0 is emptied for the item scrolled into view, and
            // the cursor moves down a row when it sat at or above start.
            if ( scrollOffset > 0 && scrollOffset + visibleCount >= totalCount ) {
                //e.g. 1, 2, [3], 4, 5
                //to   n, 1, 2, [3], 4 ( 5 drops off )
                for (int i = start; i > 0; i--)
                    thumbnails.setElementAt(thumbnails.elementAt(i - 1), i);
                thumbnails.setElementAt(null, 0);

                if ( start >= cursorPos && cursorPos < visibleCount - 1 )
                    if ( ++cursorPos == start+1 && repaint )
                        drawRow(cursorPos, true, false);

                --scrollOffset;

                for (int i = start; i >= 0; i--)
                    if ( repaint )
                        drawRow(i, i == cursorPos, false);

            } else {

                //e.g. 0, 1, [2], 3, 4, 5
                //to   0, 1, [3], 4, 5, n
                for (int i = start; i < visibleCount - 1; i++)
                    thumbnails.setElementAt(thumbnails.elementAt(i + 1), i);
                // Slots below start move up one and the freed last slot is emptied; a cursor below
                // start moves up with its item.
                thumbnails.setElementAt(null, visibleCount - 1);

                if ( start < cursorPos )
                    --cursorPos;

                // With fewer items than rows the page shrinks by one row; the old last row is
                // blanked and its separator is painted over in white.
                if ( totalCount < visibleCount ) {
                    visibleCount = totalCount;

                    if ( repaint ) {
                        int rowY;

                        rowY = firstRowY + (visibleCount * rowStep);
                        g.setColor(0xFFFFFF);
                        g.fillRect(thumbLeft, rowY - halfThumbHeight, contentWidth, thumbBoxHeight);
                        rowY = clipY + ((visibleCount+1) * rowHeight);
                        g.setColor(0xFFFFFF);
                        g.drawLine(thumbCenterX, rowY, clipWidth - thumbCenterX, rowY);  
                    }

                    // Keeps the cursor on the shortened page.
                    if ( cursorPos >= visibleCount ) {
                        cursorPos = visibleCount - 1;

                        if ( cursorPos < start && repaint )
                            drawRow(cursorPos, true, false);
                    } 
                }

                for (int i = start; i < visibleCount; i++)
                    if ( repaint )
                        drawRow(i, i == cursorPos, false);
            }
        }

    }
    
    
    /**
     * True when index lies in [scrollOffset, scrollOffset + visibleCount).
     */
    private boolean isVisible(int index) {
        if ( index < scrollOffset || index >= scrollOffset + visibleCount )
            return false;
        
        return true;
    }
    
    
    /**
     * Removes one character at a time from the end and appends "..." until the result fits, e.g. a
     * 5-character text tries 5 then 4 characters plus "..." and so on. null is returned unchanged.
     * width must be at least the width of "..." alone, otherwise the loop reaches a negative index
     * and substring throws.
     */
    public static String truncateText(String text, int width) {
        String newText = text;
        if ( text != null && font.stringWidth(text) > width ) {
            int ndx = text.length();
            for (; font.stringWidth(newText = text.substring(0, ndx) + "...") > width; --ndx);
        }
        return newText;
    }
    
    public final int getRowsPerPage() {
        return rowsPerPage;
    }

    /**
     * Takes effect on the next draw; nothing is repainted here.
     */
    public final void setDetailMode(boolean b) {
        detailMode = b;
    }
    
}
