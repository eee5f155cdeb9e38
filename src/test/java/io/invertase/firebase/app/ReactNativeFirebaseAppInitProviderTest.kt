/*
 * Checks that the content provider for the app's authority stores the application context in
 * l7_2.a when it starts, and that creating another provider leaves an existing value as it was.
 */
package io.invertase.firebase.app

import android.content.ContextWrapper
import android.net.Uri

import com.google.android.gms.internal.mlkit_vision_barcode.l7_2

import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReactNativeFirebaseAppInitProviderTest {

    @Test
    fun resolvingTheAuthorityStoresTheApplicationContextOnce() {
        // Cleared first, so the check below sees only what the provider stored.
        l7_2.a = null
        val app = RuntimeEnvironment.getApplication()
        val uri = Uri.parse("content://com.va.virginauto.reactnativefirebaseappinitprovider")
        // The query returns null; resolving the authority is what makes Robolectric create the
        // provider.
        assertNull(app.contentResolver.query(uri, null, null, null, null))
        assertSame(app, l7_2.a)

        val stored = ContextWrapper(app)
        l7_2.a = stored
        Robolectric.buildContentProvider(ReactNativeFirebaseAppInitProvider::class.java).create()
        assertSame(stored, l7_2.a)
    }
}
