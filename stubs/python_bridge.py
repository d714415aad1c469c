"""Stand-in for Chaquopy's Python side: runs each module call that Python.java sends (JSON lines) in
a thread of its own. A Java object arrives as a proxy whose method calls go back to Java."""
import importlib, itertools, json, queue, sys, threading

out, sys.stdout = sys.stdout, sys.stderr
sys.path.insert(0, sys.argv[1])
lock, replies, numbers = threading.Lock(), {}, itertools.count()


def send(message):
    line = json.dumps(message, default=str)
    with lock:
        out.write(line + "\n")
        out.flush()


class JavaObject:
    def __init__(self, index):
        self.index = index

    def __getattr__(self, name):
        def call(*args):
            number, answer = next(numbers), queue.Queue()
            replies[number] = answer
            send({"callback": number, "object": self.index, "method": name, "args": args})
            reply = answer.get()
            if "error" in reply:
                raise RuntimeError(reply["error"])
            return reply.get("result")
        return call


def run(message):
    args = [JavaObject(a["java"]) if isinstance(a, dict) else a for a in message["args"]]
    try:
        send({"id": message["id"], "result": getattr(importlib.import_module(message["module"]), message["call"])(*args)})
    except Exception as e:
        send({"id": message["id"], "error": "%s: %s" % (type(e).__name__, e)})


for line in sys.stdin:
    message = json.loads(line)
    if "reply" in message:
        replies.pop(message["reply"]).put(message)
    else:
        threading.Thread(target=run, args=(message,), daemon=True).start()
