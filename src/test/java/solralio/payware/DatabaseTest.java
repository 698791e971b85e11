/*
 * Checks that Database keeps the PIN, the retry count, the mode, the flags, the client rows and
 * the transaction log across a simulated restart. newProcess closes and drops the Database
 * singleton, resets SharedData's public statics and then opens the database again, so anything
 * seen afterwards was read back from the file. Each test writes through the Database methods,
 * restarts and compares.
 */
package solralio.payware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solralio.payware.data.ClientData;
import solralio.payware.data.SharedData;
import solralio.payware.data.TransactionLogData;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/**
	 * What a new process starts from: no Database yet and SharedData's statics at their first
	 * values. The database file stays.
	 */
	static Database newProcess() throws Exception {
		// mInstance is read and written by reflection; the open instance is closed before it is
		// dropped, so the next GetDatabase builds a new one.
		Field instance = Database.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		if (instance.get(null) != null)
			((Database) instance.get(null)).close();
		instance.set(null, null);
		// Only public static fields that are not final are reset: booleans to false, ints to 0,
		// longs to 0L, floats to 0f, and strings and objects to null.
		for (Field f : SharedData.class.getFields()) {
			if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
				continue;
			Class<?> t = f.getType();
			f.set(null, t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == long.class
					? (Object) 0L : t == float.class ? (Object) 0f : null);
		}
		// the fields SharedData starts with another value
		SharedData.msPINRetry = 4;
		// The chained assignment gives both fields the same empty string.
		SharedData.flags = SharedData.VCMFVersion = "";
		SharedData.msAdditionalInfo_INVOICE = SharedData.msAdditionalInfo_EMAIL = SharedData.msAdditionalInfo_EMPLOYEE_ID = "";
		// The singleton is now null, so this call creates a new Database that fills SharedData
		// from what was saved.
		return Database.GetDatabase(RuntimeEnvironment.getApplication());
	}

	private Database db;

	@Before
	public void setUp() throws Exception {
		// Every test begins from a freshly opened Database and reset statics.
		db = newProcess();
	}

	@Test
	public void pinRetryCountIsKeptAndResetPinForgetsPinAndRestoresRetries() throws Exception {
		assertEquals("", SharedData.msPIN);
		assertEquals(Settings.PIN_RETRY, SharedData.msPINRetry);

		SharedData.msPIN = "1234";
		SharedData.msPINRetry = 2;
		// The save comes before the restart, so the 1234 and 2 checked after it can only come from
		// storage.
		db.UpdateConfigData();
		db = newProcess();
		assertEquals("1234", SharedData.msPIN);
		assertEquals(2, SharedData.msPINRetry);

		// SecurityPinScreen saves nothing after ResetPIN, so ResetPIN must save by itself
		db.ResetPIN();
		assertEquals("", SharedData.msPIN);
		assertEquals(Settings.PIN_RETRY, SharedData.msPINRetry);
		// The restart proves that ResetPIN wrote the empty PIN and the restored retry count to the
		// file.
		db = newProcess();
		assertEquals("", SharedData.msPIN);
		assertEquals(Settings.PIN_RETRY, SharedData.msPINRetry);
	}

	@Test
	public void modeFlagsAndSerialModeComeBackAfterRestartButNotReloadedInOneProcess() throws Exception {
		SharedData.msCurrClientData = db.GetClientData(Settings.MODE_DEMO);
		SharedData.msCurrClientData.CLIENT_ID = "in memory only";
		SharedData.serialMode = "1";
		SharedData.visa = true;
		// setFlagString runs before UpdateConfigData so that visa is in the saved flag string;
		// after the restart, setFlags is needed before visa reads true.
		SharedData.setFlagString();
		db.UpdateConfigData();

		// a later GetDatabase keeps what memory holds
		SharedData.msCOL_3 = "unsaved";
		// A second GetDatabase returns the same instance without reloading, so the unsaved msCOL_3
		// is still there.
		assertSame(db, Database.GetDatabase(RuntimeEnvironment.getApplication()));
		assertEquals("unsaved", SharedData.msCOL_3);

		db = newProcess();
		assertEquals(Settings.MODE_DEMO, SharedData.msCurrClientData.mId);
		// The CLIENT_ID set only on the in-memory object was not saved by UpdateConfigData, so the
		// reloaded client has an empty one.
		assertEquals("", SharedData.msCurrClientData.CLIENT_ID);
		assertEquals("1", SharedData.serialMode);
		SharedData.setFlags();
		assertTrue(SharedData.visa);
		assertEquals("", SharedData.msCOL_3);
	}

	@Test
	public void clearingTheAccountEmptiesEveryModeAndTestDriveIsNotStored() throws Exception {
		ClientData live = db.GetClientData(Settings.MODE_LIVE);
		live.CLIENT_ID = "42";
		live.DEVICE_KEY = "KEY";
		db.UpdateClientData(live);
		// Modes 1 to 3 are each checked to be empty after the clear, keeping their own ids.
		db.ClearClientData();
		for (int id = 1; id <= 3; id++) {
			ClientData c = db.GetClientData(id);
			assertEquals(id, c.mId);
			assertEquals("", c.CLIENT_ID);
			assertEquals("", c.DEVICE_KEY);
		}

		// The test-drive key goes only into the current client in memory; the stored
		// MODE_TESTDRIVE row keeps an empty key.
		db.setTestClient();
		assertEquals(Settings.TESTDRIVE_DEVICE_KEY, SharedData.msCurrClientData.DEVICE_KEY);
		assertEquals("", db.GetClientData(Settings.MODE_TESTDRIVE).DEVICE_KEY);
	}

	@Test
	public void signatureMarksOnlyItsOwnLogRowAndThePlaceIsKept() throws Exception {
		TransactionLogData first = new TransactionLogData();
		first.CTROUTD = 123;
		first.GPS_LONGITUDE = 99.0;
		db.InsertTransactionLogData(first);
		TransactionLogData second = new TransactionLogData();
		second.CTROUTD = 456;
		db.InsertTransactionLogData(second);
		// The signature is looked up by CTROUTD given as text, so only row 123 is marked and row
		// 456 stays at 0.
		db.UpdateSignature("123");

		db = newProcess();
		Vector<TransactionLogData> log = db.FetchTransactionLogData();
		assertEquals(99.0, log.get(0).GPS_LONGITUDE, 0);
		assertEquals(1, log.get(0).SIGNATURE);
		assertEquals(0, log.get(1).SIGNATURE);
	}
}
