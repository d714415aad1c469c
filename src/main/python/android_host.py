"""The download engine: serves its page on 127.0.0.1 and runs its jobs, fetching apps from Google
Play at the PLAY_API setting with the account that login keeps."""
import json
import os
import re
import threading
import urllib.error
import urllib.parse
import urllib.request
import uuid
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PLAY_API = os.environ.get("PLAY_API", "https://android.clients.google.com").rstrip("/")
LINK = re.compile(r"https://play\.google\.com/store/apps/details\?(?:[^\s#]*&)?id=([\w.]+)")
engine = {}
jobs = {}


class NeedsLogin(Exception):
    pass


def account_file():
    return os.path.join(engine["root"], "account.json")


def download(job):
    """Fetches the app's APK file(s) into the job's folder; several are merged and signed."""
    folder = os.path.join(engine["root"], "jobs", job["id"])
    try:
        if not os.path.exists(account_file()):
            raise NeedsLogin()
        with open(account_file()) as f:
            auth = json.load(f)["auth"]
        request = urllib.request.Request(PLAY_API + "/fdfe/delivery?doc=" + job["package"], headers={"Authorization": "GoogleLogin auth=" + auth})
        try:
            with urllib.request.urlopen(request, timeout=60) as answer:
                files = json.load(answer)["files"]
        except urllib.error.HTTPError as e:
            if e.code == 401:
                raise NeedsLogin()
            raise RuntimeError("برنامه در گوگل‌پلی پیدا نشد" if e.code == 404 else "پاسخ گوگل‌پلی: %d" % e.code)
        os.makedirs(folder, exist_ok=True)
        out = os.path.join(folder, job["package"] + ".apk")
        if len(files) == 1:
            urllib.request.urlretrieve(files[0]["url"], out)
        else:
            bundle = os.path.join(folder, "bundle.apks")
            with zipfile.ZipFile(bundle, "w") as z:
                for f in files:
                    with urllib.request.urlopen(f["url"], timeout=60) as part:
                        z.writestr(os.path.basename(f["name"]), part.read())
            try:
                engine["service"].mergeAndSign(bundle, out)
            except Exception:
                raise RuntimeError("ادغام و امضای فایل‌ها انجام نشد")
        job.update(state="done", message="آماده", file=out)
    except NeedsLogin:
        job.update(state="login", message="نیاز به ورود به گوگل‌پلی")
    except Exception as e:
        job.update(state="failed", message="ناموفق: %s" % e)


class Page(BaseHTTPRequestHandler):
    def answer(self, code, body, kind="application/json; charset=utf-8", headers=()):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for header in headers:
            self.send_header(*header)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == "/":
            with open(os.path.join(engine["root"], "index.html"), "rb") as f:
                self.answer(200, f.read(), "text/html; charset=utf-8")
        elif self.path == "/jobs":
            self.answer(200, json.dumps(list(jobs.values())).encode())
        elif self.path.startswith("/files/") and (path := file_for_job(self.path[7:])):
            with open(path, "rb") as f:
                self.answer(200, f.read(), "application/vnd.android.package-archive", [("Content-Disposition", 'attachment; filename="%s"' % os.path.basename(path))])
        else:
            self.answer(404, b"{}")

    def do_POST(self):
        form = urllib.parse.parse_qs(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode())
        if self.path == "/jobs":
            found = LINK.search(form.get("url", [""])[0])
            if not found:
                return self.answer(400, json.dumps({"error": "در این متن لینک برنامه‌ای از گوگل‌پلی نیست"}).encode())
            job = {"id": uuid.uuid4().hex, "package": found.group(1), "state": "running", "message": "در حال دانلود…", "file": ""}
            jobs[job["id"]] = job
            threading.Thread(target=download, args=(job,), daemon=True).start()
            self.answer(200, json.dumps(job).encode())
        elif self.path == "/login":
            engine["service"].requestLogin()
            self.answer(200, b"{}")
        else:
            self.answer(404, b"{}")


def start(root, service):
    """Starts the page's server on a free port and returns its URL."""
    stop()
    server = ThreadingHTTPServer(("127.0.0.1", 0), Page)
    engine.update(root=root, service=service, server=server)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return "http://127.0.0.1:%d/" % server.server_port


def stop():
    server = engine.pop("server", None)
    if server:
        server.shutdown()
        server.server_close()


def login(mail, token):
    """Swaps the sign-in token for Google Play's auth token and keeps the account for later jobs."""
    try:
        form = urllib.parse.urlencode({"Email": mail, "Token": token}).encode()
        with urllib.request.urlopen(PLAY_API + "/auth", form, timeout=30) as answer:
            auth = dict(line.split("=", 1) for line in answer.read().decode().splitlines() if "=" in line)["Auth"]
    except Exception:
        return False
    with open(account_file(), "w") as f:
        json.dump({"mail": mail, "auth": auth}, f)
    return True


def status_text():
    running = sum(j["state"] == "running" for j in jobs.values())
    done = sum(j["state"] == "done" for j in jobs.values())
    return "%d دانلود در جریان، %d فایل آماده" % (running, done) if jobs else "آماده برای دانلود"


def file_for_job(job_id):
    job = jobs.get(job_id)
    return job["file"] if job and job["state"] == "done" else ""
