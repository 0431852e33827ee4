/*
 * Holds the music screen's Compose state and turns user actions into native queue and wishlist
 * calls plus HTTP requests. Each network action builds its URL through MusicCore and runs the
 * request on Dispatchers.IO inside runCatching. The response body goes back to MusicCore to parse,
 * and the returned JSON is mapped into Track or Row lists on the main thread. Sign-in is the
 * pivot: a token the session policy accepts yields the cookie and the signedIn flag that remote
 * explore, search and wishlist need, and it then starts the user feed load. The queue and wishlist
 * handles live as long as the ViewModel and are freed in onCleared.
 */
package net.ralvimex.scorpiomusic2027.data

import android.app.Application
import android.media.AudioAttributes
import android.media.MediaPlayer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.ralvimex.scorpiomusic2027.engine.MusicCore

import org.json.JSONArray
import org.json.JSONObject

/**
 * UI state and actions for the music app. Queue, wishlist, feed parsing and
 * request building are delegated to MusicCore; network I/O goes through Http.
 */
class MusicViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Handle to a native queue; every MusicCore q* call takes it, and it must not be used after
     * onCleared destroys it.
     */
    private val queue: Long = MusicCore.qCreate()
    private val wishlist: Long = MusicCore.wshCreate()
    /**
     * Only one MediaPlayer exists at a time, because playCurrent releases the old one before
     * creating the next.
     */
    private var player: MediaPlayer? = null
    /**
     * Stays null in guest mode; loadFeed attaches it only for DIST_BASE URLs, while the explore,
     * search and wishlist requests always pass it.
     */
    private var cookie: String? = null          // set from authBuildCookie after sign-in

    // ── UI state ────────────────────────────────────────────────────────
    var engines by mutableStateOf(parseEngines(MusicCore.engineInfoJson()))
    var signedIn by mutableStateOf(false)
    var accountStatus by mutableStateOf("Guest mode — local & public RSS only")
    var library by mutableStateOf<List<Track>>(emptyList())
    var explore by mutableStateOf<List<Row>>(emptyList())
    var searchResults by mutableStateOf<List<Row>>(emptyList())
    var wishRows by mutableStateOf<List<Row>>(emptyList())
    var nowPlaying by mutableStateOf("Nothing playing")
    var isPlaying by mutableStateOf(false)
    var busy by mutableStateOf(false)

    init {
        // Ask the session policy what applies without a stored session.
        val pol = MusicCore.authSessionPolicy(null, nowSec(), DIST_BASE, HUB_BASE)
        if (pol != null && JSONObject(pol).optString("mode") == "guest") accountStatus = "Guest mode — sign in with StreamHub+ for your library"
        explore = listOf(Row("Sign in with StreamHub+ to Explore 4.6M Albums", "Account tab"))
        wishRows = listOf(Row("Guest Mode", "Sign in to sync your StreamHub+ wishlist"))
    }

    private fun nowSec() = System.currentTimeMillis() / 1000

    /**
     * Reads each field with getString, getInt or getBoolean, so a missing or mistyped field throws
     * JSONException instead of falling back to a default.
     */
    private fun parseEngines(json: String): List<EngineInfo> {
        val a = JSONArray(json)
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            EngineInfo(o.getString("prefix"), o.getString("name"),
                o.getString("version"), o.getInt("abi"), o.getBoolean("selftest"))
        }
    }

    /**
     * MusicCore decides which HTTP statuses are acceptable; a return of 0 means accepted, and any
     * other code counts as failure.
     */
    private fun ok(status: Int): Boolean = MusicCore.cacheValidateHttpStatus(status) == 0

    // ── Library / RSS ───────────────────────────────────────────────────
    fun loadFeed(url: String) {
        // A rejected URL returns before any coroutine starts, so busy never changes.
        if (MusicCore.rssValidateFeedUrl(url) != 0) { accountStatus = "Invalid feed URL"; return }
        viewModelScope.launch {
            busy = true
            val json = withContext(Dispatchers.IO) {
                runCatching {
                    // The trailing slash in the prefix check means only paths under DIST_BASE
                    // carry the cookie; for example, DIST_BASE + "/music/x" gets it and any other
                    // host gets null.
                    val r = Http.get(url, cookie.takeIf { url.startsWith("$DIST_BASE/") })
                    if (ok(r.status)) MusicCore.rssParseFeed(r.body, url) else null
                }.getOrNull()
            }
            busy = false
            // A network exception, a rejected status and a null parse all clear the library the
            // same way, with no status message.
            if (json == null) { library = emptyList(); return@launch }
            val arr = JSONObject(json).optJSONArray("tracks") ?: JSONArray()
            // The queue receives the same track array that library is built from, so row i in the
            // UI is queue index i for playIndex.
            MusicCore.qSetTracks(queue, arr.toString(), 0, nowSec())
            library = (0 until arr.length()).map { i ->
                val t = arr.getJSONObject(i)
                // Missing fields fall back: title to Track, artist and stream URL to empty, and
                // duration to 0.0 before formatting.
                Track(t.optString("title", "Track"), t.optString("artist", ""),
                    MusicCore.rssFormatDuration(t.optDouble("duration", 0.0)),
                    t.optString("streamURL", ""))
            }
        }
    }

    // ── Playback ────────────────────────────────────────────────────────
    fun playIndex(i: Int) {
        // Any nonzero result from qJump leaves playback untouched.
        if (MusicCore.qJump(queue, i) == 0) playCurrent()
    }
    fun next() { if (MusicCore.qNext(queue) == MusicCore.NAV_PLAY_NEW) playCurrent() }
    fun previous() {
        // Converts milliseconds to seconds (4500 ms becomes 4.5), or uses 0 when there is no
        // player. Any result other than the two handled below does nothing.
        val pos = (player?.currentPosition ?: 0) / 1000.0
        when (MusicCore.qPrevious(queue, pos)) {
            MusicCore.NAV_PLAY_NEW -> playCurrent()
            MusicCore.NAV_SEEK_ZERO -> player?.seekTo(0)
        }
    }
    fun togglePause() {
        val p = player ?: return
        if (p.isPlaying) p.pause() else p.start()
        // The flag is read back from the player rather than negated, so it reflects the player's
        // real state.
        isPlaying = p.isPlaying
    }
    /**
     * Reached from the completion listener. Unless the queue reports a new track, playback is
     * marked stopped.
     */
    private fun onEnded() { if (MusicCore.qOnTrackEnded(queue) == MusicCore.NAV_PLAY_NEW) playCurrent() else isPlaying = false }

    private fun playCurrent() {
        // Returns silently when there is no state, no current track or an empty stream URL, and
        // the existing player keeps running.
        val st = MusicCore.qStateJson(queue) ?: return
        val s = JSONObject(st).optJSONObject("currentTrack") ?: return
        val url = s.optString("streamURL"); if (url.isEmpty()) return
        player?.release()
        // The new player is stored before setup, so if a setter throws, the field still refers to
        // it and the next playCurrent or onCleared releases it.
        MediaPlayer().also { player = it }.runCatching {
            setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            setDataSource(url)
            // Playback begins only after async preparation finishes, and isPlaying becomes true
            // only at this point.
            setOnPreparedListener { it.start(); this@MusicViewModel.isPlaying = true }
            setOnCompletionListener { onEnded() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and advance the queue.
            setOnErrorListener { _, _, _ -> this@MusicViewModel.isPlaying = false; true }
            prepareAsync()
        }.onFailure { isPlaying = false }
        // nowPlaying is updated even when player setup failed.
        nowPlaying = Row(s.optString("title", "Unknown"), s.optString("artist")).line
    }

    // ── Account ─────────────────────────────────────────────────────────
    fun signIn(email: String, password: String) {
        // MusicCore returns null for input it rejects, and in that case no network call is made.
        val req = MusicCore.authBuildLoginRequest(AUTH_BASE, email, password)
            ?: run { accountStatus = "Enter a valid email and password."; return }
        viewModelScope.launch {
            busy = true
            val token = withContext(Dispatchers.IO) {
                runCatching {
                    val o = JSONObject(req)
                    val r = Http.postJson(o.getString("url"), o.getString("body"))
                    if (ok(r.status))
                        // An absent or empty token counts as failure, just like a bad status or an
                        // exception.
                        JSONObject(String(r.body)).optString("token").takeIf { it.isNotEmpty() } else null
                }.getOrNull()
            }
            busy = false
            if (token == null) { accountStatus = "Sign in failed — check email/password."; return@launch }
            // A null policy becomes an empty object, whose missing isSignedIn reads as false, so
            // the token is rejected.
            val pol = JSONObject(MusicCore.authSessionPolicy(token, nowSec(), DIST_BASE, HUB_BASE) ?: "{}")
            if (!pol.optBoolean("isSignedIn")) { accountStatus = "Session rejected by policy."; return@launch }
            // The cookie is stored only after the policy accepts the token; every later Http.get
            // to StreamHub+ sends it.
            cookie = MusicCore.authBuildCookie(token)
            signedIn = true
            val uid = pol.optString("userId")
            accountStatus = "Signed in: ${pol.optString("email")} ($uid)"
            // If MusicCore builds no user feed URL, the library is not reloaded.
            MusicCore.rssBuildUserFeedUrl(DIST_BASE + "/music", uid, "all")?.let { loadFeed(it) }
            // Both refreshes return early unless signedIn is true, which is why it is set above.
            refreshExplore()
            refreshWishlist()
        }
    }

    // ── Explore shelves ─────────────────────────────────────────────────
    fun refreshExplore() {
        if (!signedIn) return
        val url = MusicCore.wldBuildShelvesUrl(HUB_BASE, 8, "worship,rock,classical,jazz") ?: return
        viewModelScope.launch {
            explore = withContext(Dispatchers.IO) {
                runCatching {
                    val r = Http.get(url, cookie)
                    // A rejected status yields a single placeholder row rather than an empty list.
                    if (!ok(r.status)) return@runCatching listOf(Row("Could not reach music.streamhub.example/world", ""))
                    val json = MusicCore.wldNormalizeShelves(r.body) ?: return@runCatching emptyList()
                    val rows = mutableListOf<Row>()
                    val shelves = JSONObject(json).optJSONArray("shelves") ?: JSONArray()
                    for (s in 0 until shelves.length()) {
                        val sh = shelves.getJSONObject(s)
                        // Each shelf adds a header row and then one row per item, giving a flat
                        // list; for example, 2 shelves of 3 items make 8 rows.
                        rows.add(Row(sh.optString("title"), "— Global MusicBrainz Catalogue —"))
                        val items = sh.optJSONArray("items") ?: JSONArray()
                        for (i in 0 until items.length()) {
                            val it = items.getJSONObject(i)
                            // The dot colour appends a marker to the artist text: green gives In
                            // Library, yellow gives Wanted, and anything else adds nothing.
                            val dot = when (it.optString("dotColor")) {
                                "green" -> "  ● In Library"; "yellow" -> "  ● Wanted"; else -> ""
                            }
                            rows.add(Row(it.optString("title", "Album"), it.optString("artist") + dot))
                        }
                    }
                    rows
                }.getOrElse { listOf(Row("Explore failed", it.message ?: "")) }
            }
        }
    }

    // ── Search ──────────────────────────────────────────────────────────
    fun search(q: String) {
        if (q.isBlank()) return
        if (!signedIn) {
            // Without sign-in, search is a case-insensitive substring match on the loaded
            // library's titles and artists, with no network call.
            val lq = q.lowercase()
            searchResults = library.filter {
                it.title.lowercase().contains(lq) || it.artist.lowercase().contains(lq)
            }.map { Row(it.title, it.artist) }
            return
        }
        val url = MusicCore.srchBuildSearchUrl(HUB_BASE, q) ?: return
        viewModelScope.launch {
            searchResults = withContext(Dispatchers.IO) {
                runCatching {
                    val r = Http.get(url, cookie)
                    if (!ok(r.status)) return@runCatching listOf(Row("Search request failed", ""))
                    val json = MusicCore.srchNormalize(r.body) ?: return@runCatching emptyList()
                    val cat = JSONObject(json).optJSONArray("catalogue") ?: JSONArray()
                    (0 until cat.length()).map { i ->
                        val o = cat.getJSONObject(i)
                        // The title falls back to name and then to Match.
                        Row(o.optString("title", o.optString("name", "Match")), o.optString("artist"))
                    }
                }.getOrElse { listOf(Row("Search failed", it.message ?: "")) }
            }
        }
    }

    // ── Wishlist ────────────────────────────────────────────────────────
    fun refreshWishlist() {
        if (!signedIn) return
        val url = MusicCore.wshBuildMineUrl(HUB_BASE) ?: return
        viewModelScope.launch {
            wishRows = withContext(Dispatchers.IO) {
                runCatching {
                    val r = Http.get(url, cookie)
                    // On a failed status the load is skipped but the export still runs, so the
                    // rows show whatever the wishlist handle already held.
                    if (ok(r.status)) MusicCore.wshLoadMine(wishlist, r.body)
                    // project the exported wishlist items into display rows
                    val exp = MusicCore.wshExportJson(wishlist) ?: return@runCatching emptyList()
                    val items = JSONObject(exp).optJSONArray("items") ?: JSONArray()
                    // An empty export becomes one placeholder row instead of an empty list.
                    if (items.length() == 0) listOf(Row("Wishlist is empty", ""))
                    else (0 until items.length()).map { i ->
                        val o = items.getJSONObject(i)
                        Row(o.optString("title"), o.optString("kind", "item") + " · " + o.optString("artist"))
                    }
                }.getOrElse { listOf(Row("Wishlist failed", it.message ?: "")) }
            }
        }
    }

    /**
     * Once both native handles are destroyed, the queue and wishlist fields must not be passed to
     * MusicCore again.
     */
    override fun onCleared() {
        player?.release()
        MusicCore.qDestroy(queue)
        MusicCore.wshDestroy(wishlist)
        super.onCleared()
    }

    companion object {
        /**
         * DIST_BASE serves feeds, AUTH_BASE login, and HUB_BASE shelves, search and wishlist;
         * DIST_BASE and HUB_BASE are also passed to the session policy.
         */
        const val DIST_BASE = "https://dist.streamhub.example"
        const val AUTH_BASE = "https://auth.streamhub.example"
        const val HUB_BASE = "https://music.streamhub.example"
    }
}
