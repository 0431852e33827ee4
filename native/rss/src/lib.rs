//! Feed helpers: URL checks, RSS 2.0 parsing into tracks, duration formatting, user feed URLs.

use sm_common::{obj, pct, s, Json};

pub const INFO: (&str, &str) = (env!("CARGO_PKG_NAME"), env!("CARGO_PKG_VERSION"));

pub const URL_EMPTY: i32 = 1;
pub const URL_SCHEME: i32 = 2;
pub const URL_NO_HOST: i32 = 3;

/// (scheme, host, rest of the URL from the path on) of an http or https URL.
fn split_url(url: &str) -> Result<(&str, &str, &str), i32> {
    if url.trim().is_empty() {
        return Err(URL_EMPTY);
    }
    let (scheme, rest) = url.split_once("://").ok_or(URL_SCHEME)?;
    if !scheme.eq_ignore_ascii_case("http") && !scheme.eq_ignore_ascii_case("https") {
        return Err(URL_SCHEME);
    }
    let end = rest.find(['/', '?', '#']).unwrap_or(rest.len());
    if end == 0 || rest[..end].contains(char::is_whitespace) {
        return Err(URL_NO_HOST);
    }
    Ok((scheme, &rest[..end], &rest[end..]))
}

pub fn validate_feed_url(url: &str) -> i32 {
    split_url(url).err().unwrap_or(0)
}

pub fn format_duration(seconds: f64) -> String {
    let t = seconds.max(0.0) as u64;
    let (h, m, s) = (t / 3600, t / 60 % 60, t % 60);
    if h > 0 { format!("{h}:{m:02}:{s:02}") } else { format!("{m}:{s:02}") }
}

pub fn build_user_feed_url(base: &str, user_id: &str, slug: &str) -> String {
    format!("{}/{}/{}.rss", base.trim_end_matches('/'), pct(user_id), pct(slug))
}

/// An element of the small XML tree that parse_xml builds; text holds its decoded text and CDATA.
#[derive(Default)]
struct El {
    name: String,
    attrs: Vec<(String, String)>,
    kids: Vec<El>,
    text: String,
}

impl El {
    fn kid(&self, name: &str) -> Option<&El> {
        self.kids.iter().find(|k| k.name == name)
    }
    fn kid_text(&self, name: &str) -> Option<&str> {
        self.kid(name).map(|k| k.text.trim()).filter(|t| !t.is_empty())
    }
}

fn unescape(t: &str) -> String {
    let mut out = String::new();
    let mut rest = t;
    while let Some(i) = rest.find('&') {
        out.push_str(&rest[..i]);
        rest = &rest[i..];
        let Some(end) = rest.find(';') else { break };
        let ent = &rest[1..end];
        let ch = match ent {
            "amp" => Some('&'),
            "lt" => Some('<'),
            "gt" => Some('>'),
            "quot" => Some('"'),
            "apos" => Some('\''),
            _ => ent.strip_prefix("#x").or(ent.strip_prefix("#X")).map(|h| u32::from_str_radix(h, 16))
                .or(ent.strip_prefix('#').map(|d| d.parse()))
                .and_then(|n| n.ok()).and_then(char::from_u32),
        };
        match ch {
            Some(c) => {
                out.push(c);
                rest = &rest[end + 1..];
            }
            None => {
                out.push('&');
                rest = &rest[1..];
            }
        }
    }
    out + rest
}

/// The document's root element, or None when the text is not well-formed enough to read.
fn parse_xml(doc: &str) -> Option<El> {
    let mut stack = vec![El::default()];
    let mut i = 0;
    while let Some(p) = doc[i..].find('<') {
        let text = unescape(&doc[i..i + p]);
        stack.last_mut()?.text.push_str(&text);
        i += p;
        let r = &doc[i..];
        if let Some(c) = r.strip_prefix("<![CDATA[") {
            let e = c.find("]]>")?;
            stack.last_mut()?.text.push_str(&c[..e]);
            i += 9 + e + 3;
        } else if r.starts_with("<!--") {
            i += r.find("-->")? + 3;
        } else if r.starts_with("<?") || r.starts_with("<!") {
            i += r.find('>')? + 1;
        } else {
            let e = r.find('>')?;
            i += e + 1;
            if let Some(name) = r[..e].strip_prefix("</") {
                let el = stack.pop()?;
                if el.name != name.trim() || stack.is_empty() {
                    return None;
                }
                stack.last_mut()?.kids.push(el);
                continue;
            }
            let tag = &r[1..e];
            let closed = tag.ends_with('/');
            let tag = tag.trim_end_matches('/');
            let n = tag.find(char::is_whitespace).unwrap_or(tag.len());
            let mut el = El { name: tag[..n].to_string(), ..El::default() };
            let mut a = &tag[n..];
            while let Some(eq) = a.find('=') {
                let key = a[..eq].trim().to_string();
                let v = a[eq + 1..].trim_start();
                let q = v.chars().next()?;
                let end = v[1..].find(q)? + 1;
                el.attrs.push((key, unescape(&v[1..end])));
                a = &v[end + 1..];
            }
            if el.name.is_empty() {
                return None;
            }
            if closed {
                stack.last_mut()?.kids.push(el);
            } else {
                stack.push(el);
            }
        }
    }
    if stack.len() != 1 {
        return None;
    }
    stack.pop()?.kids.pop()
}

/// itunes:duration as seconds, m:ss or h:mm:ss.
fn parse_duration(d: &str) -> f64 {
    d.split(':').try_fold(0.0, |acc, p| p.trim().parse::<f64>().map(|v| acc * 60.0 + v)).unwrap_or(0.0)
}

/// href resolved against base when it is relative.
fn resolve(base: &str, href: &str) -> String {
    if href.contains("://") {
        return href.to_string();
    }
    let Ok((scheme, host, path)) = split_url(base) else { return href.to_string() };
    if let Some(h) = href.strip_prefix("//") {
        format!("{scheme}://{h}")
    } else if href.starts_with('/') {
        format!("{scheme}://{host}{href}")
    } else {
        let path = &path[..path.find(['?', '#']).unwrap_or(path.len())];
        format!("{scheme}://{host}{}/{href}", &path[..path.rfind('/').unwrap_or(0)])
    }
}

fn track(title: &str, artist: &str, duration: f64, url: &str) -> Json {
    obj(vec![("title", s(title)), ("artist", s(artist)), ("duration", Json::Num(duration)), ("streamURL", s(url))])
}

/// {"tracks":[…]} from an RSS feed's items; a body that is not XML is one direct audio track.
pub fn parse_feed(body: &[u8], feed_url: &str) -> String {
    let text = String::from_utf8_lossy(body);
    let tracks = match parse_xml(&text) {
        Some(root) => {
            let ch = root.kid("channel").unwrap_or(&root);
            let ch_author = ch.kid_text("itunes:author").or(ch.kid_text("author")).unwrap_or("");
            let items = ch.kids.iter().filter(|k| k.name == "item");
            items.map(|it| {
                let artist = it.kid_text("itunes:author").or(it.kid_text("author")).unwrap_or(ch_author);
                let url = it.kid("enclosure").and_then(|e| e.attrs.iter().find(|(k, _)| k == "url"));
                track(it.kid_text("title").unwrap_or(""), artist,
                    it.kid_text("itunes:duration").map_or(0.0, parse_duration),
                    &url.map_or(String::new(), |(_, u)| resolve(feed_url, u)))
            }).collect()
        }
        None => {
            let path = feed_url.split(['?', '#']).next().unwrap_or("");
            let file = path.rsplit('/').next().unwrap_or("");
            let title = file.rsplit_once('.').map_or(file, |(stem, _)| stem);
            vec![track(title, "", 0.0, feed_url)]
        }
    };
    obj(vec![("tracks", Json::Arr(tracks))]).to_string()
}

pub fn selftest() -> bool {
    validate_feed_url("https://a.example/f.rss") == 0
        && format_duration(3600.0) == "1:00:00"
        && parse_feed(b"<rss><channel><item><title>a &amp; b</title></item></channel></rss>", "")
            .contains("\"a & b\"")
}

#[cfg(test)]
mod tests {
    use super::*;

    #[test]
    fn url_codes() {
        assert_eq!(validate_feed_url("https://host.example/feed"), 0);
        assert_eq!(validate_feed_url("http://host.example"), 0);
        assert_eq!(validate_feed_url(" "), URL_EMPTY);
        assert_eq!(validate_feed_url("ftp://host.example/f"), URL_SCHEME);
        assert_eq!(validate_feed_url("host.example/f"), URL_SCHEME);
        assert_eq!(validate_feed_url("https:///f"), URL_NO_HOST);
    }

    #[test]
    fn durations_at_the_hour() {
        assert_eq!(format_duration(3599.0), "59:59");
        assert_eq!(format_duration(3600.0), "1:00:00");
        assert_eq!(format_duration(65.4), "1:05");
    }

    #[test]
    fn feed_items() {
        let xml = r#"<?xml version="1.0"?>
<rss xmlns:itunes="x"><channel><title>Show</title><itunes:author>Chan</itunes:author>
<item><title><![CDATA[Rock & <Roll>]]></title><itunes:author>Ann &amp; Co</itunes:author>
  <itunes:duration>1:02:03</itunes:duration><enclosure url="ep1.mp3" type="audio/mpeg"/></item>
<item><title>Tom&#39;s &#x263A;</title><author>Bo</author><itunes:duration>4:05</itunes:duration>
  <enclosure url="/abs/ep2.mp3"/></item>
<item><title>Third</title><itunes:duration>95</itunes:duration><enclosure url="https://cdn.example/3.ogg"/></item>
</channel></rss>"#;
        let v = Json::parse(&parse_feed(xml.as_bytes(), "https://h.example/pod/feed.rss?x=1")).unwrap();
        let t = v.arr("tracks").unwrap();
        assert_eq!(t.len(), 3);
        assert_eq!((t[0].text("title"), t[0].text("artist")), ("Rock & <Roll>", "Ann & Co"));
        assert_eq!(t[0].get("duration"), Some(&Json::Num(3723.0)));
        assert_eq!(t[0].text("streamURL"), "https://h.example/pod/ep1.mp3");
        assert_eq!((t[1].text("title"), t[1].text("artist")), ("Tom's ☺", "Bo"));
        assert_eq!(t[1].get("duration"), Some(&Json::Num(245.0)));
        assert_eq!(t[1].text("streamURL"), "https://h.example/abs/ep2.mp3");
        assert_eq!((t[2].text("artist"), t[2].text("streamURL")), ("Chan", "https://cdn.example/3.ogg"));
        assert_eq!(t[2].get("duration"), Some(&Json::Num(95.0)));
    }

    #[test]
    fn direct_audio_url() {
        let v = Json::parse(&parse_feed(b"ID3\x00\xff", "https://h.example/a/tone.mp3?dl=1")).unwrap();
        let t = &v.arr("tracks").unwrap()[0];
        assert_eq!((t.text("title"), t.text("streamURL")), ("tone", "https://h.example/a/tone.mp3?dl=1"));
    }

    #[test]
    fn user_feed_url_is_encoded() {
        assert_eq!(build_user_feed_url("https://d.example/music", "u 1/x", "all"), "https://d.example/music/u%201%2Fx/all.rss");
    }
}
