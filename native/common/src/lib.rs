//! What the engine's crates share: a small JSON reader and writer, URL percent-encoding, and
//! the registry behind the opaque handles that MusicCore passes around.

use std::collections::BTreeMap;
use std::fmt;
use std::sync::Mutex;

#[derive(Clone, Debug, PartialEq)]
pub enum Json {
    Null,
    Bool(bool),
    Num(f64),
    Str(String),
    Arr(Vec<Json>),
    Obj(Vec<(String, Json)>),
}

impl Json {
    pub fn parse(text: &str) -> Option<Json> {
        let mut p = Parser { b: text.as_bytes(), i: 0 };
        let v = p.value()?;
        p.ws();
        (p.i == p.b.len()).then_some(v)
    }
    pub fn get(&self, key: &str) -> Option<&Json> {
        match self {
            Json::Obj(o) => o.iter().find(|(k, _)| k == key).map(|(_, v)| v),
            _ => None,
        }
    }
    /// The string at key, or "" when it is missing or not a string.
    pub fn text(&self, key: &str) -> &str {
        match self.get(key) {
            Some(Json::Str(s)) => s,
            _ => "",
        }
    }
    pub fn arr(&self, key: &str) -> Option<&Vec<Json>> {
        match self.get(key) {
            Some(Json::Arr(a)) => Some(a),
            _ => None,
        }
    }
}

/// Builds an object from (key, value) pairs.
pub fn obj(pairs: Vec<(&str, Json)>) -> Json {
    Json::Obj(pairs.into_iter().map(|(k, v)| (k.to_string(), v)).collect())
}

pub fn s(v: &str) -> Json {
    Json::Str(v.to_string())
}

impl fmt::Display for Json {
    fn fmt(&self, f: &mut fmt::Formatter) -> fmt::Result {
        match self {
            Json::Null => write!(f, "null"),
            Json::Bool(b) => write!(f, "{b}"),
            Json::Num(n) if n.fract() == 0.0 && n.abs() < 1e15 => write!(f, "{}", *n as i64),
            Json::Num(n) if n.is_finite() => write!(f, "{n}"),
            Json::Num(_) => write!(f, "null"),
            Json::Str(s) => {
                write!(f, "\"")?;
                for c in s.chars() {
                    match c {
                        '"' => write!(f, "\\\"")?,
                        '\\' => write!(f, "\\\\")?,
                        '\n' => write!(f, "\\n")?,
                        c if (c as u32) < 0x20 => write!(f, "\\u{:04x}", c as u32)?,
                        c => write!(f, "{c}")?,
                    }
                }
                write!(f, "\"")
            }
            Json::Arr(a) => {
                write!(f, "[")?;
                for (i, v) in a.iter().enumerate() {
                    write!(f, "{}{v}", if i > 0 { "," } else { "" })?;
                }
                write!(f, "]")
            }
            Json::Obj(o) => {
                write!(f, "{{")?;
                for (i, (k, v)) in o.iter().enumerate() {
                    write!(f, "{}{}:{v}", if i > 0 { "," } else { "" }, Json::Str(k.clone()))?;
                }
                write!(f, "}}")
            }
        }
    }
}

struct Parser<'a> {
    b: &'a [u8],
    i: usize,
}

impl Parser<'_> {
    fn ws(&mut self) {
        while self.b.get(self.i).is_some_and(|c| c.is_ascii_whitespace()) {
            self.i += 1;
        }
    }
    fn eat(&mut self, c: u8) -> bool {
        self.ws();
        let hit = self.b.get(self.i) == Some(&c);
        self.i += hit as usize;
        hit
    }
    /// Items of an array or object up to `end`, each read by `item`.
    fn list(&mut self, end: u8, mut item: impl FnMut(&mut Self) -> Option<()>) -> Option<()> {
        if self.eat(end) {
            return Some(());
        }
        loop {
            item(self)?;
            if self.eat(end) {
                return Some(());
            }
            if !self.eat(b',') {
                return None;
            }
        }
    }
    fn value(&mut self) -> Option<Json> {
        self.ws();
        let c = *self.b.get(self.i)?;
        let word = |p: &mut Self, w: &str, v: Json| {
            p.b[p.i..].starts_with(w.as_bytes()).then(|| {
                p.i += w.len();
                v
            })
        };
        match c {
            b'{' => {
                self.i += 1;
                let mut o = Vec::new();
                self.list(b'}', |p| {
                    p.ws();
                    let k = p.string()?;
                    p.eat(b':').then_some(())?;
                    o.push((k, p.value()?));
                    Some(())
                })?;
                Some(Json::Obj(o))
            }
            b'[' => {
                self.i += 1;
                let mut a = Vec::new();
                self.list(b']', |p| {
                    a.push(p.value()?);
                    Some(())
                })?;
                Some(Json::Arr(a))
            }
            b'"' => self.string().map(Json::Str),
            b't' => word(self, "true", Json::Bool(true)),
            b'f' => word(self, "false", Json::Bool(false)),
            b'n' => word(self, "null", Json::Null),
            _ => {
                let start = self.i;
                while self.b.get(self.i).is_some_and(|c| b"+-.eE0123456789".contains(c)) {
                    self.i += 1;
                }
                std::str::from_utf8(&self.b[start..self.i]).ok()?.parse().ok().map(Json::Num)
            }
        }
    }
    fn hex4(&mut self) -> Option<u32> {
        let h = std::str::from_utf8(self.b.get(self.i..self.i + 4)?).ok()?;
        self.i += 4;
        u32::from_str_radix(h, 16).ok()
    }
    fn string(&mut self) -> Option<String> {
        if self.b.get(self.i) != Some(&b'"') {
            return None;
        }
        self.i += 1;
        let mut out = Vec::new();
        loop {
            let c = *self.b.get(self.i)?;
            self.i += 1;
            match c {
                b'"' => return String::from_utf8(out).ok(),
                b'\\' => {
                    let e = *self.b.get(self.i)?;
                    self.i += 1;
                    let ch = match e {
                        b'n' => '\n',
                        b't' => '\t',
                        b'r' => '\r',
                        b'b' => '\u{8}',
                        b'f' => '\u{c}',
                        b'u' => {
                            let mut u = self.hex4()?;
                            if (0xD800..0xDC00).contains(&u) && self.b[self.i..].starts_with(b"\\u") {
                                self.i += 2;
                                u = 0x10000 + ((u - 0xD800) << 10) + (self.hex4()? - 0xDC00);
                            }
                            char::from_u32(u)?
                        }
                        c => c as char,
                    };
                    out.extend(ch.to_string().bytes());
                }
                c => out.push(c),
            }
        }
    }
}

/// Percent-encodes a URL component: everything but the unreserved characters.
pub fn pct(v: &str) -> String {
    v.bytes()
        .map(|b| match b {
            b'A'..=b'Z' | b'a'..=b'z' | b'0'..=b'9' | b'-' | b'_' | b'.' | b'~' => (b as char).to_string(),
            _ => format!("%{b:02X}"),
        })
        .collect()
}

/// Objects behind opaque jlong handles; an unknown handle finds nothing.
pub struct Handles<T>(Mutex<(i64, BTreeMap<i64, T>)>);

impl<T> Handles<T> {
    pub const fn new() -> Self {
        Handles(Mutex::new((0, BTreeMap::new())))
    }
    pub fn add(&self, t: T) -> i64 {
        let mut g = self.0.lock().unwrap();
        g.0 += 1;
        let h = g.0;
        g.1.insert(h, t);
        h
    }
    pub fn remove(&self, h: i64) {
        self.0.lock().unwrap().1.remove(&h);
    }
    pub fn with<R>(&self, h: i64, f: impl FnOnce(&mut T) -> R) -> Option<R> {
        self.0.lock().unwrap().1.get_mut(&h).map(f)
    }
}

#[cfg(test)]
mod tests {
    use super::*;

    #[test]
    fn json_round_trip_and_rejects() {
        let t = r#"{"a":[1,2.5,true,null],"b":"q\"\\\u00e9\ud83c\udfb5\n"}"#;
        let v = Json::parse(t).unwrap();
        assert_eq!(v.text("b"), "q\"\\é🎵\n");
        assert_eq!(Json::parse(&v.to_string()), Some(v));
        for bad in ["", "{", "[1,]", "{\"a\" 1}", "tru", "1 2", "\"x"] {
            assert_eq!(Json::parse(bad), None, "{bad}");
        }
    }
}
