/*
 * Defines the one-method binder interface through which Main sends JSON command strings to the
 * Auxi service. Stub is the service side: onTransact unpacks transaction code 1, calls op, and
 * writes back its result. asInterface gives callers either the local object or a Proxy, which
 * writes the string into a Parcel and calls transact. Both sides must agree on DESCRIPTOR and the
 * transaction code.
 */
package braledex.auxi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAuxi extends IInterface{
  String op(String parm) throws RemoteException;
  abstract class Stub extends Binder implements IAuxi{
    static final int        TRANSACTION_op=1;
    private static final String DESCRIPTOR="braledex.auxi.IAuxi";
    public Stub(){attachInterface(this,DESCRIPTOR);}
    public static IAuxi asInterface(IBinder iBinder){
      if(iBinder==null)
        return null;
      IInterface queryLocalInterface=iBinder.queryLocalInterface(DESCRIPTOR);
      // In the same process the stub itself is returned and calls skip parceling; otherwise a
      // Proxy wraps the remote binder.
      if(queryLocalInterface==null||!(queryLocalInterface instanceof IAuxi))
        return new Proxy(iBinder);
      return (IAuxi) queryLocalInterface;
    }
    public boolean onTransact(int code,Parcel data,Parcel reply,int flags)throws RemoteException{
      switch(code){
        case TRANSACTION_op:{
          // A parcel whose interface token differs from DESCRIPTOR is rejected with a
          // SecurityException.
          data.enforceInterface(DESCRIPTOR);
          String parm=data.readString();
          String result=op(parm);
          reply.writeNoException();
          reply.writeString(result);
          return true;
        }
        case INTERFACE_TRANSACTION:{
          reply.writeString(DESCRIPTOR);
          return true;
        }
        default:
          return super.onTransact(code,data,reply,flags);
      }
    }
    public IBinder asBinder(){return this;}
    private static class Proxy implements IAuxi{
      private IBinder mRemote;
      Proxy(IBinder remote){mRemote=remote;}
      public IBinder asBinder(){return mRemote;}
      public String getInterfaceDescriptor(){return DESCRIPTOR;}
      public String op(String parm)throws RemoteException{
        Parcel _data=Parcel.obtain();
        Parcel _reply=Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(parm);
          mRemote.transact(TRANSACTION_op,_data,_reply,0);
          // Rethrows any exception the remote side wrote before the result string is read.
          _reply.readException();
          _result=_reply.readString();
        }
        finally{
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
  }
}
