/*
 * Shows the terms of use one section per page in a form that always holds a single StringItem at
 * index 0, which is swapped out as the user moves between pages. The constructor shows section 0
 * and adds one of two command sets: continue and close when read-only, or accept, decline and next
 * when the terms must be agreed to. commandAction is the only place that changes pageIndex: it
 * adds the back command on leaving the first page and removes it on returning there, and it
 * removes the forward command on reaching the last page and adds it back on leaving it. Accept and
 * decline call cancelRequest on the ImagingClient singleton with true or false, then call
 * ImageExchangeLite.pop(); close only calls pop().
 */
package com.nokia.imageexchange.client;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Displays the Terms of Use.
 */
public final class TermsScreen extends Form implements CommandListener {
	/**
	 * One entry per page, in reading order, so a page number is also an index into this array. The
	 * array has 14 entries, so pageIndex runs from 0 to 13. Adding or removing entries changes
	 * pageCount and the page at which the forward command is removed, with no other code to
	 * update.
	 */
	private final String[] sections = {
		"ACME IMAGE EXCHANGE SERVICE TERMS\n" +
		"\n" +
		"1. Acceptance\n" +
		"\n" +
		"These Acme Image Exchange Service Terms together with the Privacy Policy (collectively \"Terms\") govern your use of the application or website where you accessed these Acme Image Exchange Service Terms and use of the related services (collectively \"Service\") and the Terms constitute an agreement between you and Acme Company defining the rights and responsibilities of you and Acme Company including its affiliates and suppliers (collectively \"Acme\") with respect to the Service. There may be additional conditions applicable to certain parts of the Service.\n" +
		"\n" +
		"You are not allowed to use the Service if you do not agree to the Terms.\n" +
		"\n",
		
		"2. Eligibility\n" +
		"\n" +
		"To use the Service, you must be at least thirteen (13) years of age. If you are at least thirteen (13) years of age but a minor where you live, you must review the Terms and have your parent or legal guardian complete the registration on your behalf for you to use the Service. The person completing the registration must be legally competent.\n" +
		"\n",
		
		"3. Registration and Termination\n" +
		"\n" +
		"You agree to provide truthful and complete information when registering for the Service and to keep that information updated. Providing misleading information about your identity is forbidden.\n" +
		"\n" +
		"When you register with the Acme Image Exchange mobile application an SMS will be sent automatically to confirm your mobile phone number and an initial web login password will be generated for you. When you login or register via the Acme Image Exchange web interface, you can create your own username and password. You (and your parent or legal guardian, if you are a minor) are personally responsible for any use of the Service with your username and password. You agree to take due care in protecting your username and password against misuse by others and promptly notify Acme about any misuse.\n" +
		"\n" +
		"You may terminate your registration if you no longer wish to use the Service. After termination, you will no longer have access to the Service. Acme may terminate your registration or restrict your access to certain parts of the Service if there is an indication that you have breached the Terms or with a prior notice if you have not signed into the Service with your username in the past six (6) months.\n" +
		"\n" +
		"Except as set forth in Privacy Policy, Acme shall not be responsible for any removal of the information or content you have submitted (\"Material\") to the Service when your registration is terminated.\n" +
		"\n" +
		"After the Material is removed from the Service by either you or Acme, some traces of the Material may remain and copies of the Material may still reside within the Service.\n" +
		"\n",
		
		"4. Using the Service\n" +
		"\n" +
		"The Service may be very data intensive and you are responsible for all costs incurred in connection with your use of the Service, including but not limited to any phone, data plan or other usage charges.  Acme strongly recommends that you subscribe to an unlimited data plan. When you sign up to use the Service, the Service may automatically upload images from your mobile device that were captured prior to the time that you began to use the Service. Images you have archived on your mobile device, for example, may be automatically uploaded to the Service. Other users of the Service may send you images and it can be data intensive to receive these images. Moreover, when you sign up to use the Service, the contacts you have stored on your mobile device may be automatically uploaded to the Service. The Service may match your contact information with the contact information uploaded from other users of the Service, and such matches may be made known to those users who are matched or those users from which such contacts were uploaded. Acme recommends that you become familiar and comfortable with these aspects of the Service prior to using the Service.\n" +
		"\n" +
		"Using the Service may require the download of certain client software (the \"Software\"). The Software may from time to time automatically download and install updates from Acme. These updates are designed to improve the Service and may take the form of bug fixes, enhanced functions, and/or new software versions. You agree to receive such updates as part of your use of the Service.\n" +
		"\n" +
		"You agree to: \n" +
		"- Use the Service only for your private, non-commercial purposes;\n" +
		"- Comply with applicable laws, the Terms and good manners;\n" +
		"- Not submit unlawful, offensive, abusive, pornographic, harassing, libelous or other inappropriate Material;\n" +
		"- Respect the privacy of others;\n" +
		"- Obtain any consents, permission or licenses that may be required for you to have the legal right to submit any Material; and\n" +
		"- Not distribute or post spam, unreasonably large files, chain letters, pyramid schemes, viruses or any other technologies that may harm the Service, or the interest or property of the Service users.\n" +
		"Acme may but has no obligation to:\n" +
		"- Monitor or moderate any of the Material; and\n" +
		"- Remove any Material from the Service and restrict access to any part of the Service at any time in its sole discretion.\n" +
		"\n",
		
		"5. Allegations of Copyright Infringement or Inappropriate Content\n" +
		"\n" +
		"You may notify Acme of copyright infringement on the Service by providing notice (a) by email with \"Copyright Notification\" in the subject line to copyright@acme.example, (b) by a document titled \"Copyright Notification\" mailed to Acme, Attn: Copyright Agent, 100 Example Street, Springfield, NY  00000, or (c) via the online form, if available.  Your notice must:\n" +
		"\n" +
		"(1) Identify the original copyrighted work you claim is infringed;\n" +
		"(2) Identify the content on the Service that you claim is infringing the copyrighted work. Please provide enough detail for Acme to locate the allegedly infringing content on the Service;\n" +
		"(3) Provide your contact information, including your full name, mailing address, telephone number, and email address, if available;\n" +
		"(4) Provide a statement that you have a good faith belief that the use of the content in the manner complained of is not authorized by the copyright owner, its agent, or the law;\n" +
		"(5) Provide this statement: \"I swear, under penalty of perjury, that the information in this notification and complaint is accurate and that I am the copyright owner, or am authorized to act on behalf of the copyright owner of an exclusive right that is infringed.\"; and\n" +
		"(6) Provide your signature.\n" +
		"\n" +
		"Any registered user of the Service may identify Material that user feels is inappropriate or offensive within the context of a particular area and flag such Material. Each time a flag is set, the user who uploaded the Material is automatically notified. The notification will not disclose the identity of the user who set the flag nor include the user's comments. If any Material is flagged as inappropriate by three or more users, it is automatically removed from the Service and a notification indicating the removal is sent. This policy is implemented automatically and consistently and does not reflect the opinions or view point of Acme as to any particular Material. Contact us at [email address] in order to report inappropriate content.\n" +
		"\n",
		
		"6. Licenses\n" +
		"\n" +
		"Acme does not claim ownership in your Material. Your submission of Material to the Service does not transfer ownership rights in the Material to Acme.\n" +
		"\n" +
		"However, by submitting Material to the Service you grant Acme a worldwide non-exclusive, assignable, fully paid, royalty-free, perpetual and irrevocable license to use, copy, publicly perform, display, distribute and modify the Material, and to prepare derivative works thereof, or incorporate the Material into other works as well as sublicense the same.\n" +
		"\n" +
		"Users of the Service are granted a non-exclusive, non-transferable, revocable license (revocable at the sole discretion of Acme at any time) to access and use the Service strictly in accordance with the Terms. Any further intellectual property rights in any information or content in the Service are not granted.\n" +
		"\n",
		
		"7. Fees\n" +
		"\n" +
		"Your use of the Service may be or may become subject to charges.\n" +
		"\n" +
		"Any fees charged by Acme will be announced separately in connection with the Service.\n" +
		"\n" +
		"Use of the Service may involve transmission of data through your service provider's network.  Your network service provider may charge for such data transmission.\n" +
		"\n" +
		"Acme assumes no responsibility for the payment of any charges.\n" +
		"\n",
		
		"8. Availability\n" +
		"\n" +
		"The Service may not be available in some countries and may be provided only in selected languages. The Service may be network dependent, contact your network service provider for more information.\n" +
		"\n" +
		"Acme reserves the right, in its sole discretion, to change, improve and correct the Service. The Service may not be available during maintenance breaks and other times.\n" +
		"\n" +
		"Acme may also decide to discontinue the Service or any part thereof in its sole discretion. In such case you will be provided a prior notification.\n" +
		"\n",
		
		"9. Dealings with Others\n" +
		"\n" +
		"You may interact with other users on or through the Service. You agree that any such interactions do not involve Acme and are solely between you and the other user(s).\n" +
		"\n",
		
		"10. Personal Data\n" +
		"\n" +
		"The Privacy Policy and additional provisions in these Acme Image Exchange Service Terms govern use of your personal data.\n" +
		"\n",
		
		"11. Limitation of Liability\n" +
		"\n" +
		"The Service is provided on \"AS IS\" and \"AS AVAILABLE\" basis. Acme does not warrant that the Service will be uninterrupted or error or virus-free. No warranty of any kind, either express or implied, including but not limited to warranties of title or non-infringement or implied warranties of merchantability or fitness for a particular purpose, is made in relation to the availability, accuracy, reliability, information or content of the Service. You expressly agree and acknowledge that the use of the Service is at your sole risk and that you may be exposed to content from various sources.\n" +
		"\n" +
		"Except for liability for death or personal injury caused by gross negligence or intentional misconduct, Acme shall not be liable for any direct, indirect, incidential, punitive or consequential damages caused by the use or inability to use the Service.\n" +
		"\n",
		
		"12. Indemnification\n" +
		"\n" +
		"You agree to defend, indemnify and hold harmless Acme from and against any and all third party claims and all liabilities, assessments, losses, costs or damages resulting from or arising out of i) your breach of the Terms, ii) your infringement or violation of any intellectual property, other rights or privacy of a third party, iii) misuse of the Service by a third party where such misuse was made available by your failure to take reasonable measures to protect your username and password against misuse.\n" +
		"\n",

		"13. Miscellaneous\n" +
		"\n" +
		"13.1 Choice of Law and Arbitration\n" +
		"\n" +
		"Except where prohibited by applicable law or provided otherwise herein, the Terms shall be governed by the laws of Finland without regard to its conflict of law provisions.\n" +
		"\n" +
		"If you are a US resident the following paragraph shall apply:\n" +
		"The Terms shall be governed by the laws of New York without regard to its conflicts of law provisions.  Any dispute relating to these Terms or the Service shall be submitted to binding arbitration in Westchester County, New York within eighteen (18) months of the date the facts giving rise to the suit were known, or should have been known, by the complainant, except that Acme may seek injunctive or other relief if you have violated or threatened to violate any intellectual property rights. All matters relating to arbitration shall be governed by the Federal Arbitration Act (9 U.S.C. \u00a71 et. seq.). Arbitration shall be conducted by a single arbitrator under the then prevailing Wireless Arbitration Rules of the American Arbitration Association (\"AAA\"), Each party must submit any claim which would constitute a compulsory counterclaim in litigation or such claim shall be barred. No award of exemplary, special, consequential or punitive damages shall be permitted. The losing party, as determined by the arbitrator, shall pay the arbitration fees. The arbitrator's award shall be binding and may be entered as a judgment and enforceable in any court of competent jurisdiction. Arbitration shall be conducted on an individual, not class-wide basis, and no arbitration shall be joined with an arbitration involving any other person or entity.\n" +
		"\n" +
		"13.2 Validity\n" +
		"\n" +
		"The Terms shall neither exclude nor limit any of your mandatory rights in your country of residence. If a provision of the Terms is found to be invalid, the validity of the remaining provisions shall not be affected and the invalid provision shall be replaced with a valid provision that comes closest to the result and purpose of the Terms. If there is any conflict between these Acme Image Exchange Service Terms and the Privacy Policy, the provisions of these Acme Image Exchange Service Terms shall prevail. The provisions of the Terms that are intended to survive termination shall remain valid after any termination.\n" +
		"\n" +
		"13.3 Changes in Terms\n" +
		"\n" +
		"Acme reserves the right to modify the Terms at any time without prior notice. If the Terms are changed in a material, adverse way, Acme will provide a separate prior notice advising of such change.\n" +
		"\n" +
		"You are responsible for regularly reviewing the Terms. Your continued use of the Service shall constitute your consent to any changes and modifications.\n" +
		"\n" +
		"13.4 Links to Third Party Sites and Content\n" +
		"\n" +
		"For your easy accessibility Acme may include links to sites on the Internet that are owned or operated by third parties and that are not part of the Service. Upon following a link to such a third-party site, you shall review and agree to that site's rules of use before using such site.\n" +
		"\n" +
		"You agree that Acme has no control over the content of third-party sites and cannot assume any responsibility for services provided or material created or published by such sites. A link to a third-party site does not imply that Acme endorses the site or the products or services referenced in the site.\n" +
		"\n" +
		"In addition, users may create links within the Service to content that has not otherwise been submitted to the Service. You agree that Acme is neither responsible for nor liable for any such links.\n" +
		"\n",
		
		"14. Intellectual Property\n" +
		"\n" +
		"The Service and related software are protected under international copyright laws and you are hereby notified that copyrights are claimed by Acme. Subject to the Terms, Acme retains all right, title and interest in the Service and in all Acme's products, software and other properties provided to you or used by you through the Service."
	};
	
	/**
	 * Static, so every instance shares one small plain system font, applied to each page's
	 * StringItem as it is created.
	 */
	private static final Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	/**
	 * commandAction tells commands apart by reference (==), so each one must be created once as a
	 * field and the same instance used in addCommand, removeCommand and the comparisons.
	 */
	private final Command acceptCommand = new Command(Strings.get(Strings.ACCEPT), Command.ITEM, 1);
	/**
	 * Forward command for the must-accept mode, created with type Command.BACK and priority 2. It
	 * is removed on the last page, and back is added next to it from page 1 on.
	 */
	private final Command nextCommand = new Command(Strings.get(Strings.NEXT), Command.BACK, 2);
	/**
	 * Uses the same NEXT label as nextCommand but with type ITEM. The constructor adds only one of
	 * the two, chosen by readOnly, and every later add or remove picks the same one with the same
	 * test.
	 */
	private final Command continueCommand = new Command(Strings.get(Strings.NEXT), Command.ITEM, 1);
	/**
	 * Not added in the constructor; commandAction adds it on moving to page 1 and removes it on
	 * returning to page 0, so it is never shown on the first page.
	 */
	private final Command backCommand = new Command(Strings.get(Strings.BACK), Command.ITEM, 3);
	/**
	 * Only added when readOnly is false, next to acceptCommand.
	 */
	private final Command declineCommand = new Command(Strings.get(Strings.DECLINE), Command.ITEM, 4);
	/**
	 * Only added in read-only mode, where the screen can be left without accepting or declining.
	 */
	private final Command closeCommand = new Command(Strings.get(Strings.CLOSE), Command.BACK, 2);
	
	/**
	 * Index of the page being shown; it starts at 0 to match the section added in the constructor.
	 * It stays between 0 and pageCount-1 because commandAction only moves it behind a bounds
	 * check.
	 */
	private int pageIndex = 0;
	/**
	 * Instance initializers run in textual order, so sections is already set when this runs;
	 * moving this field above sections would leave it null and throw during construction.
	 */
	private int pageCount = sections.length;

	/**
	 * Set once in the constructor and read again in commandAction so that the forward command
	 * removed or re-added is the one the constructor chose.
	 */
	private boolean readOnly;
	
	/**
	 * Constructor.
	 *
	 * @param readOnly If true, the terms are for viewing only
	 */
	public TermsScreen(boolean readOnly) {
		// A null item array gives an empty form; the first page is appended just below.
		super(Strings.get(Strings.TERMS_TITLE), null);
		this.readOnly = readOnly;

		// The item is appended only once. Later pages replace it at index 0 instead of being
		// appended, so the form never holds more than one item.
		StringItem item = new StringItem(null, sections[0]);
		item.setFont(bodyFont);
		append(item);
		// Without registering this object as listener, none of the added commands would reach
		// commandAction.
		setCommandListener(this);

		// In read-only mode nothing is accepted or declined, so the user gets only paging and
		// close.
		if (readOnly) {
			addCommand(continueCommand);
			addCommand(closeCommand);
		} else {
			// In must-accept mode accept and decline are there from the first page on, so the user
			// can decide without paging to the end.
			addCommand(acceptCommand);
			addCommand(declineCommand);
			addCommand(nextCommand);
		}
	}
	
	// implement CommandListener
	public final void commandAction(Command command, Displayable displayable) {
		// Accept and decline take the same steps and differ only in the flag given to
		// cancelRequest: true for accept, false for decline. The call is made before pop() in
		// both.
		if (command == acceptCommand) {
			// ImagingClient is reached through its getInstance() singleton, not through a
			// reference held by this screen.
			ImagingClient.getInstance().cancelRequest(true);
			// pop() is called after cancelRequest has been given the decision.
			ImageExchangeLite.pop();
		} else if (command == declineCommand) {
			// Same steps as accept but passes false to cancelRequest.
			ImagingClient.getInstance().cancelRequest(false);
			// After decline the screen ends the same way as after accept.
			ImageExchangeLite.pop();
		} else if (command == closeCommand) {
			// Close ends the screen without calling cancelRequest, which matches its use only in
			// read-only mode.
			ImageExchangeLite.pop();
		} else if (command == nextCommand || command == continueCommand) {
			// The guard keeps pageIndex in range even if a forward command comes in on the last
			// page; in that case nothing happens.
			if (pageIndex < pageCount-1) {
				// The pre-increment moves pageIndex before the array is read. For example, from
				// page 0 this shows sections[1] and leaves pageIndex at 1.
				StringItem item = new StringItem(null, sections[++pageIndex]);
				set(0, item);
				// The font is set on the new item after it is placed at index 0, so each page gets
				// bodyFont as the first one did.
				item.setFont(bodyFont);
				// Back is added on the move from page 0 to page 1, the only move that leaves the
				// first page. The forward command is removed on reaching page pageCount-1, which
				// is page 13 with 14 sections. The two tests are exclusive, so this depends on
				// pageCount being at least 3; with 2 sections, page 1 would match the first test
				// and the forward command would never be removed.
				if (pageIndex == 1)
					addCommand(backCommand);
				else if (pageIndex == pageCount-1)
					removeCommand(readOnly ? continueCommand : nextCommand);
			}
		} else if (command == backCommand) {
			// Guard against going below page 0; back is normally not shown there, so this is a
			// no-op edge case.
			if (pageIndex > 0) {
				// The pre-decrement moves pageIndex before the read. For example, from page 13
				// this shows sections[12] and leaves pageIndex at 12.
				StringItem item = new StringItem(null, sections[--pageIndex]);
				set(0, item);
				// Set after the item is placed, the same way as on the forward path.
				item.setFont(bodyFont);
				// This reverses the forward path. Reaching page 0 removes back, and leaving the
				// last page (13 to 12, so pageCount-2) re-adds the forward command that readOnly
				// chose. The else-if needs at least 3 sections for the two cases to stay distinct.
				if (pageIndex == 0)
					removeCommand(backCommand);
				else if (pageIndex == pageCount-2)
					addCommand(readOnly ? continueCommand : nextCommand);
			}
		}
	}

}
