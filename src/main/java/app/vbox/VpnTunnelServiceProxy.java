/*
 * Turns each IVpnTunnelService call into a synchronous Binder transaction on remote. Every method
 * obtains a data and a reply Parcel, writes the interface token and then its arguments in order,
 * and transacts with its own fixed code. It then calls readException before reading any result.
 * The receiving side must read the token and arguments in exactly this order and reply in the same
 * layout, or values shift and are misread. remote must be assigned before the first call, since
 * every method transacts on it directly.
 */
package app.vbox;

/**
 * Client-side binder proxy for IVpnTunnelService.
 */
public final class VpnTunnelServiceProxy implements IVpnTunnelService {
        /**
         * A transact on a binder whose process has died throws DeadObjectException, a
         * RemoteException subclass, which callers must handle.
         */
        public android.os.IBinder remote;

        @Override
        public final android.os.IBinder asBinder() {
                // Returning remote lets framework calls such as linkToDeath reach the underlying
                // binder.
                return remote;
        }

        @Override
        public final void startTunnel(String config, int port, String name,
            String subtitle, String serverId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                        // The token lets the receiving side check, before reading arguments, that
                        // the transaction is meant for this interface.
                        data.writeInterfaceToken("ms.f2p.vbox.IVpnTunnelService");
                        // Arguments go out as string, int, string, string, string, and the service
                        // reads them back in that order, so reordering these writes breaks the
                        // call.
                        data.writeString(config);
                        data.writeInt(port);
                        data.writeString(name);
                        data.writeString(subtitle);
                        data.writeString(serverId);
                        // Flag 0 makes the call two-way: transact blocks until the service
                        // replies, so calling any method here from the main thread waits on the
                        // service.
                        this.remote.transact(1, data, reply, 0);
                        // readException rethrows here any exception the service wrote into the
                        // reply; it must run before any return value is read because that header
                        // comes first.
                        reply.readException();
                } finally {
                        // Recycled in finally, so both parcels return to the pool even when
                        // transact or readException throws.
                        reply.recycle();
                        data.recycle();
                }
        }

        @Override
        public final void stopTunnel() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                        data.writeInterfaceToken("ms.f2p.vbox.IVpnTunnelService");
                        this.remote.transact(2, data, reply, 0);
                        reply.readException();
                } finally {
                        reply.recycle();
                        data.recycle();
                }
        }

        @Override
        public final int getStatus() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                        data.writeInterfaceToken("ms.f2p.vbox.IVpnTunnelService");
                        this.remote.transact(3, data, reply, 0);
                        reply.readException();
                        return reply.readInt();
                } finally {
                        reply.recycle();
                        data.recycle();
                }
        }

        @Override
        public final void switchServer(int port) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                        data.writeInterfaceToken("ms.f2p.vbox.IVpnTunnelService");
                        data.writeInt(port);
                        // switchServer uses code 9 with a single int payload; codes do not follow
                        // declaration order, so each method's code must match the service's
                        // handler rather than its position here.
                        this.remote.transact(9, data, reply, 0);
                        reply.readException();
                } finally {
                        reply.recycle();
                        data.recycle();
                }
        }

        @Override
        public final void setServerId(String serverId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                        data.writeInterfaceToken("ms.f2p.vbox.IVpnTunnelService");
                        data.writeString(serverId);
                        this.remote.transact(6, data, reply, 0);
                        reply.readException();
                } finally {
                        reply.recycle();
                        data.recycle();
                }
        }

        @Override
        public final String getServerId() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                        data.writeInterfaceToken("ms.f2p.vbox.IVpnTunnelService");
                        this.remote.transact(7, data, reply, 0);
                        reply.readException();
                        // readString yields null if the service wrote a null string.
                        return reply.readString();
                } finally {
                        reply.recycle();
                        data.recycle();
                }
        }

        @Override
        public final int getSocksPort() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                        data.writeInterfaceToken("ms.f2p.vbox.IVpnTunnelService");
                        this.remote.transact(5, data, reply, 0);
                        reply.readException();
                        return reply.readInt();
                } finally {
                        reply.recycle();
                        data.recycle();
                }
        }

        @Override
        public final void applyOverride(String name, String subtitle) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                        data.writeInterfaceToken("ms.f2p.vbox.IVpnTunnelService");
                        data.writeString(name);
                        data.writeString(subtitle);
                        this.remote.transact(10, data, reply, 0);
                        reply.readException();
                } finally {
                        reply.recycle();
                        data.recycle();
                }
        }

        @Override
        public final boolean ensureXrayRunning(String serversJson) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                        data.writeInterfaceToken("ms.f2p.vbox.IVpnTunnelService");
                        data.writeString(serversJson);
                        this.remote.transact(11, data, reply, 0);
                        reply.readException();
                        // Booleans travel as an int, and any nonzero value reads as true.
                        return reply.readInt() != 0;
                } finally {
                        reply.recycle();
                        data.recycle();
                }
        }

        @Override
        public final void stopXray() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                        data.writeInterfaceToken("ms.f2p.vbox.IVpnTunnelService");
                        this.remote.transact(12, data, reply, 0);
                        reply.readException();
                } finally {
                        reply.recycle();
                        data.recycle();
                }
        }

        @Override
        public final int getPortForServerId(String serverId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                        data.writeInterfaceToken("ms.f2p.vbox.IVpnTunnelService");
                        data.writeString(serverId);
                        this.remote.transact(13, data, reply, 0);
                        reply.readException();
                        return reply.readInt();
                } finally {
                        reply.recycle();
                        data.recycle();
                }
        }

        @Override
        public final boolean isRunning() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                        data.writeInterfaceToken("ms.f2p.vbox.IVpnTunnelService");
                        this.remote.transact(14, data, reply, 0);
                        reply.readException();
                        return reply.readInt() != 0;
                } finally {
                        reply.recycle();
                        data.recycle();
                }
        }

        @Override
        public final String getObservatoryResults() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                        data.writeInterfaceToken("ms.f2p.vbox.IVpnTunnelService");
                        this.remote.transact(15, data, reply, 0);
                        reply.readException();
                        // Returns the service's string as-is; interpreting its format is left to
                        // the caller.
                        return reply.readString();
                } finally {
                        reply.recycle();
                        data.recycle();
                }
        }

        @Override
        public final void syncNotifications() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                        data.writeInterfaceToken("ms.f2p.vbox.IVpnTunnelService");
                        this.remote.transact(16, data, reply, 0);
                        reply.readException();
                } finally {
                        reply.recycle();
                        data.recycle();
                }
        }
}
