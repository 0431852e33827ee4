//! What the engine's crates share: a small JSON reader and writer, URL percent-encoding, and
//! the registry behind the opaque handles that MusicCore passes around.

use std::collections::BTreeMap;
use std::fmt::{self, Display, Write};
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
		let mut p = Parser(text);
		let v = p.value()?;
		p.eat("").then_some(v).filter(|_| p.0.is_empty())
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

pub fn obj(pairs: Vec<(&str, Json)>) -> Json {
	Json::Obj(pairs.into_iter().map(|(k, v)| (k.to_string(), v)).collect())
}

pub fn s(v: &str) -> Json {
	Json::Str(v.to_string())
}

impl Display for Json {
	fn fmt(&self, f: &mut fmt::Formatter) -> fmt::Result {
		let join = |items: Vec<String>| items.join(",");
		match self {
			Json::Null => f.write_str("null"),
			Json::Bool(b) => write!(f, "{b}"),
			Json::Num(n) if n.fract() == 0.0 && n.abs() < 1e15 => write!(f, "{}", *n as i64),
			Json::Num(n) if n.is_finite() => write!(f, "{n}"),
			Json::Num(_) => f.write_str("null"),
			Json::Str(s) => {
				f.write_char('"')?;
				for c in s.chars() {
					match c {
						'"' | '\\' => write!(f, "\\{c}")?,
						c if (c as u32) < 0x20 => write!(f, "\\u{:04x}", c as u32)?,
						c => f.write_char(c)?,
					}
				}
				f.write_char('"')
			}
			Json::Arr(a) => write!(f, "[{}]", join(a.iter().map(Json::to_string).collect())),
			Json::Obj(o) => write!(f, "{{{}}}", join(o.iter().map(|(k, v)| format!("{}:{v}", s(k))).collect())),
		}
	}
}

struct Parser<'a>(&'a str);

impl Parser<'_> {
	fn eat(&mut self, token: &str) -> bool {
		self.0 = self.0.trim_start();
		self.0.strip_prefix(token).map(|rest| self.0 = rest).is_some()
	}
	fn value(&mut self) -> Option<Json> {
		if self.eat("{") {
			let mut o = Vec::new();
			while !self.eat("}") {
				if !o.is_empty() && !self.eat(",") {
					return None;
				}
				let k = self.string()?;
				o.push((k, self.eat(":").then(|| self.value())??));
			}
			return Some(Json::Obj(o));
		}
		if self.eat("[") {
			let mut a = Vec::new();
			while !self.eat("]") {
				if !a.is_empty() && !self.eat(",") {
					return None;
				}
				a.push(self.value()?);
			}
			return Some(Json::Arr(a));
		}
		for (w, v) in [("true", Json::Bool(true)), ("false", Json::Bool(false)), ("null", Json::Null)] {
			if self.eat(w) {
				return Some(v);
			}
		}
		if self.0.starts_with('"') {
			return self.string().map(Json::Str);
		}
		let end = self.0.find(|c: char| !"+-.eE0123456789".contains(c)).unwrap_or(self.0.len());
		let n = self.0[..end].parse().ok()?;
		self.0 = &self.0[end..];
		Some(Json::Num(n))
	}
	fn string(&mut self) -> Option<String> {
		if !self.eat("\"") {
			return None;
		}
		let (mut out, mut chars) = (String::new(), self.0.char_indices());
		let hex =
			|chars: &mut std::str::CharIndices| u32::from_str_radix(self.0.get(chars.next()?.0..)?.get(..4)?, 16).ok();
		loop {
			let c = match chars.next()? {
				(i, '"') => {
					self.0 = &self.0[i + 1..];
					return Some(out);
				}
				(_, '\\') => match chars.next()?.1 {
					'n' => '\n',
					't' => '\t',
					'r' => '\r',
					'b' => '\u{8}',
					'f' => '\u{c}',
					'u' => {
						let mut u = hex(&mut chars)?;
						chars.nth(2);
						if (0xD800..0xDC00).contains(&u) && chars.as_str().starts_with("\\u") {
							chars.nth(1);
							u = 0x10000 + ((u - 0xD800) << 10) + hex(&mut chars)?.checked_sub(0xDC00)?;
							chars.nth(2);
						}
						char::from_u32(u)?
					}
					c => c,
				},
				(_, c) => c,
			};
			out.push(c);
		}
	}
}

/// Percent-encodes a URL component: all but the unreserved characters.
pub fn pct(v: &str) -> String {
	let keep = |b: u8| b.is_ascii_alphanumeric() || b"-_.~".contains(&b);
	v.bytes().map(|b| if keep(b) { (b as char).to_string() } else { format!("%{b:02X}") }).collect()
}

/// The file name at the end of a URL's path.
pub fn url_file(url: &str) -> &str {
	url.split(['?', '#']).next().unwrap_or("").rsplit('/').next().unwrap_or("")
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
