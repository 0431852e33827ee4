"""Stand-ins for the servers the app names (README): a public feed host, the StreamHub+ sign-in (a plain
stand-in), dist (the user's library feed) and the music hub. HTTPS on 127.0.0.1:443 (or argument 1)."""
import base64, hashlib, hmac, json, os, ssl, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, "data.json")))
ALBUMS, USERS, SECRET = DATA["albums"], DATA["users"], os.urandom(32)


def b64(raw):
    return base64.urlsafe_b64encode(raw).rstrip(b"=").decode()


def sign(body):
    return b64(hmac.new(SECRET, body.encode(), hashlib.sha256).digest())


def user_of(cookie):
    """The user of the unexpired token, signed here, in the sh_session cookie; or None."""
    for part in (cookie or "").split(";"):
        name, _, token = part.strip().partition("=")
        body, _, sig = token.rpartition(".")
        if name == "sh_session" and body and hmac.compare_digest(sig, sign(body)):
            claims = json.loads(base64.urlsafe_b64decode(body.split(".")[1] + "=="))
            if claims["exp"] > time.time():
                return next(u for u in USERS if u["id"] == claims["sub"])


def album(i, user):
    a = ALBUMS[i]
    return {"title": a["title"], "artist": a["artist"], "inLibrary": i in [t[0] for t in user["library"]], "wanted": i in user["wishlist"]}


def hub(path, query, user):
    arg = lambda k: query.get(k, [""])[0]
    if path == "/search":
        q = arg("q").strip().lower()
        return {"results": [album(i, user) for i, a in enumerate(ALBUMS) if q and q in (a["title"] + "\n" + a["artist"]).lower()]}
    if path == "/world/shelves":
        return {"shelves": [{"title": g.title(), "albums": [album(i, user) for i, a in enumerate(ALBUMS) if a["genre"] == g][:int(arg("limit"))]}
                            for g in arg("genres").split(",")]}
    if path == "/wishlist/mine":
        return {"items": [dict(album(i, user), kind="album") for i in user["wishlist"]]}


def library_rss(user):
    items = "".join(f"<item><title>{escape(t)}</title><itunes:author>{escape(a['artist'])}</itunes:author><itunes:duration>"
                    f'{secs}</itunes:duration><enclosure url="https://feeds.podhost.example/tone.wav"/></item>\n'
                    for i, t, secs in user["library"] for a in [ALBUMS[i]])
    return f"<rss><channel><title>{escape(user['email'])}</title>\n{items}</channel></rss>".encode()


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        raw = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_POST(self):
        creds = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        user = next((u for u in USERS if [u["email"], u["password"]] == [creds.get("email"), creds.get("password")]), None)
        if not user or self.path != "/login":
            return self.reply(401, {"error": "wrong email or password"})
        claims = {"sub": user["id"], "email": user["email"], "exp": int(time.time()) + 3600}
        body = b64(b'{"alg":"HS256"}') + "." + b64(json.dumps(claims).encode())
        self.reply(200, {"token": body + "." + sign(body)})

    def do_GET(self):
        host, url = self.headers["Host"].split(":")[0], urlsplit(self.path)
        file = os.path.join(HERE, "feeds", os.path.basename(url.path))
        if host == "feeds.podhost.example" and not self.headers["Cookie"]:  # public: answers no session-bearing request
            return self.reply(200, open(file, "rb").read()) if os.path.isfile(file) else self.reply(404, {})
        user = user_of(self.headers["Cookie"])
        answer = hub(url.path, parse_qs(url.query), user) if user and host.startswith("music.") else None
        if user and host.startswith("dist.") and url.path == f"/music/{user['id']}/all.rss":
            return self.reply(200, library_rss(user))
        self.reply(200, answer) if answer else self.reply(401 if not user else 404, {})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int((sys.argv + ["443"])[1])), Handler)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain("target/stubs.crt", "target/stubs.key")
    server.socket = tls.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
