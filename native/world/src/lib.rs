//! The world catalogue client: the hub's genre shelves URL and its reply in the app's shape.

use sm_common::{obj, pct, s, Json};

pub const INFO: (&str, &str) = (env!("CARGO_PKG_NAME"), env!("CARGO_PKG_VERSION"));

pub fn build_shelves_url(hub: &str, limit_per_genre: i32, genres: &str) -> Option<String> {
    (limit_per_genre > 0 && !genres.trim().is_empty())
        .then(|| format!("{}/world/shelves?limit={limit_per_genre}&genres={}", hub.trim_end_matches('/'), pct(genres)))
}

/// {"shelves":[{"title","items":[{"title","artist","dotColor"}]}]} from the hub's
/// {"shelves":[{"genre","albums":[{"title","artist","inLibrary","wanted"}]}]}; None when unreadable.
pub fn normalize_shelves(raw: &[u8]) -> Option<String> {
    let reply = Json::parse(std::str::from_utf8(raw).ok()?)?;
    let mut shelves = Vec::new();
    for sh in reply.arr("shelves")? {
        let genre = sh.text("genre");
        let title = genre.chars().take(1).flat_map(char::to_uppercase).chain(genre.chars().skip(1));
        let items = sh.arr("albums").map_or(&[][..], |a| a).iter().map(|a| {
            let flag = |k| a.get(k) == Some(&Json::Bool(true));
            let dot = if flag("inLibrary") { "green" } else if flag("wanted") { "yellow" } else { "" };
            obj(vec![("title", s(a.text("title"))), ("artist", s(a.text("artist"))), ("dotColor", s(dot))])
        });
        shelves.push(obj(vec![("title", Json::Str(title.collect())), ("items", Json::Arr(items.collect()))]));
    }
    Some(obj(vec![("shelves", Json::Arr(shelves))]).to_string())
}

pub fn selftest() -> bool {
    normalize_shelves(br#"{"shelves":[{"genre":"jazz","albums":[]}]}"#).is_some_and(|v| v.contains("\"Jazz\""))
}

#[cfg(test)]
mod tests {
    use super::*;

    #[test]
    fn url_and_replies() {
        assert_eq!(build_shelves_url("https://h.example", 8, "rock,jazz").unwrap(), "https://h.example/world/shelves?limit=8&genres=rock%2Cjazz");
        let raw = br#"{"shelves":[{"genre":"rock","albums":[{"title":"A","artist":"B","inLibrary":true,"wanted":true},
            {"title":"C","artist":"D","wanted":true},{"title":"E","artist":"F"}]}]}"#;
        let v = Json::parse(&normalize_shelves(raw).unwrap()).unwrap();
        let sh = &v.arr("shelves").unwrap()[0];
        assert_eq!(sh.text("title"), "Rock");
        let dots: Vec<&str> = sh.arr("items").unwrap().iter().map(|i| i.text("dotColor")).collect();
        assert_eq!(dots, ["green", "yellow", ""]);
        assert_eq!(normalize_shelves(b"{\"rows\":[]}"), None);
        assert_eq!(normalize_shelves(b"not json"), None);
    }
}
