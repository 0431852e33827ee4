//! The wishlist store behind a handle: loaded from the hub's reply, exported for the app.

use sm_common::{obj, s, Handles, Json};

pub const INFO: (&str, &str) = (env!("CARGO_PKG_NAME"), env!("CARGO_PKG_VERSION"));
pub const ERR_HANDLE: i32 = -1;
pub const ERR_REPLY: i32 = -2;

/// The (title, artist, kind) of each wished item, behind each handle.
pub static STORES: Handles<Vec<[String; 3]>> = Handles::new();
const KEYS: [&str; 3] = ["title", "artist", "kind"];

pub fn create() -> i64 {
	STORES.add(Vec::new())
}

pub fn destroy(handle: i64) {
	STORES.remove(handle)
}

pub fn build_mine_url(hub: &str) -> String {
	format!("{}/wishlist/mine", hub.trim_end_matches('/'))
}

/// Replaces the store from the hub's {"items":[…]}; a reply it can't read leaves it unchanged.
pub fn load_mine(handle: i64, raw: &[u8]) -> i32 {
	let reply = std::str::from_utf8(raw).ok().and_then(Json::parse);
	let Some(items) = reply.as_ref().and_then(|r| r.arr("items")) else { return ERR_REPLY };
	let items = items.iter().map(|i| KEYS.map(|k| i.text(k).to_string())).collect();
	STORES.with(handle, |st| *st = items).map_or(ERR_HANDLE, |_| 0)
}

pub fn export_json(handle: i64) -> Option<String> {
	STORES.with(handle, |st| {
		let items = st.iter().map(|i| obj(KEYS.iter().zip(i).map(|(k, v)| (*k, s(v))).collect()));
		obj(vec![("items", Json::Arr(items.collect()))]).to_string()
	})
}

pub fn selftest() -> bool {
	load_mine(0, b"{}") == ERR_REPLY && load_mine(0, br#"{"items":[]}"#) == ERR_HANDLE
}

#[cfg(test)]
#[test]
fn bad_reply_leaves_store_unchanged() {
	let h = create();
	assert_eq!(load_mine(h, br#"{"items":[{"title":"T","artist":"A","kind":"album"}]}"#), 0);
	assert_eq!([load_mine(h, b"{\"items\":"), load_mine(h, b"{}")], [ERR_REPLY, ERR_REPLY]);
	assert_eq!(export_json(h).unwrap(), r#"{"items":[{"title":"T","artist":"A","kind":"album"}]}"#);
	destroy(h);
	assert_eq!((load_mine(h, b"{\"items\":[]}"), export_json(h)), (ERR_HANDLE, None));
}
