/*
 * Starts the app twice through Host with the Debug preference set, passing the splash screen each
 * time and reading the log files after each start. The two file contents are compared to see what
 * moved to the old file and what the second start wrote.
 */
package com.selveren;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;

import com.selveren.host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With Debug "1" the app writes its log file; the next start renames it to the _old name. */
@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void logIsWrittenAndKeptAsOldOnTheNextStart() throws Exception {
		File log = new File(Environment.getExternalStorageDirectory().getPath() + "/selverenLog.txt");
		File old = new File(Environment.getExternalStorageDirectory().getPath() + "/selverenLog_old.txt");
		// Removing both files first keeps leftovers from other runs out of the checks and gives
		// the first start nothing to rename.
		log.delete();
		old.delete();
		// Debug stays on only with a stored user name.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("username", "alice").putString("Debug", "1").commit();
		Host.start();
		Host.next(SplashTest.splash());
		String first = Files.readString(log.toPath());
		// The whole file text is the failure message.
		assertTrue(first, first.contains("ANDROID DIALER STARTED") && first.contains("Starting Login screen"));
		assertFalse(old.exists());

		Host.next(SplashTest.splash());
		String second = Files.readString(log.toPath());
		// The old file begins with everything the first start wrote; the new log holds none of it
		// but records the rename result.
		assertTrue(Files.readString(old.toPath()).startsWith(first));
		assertTrue(second, second.contains("log renamed : true") && !second.contains(first));
	}
}
