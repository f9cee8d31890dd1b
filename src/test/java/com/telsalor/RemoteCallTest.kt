/*
 * Tests that FlutterChannelHandler.accept writes a request through a RemoteClient to the
 * SignInService stub binder. The stub's one-way answer on the callback binder then completes the
 * TaskCompletion with either a result or an error.
 */
package com.telsalor

import android.os.RemoteException
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import unnamed.*

@RunWith(RobolectricTestRunner::class)
class RemoteCallTest {
    // These are the interface tokens the stub enforces, so each request must be written under the
    // matching one.
    private val signIn = "com.google.android.gms.signin.internal.ISignInService"
    private val identity = "com.google.android.gms.identitycredentials.internal.IIdentityCredentialService"

    @Test
    fun signInRequestIsAnsweredThroughTheCallback() {
        val completion = TaskCompletion()
        FlutterChannelHandler(ServiceApi(), RequestParcel("ada@example.com"))
            .accept(RemoteClient(SignInService(signIn, setOf("ada@example.com")), signIn), completion)
        assertEquals("signed-in:ada@example.com", completion.result)
    }

    @Test
    fun identityRequestCarriesItsOptions() {
        val completion = TaskCompletion()
        FlutterChannelHandler(RequestParcel("passkey"), 0)
            .accept(RemoteClient(SignInService(identity, setOf("passkey")), identity), completion)
        // The stub appends options only when their presence int is non-zero: 1 gives
        // autoSelect=true, then -1 and -1 give the versions and 0 gives the flags.
        assertEquals("credential:passkey:autoSelect=true:versions=-1..-1:flags=0", completion.result)
    }

    @Test
    fun errorAnswerReportsTheError() {
        val completion = TaskCompletion()
        FlutterChannelHandler(ServiceApi(), RequestParcel("eve@example.com"))
            .accept(RemoteClient(SignInService(signIn, setOf("ada@example.com")), signIn), completion)
        // Status 1 from the stub completes the task with a RemoteException instead of a result.
        assertTrue(completion.complete)
        assertNull(completion.result)
        assertEquals("No account: eve@example.com", (completion.error as RemoteException).message)
    }
}
