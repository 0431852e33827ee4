//! Auth codecs: the login request, the session cookie, and the session policy of a token.

use sm_common::{obj, s, Json};

pub const INFO: (&str, &str) = (env!("CARGO_PKG_NAME"), env!("CARGO_PKG_VERSION"));

pub const COOKIE_NAME: &str = "sh_session";

fn valid_email(e: &str) -> bool {
    match e.split_once('@') {
        Some((local, domain)) => !local.is_empty() && !domain.contains('@') && !e.contains(char::is_whitespace)
            && domain.split('.').count() > 1 && domain.split('.').all(|p| !p.is_empty()),
        None => false,
    }
}

/// {"url","body"} of the login POST, or None for a malformed email or an empty password.
pub fn build_login_request(base: &str, email: &str, password: &str) -> Option<String> {
    if !valid_email(email) || password.is_empty() {
        return None;
    }
    let body = obj(vec![("email", s(email)), ("password", s(password))]).to_string();
    let url = format!("{}/login", base.trim_end_matches('/'));
    Some(obj(vec![("url", s(&url)), ("body", Json::Str(body))]).to_string())
}

pub fn build_cookie(jwt: &str) -> Option<String> {
    (!jwt.trim().is_empty()).then(|| format!("{COOKIE_NAME}={}", jwt.trim()))
}

/// Base64url (the JWT's encoding of its parts), padding optional.
fn base64url(t: &str) -> Option<Vec<u8>> {
    let mut out = Vec::new();
    let (mut acc, mut bits) = (0u32, 0);
    for c in t.trim_end_matches('=').bytes() {
        let v = match c {
            b'A'..=b'Z' => c - b'A',
            b'a'..=b'z' => c - b'a' + 26,
            b'0'..=b'9' => c - b'0' + 52,
            b'-' | b'+' => 62,
            b'_' | b'/' => 63,
            _ => return None,
        };
        acc = acc << 6 | v as u32;
        bits += 6;
        if bits >= 8 {
            bits -= 8;
            out.push((acc >> bits) as u8);
        }
    }
    Some(out)
}

/// Guest without a token; signed in with the token's user only while now is before its exp.
pub fn session_policy(jwt: Option<&str>, now: i64) -> String {
    let guest = obj(vec![("mode", s("guest")), ("isSignedIn", Json::Bool(false))]);
    let claims = jwt
        .and_then(|t| t.split('.').nth(1))
        .and_then(base64url)
        .and_then(|b| String::from_utf8(b).ok())
        .and_then(|p| Json::parse(&p));
    let Some(c) = claims else { return guest.to_string() };
    match c.get("exp") {
        Some(Json::Num(exp)) if (now as f64) < *exp && !c.text("sub").is_empty() => obj(vec![
            ("mode", s("user")),
            ("isSignedIn", Json::Bool(true)),
            ("userId", s(c.text("sub"))),
            ("email", s(c.text("email"))),
            ("expiresAt", Json::Num(*exp)),
        ])
        .to_string(),
        _ => guest.to_string(),
    }
}

pub fn selftest() -> bool {
    session_policy(None, 0).contains("\"guest\"") && build_login_request("b", "x", "p").is_none()
}

#[cfg(test)]
mod tests {
    use super::*;

    // header.payload.signature, the payload {"sub":"u1","email":"a@b.example","exp":1000}
    const TOKEN: &str = "e30.eyJzdWIiOiJ1MSIsImVtYWlsIjoiYUBiLmV4YW1wbGUiLCJleHAiOjEwMDB9.sig";

    #[test]
    fn policy_by_token() {
        assert_eq!(session_policy(None, 5), r#"{"mode":"guest","isSignedIn":false}"#);
        let v = Json::parse(&session_policy(Some(TOKEN), 999)).unwrap();
        assert_eq!((v.get("isSignedIn"), v.text("userId"), v.text("email")), (Some(&Json::Bool(true)), "u1", "a@b.example"));
        assert!(session_policy(Some(TOKEN), 1000).contains("\"isSignedIn\":false"));
        assert!(session_policy(Some("a.!!.c"), 0).contains("\"isSignedIn\":false"));
    }

    #[test]
    fn login_request_escaping_and_checks() {
        let v = Json::parse(&build_login_request("https://a.example/", "q@x.example", "p\"w\\1").unwrap()).unwrap();
        assert_eq!(v.text("url"), "https://a.example/login");
        assert_eq!(v.text("body"), r#"{"email":"q@x.example","password":"p\"w\\1"}"#);
        for (e, p) in [("qx.example", "pw"), ("q@x", "pw"), ("q@@x.example", "pw"), ("q @x.example", "pw"), ("q@x.example", "")] {
            assert_eq!(build_login_request("b", e, p), None, "{e}");
        }
        assert_eq!(build_cookie(" "), None);
        assert_eq!(build_cookie("t.k.n").unwrap(), "sh_session=t.k.n");
    }
}
