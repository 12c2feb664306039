/*
 * Robolectric tests of ApiClient against a stub ApiServer that starts fresh before each test and
 * stops after it. The server listens on port 0, so the system picks a free port, and loads data
 * from stubs/server-data under the working directory; its URL is set as the "lines.api" system
 * property. The client reads the token from the test's token field through a lambda, so changing
 * the field changes later requests, and its second lambda sets sessionEnded. signIn runs the
 * two-step e-mail flow with the code the server last mailed, and status turns a call into 0 or the
 * ErrorCodeException code.
 */
package app.lines

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.ApiServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private lateinit var server: ApiServer
    private var token: String? = null
    private var sessionEnded = false
    private val client = ApiClient({ token }, { sessionEnded = true })

    @Before
    fun start() {
        server = ApiServer.start(0, File(System.getProperty("user.dir"), "stubs/server-data"))
        System.setProperty("lines.api", server.url())
    }

    @After
    fun stop() = server.stop()

    /** The status of the ErrorCodeException that the call throws, or 0 when it succeeds. */
    private suspend fun status(call: suspend () -> Unit): Int =
        try { call(); 0 } catch (e: ErrorCodeException) { e.code }

    /**
     * Takes the code from the stub server and stores the returned token for later calls.
     */
    private suspend fun signIn(email: String = "ana@example.com") {
        client.startAuth(email)
        token = client.verifyAuth(email, server.lastCode(email), "tv").getString("token")
    }

    @Test
    fun startAuthRejectsABadAddress() = runBlocking {
        assertEquals(400, status { client.startAuth("not an address") })
        assertEquals(0, status { client.startAuth("ana@example.com") })
    }

    @Test
    fun verifyAuthNeedsTheMailedCode() = runBlocking {
        client.startAuth("ana@example.com")
        val code = server.lastCode("ana@example.com")
        // Appending a digit makes a code that differs from the mailed one.
        assertEquals(400, status { client.verifyAuth("ana@example.com", code + "0", "tv") })
        val auth = client.verifyAuth("ana@example.com", code, "tv")
        assertEquals("ana@example.com", auth.getString("email"))
        token = auth.getString("token")
        // A new account starts with no known words, and the stored token is accepted.
        assertEquals(emptySet<String>(), client.fetchKnownWords("ja"))
    }

    @Test
    fun knownWordsAreKeptPerLanguage() = runBlocking {
        signIn()
        client.updateKnownWord("ja", "雨", true)
        client.updateKnownWord("ja", "傘", true)
        // Adding a word and then removing it leaves only 雨; the es set stays empty because words
        // are kept per language.
        client.updateKnownWord("ja", "傘", false)
        assertEquals(setOf("雨"), client.fetchKnownWords("ja"))
        assertEquals(emptySet<String>(), client.fetchKnownWords("es"))
    }

    @Test
    fun fetchLinesAnswersTheTrackOr404() = runBlocking {
        signIn()
        val ja = client.fetchLines("demo", "ja", "demo.mkv")
        assertEquals("demo-ja", ja.getString("track"))
        assertTrue(ja.getBoolean("annotated"))
        assertTrue(ja.getJSONArray("lines").getJSONObject(0).has("tokens"))
        val es = client.fetchLines("demo", "es", null)
        assertFalse(es.getBoolean("annotated"))
        assertFalse(es.getJSONArray("lines").getJSONObject(0).has("tokens"))
        // Without a track in that language the server answers 404.
        assertEquals(404, status { client.fetchLines("demo", "fr", null) })
    }

    @Test
    fun fetchLookupFindsTheEntryOr404() = runBlocking {
        signIn()
        assertEquals("あめ", client.fetchLookup("ja", "雨", "NOUN", null).getString("reading"))
        assertEquals(404, status { client.fetchLookup("es", "gato", null, null) })
    }

    @Test
    fun pollDeviceWaitsUntilApproved() = runBlocking {
        // Before sign-in the poll gets 401; after sign-in it gets null while waiting, then a token
        // once the server approves the code.
        assertEquals(401, status { client.pollDevice("K7Q2", "tv") })
        signIn()
        assertNull(client.pollDevice("K7Q2", "tv"))
        server.approveDevice("K7Q2", "ana@example.com")
        token = client.pollDevice("K7Q2", "tv")!!.getString("token")
        assertEquals(emptySet<String>(), client.fetchKnownWords("ja"))
    }

    @Test
    fun rejectedStoredTokenEndsTheSession() = runBlocking {
        // A request with no token gets 401 without ending the session; only a stored token that is
        // rejected calls the session-end lambda.
        assertEquals(401, status { client.fetchKnownWords("ja") })
        assertFalse(sessionEnded)
        token = "expired"
        assertEquals(401, status { client.fetchKnownWords("ja") })
        assertTrue(sessionEnded)
    }
}
