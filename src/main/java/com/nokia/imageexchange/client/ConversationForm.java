/*
 * Builds a form that lists an image's comments, each shown as a sender-and-time line followed by a
 * text line, and ends with an input field for a new comment. Building the form marks the image's
 * new comments as read. itemStateChanged shows the send command only while the field holds text.
 * Send adds the comment, refreshes the image and background on the main screen and pops the form;
 * back only refreshes the background and pops.
 */
package com.nokia.imageexchange.client;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ConversationForm extends Form implements CommandListener,
                                                     ItemStateListener {

   /**
    * Keys for the fields of each comment Hashtable: the text is a String, the media flag a
    * Boolean, the sender a String and the time a Long.
    */
   private static final Byte textKey = new Byte((byte)36);
   private static final Byte mediaFlagKey = new Byte((byte)40);
   private static final Byte senderKey = new Byte((byte)41);
   private static final Byte timeKey = new Byte((byte)48);

   /**
    * The plain font is for sender lines that are already seen, italic highlights new comments by
    * others, and bold is for the comment text.
    */
   private static final Font plainFont = Font.getFont(Font.FACE_SYSTEM,
                                                      Font.STYLE_PLAIN,
                                                      Font.SIZE_SMALL);
   private static final Font highlightFont = Font.getFont(Font.FACE_SYSTEM,
                                                          Font.STYLE_ITALIC,
                                                          Font.SIZE_SMALL);
   private static final Font textFont = Font.getFont(Font.FACE_SYSTEM,
                                                        Font.STYLE_BOLD,
                                                        Font.SIZE_SMALL);
   private final Command sendCommand;
   private final Command cancelCommand;

   private ImageData image;
   private TextField messageField;

   public ConversationForm(ImageData image) {

      super(image.getDisplayTitle());

      this.image = image;

      Vector conversation = image.getCommentList();
      // Entries at or after this index are unread and may be highlighted.
      int newCommentIndex = image.getFirstNewComment();

      String user = ImagingClient.getInstance().getWebUsername();

      // The loop bound is getCommentCount rather than the vector size, so the list must hold at
      // least that many entries.
      for (int i = 0; i < image.getCommentCount(); i++) {

         // Get comment entry.
         Hashtable entry = (Hashtable)conversation.elementAt(i);

         String timeStamp = ExchangeUser.formatTimestamp(
            ExchangeUser.toEpochMillis((Long)entry.get(timeKey)));

         String author = (String)entry.get(senderKey);

         // For example, with newCommentIndex 3 the user's own comment at index 4 is not
         // highlighted, but another sender's comment at index 3 is.
         boolean isNewComment = (i >= newCommentIndex &&
                                 author != null && !author.equals(user));

         // Try to convert username to known display name. If not found, use
         // the raw identifier unless it is empty or a phone number.
         String nickName = ContactManager.getInstance().resolveName(author);
         if (nickName != null) {
            author = nickName;
         } else if (author == null ||
                    author.length() == 0 || author.startsWith("+")) {
            // Do not display the phone number of the user.
            author = "-";
         }

         // Display the author of the comment and its publication time.
         StringItem senderItem =
            new StringItem((i == 0 ? Strings.get(Strings.COMMENTS_LABEL) : null),
                           author + " " + timeStamp + "\n");
         senderItem.setFont(isNewComment ? highlightFont : plainFont);
         append(senderItem);

         // After sender and time of the comment, display the comment text.

         boolean isMediaComment = false;
         Boolean isMediaObject = (Boolean)entry.get(mediaFlagKey);
         // A missing media flag is treated as a text comment.
         if (isMediaObject != null) isMediaComment =
                                           isMediaObject.booleanValue();

         String text = (String)entry.get(textKey);

         StringItem textItem;

         // Media comments, and entries with missing or empty text, show a placeholder instead of
         // the text.
         if (isMediaComment || text == null || text.length() == 0) {
            textItem = new StringItem(null, "--- " + Strings.get(Strings.MEDIA_COMMENT) + "---\n\n");
         } else {
            textItem = new StringItem(null, text + "\n\n");
         }

         textItem.setFont(textFont);
         append(textItem);
      }

      // This marks all new comments as read now.
      image.clearNewComments();

      // Display comment input field.
      messageField =
         new TextField(Strings.get(Strings.NEW_COMMENT_LABEL), null,
                       500,
                       TextField.ANY);
      // The field accepts at most 500 characters, which caps the length of a sent comment.
      append(messageField);

      // The send command is created here but not added; itemStateChanged adds it once text is
      // typed.
      sendCommand = new Command(Strings.get(Strings.SEND), Command.ITEM, 1);
      cancelCommand = new Command(Strings.get(Strings.BACK), Command.BACK, 2);
      addCommand(cancelCommand);
      setCommandListener(this);
      setItemStateListener(this);
   }

   public final void commandAction(Command cmd, Displayable displayable) {

      if (cmd == sendCommand) {

         // Add the comment text if there is one.
         String comment = messageField.getString();
         // An empty comment is not reachable here, because the send command is removed whenever
         // the field is empty.
         if (comment != null) {
            image.addComment(comment);
         }

         // Because of the above, this probably needs to be recached.
         MainScreen.getInstance().refreshImage(image);
         MainScreen.getInstance().refreshBackground();
         ImageExchangeLite.pop();

      } else if (cmd == cancelCommand) {

         MainScreen.getInstance().refreshBackground();
         ImageExchangeLite.pop();
      }
   }

   public final void itemStateChanged(Item item) {

      // Offer the send command only while there is text to send.
      if (messageField.getString().length() > 0)
         addCommand(sendCommand);
      else
         removeCommand(sendCommand);
   }
}
