/*
 * Stand-in for the Play-services sign-in host, which is not here: a Binder that reads a request
 * the way FlutterChannelHandler.accept writes it and answers through the callback binder. Code 1
 * signs an account in, code 6 gets a credential; a name it does not know is answered with an error.
 */
package unnamed

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

class SignInService(private val descriptor: String, private val accounts: Set<String>) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1 && code != 6) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(descriptor)
        val callback = data.readStrongBinder()
        val name = if (data.readInt() != 0) data.readString() else null
        var answer = if (code == 1) "signed-in:$name" else "credential:$name"
        if (code == 6 && data.readInt() != 0) {
            answer += ":autoSelect=${data.readInt() == 1}:versions=${data.readInt()}..${data.readInt()}:flags=${data.readInt()}"
        }
        if (name in accounts) answer(callback, 0, answer) else answer(callback, 1, "No account: $name")
        reply?.writeNoException()
        return true
    }

    private fun answer(callback: IBinder, status: Int, text: String) {
        val parcel = Parcel.obtain()
        parcel.writeInt(status)
        parcel.writeString(text)
        parcel.setDataPosition(0)
        callback.transact(FIRST_CALL_TRANSACTION, parcel, null, FLAG_ONEWAY)
        parcel.recycle()
    }
}
