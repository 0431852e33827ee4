//! The world catalogue client: the hub's genre shelves URL, and its reply in the app's shape.

use sm_common::{obj, pct, s, Json};

pub const INFO: (&str, &str) = (env!("CARGO_PKG_NAME"), env!("CARGO_PKG_VERSION"));

pub fn build_shelves_url(hub: &str, limit_per_genre: i32, genres: &str) -> Option<String> {
	let hub = hub.trim_end_matches('/');
	(limit_per_genre > 0 && !genres.trim().is_empty())
		.then(|| format!("{hub}/world/shelves?limit={limit_per_genre}&genres={}", pct(genres)))
}

/// {"shelves":[{"title","items":[{"title","artist","dotColor"}]}]} from the hub's
/// {"shelves":[{"title","albums":[{"title","artist","inLibrary","wanted"}]}]}; None when unreadable.
pub fn normalize_shelves(raw: &[u8]) -> Option<String> {
	let reply = Json::parse(std::str::from_utf8(raw).ok()?)?;
	let shelves = reply.arr("shelves")?.iter().map(|sh| {
		let items = sh.arr("albums").into_iter().flatten().map(|a| {
			let flag = |k| a.get(k) == Some(&Json::Bool(true));
			let dot = if flag("inLibrary") {
				"green"
			} else if flag("wanted") {
				"yellow"
			} else {
				""
			};
			obj(vec![("title", s(a.text("title"))), ("artist", s(a.text("artist"))), ("dotColor", s(dot))])
		});
		obj(vec![("title", s(sh.text("title"))), ("items", Json::Arr(items.collect()))])
	});
	Some(obj(vec![("shelves", Json::Arr(shelves.collect()))]).to_string())
}

pub fn selftest() -> bool {
	normalize_shelves(br#"{"shelves":[{"title":"Jazz"}]}"#).is_some_and(|v| v.contains("\"Jazz\""))
}

#[cfg(test)]
#[test]
fn url_and_replies() {
	assert_eq!(
		build_shelves_url("https://h.example", 8, "rock,jazz").unwrap(),
		"https://h.example/world/shelves?limit=8&genres=rock%2Cjazz"
	);
	let raw = br#"{"shelves":[{"title":"Rock","albums":[{"title":"A","inLibrary":true,"wanted":true},{"title":"C","wanted":true},{}]}]}"#;
	let dots = r#"{"shelves":[{"title":"Rock","items":[{"title":"A","artist":"","dotColor":"green"},"#.to_string()
		+ r#"{"title":"C","artist":"","dotColor":"yellow"},{"title":"","artist":"","dotColor":""}]}]}"#;
	assert_eq!(normalize_shelves(raw), Some(dots));
	assert_eq!([&b"{\"rows\":[]}"[..], b"not json"].map(normalize_shelves), [None, None]);
}
