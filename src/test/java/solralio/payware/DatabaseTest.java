package solralio.payware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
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
		Field instance = Database.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		if (instance.get(null) != null)
			((Database) instance.get(null)).close();
		instance.set(null, null);
		for (Field f : SharedData.class.getFields()) {
			if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
				continue;
			Class<?> t = f.getType();
			f.set(null, t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == long.class
					? (Object) 0L : t == float.class ? (Object) 0f : null);
		}
		// the fields SharedData starts with another value
		SharedData.msPINRetry = 4;
		SharedData.flags = SharedData.VCMFVersion = "";
		SharedData.msAdditionalInfo_INVOICE = SharedData.msAdditionalInfo_EMAIL = SharedData.msAdditionalInfo_EMPLOYEE_ID = "";
		return Database.GetDatabase(RuntimeEnvironment.getApplication());
	}

	private Database db;

	@Before
	public void setUp() throws Exception {
		db = newProcess();
	}

	private static void assertNoNullText(Object o) throws Exception {
		for (Field f : o.getClass().getFields())
			if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers()))
				assertNotNull(f.getName(), f.get(o));
	}

	@Test
	public void pinRetryCountIsKeptAndResetPinForgetsPinAndRestoresRetries() throws Exception {
		assertEquals("", SharedData.msPIN);
		assertEquals(Settings.PIN_RETRY, SharedData.msPINRetry);

		SharedData.msPIN = "1234";
		SharedData.msPINRetry = 2;
		db.UpdateConfigData();
		db = newProcess();
		assertEquals("1234", SharedData.msPIN);
		assertEquals(2, SharedData.msPINRetry);

		// SecurityPinScreen saves nothing after ResetPIN, so ResetPIN must save by itself
		db.ResetPIN();
		assertEquals("", SharedData.msPIN);
		assertEquals(Settings.PIN_RETRY, SharedData.msPINRetry);
		db = newProcess();
		assertEquals("", SharedData.msPIN);
		assertEquals(Settings.PIN_RETRY, SharedData.msPINRetry);
	}

	@Test
	public void settingsCustomFieldsAndModeComeBackAfterRestartButNotReloadedInOneProcess() throws Exception {
		for (String s : new String[] { SharedData.serialMode, SharedData.flags, SharedData.REG_DEVICE_KEY,
				SharedData.username, SharedData.password, SharedData.msCOL_2, SharedData.msCOL_7d })
			assertNotNull(s);
		assertNoNullText(SharedData.msCurrClientData);

		SharedData.msCurrClientData = db.GetClientData(Settings.MODE_DEMO);
		SharedData.msCurrClientData.CLIENT_ID = "in memory only";
		SharedData.serialMode = "1";
		SharedData.visa = true;
		SharedData.setFlagString();
		SharedData.msAppSettings_TIP = 15f;
		SharedData.msAppSettings_USEIDTECH = true;
		SharedData.msAppSettings_PIN_ENTRY_GRACE = 10;
		SharedData.msDeviceSettings_DebitFee = 1.5f;
		SharedData.msAudioReader_DISABLE_READER = true;
		SharedData.msCOL_2 = "Table";
		SharedData.msCOL_2d = "7";
		db.UpdateConfigData();

		// a later GetDatabase keeps what memory holds
		SharedData.msCOL_3 = "unsaved";
		assertSame(db, Database.GetDatabase(RuntimeEnvironment.getApplication()));
		assertEquals("unsaved", SharedData.msCOL_3);

		db = newProcess();
		assertEquals(Settings.MODE_DEMO, SharedData.msCurrClientData.mId);
		assertEquals("", SharedData.msCurrClientData.CLIENT_ID);
		assertEquals("1", SharedData.serialMode);
		SharedData.setFlags();
		assertTrue(SharedData.visa);
		assertEquals(15f, SharedData.msAppSettings_TIP, 0f);
		assertTrue(SharedData.msAppSettings_USEIDTECH);
		assertEquals(10, SharedData.msAppSettings_PIN_ENTRY_GRACE);
		assertEquals(1.5f, SharedData.msDeviceSettings_DebitFee, 0f);
		assertTrue(SharedData.msAudioReader_DISABLE_READER);
		assertEquals("Table", SharedData.msCOL_2);
		assertEquals("7", SharedData.msCOL_2d);
		assertEquals("", SharedData.msCOL_3);
	}

	@Test
	public void threeModeRowsAreKeptClearedAndTestDriveIsFixed() throws Exception {
		for (int id = 1; id <= 3; id++) {
			ClientData c = db.GetClientData(id);
			assertEquals(id, c.mId);
			assertNoNullText(c);
		}
		ClientData live = db.GetClientData(Settings.MODE_LIVE);
		live.CLIENT_ID = "42";
		live.DEVICE_KEY = "KEY";
		db.UpdateClientData(live);
		db = newProcess();
		assertNotSame(db.GetClientData(1), db.GetClientData(1));
		assertEquals("KEY", db.GetClientData(Settings.MODE_LIVE).DEVICE_KEY);
		assertEquals("", db.GetClientData(Settings.MODE_DEMO).DEVICE_KEY);

		db.ClearClientData();
		for (int id = 1; id <= 3; id++) {
			ClientData c = db.GetClientData(id);
			assertEquals(id, c.mId);
			assertEquals("", c.CLIENT_ID);
			assertEquals("", c.DEVICE_KEY);
		}

		db.setTestClient();
		assertEquals(Settings.MODE_TESTDRIVE, SharedData.msCurrClientData.mId);
		assertEquals(Settings.TESTDRIVE_DEVICE_KEY, SharedData.msCurrClientData.DEVICE_KEY);
		assertEquals(Settings.TESTDRIVE_CC_NUMBER, SharedData.msCurrClientData.CC_NUMBER);
		assertEquals(Settings.TESTDRIVE_AMOUNT, SharedData.msCurrClientData.AMOUNT);
		assertEquals("", db.GetClientData(Settings.MODE_TESTDRIVE).DEVICE_KEY);
	}

	@Test
	public void transactionLogInsertFetchSignDeleteAndClear() throws Exception {
		TransactionLogData first = new TransactionLogData();
		first.CTROUTD = 123;
		first.COMMAND = "SALE";
		first.GPS_LONGITUDE = 99.0;
		db.InsertTransactionLogData(first);
		TransactionLogData second = new TransactionLogData();
		second.CTROUTD = 456;
		db.InsertTransactionLogData(second);

		db = newProcess();
		Vector<TransactionLogData> log = db.FetchTransactionLogData();
		assertEquals(2, log.size());
		for (TransactionLogData d : log)
			assertNoNullText(d);
		assertEquals("SALE", log.get(0).COMMAND);
		assertEquals("99.0", String.valueOf(log.get(0).GPS_LONGITUDE));

		db.UpdateSignature("123");
		log = db.FetchTransactionLogData();
		assertEquals(1, log.get(0).SIGNATURE);
		assertEquals(0, log.get(1).SIGNATURE);

		db.DeleteTransData(log.get(0).mId);
		log = db.FetchTransactionLogData();
		assertEquals(1, log.size());
		assertEquals(456, log.get(0).CTROUTD);

		db.ClearAllTransactionLog();
		assertEquals(0, db.FetchTransactionLogData().size());
	}
}
