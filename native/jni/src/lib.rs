//! The JNI bridge: MusicCore's native functions, each calling into the crate its prefix names.
#![allow(non_snake_case)]

use sm_common::{obj, s, Json};
use std::ffi::c_void;
use std::ptr::null_mut;

type Env = *mut *const *const c_void;
type J = *mut c_void;

/// The bridge's ABI version.
const ABI: f64 = 1.0;

/// The JNIEnv function at `index` of jni.h's table.
unsafe fn func<F>(env: Env, index: usize) -> F {
	std::mem::transmute_copy(&*(*env).add(index))
}

fn string(env: Env, js: J) -> Option<String> {
	unsafe {
		let len: extern "system" fn(Env, J) -> i32 = func(env, 164);
		let get: extern "system" fn(Env, J, *mut u8) -> *const u16 = func(env, 165);
		let release: extern "system" fn(Env, J, *const u16) = func(env, 166);
		let p = (!js.is_null()).then(|| get(env, js, null_mut()))?;
		let v = String::from_utf16_lossy(std::slice::from_raw_parts(p, len(env, js) as usize));
		release(env, js, p);
		Some(v)
	}
}

fn text(env: Env, js: J) -> String {
	string(env, js).unwrap_or_default()
}

fn bytes(env: Env, arr: J) -> Vec<u8> {
	unsafe {
		let len: extern "system" fn(Env, J) -> i32 = func(env, 171);
		let region: extern "system" fn(Env, J, i32, i32, *mut u8) = func(env, 200);
		let mut v = vec![0u8; len(env, arr) as usize];
		region(env, arr, 0, v.len() as i32, v.as_mut_ptr());
		v
	}
}

fn out(env: Env, v: impl Into<Option<String>>) -> J {
	let Some(v) = v.into() else { return null_mut() };
	let u: Vec<u16> = v.encode_utf16().collect();
	let new: extern "system" fn(Env, *const u16, i32) -> J = unsafe { func(env, 163) };
	new(env, u.as_ptr(), u.len() as i32)
}

macro_rules! export {
    ($($name:ident($env:ident $(, $arg:ident: $t:ty)*) -> $ret:ty $body:block)*) => {$(
        #[export_name = concat!("Java_net_ralvimex_scorpiomusic2027_engine_MusicCore_", stringify!($name))]
        pub extern "system" fn $name($env: Env, _class: J $(, $arg: $t)*) -> $ret $body
    )*};
}

export! {
	engineInfoJson(e) -> J {
		let crates: [(&str, (&str, &str), fn() -> bool); 7] = [
			("rss", rss::INFO, rss::selftest), ("q", queue::INFO, queue::selftest),
			("cache", cache::INFO, cache::selftest), ("auth", auth::INFO, auth::selftest),
			("wld", world::INFO, world::selftest), ("srch", search::INFO, search::selftest),
			("wsh", wishlist::INFO, wishlist::selftest),
		];
		let list = crates.iter().map(|(prefix, (name, version), test)| obj(vec![("prefix", s(prefix)),
			("name", s(name)), ("version", s(version)), ("abi", Json::Num(ABI)), ("selftest", Json::Bool(test()))]));
		out(e, Json::Arr(list.collect()).to_string())
	}
	rssParseFeed(e, xml: J, url: J) -> J { out(e, rss::parse_feed(&bytes(e, xml), &text(e, url))) }
	rssFormatDuration(e, seconds: f64) -> J { out(e, rss::format_duration(seconds)) }
	rssValidateFeedUrl(e, url: J) -> i32 { rss::validate_feed_url(&text(e, url)) }
	rssBuildUserFeedUrl(e, base: J, user: J, slug: J) -> J {
		out(e, rss::build_user_feed_url(&text(e, base), &text(e, user), &text(e, slug)))
	}

	qCreate(_e) -> i64 { queue::create() }
	qDestroy(_e, h: i64) -> () { queue::destroy(h) }
	qSetTracks(e, h: i64, tracks: J, start: i32, seed: i64) -> i32 {
		let tracks = text(e, tracks);
		queue::with(h, |q| q.set_tracks(&tracks, start, seed))
	}
	qNext(_e, h: i64) -> i32 { queue::with(h, |q| q.next()) }
	qOnTrackEnded(_e, h: i64) -> i32 { queue::with(h, |q| q.on_ended()) }
	qPrevious(_e, h: i64, position: f64) -> i32 { queue::with(h, |q| q.previous(position)) }
	qSetShuffle(_e, h: i64, on: u8, seed: i64) -> i32 { queue::with(h, |q| q.set_shuffle(on != 0, seed)) }
	qCycleRepeat(_e, h: i64) -> i32 { queue::with(h, |q| q.cycle_repeat()) }
	qJump(_e, h: i64, pos: i32) -> i32 { queue::with(h, |q| q.jump(pos)) }
	qStateJson(e, h: i64) -> J { out(e, queue::QUEUES.with(h, |q| q.state_json())) }

	cacheValidateHttpStatus(_e, status: i32) -> i32 { cache::validate_http_status(status) }
	cacheSafeFilename(e, url: J) -> J { out(e, cache::safe_filename(&text(e, url))) }
	cacheScanDirJson(e, dir: J, purge: u8) -> J { out(e, cache::scan_dir_json(&text(e, dir), purge != 0)) }

	authBuildCookie(e, jwt: J) -> J { out(e, auth::build_cookie(&text(e, jwt))) }
	authSessionPolicy(e, jwt: J, now: i64, _dist: J, _hub: J) -> J {
		out(e, auth::session_policy(string(e, jwt).as_deref(), now))
	}
	authBuildLoginRequest(e, base: J, email: J, password: J) -> J {
		out(e, auth::build_login_request(&text(e, base), &text(e, email), &text(e, password)))
	}

	srchNormalize(e, raw: J) -> J { out(e, search::normalize(&bytes(e, raw))) }
	srchBuildSearchUrl(e, hub: J, q: J) -> J { out(e, search::build_search_url(&text(e, hub), &text(e, q))) }

	wldBuildShelvesUrl(e, hub: J, limit: i32, genres: J) -> J {
		out(e, world::build_shelves_url(&text(e, hub), limit, &text(e, genres)))
	}
	wldNormalizeShelves(e, raw: J) -> J { out(e, world::normalize_shelves(&bytes(e, raw))) }

	wshCreate(_e) -> i64 { wishlist::create() }
	wshDestroy(_e, h: i64) -> () { wishlist::destroy(h) }
	wshBuildMineUrl(e, hub: J) -> J { out(e, wishlist::build_mine_url(&text(e, hub))) }
	wshLoadMine(e, h: i64, raw: J) -> i32 { wishlist::load_mine(h, &bytes(e, raw)) }
	wshExportJson(e, h: i64) -> J { out(e, wishlist::export_json(h)) }
}
