"""The download engine: serves its page on 127.0.0.1 and runs the jobs that the page asks for."""
import json
import os
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

engine = {}
jobs = {}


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
            self.answer(200, json.dumps([{k: v for k, v in j.items() if k != "file"} for j in jobs.values()]).encode())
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


def status_text():
    running = sum(j["state"] == "running" for j in jobs.values())
    done = sum(j["state"] == "done" for j in jobs.values())
    return "%d دانلود در جریان، %d فایل آماده" % (running, done) if jobs else "آماده برای دانلود"


def file_for_job(job_id):
    job = jobs.get(job_id)
    return job["file"] if job and job["state"] == "done" else ""
