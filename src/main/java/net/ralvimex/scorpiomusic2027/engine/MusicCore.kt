package net.ralvimex.scorpiomusic2027.engine

/**
 * ScorpioMusic 2027 JNI engine wrapper (Android).
 *
 * A thin veneer over the native engine: the ralvimex-scorpiomusic-* libraries are loaded
 * together with the sm_jni bridge, and every function below is implemented natively.
 *
 *  - engineInfoJson: engine information as JSON
 *  - rssParseFeed / rssFormatDuration / rssValidateFeedUrl / rssBuildUserFeedUrl: feed helpers
 *  - qCreate/qSetTracks/qNext/qOnTrackEnded/qPrevious/qSetShuffle/qCycleRepeat/qStateJson
 *    /qJump/qDestroy: queue player (handles are opaque jlong values)
 *  - srchNormalize / srchBuildSearchUrl: search client
 *  - wldNormalizeShelves / wldBuildShelvesUrl: world catalogue client
 *  - wshCreate/wshDestroy/wshBuildMineUrl/wshLoadMine/wshExportJson: wishlist store
 *  - cacheValidateHttpStatus / cacheSafeFilename / cacheScanDirJson: offline cache
 *  - authBuildCookie / authSessionPolicy / authBuildLoginRequest: auth codecs
 */
object MusicCore {

    /**
     * The libraries load once, when any member other than a const is first used. If one library
     * fails to load, that first call throws, and later calls fail too because the object never
     * finishes initializing.
     */
    init {
        // Order: dependency crates before the JNI cdylib.
        listOf(
            "ralvimex-scorpiomusic-feed-rss-parser",
            "ralvimex-scorpiomusic-queue-playback-state",
            "ralvimex-scorpiomusic-offline-cache-model",
            "ralvimex-scorpiomusic-auth-session",
            "ralvimex-scorpiomusic-world-catalogue-client",
            "ralvimex-scorpiomusic-search-client",
            "ralvimex-scorpiomusic-wishlist-client",
            "sm_jni",
        ).forEach { System.loadLibrary(it) }
    }

    // Engine information as JSON.
    @JvmStatic
    external fun engineInfoJson(): String

    // Parses the raw feed XML fetched from feedUrl.
    @JvmStatic
    external fun rssParseFeed(xml: ByteArray, feedUrl: String): String

    // Formats a duration given in seconds.
    @JvmStatic
    external fun rssFormatDuration(seconds: Double): String

    // Validates a feed URL; returns a native status code.
    @JvmStatic
    external fun rssValidateFeedUrl(url: String): Int

    // Builds the feed URL of a user from the base URL, user id and slug.
    @JvmStatic
    external fun rssBuildUserFeedUrl(base: String, userId: String, slug: String): String

    // --- Queue player handle lifecycle (opaque jlong; each call = one engine action) ---
    @JvmStatic external fun qCreate(): Long
    /**
     * Releases a handle obtained from qCreate. The Long is opaque, so nothing on the Kotlin side
     * frees the native queue.
     */
    @JvmStatic external fun qDestroy(handle: Long)
    /** tracks: JSON array of track objects; returns a native result code. */
    @JvmStatic external fun qSetTracks(handle: Long, tracksJson: String, startIndex: Int, seed: Long): Int
    /** Skip to next. Returns NAV_* code and leaves new pos queryable via qStateJson. */
    @JvmStatic external fun qNext(handle: Long): Int
    /** Advance after the current track has ended naturally; returns a NAV_* code. */
    @JvmStatic external fun qOnTrackEnded(handle: Long): Int
    /** Go back from the given playback position; returns a NAV_* code. */
    @JvmStatic external fun qPrevious(handle: Long, positionSeconds: Double): Int
    /**
     * The seed comes from the caller, as in qSetTracks, so Kotlin chooses the seed behind the
     * shuffled order. The result is a native code.
     */
    @JvmStatic external fun qSetShuffle(handle: Long, on: Boolean, seed: Long): Int
    /** Cycles the repeat mode; returns the new mode code. */
    @JvmStatic external fun qCycleRepeat(handle: Long): Int
    /** Jumps to the given queue position. */
    @JvmStatic external fun qJump(handle: Long, newPos: Int): Int
    /** Full queue state as JSON. */
    @JvmStatic external fun qStateJson(handle: Long): String?

    /** NAV_* result codes of the qNext/qPrevious/qOnTrackEnded triple. */
    const val NAV_PLAY_NEW = 0
    /**
     * These const values are inlined into callers at compile time, so reading them never runs the
     * init block. They must stay equal to the codes the native queue returns from qNext, qPrevious
     * and qOnTrackEnded.
     */
    const val NAV_STOP = 1
    const val NAV_SEEK_ZERO = 2

    // --- offline-cache-model: pure helpers ---
    @JvmStatic external fun cacheValidateHttpStatus(status: Int): Int
    @JvmStatic external fun cacheSafeFilename(episodeUrl: String): String

    // --- auth-session: canonical codecs used by the android gates -----------------
    // Cookie string for the given JWT.
    @JvmStatic external fun authBuildCookie(jwt: String): String?

    // Session policy JSON for the given JWT at time now.
    @JvmStatic external fun authSessionPolicy(jwt: String?, now: Long, dist: String, hub: String): String?

    // Login-request spec JSON for email/password login.
    @JvmStatic external fun authBuildLoginRequest(base: String, email: String, password: String): String?

    // --- the native filesystem walk: cacheScanDirJson -------------------------------
    // Lists the offline-cache directory as JSON; purge additionally removes its contents.
    @JvmStatic external fun cacheScanDirJson(dir: String, purge: Boolean): String?

    // --- search-client: canonical normalization ------------------------------------
    // Normalizes a raw search response into JSON.
    @JvmStatic external fun srchNormalize(raw: ByteArray): String?
    // Builds the server search URL for query q.
    @JvmStatic external fun srchBuildSearchUrl(hub: String, q: String): String?

    // --- world-catalogue-client: canonical shelf normalization + URL builder --------
    @JvmStatic external fun wldBuildShelvesUrl(hub: String, limitPerGenre: Int, genres: String): String?
    @JvmStatic external fun wldNormalizeShelves(raw: ByteArray): String?

    // --- wishlist-client: the native store for the wishlist tray -------------------
    // Opaque handle lifecycle.
    @JvmStatic external fun wshCreate(): Long
    /**
     * Releases a handle from wshCreate. As with the queue, the native store is freed only through
     * this call.
     */
    @JvmStatic external fun wshDestroy(handle: Long)
    // The wishlist-mine request URL.
    @JvmStatic external fun wshBuildMineUrl(hub: String): String?
    // Replaces the store from the mine response; returns a native result code.
    @JvmStatic external fun wshLoadMine(handle: Long, raw: ByteArray): Int
    // Snapshot of the store as JSON.
    @JvmStatic external fun wshExportJson(handle: Long): String?
}
