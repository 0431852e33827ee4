//! The catalogue search client: the hub's search URL, and its reply in the app's shape.

use sm_common::{obj, pct, s, Json};

pub const INFO: (&str, &str) = (env!("CARGO_PKG_NAME"), env!("CARGO_PKG_VERSION"));

pub fn build_search_url(hub: &str, q: &str) -> Option<String> {
	let q = q.trim();
	(!q.is_empty()).then(|| format!("{}/search?q={}", hub.trim_end_matches('/'), pct(q)))
}

/// {"catalogue":[{"title" or "name","artist"}…]} from the hub's {"results":[…]}; None when unreadable.
pub fn normalize(raw: &[u8]) -> Option<String> {
	let reply = Json::parse(std::str::from_utf8(raw).ok()?)?;
	let items = reply.arr("results")?.iter().filter_map(|r| {
		let key = ["title", "name"].into_iter().find(|k| !r.text(k).is_empty())?;
		Some(obj(vec![(key, s(r.text(key))), ("artist", s(r.text("artist")))]))
	});
	Some(obj(vec![("catalogue", Json::Arr(items.collect()))]).to_string())
}

pub fn selftest() -> bool {
	build_search_url("h", " a b ").as_deref() == Some("h/search?q=a%20b") && normalize(b"x").is_none()
}

#[cfg(test)]
#[test]
fn url_and_replies() {
	assert_eq!(build_search_url("https://h.example", "  "), None);
	assert_eq!(
		build_search_url("https://h.example/", " Björk & co ").unwrap(),
		"https://h.example/search?q=Bj%C3%B6rk%20%26%20co"
	);
	let n = normalize(br#"{"results":[{"title":"T","artist":"A"},{"name":"N"},{"x":1}]}"#).unwrap();
	assert_eq!(n, r#"{"catalogue":[{"title":"T","artist":"A"},{"name":"N","artist":""}]}"#);
	assert_eq!([&b"<html>"[..], b"{\"results\":3}", b"\xff"].map(normalize), [None, None, None]);
}
