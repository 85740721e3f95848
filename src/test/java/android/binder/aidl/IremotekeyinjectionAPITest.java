/*
 * Checks that a binder with no local interface is reached through the generated proxy. The request
 * and reply bytes then pass through a Parcel, as they would across processes, and still decode to
 * the service's app version.
 */
package android.binder.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IremotekeyinjectionAPITest {
	@Test
	public void aRemoteBinderIsCalledThroughTheProxy() throws RemoteException {
		RemotekeyinjectionService service = new RemotekeyinjectionService("2.1.0", null);
		// Not local: it has no interface attached, and hands each transaction on as another process would.
		Binder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return service.transact(code, data, reply, flags);
			}
		};

		// asInterface finds no local interface on this binder, so it returns a proxy that marshals
		// calls into transact.
		IremotekeyinjectionAPI api = IremotekeyinjectionAPI.Stub.asInterface(remote);
		assertNotSame(service, api);

		byte[] out = new byte[64];
		int[] outLen = new int[1];
		// Command 0x00 fetches one setting, and id byte 0 selects the app version. The reply is a
		// 5-byte header, a 2-byte length and the 5 bytes of "2.1.0", so its length is 12, the
		// status sits at byte 4 and the text starts at byte 7.
		api.rkiad_command_dispatch(new byte[] { 0x77, 0x00, 0x00, 0x00, 0x00 }, 5, out, outLen);
		assertEquals(12, outLen[0]);
		assertEquals(0, out[4]);
		assertEquals("2.1.0", new String(out, 7, 5));
	}
}
