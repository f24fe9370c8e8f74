/*
 * Checks that a UserAgentPublisher taken from a ComponentRuntime reports each registered library
 * as name/version, separated by spaces. Versions registered in GlobalLibraryVersionRegistrar come
 * after the ones from components. The second test holds exact expected values for a version string
 * and for token equality, hashing and printing.
 */
package com.lorvavo.engineering.mukku.keymemo

import android.content.Context
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRuntime
import com.google.firebase.platforminfo.GlobalLibraryVersionRegistrar
import com.google.firebase.platforminfo.UserAgentPublisher
import com.google.firebase.platforminfo.d_2
import com.google.firebase.platforminfo.h_2
import com.google.firebase.y.c_2
import com.google.firebase.z.f_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** The platform-info pieces: the user agent from registered library versions, the Kotlin version, the token value. */
class PlatformInfoTest : AppTest() {
    @Test
    fun userAgentJoinsComponentAndGlobalVersions() {
        // The executor given to the builder runs each task on the calling thread, so nothing is
        // left pending on another thread.
        val runtime = ComponentRuntime.builder { it.run() }
            .addComponent(Component.of(app, Context::class.java))
            .addComponent(h_2.a("lib", "1.2"))
            .addComponent(h_2.a("pkg", h_2.a_2<Context> { it.packageName }))
            .addComponent(d_2.b()).build()
        val publisher = runtime.get(UserAgentPublisher::class.java)
        // Compared as a set, so the test does not depend on the order of the component versions.
        assertEquals(setOf("lib/1.2", "pkg/" + app.packageName), publisher.userAgent.split(" ").toSet())
        // GlobalLibraryVersionRegistrar is a process-wide singleton, so glob/9 stays registered
        // for later tests in the same process.
        GlobalLibraryVersionRegistrar.getInstance().registerVersion("glob", "9")
        val agent = publisher.userAgent
        // The global version is expected as the last space-separated part, so the agent is split
        // at its last space and the part before it must still be just the two component versions.
        assertEquals(setOf("lib/1.2", "pkg/" + app.packageName), agent.substringBeforeLast(" ").split(" ").toSet())
        assertEquals("glob/9", agent.substringAfterLast(" "))
    }

    @Test
    fun kotlinVersionAndToken() {
        assertEquals(KotlinVersion.CURRENT.toString(), f_2.a())
        assertEquals("c_2{token=abc}", c_2("abc").toString())
        assertEquals(c_2("abc"), c_2("abc"))
        assertEquals(c_2("abc").hashCode(), c_2("abc").hashCode())
        assertNotEquals(c_2("abc"), c_2("abd"))
    }
}
