package CTOS.Remotekeyinjection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.binder.aidl.RemotekeyinjectionService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class CtRKLConfigurationTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private CtRKLConfiguration cfg;

	@Before
	public void setUp() {
		new RemotekeyinjectionService("2.1.0", "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----").register();
		cfg = new CtRKLConfiguration();
	}

	@Test
	public void setConfigureKeepsTheValueThatTheGettersReturn() {
		assertEquals(0, cfg.SetConfigure(CtRKLConfiguration.CONFIG_ID_CONFIG_FILE_VERSION, "3.4"));
		assertEquals(0, cfg.SetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_SERVER_IP, "127.0.0.1"));
		assertEquals(0, cfg.SetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_SERVER_PORT, "9000"));
		assertEquals(0, cfg.SetConfigure(CtRKLConfiguration.CONFIG_ID_CERT_SIGN_SERVER_IP, "localhost"));
		assertEquals(0, cfg.SetConfigure(CtRKLConfiguration.CONFIG_ID_CERT_SIGN_SERVER_PORT, "9001"));

		assertEquals("2.1.0", cfg.GetAppVersion());
		assertEquals("3.4", cfg.GetConfigFileVersion());
		assertEquals("127.0.0.1", cfg.GetRKLServerIP());
		assertEquals("9000", cfg.GetRKLServerPort());
		assertEquals("localhost", cfg.GetCertSignServerIP());
		assertEquals("9001", cfg.GetCertSignServerPort());
		assertEquals("9001", cfg.GetConfigure(CtRKLConfiguration.CONFIG_ID_CERT_SIGN_SERVER_PORT));
	}

	@Test
	public void booleanAndIntFormsSendOneAndTwoBytes() {
		assertEquals(0, cfg.SetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_STLS_ENABLE, true));
		assertEquals("\u0001", cfg.GetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_STLS_ENABLE));
		assertEquals(0, cfg.SetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_STLS_ENABLE, false));
		assertEquals("\u0000", cfg.GetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_STLS_ENABLE));
		// Only the low 16 bits go out, big-endian.
		assertEquals(0, cfg.SetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_STLS_SETPROFILE, 0x12345));
		assertEquals("\u0023\u0045", cfg.GetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_STLS_SETPROFILE));
	}

	@Test
	public void setConfigureFileKeepsEachSetting() throws Exception {
		File file = folder.newFile("rkl.cfg");
		Files.writeString(file.toPath(), "2=127.0.0.2\n3=7000\n5=7001\n");

		assertEquals(0, cfg.SetConfigureFile(file.getPath()));
		assertEquals("127.0.0.2", cfg.GetRKLServerIP());
		assertEquals("7000", cfg.GetRKLServerPort());
		assertEquals("7001", cfg.GetCertSignServerPort());
	}

	@Test
	public void getTerminalPKCReturnsTheCertificate() {
		assertEquals("-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----", cfg.GetTerminalPKC());
	}

	@Test
	public void nullArgumentsReturnInvalidParaWithoutARequest() {
		new RemotekeyinjectionService("2.1.0", null) {
			@Override
			public int rkiad_command_dispatch(byte[] in, int inLen, byte[] out, int[] outLen) {
				throw new AssertionError("request sent");
			}
		}.register();
		CtRKLConfiguration silent = new CtRKLConfiguration();

		assertEquals(0x1F05, silent.SetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_SERVER_IP, null));
		assertEquals(0x1F05, silent.SetConfigureFile(null));
	}

	@Test
	public void nonzeroStatusGivesOffsetCodeFromSettersAndNullFromGetters() {
		assertEquals(0x5600 + RemotekeyinjectionService.ST_BAD_FILE,
				cfg.SetConfigureFile(new File(folder.getRoot(), "missing.cfg").getPath()));
		assertNull(cfg.GetCertSignServerIP());
		assertNull(cfg.GetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_STLS_SETPROFILE));

		new RemotekeyinjectionService("2.1.0", null).register();
		assertNull(new CtRKLConfiguration().GetTerminalPKC());
	}

	@Test
	public void aDeadOrMissingServiceFailsSettersAndGetters() {
		RemotekeyinjectionService.registerDead();
		CtRKLConfiguration dead = new CtRKLConfiguration();
		assertEquals(CtRKLConfiguration.d_RKL_ERROR_NO_SERVICE, dead.SetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_SERVER_IP, "127.0.0.1"));

		ShadowServiceManager.setServiceAvailability(RemotekeyinjectionService.SERVICE_NAME, false);
		CtRKLConfiguration missing = new CtRKLConfiguration();
		assertEquals(CtRKLConfiguration.d_RKL_ERROR_NO_SERVICE, missing.SetConfigure(CtRKLConfiguration.CONFIG_ID_RKL_SERVER_IP, "127.0.0.1"));
		assertNull(missing.GetRKLServerIP());
	}
}
