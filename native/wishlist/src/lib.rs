//! The wishlist store behind a handle: loaded from the hub's reply, exported for the app.

use sm_common::{obj, s, Handles, Json};

pub const INFO: (&str, &str) = (env!("CARGO_PKG_NAME"), env!("CARGO_PKG_VERSION"));

pub const ERR_HANDLE: i32 = -1;
pub const ERR_REPLY: i32 = -2;

/// (title, artist, kind) of each wished item.
pub type Store = Vec<(String, String, String)>;

pub static STORES: Handles<Store> = Handles::new();

pub fn create() -> i64 {
    STORES.add(Store::new())
}

pub fn destroy(handle: i64) {
    STORES.remove(handle)
}

pub fn build_mine_url(hub: &str) -> String {
    format!("{}/wishlist/mine", hub.trim_end_matches('/'))
}

/// Replaces the store from the hub's {"items":[…]}; a reply it can't read leaves it unchanged.
pub fn load_mine(handle: i64, raw: &[u8]) -> i32 {
    let parsed = std::str::from_utf8(raw).ok().and_then(Json::parse);
    let Some(items) = parsed.as_ref().and_then(|r| r.arr("items")) else { return ERR_REPLY };
    let store = items.iter().map(|i| (i.text("title").into(), i.text("artist").into(), i.text("kind").into()));
    let store: Store = store.collect();
    STORES.with(handle, |st| *st = store).map_or(ERR_HANDLE, |_| 0)
}

pub fn export_json(handle: i64) -> Option<String> {
    STORES.with(handle, |st| {
        let items = st.iter().map(|(t, a, k)| obj(vec![("title", s(t)), ("artist", s(a)), ("kind", s(k))]));
        obj(vec![("items", Json::Arr(items.collect()))]).to_string()
    })
}

pub fn selftest() -> bool {
    let h = create();
    let ok = load_mine(h, br#"{"items":[{"title":"t"}]}"#) == 0 && export_json(h).is_some_and(|e| e.contains("\"t\""));
    destroy(h);
    ok
}

#[cfg(test)]
mod tests {
    use super::*;

    #[test]
    fn bad_reply_leaves_store_unchanged() {
        let h = create();
        assert_eq!(load_mine(h, br#"{"items":[{"title":"T","artist":"A","kind":"album"}]}"#), 0);
        let before = export_json(h).unwrap();
        assert_eq!(before, r#"{"items":[{"title":"T","artist":"A","kind":"album"}]}"#);
        assert_eq!(load_mine(h, b"{\"items\":"), ERR_REPLY);
        assert_eq!(load_mine(h, b"{}"), ERR_REPLY);
        assert_eq!(export_json(h).unwrap(), before);
        destroy(h);
        assert_eq!((load_mine(h, b"{\"items\":[]}"), export_json(h)), (ERR_HANDLE, None));
    }
}
