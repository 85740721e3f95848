/*
 * Tests CtRKL's re-key, status text and loaded-key reads against an in-memory service that is
 * registered fresh before each test, with app version 2.1.0 and no terminal certificate. Each test
 * first sets the server address and queues keys, then calls Start, because the re-key copies
 * whatever keys are queued at that moment.
 */
package CTOS.Remotekeyinjection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.binder.aidl.RemotekeyinjectionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class CtRKLTest {
	private RemotekeyinjectionService service;

	@Before
	public void setUp() {
		service = new RemotekeyinjectionService("2.1.0", null).register();
	}

	/**
	 * Sets the server host and port, which the service needs before it will re-key. It then queues
	 * keys named KEY0, KEY1, and so on, each with set 0xC000+i, index i and owner OWNERi, which is
	 * the pattern assertKey checks. The configuration object is dropped because the settings live
	 * in the service.
	 */
	private CtRKL serverSetWithKeys(int count) {
		CtRKLConfiguration cfg = new CtRKLConfiguration();
		cfg.SetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_SERVER_IP, "127.0.0.1");
		cfg.SetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_SERVER_PORT, "9000");
		for (int i = 0; i < count; i++)
			service.queueKey("KEY" + i, 0xC000 + i, i, "OWNER" + i);
		return new CtRKL();
	}

	/**
	 * GetLoadingData fills records the caller passes in, so every slot must already exist. Slots
	 * beyond the loaded keys keep a null KeyName.
	 */
	private static RKLResultData[] records(int n) {
		RKLResultData[] para = new RKLResultData[n];
		for (int i = 0; i < n; i++)
			para[i] = new RKLResultData();
		return para;
	}

	private static void assertKey(int i, RKLResultData key) {
		assertEquals("KEY" + i, key.KeyName);
		assertEquals(0xC000 + i, key.KeySet);
		assertEquals(i, key.KeyIndex);
		assertEquals("OWNER" + i, key.OwnerName);
	}

	@Test
	public void startWithAnIdReportsItInTheStatus() {
		CtRKL rkl = serverSetWithKeys(2);
		assertEquals(RemotekeyinjectionService.RKL_STATUS_NONE, rkl.GetStatus());
		assertEquals("No re-key yet", rkl.GetStatusDescription());

		assertEquals(0, rkl.Start("RK-0042"));
		assertEquals(RemotekeyinjectionService.RKL_STATUS_DONE, rkl.GetStatus());
		// The ID is placed between "Re-key" and "done", followed by a space.
		assertEquals("Re-key RK-0042 done, 2 keys loaded", rkl.GetStatusDescription());
	}

	@Test
	public void startWithoutAnId() {
		CtRKL rkl = serverSetWithKeys(1);
		assertEquals(0, rkl.Start(null));
		assertEquals("Re-key done, 1 keys loaded", rkl.GetStatusDescription());
	}

	@Test
	public void startBeforeTheServerIsSetFails() {
		CtRKL rkl = new CtRKL();
		// Setters return 0x5600 plus the service's status, so ST_NO_SERVER (3) gives 0x5603. The
		// rejected re-key leaves the status at NONE.
		assertEquals(0x5600 + RemotekeyinjectionService.ST_NO_SERVER, rkl.Start("RK-1"));
		assertEquals(RemotekeyinjectionService.RKL_STATUS_NONE, rkl.GetStatus());
	}

	@Test
	public void aDeadOrMissingServiceFailsStart() {
		// Covers both failure forms: a binder whose every call throws DeadObjectException, and no
		// service registered under the name at all.
		RemotekeyinjectionService.registerDead();
		assertEquals(CtRKLConfiguration.d_RKL_ERROR_NO_SERVICE, new CtRKL().Start(null));

		ShadowServiceManager.setServiceAvailability(RemotekeyinjectionService.SERVICE_NAME, false);
		assertEquals(CtRKLConfiguration.d_RKL_ERROR_NO_SERVICE, new CtRKL().Start(null));
	}

	@Test
	public void loadingCountAndDataListTheLoadedKeys() {
		CtRKL rkl = serverSetWithKeys(3);
		rkl.Start(null);
		assertEquals(3, rkl.GetLoadingCount());

		RKLResultData[] para = records(5);
		assertEquals(0, rkl.GetLoadingData(para));
		for (int i = 0; i < 3; i++)
			assertKey(i, para[i]);
		assertNull(para[3].KeyName);

		// With only two slots, the first two keys still arrive in order, so slot 1 holds key 1.
		RKLResultData[] two = records(2);
		rkl.GetLoadingData(two);
		assertKey(1, two[1]);
	}

	@Test
	public void moreKeysThanFitReadThirtyWholeRecords() {
		// A record is 132 bytes: a 64-byte name, 2-byte set, 2-byte index and 64-byte owner. The
		// reply holds at most thirty of them, so keys 30 to 34 never reach the caller, and the
		// count is expected to match those 30 rather than the 35 queued.
		CtRKL rkl = serverSetWithKeys(35);
		rkl.Start(null);
		assertEquals(30, rkl.GetLoadingCount());

		RKLResultData[] para = records(35);
		rkl.GetLoadingData(para);
		for (int i = 0; i < 30; i++)
			assertKey(i, para[i]);
		assertNull(para[30].KeyName);
	}
}
