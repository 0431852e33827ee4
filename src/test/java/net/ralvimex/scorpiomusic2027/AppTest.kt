package net.ralvimex.scorpiomusic2027

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.net.Socket
import java.time.Duration
import kotlin.io.path.createTempDirectory
import net.ralvimex.scorpiomusic2027.engine.MusicCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The jobs through MainActivity, with the stand-ins of stubs/ running. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Launches a fresh MainActivity for each test.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        // The server counts as up once a TCP connect to loopback port 443 succeeds; the socket is
        // closed at once.
        private fun listening() = runCatching { Socket("127.0.0.1", 443).close() }.isSuccess

        /** Starts stubs/server.py unless it runs already. */
        @BeforeClass @JvmStatic fun stubs() {
            // A server that is already listening is reused, so no second process is started.
            if (listening()) return
            val p = ProcessBuilder("python3", "stubs/server.py").redirectErrorStream(true)
                .redirectOutput(File("target/stubs.log")).start()
            // Destroys the server process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            // Polls up to 100 times, 100 ms apart, so about 10 s in all before failing with the
            // log path.
            repeat(100) { if (listening()) return; Thread.sleep(100) }
            error("stubs/server.py did not start: target/stubs.log")
        }
    }

    /**
     * Searching the unmerged tree also finds text nested inside a merged clickable node.
     */
    private fun click(text: String) = rule.onNodeWithText(text, useUnmergedTree = true).performClick()

    /**
     * Clearing first makes the new text replace the old value rather than append to it.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).run {
        performTextClearance(); performTextInput(text)
    }

    /**
     * fetchSemanticsNodes does not assert, so waitUntil can poll this check repeatedly.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each text gets its own 10 s wait, in the given order.
     */
    private fun waitFor(vararg texts: String) = texts.forEach { rule.waitUntil(10_000) { shown(it) } }

    /** Taps a control, lets the player run for ms, and waits for the texts. */
    private fun tap(control: String, vararg texts: String, ms: Long = 100) {
        click(control)
        // Advances Robolectric's main-looper clock, which is what moves playback on; in
        // playAndTrackEnd, 10 500 ms passes the end of a 10 000 ms track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        waitFor(*texts)
    }

    private fun load(url: String) = type("…or paste a public RSS/audio URL", url).also { click("Load") }

    /** Loads the feed host's show, whose tracks play for 10 s each. */
    private fun loadShow() {
        // Each tone.wav?1..3 source gets a 10 000 ms duration and no preparation delay.
        for (i in 1..3) ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("https://feeds.podhost.example/tone.wav?$i"), ShadowMediaPlayer.MediaInfo(10_000, 0))
        load("https://feeds.podhost.example/show.rss")
        // A row reads title — artist, two spaces, then the duration.
        waitFor("Tide Song — Mira Vale  3:25")
    }

    private fun signIn(email: String, password: String, then: String? = null) {
        click("👤")
        type("Email", email)
        type("Password", password)
        click("Sign in")
        // Waits for the banner only when an id is given; refusal tests pass none and check the
        // error text themselves.
        then?.let { waitFor("Signed in: $email ($it)") }
    }

    /**
     * onNode requires exactly one match, so this assumes a single editable field is on screen.
     */
    private fun search(q: String) = rule.onNode(hasSetTextAction()).run {
        performTextClearance(); performTextInput(q); performImeAction()
    }

    @Test fun launch() {
        waitFor("Load", "No tracks yet — sign in or load a podcast/music RSS feed.", "Nothing playing")
        tap("👤", "Guest mode — sign in with StreamHub+ for your library")
        // Exactly seven nodes must have the whole text "available".
        rule.onAllNodesWithText("available").assertCountEquals(7)
    }

    @Test fun loadFeed() {
        loadShow()
        waitFor("Fog & Bells — Harbour Radio  1:02:10", "Lighthouse Waltz — Odo Brandt  4:05")
        // An unknown feed is expected to leave the empty-list message, and an ftp URL to show
        // "Invalid feed URL".
        load("https://feeds.podhost.example/missing.rss")
        waitFor("No tracks yet — sign in or load a podcast/music RSS feed.")
        load("ftp://feeds.podhost.example/show.rss")
        tap("👤", "Invalid feed URL")
    }

    @Test fun playAndTrackEnd() {
        loadShow()
        tap("Tide Song — Mira Vale  3:25", "Tide Song — Mira Vale", "⏸")
        tap("⏸", "▶")
        // After resuming, 10 500 ms runs past the first track's end, so the next row should be
        // playing.
        tap("▶", "⏸", ms = 10_500)
        waitFor("Fog & Bells — Harbour Radio")
    }

    @Test fun transport() {
        loadShow()
        tap("Fog & Bells — Harbour Radio  1:02:10", "Fog & Bells — Harbour Radio")
        // A second ⏩ on the last track is expected to stay there. After 5 s of play, ⏪ stays on
        // the current track, and only an immediate second ⏪ moves back.
        tap("⏩", "Lighthouse Waltz — Odo Brandt")
        tap("⏩", "Lighthouse Waltz — Odo Brandt")
        tap("⏪", "Fog & Bells — Harbour Radio", ms = 5_000)
        tap("⏪", "Fog & Bells — Harbour Radio")
        tap("⏪", "Tide Song — Mira Vale")
    }

    @Test fun searchLibrary() {
        loadShow()
        click("🔎")
        search("mira")
        waitFor("Tide Song — Mira Vale")
        // The substring count checks that the filter removed every Lighthouse row.
        rule.onAllNodesWithText("Lighthouse", substring = true).assertCountEquals(0)
        // A blank query and an upper-case query are expected to match as shown, so case is
        // ignored.
        search("  ")
        waitFor("Tide Song — Mira Vale")
        search("WALTZ")
        waitFor("Lighthouse Waltz — Odo Brandt")
    }

    @Test fun signInLoadsLibrary() {
        signIn("mara@example.com", "open-sesame", then = "u1001")
        tap("🎵", "Undertow — The Breakwaters  4:03")
        tap("Undertow — The Breakwaters  4:03", "Undertow — The Breakwaters", "▶") // a stream the player can't open
        // Loading a feed must still work after signing in.
        loadShow()
    }

    @Test fun signInRefused() {
        signIn("mara@example", "open-sesame")
        waitFor("Enter a valid email and password.")
        signIn("mara@example.com", "wrong")
        waitFor("Sign in failed — check email/password.")
    }

    @Test fun explore() {
        signIn("mara@example.com", "open-sesame", then = "u1001")
        tap("🌐", "Worship — — Global MusicBrainz Catalogue —", "Open Skies — Lumen Choir  ● In Library",
            "Still Waters — Lumen Choir  ● Wanted", "Hallelujah Road — Cedar Hill Band")
    }

    @Test fun searchCatalogue() {
        signIn("jon@example.com", "blue-note", then = "u1002")
        click("🔎")
        search("breakwaters")
        waitFor("Iron Tide — The Breakwaters", "Loud Quiet Loud — The Breakwaters")
    }

    @Test fun wishlist() {
        signIn("mara@example.com", "open-sesame", then = "u1001")
        tap("★", "Still Waters — album · Lumen Choir", "Blue Harbour — album · Theo Kane Trio")
    }

    @Test fun engineCallsForOtherCallers() {
        val q = MusicCore.qCreate()
        MusicCore.qSetTracks(q, """[{"t":"a"},{"t":"b"},{"t":"c"}]""", 1, 7)
        // Shuffle is expected to return 0, then three repeat cycles return 1, 2 and 0, wrapping
        // after three values.
        assertEquals(listOf(0, 1, 2, 0), listOf(MusicCore.qSetShuffle(q, true, 7)) + List(3) { MusicCore.qCycleRepeat(q) })
        // The current track is expected to be the element at position 1, "b", even after
        // shuffling.
        assertTrue(MusicCore.qStateJson(q)!!.startsWith("""{"currentTrack":{"t":"b"}"""))
        val dir = createTempDirectory().toFile()
        // A 3-byte file under the cache-safe name is expected to be reported as totalBytes 3 and
        // leave the directory empty.
        dir.resolve(MusicCore.cacheSafeFilename("https://h.example/a.mp3")).writeBytes(ByteArray(3))
        assertTrue(MusicCore.cacheScanDirJson(dir.path, true)!!.endsWith(""""totalBytes":3}""") && dir.list()!!.isEmpty())
    }
}
