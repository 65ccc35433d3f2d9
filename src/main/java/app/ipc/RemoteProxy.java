package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Класс управления удаленным обхектом
 */
public class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    /**
     * Добыть объект IBinder
     * @return IBinder для этого класса
     */
    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * Передает данные удаленной службе.
     * @param transactCode Идент. транзации
     * @param data Данные (освобождаются после передачи)
     * @return Ответ
     * @throws RemoteException Если произошла ошибка со связью с удаленным обхектом
     */
    protected final Parcel transact(int transactCode, Parcel data) throws RemoteException {
        // The caller owns the returned reply and must recycle it.
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(transactCode, data, reply, 0);
            // This rethrows an exception the remote side wrote into the reply, so the caller gets
            // the error instead of a result.
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            // data is always recycled here, so the caller must not touch it after this call.
            data.recycle();
        }
        return reply;
    }

    /**
     * Создает новый запрос
     * @return Парсель с уже записанным дескриптором интерфейса
     */
    protected final Parcel newRequestParcel() {
        Parcel data = Parcel.obtain();
        // The token must be written first, because the stub checks it with enforceInterface before
        // reading any arguments.
        data.writeInterfaceToken(descriptor);
        return data;
    }
}
