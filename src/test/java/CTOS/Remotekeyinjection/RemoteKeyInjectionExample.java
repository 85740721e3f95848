/*
 * Walks through a terminal's full remote key injection run and prints each result instead of
 * asserting it. It loads a settings file, overrides the server and TLS settings, reads every
 * setting back along with the certificate, queues three keys, re-keys with an ID and lists the
 * loaded keys.
 */
package CTOS.Remotekeyinjection;

import android.binder.aidl.RemotekeyinjectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: what a terminal app does, hosted by Robolectric with the service's stand-in.
 * Run with: mvn -q test -Dtest=RemoteKeyInjectionExample
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteKeyInjectionExample {
	@Test
	public void run() {
		RemotekeyinjectionService service =
				new RemotekeyinjectionService("1.0", "-----BEGIN CERTIFICATE-----\nTERMINAL\n-----END CERTIFICATE-----").register();

		CtRKLConfiguration cfg = new CtRKLConfiguration();
		// The path is resolved against the working directory. The code is only printed, so a
		// missing file shows 0x5602 (0x5600 + ST_BAD_FILE) and the run goes on.
		System.out.println("SetConfigureFile: " + cfg.SetConfigureFile("stubs/android/binder/aidl/rkl_sample.cfg"));
		// Set after the file, so these replace any server address the file holds.
		cfg.SetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_SERVER_IP, "127.0.0.1");
		cfg.SetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_SERVER_PORT, "9443");
		cfg.SetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_STLS_ENABLE, true);
		cfg.SetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_STLS_SETPROFILE, 2);

		System.out.println("App version:              " + cfg.GetAppVersion());
		System.out.println("Config file version:      " + cfg.GetConfigFileVersion());
		System.out.println("RKL server:               " + cfg.GetRKLServerIP() + ":" + cfg.GetRKLServerPort());
		System.out.println("Certificate sign server:  " + cfg.GetCertSignServerIP() + ":" + cfg.GetCertSignServerPort());
		// A boolean goes out as one char, 0x01 or 0x00, so the int cast prints 1.
		System.out.println("TLS switch:               " + (int)cfg.GetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_STLS_ENABLE).charAt(0));
		byte[] profile = cfg.GetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_STLS_SETPROFILE).getBytes();
		// The int comes back as two big-endian bytes: 2 is stored as 0x00 0x02, and 0*256 + 2
		// gives 2.
		System.out.println("TLS profile:              " + ((profile[0] & 0xFF) * 256 + (profile[1] & 0xFF)));
		System.out.println("Terminal PKC:\n" + cfg.GetTerminalPKC());

		// Keys are queued before Start because the re-key copies only what is queued at that
		// moment.
		service.queueKey("PIN_KEY", 0xC000, 1, "BANK");
		service.queueKey("MAC_KEY", 0xC000, 2, "BANK");
		service.queueKey("DATA_KEY", 0xC001, 1, "ACQUIRER");

		CtRKL rkl = new CtRKL();
		System.out.println("Start: " + rkl.Start("RK-0001"));
		System.out.println("Status: " + rkl.GetStatus() + " (" + rkl.GetStatusDescription() + ")");

		// Sized from GetLoadingCount, with every slot allocated, because GetLoadingData fills
		// records that already exist.
		RKLResultData[] keys = new RKLResultData[rkl.GetLoadingCount()];
		for (int i = 0; i < keys.length; i++)
			keys[i] = new RKLResultData();
		rkl.GetLoadingData(keys);
		for (RKLResultData key : keys)
			System.out.printf("Key %s set 0x%04X index %d owner %s%n", key.KeyName, key.KeySet, key.KeyIndex, key.OwnerName);
	}
}
