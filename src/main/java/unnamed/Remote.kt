/*
 * Sends calls to a remote Play-services binder and receives answers from it. RemoteClient hands
 * out a RemoteServiceProxy. A caller takes a parcel that already starts with the interface token,
 * writes its arguments into it (parcelables go through ParcelWriter), and passes it to transact
 * with a call code. A ResultCallbackBinder completes a TaskCompletion once, with either the
 * returned string or a RemoteException.
 */
package unnamed

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException

/** The Play-services API a call belongs to. */
class ServiceApi

/** A bound Play-services client: getService() is the proxy to its remote service. */
class RemoteClient(private val remote: IBinder, private val descriptor: String) {
    /**
     * Each call returns a new proxy over the same binder and descriptor; the proxy keeps no other
     * state.
     */
    fun getService(): RemoteServiceProxy = RemoteServiceProxy(remote, descriptor)
}

class RemoteServiceProxy(private val remote: IBinder, private val descriptor: String) {
    /** A parcel that starts with the service's interface token. */
    fun obtainData(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    /**
     * Takes ownership of data: it is recycled even if transact throws, so callers must not reuse
     * it. Flags 0 makes a blocking two-way call, and readException rethrows any exception the
     * service wrote into the reply.
     */
    fun transact(data: Parcel, code: Int) {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}

/** Writes a parcelable the way the services read it: a presence int ([marker]), then its fields. */
object ParcelWriter {
    const val marker = 1

    @JvmStatic
    fun writeParcelable(parcel: Parcel, value: Parcelable?) {
        // A null value writes only 0, so a reader must check the leading int before it reads any
        // fields.
        if (value == null) return parcel.writeInt(0)
        parcel.writeInt(marker)
        value.writeToParcel(parcel, 0)
    }
}

/** A request to a Play-services sign-in service: the account or credential type it asks for. */
class RequestParcel(@JvmField val name: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(name)
}

class RequestOptions(
    @JvmField val autoSelect: Boolean,
    @JvmField val minVersion: Int,
    @JvmField val maxVersion: Int,
    @JvmField val flags: Int,
)

class RequestOptionsParcel(@JvmField val options: RequestOptions) : Parcelable {
    override fun describeContents() = 0

    /**
     * The reader must take four ints in this order. For example, autoSelect true, min 1, max 5 and
     * flags 0 write 1, 1, 5, 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (options.autoSelect) 1 else 0)
        dest.writeInt(options.minVersion)
        dest.writeInt(options.maxVersion)
        dest.writeInt(options.flags)
    }
}

/** Completed once, with a result or an error. */
class TaskCompletion {
    @JvmField var result: Any? = null
    @JvmField var error: Exception? = null
    @JvmField var complete = false

    fun setResult(value: Any?) = finish { result = value }

    fun setError(exception: Exception) = finish { error = exception }

    @Synchronized
    private fun finish(set: () -> Unit) {
        // The first completion wins; any later result or error is ignored.
        if (complete) return
        set()
        complete = true
    }
}

/**
 * The binder a service answers through: a status int (0 for success), then the result or the
 * error's message.
 */
class ResultCallbackBinder @JvmOverloads constructor(private val completion: TaskCompletion, @JvmField val kind: Int = 0) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
        // Status 0 makes the next string the result; any other status turns that same string into
        // a RemoteException message.
        if (data.readInt() == 0) completion.setResult(data.readString()) else completion.setError(RemoteException(data.readString()))
        return true
    }
}
