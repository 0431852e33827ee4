//! Auth codecs: the login request, the session cookie, and the session policy of a token.

use sm_common::{obj, s, Json};

pub const INFO: (&str, &str) = (env!("CARGO_PKG_NAME"), env!("CARGO_PKG_VERSION"));

/// {"url","body"} of the login POST; None for a malformed email or an empty password.
pub fn build_login_request(base: &str, email: &str, password: &str) -> Option<String> {
	let (local, domain) = email.split_once('@')?;
	let parts: Vec<&str> = domain.split('.').collect();
	if local.is_empty()
		|| email.contains(char::is_whitespace)
		|| parts.len() < 2
		|| parts.iter().any(|p| p.is_empty() || p.contains('@'))
		|| password.is_empty()
	{
		return None;
	}
	let body = obj(vec![("email", s(email)), ("password", s(password))]).to_string();
	Some(
		obj(vec![("url", Json::Str(format!("{}/login", base.trim_end_matches('/')))), ("body", Json::Str(body))])
			.to_string(),
	)
}

pub fn build_cookie(jwt: &str) -> Option<String> {
	(!jwt.trim().is_empty()).then(|| format!("sh_session={}", jwt.trim()))
}

/// Base64url, the encoding of a JWT's parts.
fn base64url(t: &str) -> Option<Vec<u8>> {
	let (mut out, mut acc, mut bits) = (Vec::new(), 0u32, 0);
	for c in t.bytes() {
		let v = match c {
			b'A'..=b'Z' => c - b'A',
			b'a'..=b'z' => c - b'a' + 26,
			b'0'..=b'9' => c - b'0' + 52,
			b'-' => 62,
			b'_' => 63,
			_ => return None,
		};
		(acc, bits) = (acc << 6 | v as u32, bits + 6);
		if bits >= 8 {
			bits -= 8;
			out.push((acc >> bits) as u8);
		}
	}
	Some(out)
}

/// Guest without a token; signed in as the token's user only while now is before its exp.
pub fn session_policy(jwt: Option<&str>, now: i64) -> String {
	let payload = jwt.and_then(|t| t.split('.').nth(1)).and_then(base64url);
	let claims = payload.and_then(|b| Json::parse(&String::from_utf8(b).ok()?));
	match claims.as_ref().map(|c| (c, c.get("exp"))) {
		Some((c, Some(Json::Num(exp)))) if (now as f64) < *exp && !c.text("sub").is_empty() => obj(vec![
			("mode", s("user")),
			("isSignedIn", Json::Bool(true)),
			("userId", s(c.text("sub"))),
			("email", s(c.text("email"))),
		]),
		_ => obj(vec![("mode", s("guest")), ("isSignedIn", Json::Bool(false))]),
	}
	.to_string()
}

pub fn selftest() -> bool {
	session_policy(None, 0).contains("\"guest\"") && build_login_request("b", "x", "p").is_none()
}

#[cfg(test)]
#[test]
fn policy_login_and_cookie() {
	// the payload: {"sub":"u1","email":"a@b.example","exp":1000}
	let token = "e30.eyJzdWIiOiJ1MSIsImVtYWlsIjoiYUBiLmV4YW1wbGUiLCJleHAiOjEwMDB9.sig";
	let guest = r#"{"mode":"guest","isSignedIn":false}"#;
	assert_eq!([None, Some(token), Some(token), Some("a.!!.c")].map(|t| session_policy(t, 1000)), [guest; 4]);
	assert_eq!(
		session_policy(Some(token), 999),
		r#"{"mode":"user","isSignedIn":true,"userId":"u1","email":"a@b.example"}"#
	);
	let r = build_login_request("https://a.example/", "q@x.example", "p\"w\\1").unwrap();
	assert_eq!(
		r,
		r#"{"url":"https://a.example/login","body":"{\"email\":\"q@x.example\",\"password\":\"p\\\"w\\\\1\"}"}"#
	);
	for (e, p) in
		[("qx.example", "pw"), ("q@x", "pw"), ("q@@x.example", "pw"), ("q @x.example", "pw"), ("q@x.example", "")]
	{
		assert_eq!(build_login_request("b", e, p), None, "{e}");
	}
	assert_eq!((build_cookie(" "), build_cookie("t.k").unwrap()), (None, "sh_session=t.k".into()));
}
