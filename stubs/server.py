"""Stand-ins for the servers the app names, over HTTPS on this machine (stubs/hosts maps the names
to 127.0.0.1; the JVM trusts target/stubs.p12, made by prepare.sh with the key used here):
- feeds.podhost.example: a public feed host, serving the files in stubs/feeds (an RSS feed, a tone);
- auth.streamhub.example: the StreamHub+ sign-in service, a plain stand-in: POST /login checks the
  email and password against stubs/data.json and answers a token signed here, or 401;
- dist.streamhub.example: the signed-in user's library feed, GET /music/<user id>/all.rss (RSS);
- music.streamhub.example: the music hub: GET /search?q=, /world/shelves?limit=&genres=, /wishlist/mine.
dist and the hub answer 401 without the sh_session cookie and take the user from its token.
Run from the project root: python3 stubs/server.py [port] (default 443)."""
import base64, hashlib, hmac, json, os, ssl, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, "data.json")))
ALBUMS, USERS = DATA["albums"], DATA["users"]
SECRET = os.urandom(32)
AUDIO = "https://dist.streamhub.example/audio/tone.wav"


def b64(raw):
    return base64.urlsafe_b64encode(raw).rstrip(b"=").decode()


def sign(body):
    return b64(hmac.new(SECRET, body.encode(), hashlib.sha256).digest())


def token(user):
    claims = {"sub": user["id"], "email": user["email"], "exp": int(time.time()) + 3600}
    body = b64(b'{"alg":"HS256","typ":"JWT"}') + "." + b64(json.dumps(claims).encode())
    return body + "." + sign(body)


def user_of(cookie):
    """The user of the unexpired token signed here that the sh_session cookie carries, or None."""
    for part in (cookie or "").split(";"):
        name, _, tok = part.strip().partition("=")
        body, _, sig = tok.rpartition(".")
        if name != "sh_session" or not body or not hmac.compare_digest(sig, sign(body)):
            continue
        claims = json.loads(base64.urlsafe_b64decode(body.split(".")[1] + "=="))
        if claims["exp"] > time.time():
            return next((u for u in USERS if u["id"] == claims["sub"]), None)
    return None


def library_rss(user):
    items = "".join(
        f"<item><title>{escape(t)}</title><itunes:author>{escape(a['artist'])}</itunes:author>"
        f"<itunes:duration>{secs}</itunes:duration><enclosure url=\"{AUDIO}\" type=\"audio/wav\"/></item>\n"
        for a in (ALBUMS[i] for i in user["library"]) for t, secs in a["tracks"])
    return (f'<?xml version="1.0"?>\n<rss version="2.0" xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd">'
            f"<channel><title>Library of {escape(user['email'])}</title>\n{items}</channel></rss>")


def album(i, user):
    a = ALBUMS[i]
    return {"title": a["title"], "artist": a["artist"], "inLibrary": i in user["library"], "wanted": i in user["wishlist"]}


def hub(path, query, user):
    if path == "/search":
        q = query.get("q", [""])[0].strip().lower()
        hits = [a for a in ALBUMS if q and (q in a["title"].lower() or q in a["artist"].lower())]
        return 200, {"query": q, "results": [{"title": a["title"], "artist": a["artist"]} for a in hits]}
    if path == "/world/shelves":
        limit = int(query.get("limit", ["8"])[0])
        genres = [g for g in query.get("genres", [""])[0].split(",") if g]
        shelves = [{"genre": g, "albums": [album(i, user) for i, a in enumerate(ALBUMS) if a["genre"] == g][:limit]}
                   for g in genres]
        return 200, {"shelves": shelves}
    if path == "/wishlist/mine":
        return 200, {"items": [dict(album(i, user), kind="album") for i in user["wishlist"]]}
    return 404, {"error": "no such path"}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, ctype="application/json"):
        raw = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.headers.get("Host", "").split(":")[0] != "auth.streamhub.example" or self.path != "/login":
            return self.reply(404, {"error": "no such path"})
        try:
            creds = json.loads(body)
        except ValueError:
            return self.reply(400, {"error": "body is not JSON"})
        user = next((u for u in USERS if u["email"] == creds.get("email") and u["password"] == creds.get("password")), None)
        self.reply(200, {"token": token(user)}) if user else self.reply(401, {"error": "wrong email or password"})

    def do_GET(self):
        host, url = self.headers.get("Host", "").split(":")[0], urlsplit(self.path)
        name = os.path.basename(url.path)
        if host == "feeds.podhost.example" or url.path.startswith("/audio/"):
            path = os.path.join(HERE, "feeds", name)
            if not name or not os.path.isfile(path):
                return self.reply(404, {"error": "no such file"})
            return self.reply(200, open(path, "rb").read(), "audio/wav" if name.endswith(".wav") else "application/rss+xml")
        user = user_of(self.headers.get("Cookie"))
        if user is None:
            return self.reply(401, {"error": "sign in first"})
        if host == "music.streamhub.example":
            return self.reply(*hub(url.path, parse_qs(url.query), user))
        parts = [unquote(p) for p in url.path.split("/")]
        if host == "dist.streamhub.example" and parts[:2] == ["", "music"] and parts[2:] == [user["id"], "all.rss"]:
            return self.reply(200, library_rss(user).encode(), "application/rss+xml")
        self.reply(404, {"error": "no such feed"})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 443), Handler)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain("target/stubs.crt", "target/stubs.key")
    server.socket = tls.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
