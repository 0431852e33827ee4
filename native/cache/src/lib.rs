//! The offline cache model: usable HTTP statuses, cache file names, the cache folder.

use sm_common::{obj, s, url_file, Json};
use std::fs;

pub const INFO: (&str, &str) = (env!("CARGO_PKG_NAME"), env!("CARGO_PKG_VERSION"));

/// 0 for a usable (2xx) status, 1 otherwise.
pub fn validate_http_status(status: i32) -> i32 {
	if (200..300).contains(&status) {
		0
	} else {
		1
	}
}

/// The URL's FNV-1a hash in hex, then its audio file's extension.
pub fn safe_filename(url: &str) -> String {
	let hash = url.bytes().fold(0xcbf29ce484222325u64, |h, b| (h ^ b as u64).wrapping_mul(0x100000001b3));
	match url_file(url).rsplit_once('.') {
		Some((_, ext)) if (1..=5).contains(&ext.len()) && ext.bytes().all(|b| b.is_ascii_alphanumeric()) => {
			format!("{hash:016x}.{}", ext.to_ascii_lowercase())
		}
		_ => format!("{hash:016x}"),
	}
}

/// {"files":[{"name","size"}…],"totalBytes"} of the folder's files, removed with purge; None without it.
pub fn scan_dir_json(dir: &str, purge: bool) -> Option<String> {
	let (mut files, mut total) = (Vec::new(), 0u64);
	for e in fs::read_dir(dir).ok()?.flatten() {
		let Ok(meta) = e.metadata() else { continue };
		if meta.is_file() {
			total += meta.len();
			files
				.push(obj(vec![("name", s(&e.file_name().to_string_lossy())), ("size", Json::Num(meta.len() as f64))]));
			if purge {
				let _ = fs::remove_file(e.path());
			}
		}
	}
	Some(obj(vec![("files", Json::Arr(files)), ("totalBytes", Json::Num(total as f64))]).to_string())
}

pub fn selftest() -> bool {
	validate_http_status(200) == 0 && validate_http_status(404) != 0 && safe_filename("a/b.mp3").ends_with(".mp3")
}

#[cfg(test)]
#[test]
fn statuses_names_and_scans() {
	assert_eq!([199, 200, 299, 300].map(validate_http_status), [1, 0, 0, 1]);
	let a = safe_filename("https://h.example/p/Ep 1:x.MP3?t=1");
	assert!(a.len() == 20 && a.ends_with(".mp3") && a[..16].bytes().all(|b| b.is_ascii_hexdigit()));
	assert_eq!(a, safe_filename("https://h.example/p/Ep 1:x.MP3?t=1"));
	assert_ne!(a, safe_filename("https://h.example/p/Ep 2:x.MP3?t=1"));
	let dir = std::env::temp_dir().join(format!("sm-cache-{}", std::process::id()));
	fs::create_dir_all(dir.join("sub")).unwrap();
	fs::write(dir.join("a.mp3"), [0; 10]).unwrap();
	fs::write(dir.join("b.ogg"), [0; 5]).unwrap();
	let d = dir.to_str().unwrap();
	let scan = |purge| scan_dir_json(d, purge).unwrap();
	assert!(scan(false).contains(r#"{"name":"b.ogg","size":5}"#) && scan(true).ends_with(r#""totalBytes":15}"#));
	assert_eq!(scan(false), r#"{"files":[],"totalBytes":0}"#);
	fs::remove_dir_all(&dir).unwrap();
	assert_eq!(scan_dir_json(d, false), None);
}
