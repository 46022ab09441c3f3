/*
 * Defines the Binder interface the download service calls back on, in the same Stub and Proxy form
 * as IServiceDownloader but with its own descriptor and codes. The client implements Stub and
 * passes it to registerCallback. The service then holds that object itself when both run in one
 * process, or a Proxy to it otherwise. Both calls are synchronous: the service's worker thread
 * waits until the client's method returns. In one process the client's code runs on that worker
 * thread, not on the main thread.
 */
package com.teltario.mediapicker.imageutil;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * How BitmapDownloadService reports back: the progress of the downloads and, at the end, the
 * local files of all chosen items. The Binder interface as aidl would write it for
 * <pre>
 * interface IServiceDownloaderCallback {
 *     void progress(int count, int max);
 *     void finishDownload(in String[] paths);
 * }
 * </pre>
 */
public interface IServiceDownloaderCallback extends IInterface {

    void progress(int count, int max) throws RemoteException;

    void finishDownload(String[] paths) throws RemoteException;

    abstract class Stub extends Binder implements IServiceDownloaderCallback {
        private static final String DESCRIPTOR = "com.teltario.mediapicker.imageutil.IServiceDownloaderCallback";
        static final int TRANSACTION_progress = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_finishDownload = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IServiceDownloaderCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IServiceDownloaderCallback) {
                return (IServiceDownloaderCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_progress:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so count is read before max, the
                    // order in which the Proxy writes them.
                    progress(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_finishDownload:
                    data.enforceInterface(DESCRIPTOR);
                    // The service sends an array in every case, empty when no item could be had.
                    finishDownload(data.createStringArray());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IServiceDownloaderCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void progress(int count, int max) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(count);
                    data.writeInt(max);
                    // Flags 0: the service's worker waits here until the client's progress
                    // returns, so a slow client delays the next download.
                    mRemote.transact(TRANSACTION_progress, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void finishDownload(String[] paths) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // All paths travel in one Parcel, as a length followed by the strings.
                    data.writeStringArray(paths);
                    mRemote.transact(TRANSACTION_finishDownload, data, reply, 0);
                    // If the client process has died, transact throws a RemoteException, which
                    // reaches the service's download method and is logged there.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
