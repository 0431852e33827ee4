package net.ralvimex.scorpiomusic2027

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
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
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        const val FEED = "https://feeds.podhost.example/show.rss"

        private fun listening() = runCatching { Socket("127.0.0.1", 443).close() }.isSuccess

        /** Starts stubs/server.py unless it already runs. */
        @BeforeClass @JvmStatic fun stubs() {
            if (listening()) return
            val p = ProcessBuilder("python3", "stubs/server.py").redirectErrorStream(true)
                .redirectOutput(File("target/stubs.log")).start()
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            repeat(100) { if (listening()) return; Thread.sleep(100) }
            error("the stand-ins did not start: target/stubs.log")
        }
    }

    private fun click(text: String) = rule.onNodeWithText(text, useUnmergedTree = true).performClick()

    private fun type(label: String, text: String) = rule.onNodeWithText(label).run {
        performTextClearance(); performTextInput(text)
    }

    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { shown(text, substring) }

    private fun load(url: String) {
        type("…or paste a public RSS/audio URL", url)
        click("Load")
    }

    private fun signIn(email: String, password: String) {
        click("👤")
        type("Email", email)
        type("Password", password)
        click("Sign in")
    }

    private fun search(q: String) {
        type(if (shown("Search library")) "Search library" else "Search 4.6M catalogue", q)
        rule.onNodeWithText(q).performImeAction()
    }

    /** Each of the feed's tracks plays for 10 s under ShadowMediaPlayer. */
    private fun loadShow() {
        for (i in 1..3) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://feeds.podhost.example/tone.wav?$i"),
            ShadowMediaPlayer.MediaInfo(10_000, 0))
        load(FEED)
        waitFor("Tide Song — Mira Vale  3:25")
    }

    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    @Test fun launch() {
        waitFor("Load")
        waitFor("No tracks yet — sign in or load a podcast/music RSS feed.")
        waitFor("Nothing playing")
        click("👤")
        waitFor("Guest mode — sign in with StreamHub+ for your library")
        rule.onAllNodesWithText("available").assertCountEquals(7)
    }

    @Test fun loadFeed() {
        loadShow()
        waitFor("Fog & Bells — Harbour Radio  1:02:10")
        waitFor("Lighthouse Waltz — Odo Brandt  4:05")
        load("https://feeds.podhost.example/missing.rss")
        waitFor("No tracks yet", substring = true)
        load("ftp://feeds.podhost.example/show.rss")
        click("👤")
        waitFor("Invalid feed URL")
    }

    @Test fun playAndTrackEnd() {
        loadShow()
        click("Tide Song — Mira Vale  3:25")
        idle(100)
        waitFor("Tide Song — Mira Vale")
        waitFor("⏸")
        idle(10_500)
        waitFor("Fog & Bells — Harbour Radio")
    }

    @Test fun transport() {
        loadShow()
        click("Fog & Bells — Harbour Radio  1:02:10")
        idle(100)
        click("⏩")
        idle(100)
        waitFor("Lighthouse Waltz — Odo Brandt")
        click("⏩")
        idle(100)
        waitFor("Lighthouse Waltz — Odo Brandt")
        click("⏪")
        idle(100)
        waitFor("Fog & Bells — Harbour Radio")
        idle(5_000)
        click("⏪")
        idle(100)
        waitFor("Fog & Bells — Harbour Radio")
        click("⏪")
        idle(100)
        waitFor("Tide Song — Mira Vale")
        click("⏸")
        waitFor("▶")
        click("▶")
        waitFor("⏸")
    }

    @Test fun searchLibrary() {
        loadShow()
        click("🔎")
        search("mira")
        waitFor("Tide Song — Mira Vale")
        rule.onAllNodesWithText("Lighthouse", substring = true).assertCountEquals(0)
        search("  ")
        waitFor("Tide Song — Mira Vale")
        search("WALTZ")
        waitFor("Lighthouse Waltz — Odo Brandt")
    }

    @Test fun signInLoadsLibrary() {
        signIn("mara@example.com", "open-sesame")
        waitFor("Signed in: mara@example.com (u1001)")
        click("🎵")
        waitFor("Undertow — The Breakwaters  4:03")
    }

    @Test fun signInRefused() {
        signIn("mara@example", "open-sesame")
        waitFor("Enter a valid email and password.")
        signIn("mara@example.com", "wrong")
        waitFor("Sign in failed — check email/password.")
    }

    @Test fun explore() {
        signIn("mara@example.com", "open-sesame")
        waitFor("Signed in:", substring = true)
        click("🌐")
        waitFor("Worship — — Global MusicBrainz Catalogue —")
        waitFor("Open Skies — Lumen Choir  ● In Library")
        waitFor("Still Waters — Lumen Choir  ● Wanted")
        waitFor("Hallelujah Road — Cedar Hill Band")
    }

    @Test fun searchCatalogue() {
        signIn("jon@example.com", "blue-note")
        waitFor("Signed in:", substring = true)
        click("🔎")
        search("breakwaters")
        waitFor("Iron Tide — The Breakwaters")
        waitFor("Loud Quiet Loud — The Breakwaters")
    }

    @Test fun wishlist() {
        signIn("mara@example.com", "open-sesame")
        waitFor("Signed in:", substring = true)
        click("★")
        waitFor("Still Waters — album · Lumen Choir")
        waitFor("Blue Harbour — album · Theo Kane Trio")
    }
}
