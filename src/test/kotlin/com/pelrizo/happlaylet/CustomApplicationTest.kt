package com.pelrizo.happlaylet

import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomApplicationTest {
    @Test
    fun manifestApplicationRunsOnCreate() {
        val app = RuntimeEnvironment.getApplication()
        // onCreate has stored the context that the whole tree reads
        assertSame(app, CustomApplication.getApplication())
        assertSame(app, CustomApplication.getContext())
    }
}
