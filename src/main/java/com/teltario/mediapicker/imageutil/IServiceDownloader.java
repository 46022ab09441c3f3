/*
 * Defines the Binder interface of the download service along with its Stub and Proxy. asInterface
 * turns the binder the service returned into an IServiceDownloader. In the same process that is
 * the service's Stub itself, and calls are plain Java calls; otherwise it is a Proxy that writes
 * each call into a Parcel and transacts it. On the service side onTransact reads the Parcel back
 * and calls the Stub's method. Both sides must agree on transaction codes and on the order of
 * written values, or a call reaches the wrong method or reads wrong arguments.
 */
package com.teltario.mediapicker.imageutil;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The interface of BitmapDownloadService: download the chosen cloud items to local files. The
 * Binder interface as aidl would write it for
 * <pre>
 * interface IServiceDownloader {
 *     boolean isDownloading();
 *     void startDownload(in List&lt;String&gt; urls);
 *     void registerCallback(IServiceDownloaderCallback cb, String title, String message);
 * }
 * </pre>
 */
public interface IServiceDownloader extends IInterface {

    boolean isDownloading() throws RemoteException;

    void startDownload(List<String> urls) throws RemoteException;

    void registerCallback(IServiceDownloaderCallback cb, String title, String message) throws RemoteException;

    abstract class Stub extends Binder implements IServiceDownloader {
        private static final String DESCRIPTOR = "com.teltario.mediapicker.imageutil.IServiceDownloader";
        static final int TRANSACTION_isDownloading = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_startDownload = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface finds it and
            // asInterface skips the Proxy within one process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IServiceDownloader asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IServiceDownloader) {
                return (IServiceDownloader) local;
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
                // Asks which interface the binder implements; the answer is the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isDownloading:
                    // Checks the token the Proxy wrote first; a Parcel meant for another interface
                    // raises an exception instead of being read as arguments.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isDownloading();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0; the Proxy reads any non-zero value as
                    // true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_startDownload:
                    data.enforceInterface(DESCRIPTOR);
                    // A null list sent by the Proxy arrives as null, which the service ignores.
                    startDownload(data.createStringArrayList());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder gives a null callback, so registering null clears the
                    // service's callback. The title and the message are read in the order the
                    // Proxy wrote them.
                    IServiceDownloaderCallback cb = IServiceDownloaderCallback.Stub.asInterface(data.readStrongBinder());
                    String title = data.readString();
                    String message = data.readString();
                    registerCallback(cb, title, message);
                    reply.writeNoException();
                    return true;
                default:
                    // Binder handles codes not listed here and returns false for those it does not
                    // know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IServiceDownloader {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean isDownloading() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call blocking: transact returns after the Stub has written
                    // its reply.
                    mRemote.transact(TRANSACTION_isDownloading, data, reply, 0);
                    // Rethrows an exception that the other side wrote in place of
                    // writeNoException.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Parcels come from a pool and are returned in finally, also when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startDownload(List<String> urls) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringList(urls);
                    mRemote.transact(TRANSACTION_startDownload, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(IServiceDownloaderCallback cb, String title, String message)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback goes as a null binder, which the Stub turns back into null.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    data.writeString(title);
                    data.writeString(message);
                    mRemote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
