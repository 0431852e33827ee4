//! The offline cache model: which HTTP statuses are usable, cache file names, and the cache folder.

use sm_common::{obj, s, Json};
use std::fs;

pub const INFO: (&str, &str) = (env!("CARGO_PKG_NAME"), env!("CARGO_PKG_VERSION"));

/// 0 for a usable (2xx) status, 1 otherwise.
pub fn validate_http_status(status: i32) -> i32 {
    if (200..300).contains(&status) { 0 } else { 1 }
}

/// A name safe on any file system: the URL's 64-bit FNV-1a hash, then its file's extension.
pub fn safe_filename(url: &str) -> String {
    let hash = url.bytes().fold(0xcbf2_9ce4_8422_2325u64, |h, b| (h ^ b as u64).wrapping_mul(0x100_0000_01b3));
    let path = url.split(['?', '#']).next().unwrap_or("");
    let file = path.rsplit('/').next().unwrap_or("");
    let ext = file.rsplit_once('.').map_or("", |(_, e)| e);
    if !ext.is_empty() && ext.len() <= 5 && ext.bytes().all(|b| b.is_ascii_alphanumeric()) {
        format!("{hash:016x}.{}", ext.to_ascii_lowercase())
    } else {
        format!("{hash:016x}")
    }
}

/// {"files":[{"name","size"}…],"totalBytes"} of the directory's files; with purge they are removed.
pub fn scan_dir_json(dir: &str, purge: bool) -> Option<String> {
    let mut files = Vec::new();
    let mut total = 0u64;
    for e in fs::read_dir(dir).ok()?.flatten() {
        let Ok(meta) = e.metadata() else { continue };
        if !meta.is_file() {
            continue;
        }
        total += meta.len();
        files.push(obj(vec![("name", s(&e.file_name().to_string_lossy())), ("size", Json::Num(meta.len() as f64))]));
        if purge {
            let _ = fs::remove_file(e.path());
        }
    }
    Some(obj(vec![("files", Json::Arr(files)), ("totalBytes", Json::Num(total as f64)), ("purged", Json::Bool(purge))]).to_string())
}

pub fn selftest() -> bool {
    validate_http_status(200) == 0 && validate_http_status(404) != 0 && safe_filename("a/b.mp3").ends_with(".mp3")
}

#[cfg(test)]
mod tests {
    use super::*;

    #[test]
    fn status_edges() {
        assert_eq!([199, 200, 299, 300].map(validate_http_status), [1, 0, 0, 1]);
    }

    #[test]
    fn safe_names() {
        let a = safe_filename("https://h.example/p/Ep 1:x.MP3?t=1");
        assert!(a.ends_with(".mp3") && a.len() == 20 && a[..16].bytes().all(|b| b.is_ascii_hexdigit()));
        assert_eq!(a, safe_filename("https://h.example/p/Ep 1:x.MP3?t=1"));
        assert_ne!(a, safe_filename("https://h.example/p/Ep 2:x.MP3?t=1"));
        assert_eq!(safe_filename("https://h.example/stream").len(), 16);
    }

    #[test]
    fn scan_and_purge() {
        let dir = std::env::temp_dir().join(format!("sm-cache-{}", std::process::id()));
        fs::create_dir_all(dir.join("sub")).unwrap();
        fs::write(dir.join("a.mp3"), [0u8; 10]).unwrap();
        fs::write(dir.join("b.ogg"), [0u8; 5]).unwrap();
        let d = dir.to_str().unwrap();
        let v = Json::parse(&scan_dir_json(d, false).unwrap()).unwrap();
        assert_eq!((v.arr("files").unwrap().len(), v.get("totalBytes")), (2, Some(&Json::Num(15.0))));
        scan_dir_json(d, true).unwrap();
        let v = Json::parse(&scan_dir_json(d, false).unwrap()).unwrap();
        assert_eq!(v.arr("files").unwrap().len(), 0);
        fs::remove_dir_all(&dir).unwrap();
        assert_eq!(scan_dir_json(d, false), None);
    }
}
