/*
 * Checks that every sign in CevniRegistry resolves through its CATNMK code to a drawable whose
 * resource entry name equals the registry's resIdName. Codes without a sign must give no drawable
 * and a generic description.
 */
package com.example.riverpilot.navigation.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CevniDrawablesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun everyRegisteredSignResolvesToTheDrawableItNames() {
        for (sign in CevniRegistry.getAllEntries()) {
            val resId = CevniDrawables.resIdOrNull(sign.catnmk)
            assertNotNull("CATNMK ${sign.catnmk}", resId)
            // resId has already passed assertNotNull above, so the !! cannot throw here.
            assertEquals(sign.resIdName, context.resources.getResourceEntryName(resId!!))
            assertNotNull(CevniDrawables.getDrawable(context, sign.catnmk))
        }
        assertEquals("A.2 — Zabrana preticanja", CevniRegistry.getDescription(3))
    }

    @Test
    fun unknownCodesHaveNoSign() {
        assertNull(CevniDrawables.getDrawable(context, 0))
        assertNull(CevniRegistry.getResIdName(109))
        // An unregistered code still gets a description, built from its number.
        assertEquals("Tip 109", CevniRegistry.getDescription(109))
    }
}
