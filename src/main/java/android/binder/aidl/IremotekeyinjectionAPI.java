/*
 * Carries a command byte buffer to another process over Binder and returns an int result plus
 * filled output arrays. Callers get an instance through Stub.asInterface, which returns the local
 * object in the same process and a Proxy otherwise. The Proxy writes the input buffer, its length
 * and the sizes of the two output arrays into a Parcel. Stub.onTransact reads these, allocates
 * output arrays of those sizes, calls the implementation, and writes the result and arrays into
 * the reply, which the Proxy copies back into the caller's arrays. Both sides must write and read
 * fields in the same order.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IremotekeyinjectionAPI extends IInterface
{
    /**
     * Implementations fill baOutBuf and iaOutBufLen in place; across processes only their lengths
     * reach the callee, not their contents.
     */
    int rkiad_command_dispatch(byte[] baInBuf, int iInBufLen,byte[] baOutBuf,int[] iaOutBufLen) throws RemoteException;

    public static abstract class Stub extends Binder implements IremotekeyinjectionAPI
    {
        private static final String DESCRIPTOR = "android.binder.aidl.IremotekeyinjectionAPI";

        static final int TRANSACTION_rkiad_command_dispatch = (IBinder.FIRST_CALL_TRANSACTION);

        public Stub()
        {
            attachInterface(this,DESCRIPTOR);
        }

        /**
         * A null binder yields null, and a binder living in this process is used directly, so no
         * parceling happens.
         */
        public static IremotekeyinjectionAPI asInterface(IBinder obj)
        {
            if ((obj==null))
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IremotekeyinjectionAPI)))
            {
                return ((IremotekeyinjectionAPI)iin);
            }
            return new Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_rkiad_command_dispatch:
                {
                    // Rejects a parcel whose leading token differs from DESCRIPTOR, which the
                    // Proxy writes first.
                    data.enforceInterface(DESCRIPTOR);

                    byte[] baInBuf = data.createByteArray();
                    int iInBufLen = data.readInt();
                    // A size of -1 stands for a null array, so the implementation then receives
                    // null; a size of 4 yields a zeroed byte[4].
                    byte[] baOutBuf = null;
                    int _baOutBufLength = data.readInt();
                    if (_baOutBufLength>=0)
                    {
                        baOutBuf = new byte[_baOutBufLength];
                    }
                    int[] iaOutBufLen = null;
                    int _iaOutBufLenLength = data.readInt();
                    if (_iaOutBufLenLength>=0)
                    {
                        iaOutBufLen = new int[_iaOutBufLenLength];
                    }
                    int _result = this.rkiad_command_dispatch(baInBuf,iInBufLen,baOutBuf,iaOutBufLen);
                    reply.writeNoException();
                    reply.writeInt(_result);

                    // These arrays go out in the same order the Proxy reads them back.
                    reply.writeByteArray(baOutBuf);
                    reply.writeIntArray(iaOutBufLen);

                    return true;
                }
            }
            // Any other code goes to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IremotekeyinjectionAPI
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public int rkiad_command_dispatch(byte[] baInBuf, int iInBufLen, byte[] baOutBuf, int[] iaOutBufLen) throws RemoteException
            {

                // Both parcels come from a pool and are recycled in the finally block, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(baInBuf);
                    _data.writeInt(iInBufLen);

                    // -1 marks a null array, matching the check in onTransact.
                    if (baOutBuf == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(baOutBuf.length);
                    }

                    if (iaOutBufLen == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(iaOutBufLen.length);
                    }
                    // Flags 0 make this a blocking call that returns once the reply parcel is
                    // filled.
                    mRemote.transact(Stub.TRANSACTION_rkiad_command_dispatch, _data, _reply, 0);
                    // An exception reported by the remote side is rethrown here before any result
                    // is read.
                    _reply.readException();
                    _result = _reply.readInt();
                    // Copies the returned contents into the caller's own arrays rather than
                    // allocating new ones.
                    _reply.readByteArray(baOutBuf);
                    _reply.readIntArray(iaOutBufLen);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }


    }

}
