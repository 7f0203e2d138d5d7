/*
 * Logs in through Host and presses dial pad keys, reading the number field after each step.
 */
package com.selveren;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.selveren.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dial pad of the main screen that Login opens. */
@RunWith(RobolectricTestRunner.class)
public class DialPadTest {

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void keysBuildTheNumber() throws Exception {
		BrandMain main = Host.login("alice", "1234");
		TextView number = (TextView) main.findViewById(R.id.txtNumber);
		// A long press on 0 enters "+", so 0 long, 4, 9, star, hash and 1 give "+49*#1".
		main.findViewById(R.id.n00).performLongClick();
		for (int id : new int[] { R.id.n04, R.id.n09, R.id.btnStar, R.id.btnHash, R.id.n01 }) {
			main.findViewById(id).performClick();
		}
		assertEquals("+49*#1", number.getText().toString());
		// Del removes one character from the end; a long press on del clears the field.
		main.findViewById(R.id.del).performClick();
		assertEquals("+49*#", number.getText().toString());
		main.findViewById(R.id.del).performLongClick();
		assertEquals("", number.getText().toString());
	}
}
