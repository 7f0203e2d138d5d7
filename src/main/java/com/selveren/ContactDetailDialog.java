/*
 * Builds and shows an AlertDialog for one MyContact, with calls and list refreshes delegated back
 * to BrandMain.
 */
package com.selveren;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Details of one contact: name, number and whether it has a selveren account. Calling from it goes
 * through BrandMain.onDialFromCallDetail; closing it refreshes the contact list.
 */
public class ContactDetailDialog {

	private BrandMain main;
	private MyContact contact;

	/**
	 * savedInstanceState is accepted but not used; the dialog is built fresh each time onCreate is
	 * called.
	 */
	public ContactDetailDialog(BrandMain main, Bundle savedInstanceState, MyContact contact) {
		this.main = main;
		this.contact = contact;
	}

	public void onCreate() {
		// Entries of the brand-only list keep no number: calling one dials "", which call_menu answers.
		final String number = contact.getNumber() == null ? "" : contact.getNumber();
		// The dismiss listener also runs after Call or Close dismisses the dialog, so a refresh of
		// the contact list follows either button.
		new AlertDialog.Builder(main)
			.setTitle(contact.getName())
			.setMessage(number + "\nSelveren account: " + (contact.isBrand() ? "yes" : "no"))
			.setPositiveButton("Call", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					main.onDialFromCallDetail(number);
				}
			})
			.setNegativeButton("Close", null)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					main.onRefreshFromCallDetail();
				}
			})
			.show();
	}
}
