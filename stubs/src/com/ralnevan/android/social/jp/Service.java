/*
 * Stand-in for the platform SDK's JP documents (contact and terms; no platform server can be had):
 * a plain dialog shown like the other platform UIs of social.common.Service, whose OnDialogComplete
 * it shares.
 */
package com.ralnevan.android.social.jp;

public class Service extends com.ralnevan.android.social.common.Service {

	public enum DocumentType {
		CONTACT,
		LEGAL
	}

	public static void openDocument(DocumentType type, final OnDialogComplete onComplete) {
		showDashboard(type == DocumentType.CONTACT ? "Contact" : "Terms", null, null, null, onComplete::onDismiss);
	}
}
