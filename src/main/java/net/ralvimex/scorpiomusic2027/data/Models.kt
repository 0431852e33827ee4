package net.ralvimex.scorpiomusic2027.data

/** A list line: the first string, then " — " and the second when that is not empty. */
class Row(val title: String, val detail: String) {
    val line get() = if (detail.isEmpty()) title else "$title — $detail"
}

class Track(val title: String, val artist: String, val duration: String, val streamUrl: String) {
    val line get() = Row(title, artist).line + "  $duration"
}

class EngineInfo(val prefix: String, val name: String, val version: String, val abi: Int, val ok: Boolean)
