#!/usr/bin/env python3
"""Stand-in for the fleet backend on 127.0.0.1, port argv[1] (default 8080): login by unsigned JWT
against accounts.json, fix upload by device token."""
import base64, json, os, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "accounts.json")))
VESSELS = {v["deviceToken"]: v for a in DATA["accounts"].values() for v in a["vessels"]}
FIXES = {}


def claims(token):
    part = (token.split(".") + [""])[1]
    try:
        return json.loads(base64.urlsafe_b64decode(part + "=" * (-len(part) % 4)))
    except ValueError:
        return {}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body).encode() if code == 200 else body.encode()
        self.send_response(code)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "null")
        if self.path == "/api/auth/google":
            c = claims(body.get("idToken", ""))
            if c.get("aud") not in DATA["clientIds"] or c.get("exp", 0) <= time.time():
                return self.reply(401, "Invalid ID token")
            account = DATA["accounts"].get(c.get("email"), {})
            return self.reply(200, {"user": {"name": account.get("name"), "email": c.get("email")},
                                    "vessels": account.get("vessels", [])})
        if self.path == "/api/fixes":
            vessel = VESSELS.get(self.headers.get("Authorization", "").removeprefix("Bearer "))
            if vessel is None:
                return self.reply(401, "Unknown device token")
            held = FIXES.setdefault(vessel["id"], [])
            held.extend(body)
            print(f"{vessel['name']}: {len(held)} fixes held", flush=True)
            return self.reply(200, {"accepted": len(body)})
        self.reply(404, "Not found")


ThreadingHTTPServer(("127.0.0.1", int((sys.argv + ["8080"])[1])), Handler).serve_forever()
