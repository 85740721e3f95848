/*
 * Stand-in for the terminal's remote key injection system service ("android.binder.remotekeyinjection").
 * The real service is part of the payment terminal and fetches keys from the remote key loading
 * server; this one keeps the settings, the terminal's certificate and the keys that its creator
 * queues (as the server would hand them over) in memory, so that CtRKL and CtRKLConfiguration run
 * under Robolectric. It is test code and stays out of the library's jar.
 */
package android.binder.aidl;

import CTOS.Remotekeyinjection.CtRKLConfiguration;
import CTOS.Remotekeyinjection.RKLResultData;
import android.os.DeadObjectException;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RemotekeyinjectionService extends IremotekeyinjectionAPI.Stub
{
	public static final String SERVICE_NAME = "android.binder.remotekeyinjection";

	// Status, byte 4 of every reply; 0 is success.
	public static final int ST_NO_VALUE     = 0x01;   // the config id holds nothing
	public static final int ST_BAD_FILE     = 0x02;   // the settings file can't be read
	public static final int ST_NO_SERVER    = 0x03;   // re-key before the server's host and port are set
	public static final int ST_NO_PKC       = 0x04;   // the terminal has no certificate
	public static final int ST_BAD_COMMAND  = 0x7F;

	// Status codes of the last re-key, as GetStatus reads them.
	public static final int RKL_STATUS_NONE = 0;
	public static final int RKL_STATUS_DONE = 1;

	private static final int NAME_LEN   = 64;
	private static final int RECORD_LEN = NAME_LEN + 2 + 2 + NAME_LEN;

	private final Map<Integer, byte[]> config = new HashMap<>();
	private final String terminalPKC;
	private final List<RKLResultData> queued = new ArrayList<>();
	private List<RKLResultData> loaded = new ArrayList<>();
	private String reKeyID;
	private int rklStatus = RKL_STATUS_NONE;

	/** appVersion answers CONFIG_ID_APP_VERSION; terminalPKC may be null for a terminal with none. */
	public RemotekeyinjectionService(String appVersion, String terminalPKC)
	{
		config.put(CtRKLConfiguration.CONFIG_ID_APP_VERSION, appVersion.getBytes());
		this.terminalPKC = terminalPKC;
	}

	/** Registers this service with Robolectric's service manager under the name the library looks up. */
	public RemotekeyinjectionService register()
	{
		ShadowServiceManager.addBinderService(SERVICE_NAME, IremotekeyinjectionAPI.class, this);
		return this;
	}

	/** Registers, under the same name, a service whose process has died: every call throws DeadObjectException. */
	public static void registerDead()
	{
		ShadowServiceManager.addBinderService(SERVICE_NAME, IremotekeyinjectionAPI.class, new IremotekeyinjectionAPI.Stub()
		{
			@Override
			public int rkiad_command_dispatch(byte[] baInBuf, int iInBufLen, byte[] baOutBuf, int[] iaOutBufLen) throws RemoteException
			{
				throw new DeadObjectException();
			}
		});
	}

	/** Queues a key as the remote key loading server would hand it over at the next re-key. */
	public void queueKey(String keyName, int keySet, int keyIndex, String ownerName)
	{
		RKLResultData key = new RKLResultData();
		key.KeyName = keyName;
		key.KeySet = keySet;
		key.KeyIndex = keyIndex;
		key.OwnerName = ownerName;
		queued.add(key);
	}

	/**
	 * A request is 0x77, the command's low byte, a 2-byte length, then its data. A reply is 0x77,
	 * the command's low byte, the 2-byte length of what follows, the status, then the data.
	 */
	@Override
	public int rkiad_command_dispatch(byte[] baInBuf, int iInBufLen, byte[] baOutBuf, int[] iaOutBufLen)
	{
		ByteBuffer out = ByteBuffer.wrap(baOutBuf);
		out.put((byte)0x77).put(baInBuf[1]).putShort((short)0).put((byte)0);
		int status = 0;

		switch (0x7700 | (baInBuf[1] & 0xFF))
		{
			case 0x7700:    // get one setting: the id is one byte
			{
				byte[] value = config.get(baInBuf[4] & 0xFF);
				if (value == null)
					status = ST_NO_VALUE;
				else
					out.putShort((short)value.length).put(value);
				break;
			}
			case 0x7701:    // re-key: no data, or a 1-byte ID length and the ID
				if (!config.containsKey(CtRKLConfiguration.CONFIG_ID_RKL_SERVER_IP)
					|| !config.containsKey(CtRKLConfiguration.CONFIG_ID_RKL_SERVER_PORT))
				{
					status = ST_NO_SERVER;
					break;
				}
				reKeyID = u16(baInBuf, 2) == 0 ? null : new String(baInBuf, 5, baInBuf[4] & 0xFF);
				loaded = new ArrayList<>(queued);
				rklStatus = RKL_STATUS_DONE;
				break;
			case 0x7702:    // 32-bit status code, 1-byte text length, text
			{
				byte[] text = (rklStatus == RKL_STATUS_NONE ? "No re-key yet"
						: "Re-key " + (reKeyID == null ? "" : reKeyID + " ") + "done, " + loaded.size() + " keys loaded").getBytes();
				out.putInt(rklStatus).put((byte)text.length).put(text);
				break;
			}
			case 0x7703:    // keep one setting: 2-byte id, 2-byte value length, value
				config.put(u16(baInBuf, 4), Arrays.copyOfRange(baInBuf, 8, 8 + u16(baInBuf, 6)));
				break;
			case 0x7705:    // the count of loaded keys, then as many whole records as fit
				out.putShort((short)loaded.size());
				for (RKLResultData key : loaded.subList(0, Math.min(loaded.size(), (baOutBuf.length - 7) / RECORD_LEN)))
				{
					out.put(Arrays.copyOf(key.KeyName.getBytes(), NAME_LEN)).putShort((short)key.KeySet)
						.putShort((short)key.KeyIndex).put(Arrays.copyOf(key.OwnerName.getBytes(), NAME_LEN));
				}
				break;
			case 0x7706:    // the terminal's certificate: 2-byte length, text
				if (terminalPKC == null)
					status = ST_NO_PKC;
				else
					out.putShort((short)terminalPKC.getBytes().length).put(terminalPKC.getBytes());
				break;
			case 0x7707:    // settings file: 2-byte name length, name; a Properties file keyed by config id
			{
				Properties settings = new Properties();
				try (InputStream in = new FileInputStream(new String(baInBuf, 6, u16(baInBuf, 4))))
				{
					settings.load(in);
					Map<Integer, byte[]> read = new HashMap<>();
					for (String id : settings.stringPropertyNames())
						read.put(Integer.parseInt(id.trim()), settings.getProperty(id).getBytes());
					config.putAll(read);
				}
				catch (IOException | NumberFormatException e)
				{
					status = ST_BAD_FILE;
				}
				break;
			}
			default:
				status = ST_BAD_COMMAND;
		}

		out.putShort(2, (short)(out.position() - 4)).put(4, (byte)status);
		iaOutBufLen[0] = out.position();
		return status;
	}

	private static int u16(byte[] buf, int offset)
	{
		return (buf[offset] & 0xFF) * 256 + (buf[offset + 1] & 0xFF);
	}
}
