//! Feed helpers: URL checks, RSS 2.0 items as tracks, duration formatting, the user's feed URL.

use sm_common::{obj, pct, s, url_file, Json};

pub const INFO: (&str, &str) = (env!("CARGO_PKG_NAME"), env!("CARGO_PKG_VERSION"));
pub const URL_EMPTY: i32 = 1;
pub const URL_SCHEME: i32 = 2;
pub const URL_NO_HOST: i32 = 3;

/// (scheme, host, the rest from the path on) of an http or https URL, or its error code.
fn split_url(url: &str) -> Result<(&str, &str, &str), i32> {
	if url.trim().is_empty() {
		return Err(URL_EMPTY);
	}
	let (scheme, rest) = url.split_once("://").ok_or(URL_SCHEME)?;
	if !["http", "https"].contains(&scheme.to_ascii_lowercase().as_str()) {
		return Err(URL_SCHEME);
	}
	let end = rest.find(['/', '?', '#']).unwrap_or(rest.len());
	if end == 0 || rest[..end].contains(' ') {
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
	if h > 0 {
		format!("{h}:{m:02}:{s:02}")
	} else {
		format!("{m}:{s:02}")
	}
}

pub fn build_user_feed_url(base: &str, user_id: &str, slug: &str) -> String {
	format!("{}/{}/{}.rss", base.trim_end_matches('/'), pct(user_id), pct(slug))
}

/// The attributes and the content of the first `<name …>` element in xml.
fn element<'a>(xml: &'a str, name: &str) -> Option<(&'a str, &'a str)> {
	let mut rest = xml;
	loop {
		rest = &rest[rest.find(&format!("<{name}"))? + name.len() + 1..];
		if rest.starts_with(['>', '/', ' ', '\t', '\r', '\n']) {
			break;
		}
	}
	let (attrs, body) = rest.split_once('>')?;
	match attrs.ends_with('/') {
		true => Some((attrs, "")),
		false => Some((attrs, &body[..body.find(&format!("</{name}>"))?])),
	}
}

/// An element's text: CDATA as it is, the rest with its entities decoded, trimmed.
fn text(xml: &str, name: &str) -> Option<String> {
	let (mut out, mut rest) = (String::new(), element(xml, name)?.1);
	while let Some((before, cdata)) = rest.split_once("<![CDATA[") {
		let (raw, after) = cdata.split_once("]]>").unwrap_or((cdata, ""));
		(out, rest) = (out + &unescape(before) + raw, after);
	}
	Some((out + &unescape(rest)).trim().to_string()).filter(|t| !t.is_empty())
}

fn unescape(t: &str) -> String {
	let mut parts = t.split('&');
	let mut out = parts.next().unwrap_or("").to_string();
	for p in parts {
		let (ent, rest) = p.split_once(';').unwrap_or(("", p));
		let num = |d: Option<&str>, radix| d.and_then(|d| u32::from_str_radix(d, radix).ok()).and_then(char::from_u32);
		let ch = match ent {
			"amp" => Some('&'),
			"lt" => Some('<'),
			"gt" => Some('>'),
			"quot" => Some('"'),
			"apos" => Some('\''),
			_ => num(ent.strip_prefix("#x"), 16).or(num(ent.strip_prefix('#'), 10)),
		};
		match ch {
			Some(c) => out.extend([c.to_string(), rest.to_string()]),
			None => out.extend(["&", p]),
		}
	}
	out
}

/// href resolved against base when it is relative.
fn resolve(base: &str, href: &str) -> String {
	match split_url(base) {
		Ok((scheme, host, path)) if !href.contains("://") => match href.starts_with('/') {
			true => format!("{scheme}://{host}{href}"),
			false => {
				let path = path.split(['?', '#']).next().unwrap_or("");
				format!("{scheme}://{host}{}/{href}", &path[..path.rfind('/').unwrap_or(0)])
			}
		},
		_ => href.to_string(),
	}
}

fn track(title: &str, artist: &str, duration: f64, url: &str) -> Json {
	obj(vec![("title", s(title)), ("artist", s(artist)), ("duration", Json::Num(duration)), ("streamURL", s(url))])
}

/// {"tracks":[…]} from an RSS feed's items; a body that is not XML is one direct audio track.
pub fn parse_feed(body: &[u8], feed_url: &str) -> String {
	let xml = String::from_utf8_lossy(body);
	let author = |x: &str| text(x, "itunes:author").or(text(x, "author"));
	let mut items = xml.split("<item");
	let tracks = match items.next().filter(|head| head.trim_start().starts_with('<')) {
		Some(channel) => {
			let channel_author = author(channel);
			items
				.map(|it| {
					// itunes:duration as seconds, m:ss or h:mm:ss
					let d = text(it, "itunes:duration").unwrap_or_default();
					let secs = d.split(':').try_fold(0.0, |acc, p| p.trim().parse().map(|v: f64| acc * 60.0 + v));
					let url = element(it, "enclosure").and_then(|(a, _)| Some(a.split_once("url=")?.1));
					let url = url.and_then(|u| Some(unescape(u[1..].split(u.chars().next()?).next()?)));
					track(
						&text(it, "title").unwrap_or_default(),
						&author(it).or(channel_author.clone()).unwrap_or_default(),
						secs.unwrap_or(0.0),
						&url.map_or(String::new(), |u| resolve(feed_url, &u)),
					)
				})
				.collect()
		}
		None => {
			let file = url_file(feed_url);
			vec![track(file.rsplit_once('.').map_or(file, |(stem, _)| stem), "", 0.0, feed_url)]
		}
	};
	obj(vec![("tracks", Json::Arr(tracks))]).to_string()
}

pub fn selftest() -> bool {
	format_duration(3600.0) == "1:00:00"
		&& parse_feed(b"<rss><item><title>a &amp; b</title></item></rss>", "").contains("\"a & b\"")
}

#[cfg(test)]
mod tests {
	use super::*;

	#[test]
	fn urls_and_durations() {
		let codes = ["https://h.example/f", "http://h.example", " ", "ftp://h.example/f", "h.example/f", "https:///f"];
		assert_eq!(codes.map(validate_feed_url), [0, 0, URL_EMPTY, URL_SCHEME, URL_SCHEME, URL_NO_HOST]);
		assert_eq!([3599.0, 3600.0, 65.4].map(format_duration), ["59:59", "1:00:00", "1:05"]);
	}

	/// title|artist|duration|streamURL of each track.
	fn rows(body: &[u8], url: &str) -> Vec<String> {
		let row = |t: &Json| {
			format!("{}|{}|{}|{}", t.text("title"), t.text("artist"), t.get("duration").unwrap(), t.text("streamURL"))
		};
		Json::parse(&parse_feed(body, url)).unwrap().arr("tracks").unwrap().iter().map(row).collect()
	}

	#[test]
	fn feed_items() {
		let xml = r#"<?xml version="1.0"?><!-- a <comment> -->
<rss><channel><title>Show</title><itunes:author>Chan</itunes:author>
<item><title><![CDATA[Rock & <Roll>]]></title><itunes:author>Ann &amp; Co</itunes:author>
  <itunes:duration>1:02:03</itunes:duration><enclosure url="ep1.mp3" type="audio/mpeg"/></item>
<item><title>Tom&#39;s &#x263A;</title><author>Bo</author><itunes:duration>4:05</itunes:duration><enclosure url="/a/2.mp3"/></item>
<item><title>Third</title><itunes:duration>95</itunes:duration><enclosure url="https://cdn.example/3.ogg"/></item>
</channel></rss>"#;
		let want = [
			"Rock & <Roll>|Ann & Co|3723|https://h.example/pod/ep1.mp3",
			"Tom's ☺|Bo|245|https://h.example/a/2.mp3",
			"Third|Chan|95|https://cdn.example/3.ogg",
		];
		assert_eq!(rows(xml.as_bytes(), "https://h.example/pod/feed.rss?x=1"), want);
		assert_eq!(
			rows(b"ID3\x00\xff", "https://h.example/a/tone.mp3?dl=1"),
			["tone||0|https://h.example/a/tone.mp3?dl=1"]
		);
	}
}
