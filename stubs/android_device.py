#!/usr/bin/env python3
"""STAND-IN for the on-device test server of the Torlevia Android add-on
(the instrumentation started by `adb shell am instrument ...`).

There is no Android device here: `stubs/adb` imports this module and runs
serve(...) in the foreground of `adb shell am instrument`. The "device" is a
folder of state (see stubs/adb): packages.txt, screen.png, window_dump.xml (the
live uiautomator dump) and storage/ (= /sdcard).

Protocol (as in.co.torlevia.android.AndroidClient speaks it): one TCP
connection carries requests and responses, each one Java writeUTF string.
Request:  step__EQUALTO__<step>__AND__type__EQUALTO__..__AND__debugInfo__EQUALTO__..
          __AND__stepInfoJSON__EQUALTO__<json>__AND__elNotFoundInfo_ah__EQUALTO__<json|NO_AUTOHEALINFO>
Response: resultType__EQUALTO__INFO|SUCCESS|FAILURE|ERROR__AND__returnValue__EQUALTO__..
          [__AND__errorMessage__EQUALTO__..][__AND__variable__EQUALTO__name=value]
          [__AND__elsAccessors_ah / elsAccessorsWdAttrs_ah / elNotFoundAccessor_ah / alternateElAccessor_ah ..]
Steps are read from stepInfoJSON ([{"step": {"api": .., "args": [..]}}, ..]).
"""

import json
import os
import re
import shutil
import socketserver
import struct
import threading
import xml.etree.ElementTree as ET

FILES = "storage/Android/data/in.co.torlevia.android/files"
ATTRIBUTES = {"text": "text", "contentDesc": "content-desc", "resourceId": "resource-id"}
LOCK = threading.Lock()


class StepFailure(Exception):
    def __init__(self, msg, accessor=None):
        Exception.__init__(self, msg)
        self.msg, self.accessor = msg, accessor  # accessor: of the element not found


def text(v):
    return v if isinstance(v, str) else json.dumps(v)


def fmt(v):
    if isinstance(v, dict) and "api" in v:
        return "%s(%s)" % (v["api"], ", ".join(map(fmt, v["args"])))
    return json.dumps(v, ensure_ascii=False)


def failure(msg):
    return [("resultType", "FAILURE"), ("returnValue", "null"), ("errorMessage", msg)]


def encode(s):  # Java's modified UTF-8
    s = re.sub("[\U00010000-\U0010ffff]", lambda m: chr(0xD7C0 + (ord(m.group()) >> 10))
               + chr(0xDC00 + (ord(m.group()) & 0x3FF)), s)
    return s.encode("utf-8", "surrogatepass").replace(b"\0", b"\xc0\x80")


def decode(b):
    s = b.replace(b"\xc0\x80", b"\0").decode("utf-8", "surrogatepass")
    return s.encode("utf-16-le", "surrogatepass").decode("utf-16-le")


class Screen:
    """The live window_dump.xml; element identifiers computed as UiObjectNode.setIdentifiers does."""

    def __init__(self, device):
        self.path = os.path.join(device.dir, "window_dump.xml")
        self.tree = ET.parse(self.path)
        metadata = device.metadata()
        self.types = {m["qn"]: m.get("name") or "_a" + m["qn"].split(".")[-1] for m in metadata}
        self.names = {t for v in self.types.values() for t in v.split(",")}
        attributes = {m["qn"]: m["attributes"] for m in metadata if "attributes" in m}
        self.nodes = list(self.tree.getroot().iter())[1:]  # document order, the hierarchy excluded
        self.ids = {n: [] for n in self.nodes}
        by_class = {}
        for n in self.nodes:
            by_class.setdefault(n.get("class"), []).append(n)
        for cls, nodes in by_class.items():
            seen, index = {}, -1
            for a in attributes.get(cls, ["text", "contentDesc", "resourceId", "index"]):
                for n in nodes:
                    if a == "index":
                        index += 1
                        self.ids[n].append(index)
                        continue
                    v = n.get(ATTRIBUTES.get(a, ""))
                    if v and v.strip():
                        seen[v] = seen.get(v, -1) + 1
                        self.ids[n].append("%s[%d]" % (v, seen[v]) if seen[v] else v)

    def type(self, n):
        return self.types.get(n.get("class")) or "_a" + n.get("class", "View").split(".")[-1]

    def accessor(self, n):
        ids = self.ids[n]
        return "%s(%s)" % (self.type(n).split(",")[0], json.dumps(ids[0] if ids else 0, ensure_ascii=False))

    def find(self, typ, ident):
        for n in self.nodes:
            t, ids = self.types.get(n.get("class")), self.ids[n]
            if t is not None and typ not in t.split(","):
                continue
            if ident in ids:
                return n
            if isinstance(ident, str) and len(ident) > 1 and ident[0] == ident[-1] == "/" \
                    and any(isinstance(i, str) and re.fullmatch(".*%s.*" % ident[1:-1], i) for i in ids):
                return n
        return None

    def find_like(self, attrs):
        """Autoheal: of the same class, the first with the same resource-id, else content-desc, else text."""
        cls = attrs.get("class") or ""
        nodes = [n for n in self.nodes if not cls.strip() or n.get("class") == cls]
        for key in ("resource-id", "content-desc", "text"):
            for n in nodes:
                if (attrs.get(key) or "").strip() and n.get(key) == attrs[key]:
                    return n
        return None

    def save(self):
        self.tree.write(self.path, encoding="UTF-8", xml_declaration=True)


class Player:
    def __init__(self, device, heal=None):
        self.device, self.heal = device, heal  # heal: (accessor not found, attributes of its element)
        self.screen = Screen(device)
        self.used = {}  # accessor -> (element, its attributes when found)
        self.dirty = False

    def el(self, node, required=True):
        acc = fmt(node)
        if self.heal and acc == self.heal[0]:
            n = self.screen.find_like(self.heal[1])
        else:
            n = self.screen.find(node["api"], node["args"][0] if node["args"] else None)
        if n is None:
            if required:
                raise StepFailure("Element not found: " + acc, acc)
            return None
        if acc not in self.used:
            self.used[acc] = (n, {k: n.get(k) for k in ("class", "text", "content-desc", "resource-id")})
        return n

    def val(self, v):
        return self.call(v) if isinstance(v, dict) and "api" in v else v

    def call(self, node):
        api, args = node["api"], node["args"]
        if api in self.screen.names or re.match(r"_a[A-Z]\w*$", api):
            self.el(node)
            return fmt(node)
        if api == "_exists":
            return self.el(args[0], False) is not None
        if api == "_assertExists":
            self.el(args[0])
        elif api in ("_getText", "_getValue"):
            return self.el(args[0]).get("text", "")
        elif api == "_setValue":
            n, v = self.el(args[0]), self.val(args[1])
            n.set("text", "" if v is None else text(v))
            self.dirty = True
        elif api == "_click":
            n = self.el(args[0])
            if n.get("checkable") == "true":
                n.set("checked", "false" if n.get("checked") == "true" else "true")
                self.dirty = True
        elif api == "_assertEqual":
            actual, expected = (text(self.val(a)) for a in args[:2])
            if actual != expected:
                raise StepFailure("Assertion failed. Expected:[%s] Actual:[%s]" % (expected, actual))
        elif api == "_mActivateApplication":
            pkg = self.val(args[0])
            if pkg not in self.device.installed():
                raise StepFailure("Application not installed: " + pkg)
            return True
        elif api == "getARKey":  # the key (an accessor) of args[1] that resolves to the element args[0]
            n = self.el(args[0])
            for key in args[1]:
                m = re.match(r"(\w+)\((.*)\)$", key, re.S)
                if m:
                    try:
                        ident = json.loads(m.group(2))
                    except ValueError:
                        ident = m.group(2)
                    if self.screen.find(m.group(1), ident) is n:
                        return key
        else:  # anything else: its element arguments must be there; the value is null
            for a in args:
                self.val(a)
        return None


class Device:
    def __init__(self, device_dir, repo_dir, options):
        self.dir, self.repo = device_dir, repo_dir
        self.autoheal = options.get("isAutohealEnabled") == "true"
        self.autoheal_disabled = [a.strip() for a in options.get("autohealDisabledApis", "").split(",")]

    def installed(self):
        with open(os.path.join(self.dir, "packages.txt"), encoding="utf-8") as f:
            return [line.split()[0] for line in f if line.strip()]

    def metadata(self):
        path = os.path.join(self.dir, FILES, "metadata.json")
        if not os.path.isfile(path):
            path = os.path.join(self.repo, "config", "accessors_android.json")
        with open(path, encoding="utf-8") as f:
            return json.load(f)

    def handle(self, req, conn):
        if req.get("step", "").strip() == "close":
            return [("resultType", "INFO"), ("returnValue", "__CLOSE__")]
        nodes = [s["step"] for s in json.loads(req.get("stepInfoJSON") or "[]")]
        api = nodes[0]["api"] if nodes else None
        info = lambda v: [("resultType", "INFO"), ("returnValue", v)]
        if api == "ping":
            return info("PING RECEIVED")
        if api == "getDeviceIPAddress":
            return info("127.0.0.1")
        if api == "takeScreenShotAndUIDump":
            files = os.path.join(self.dir, FILES)
            os.makedirs(files, exist_ok=True)
            for src, name in zip(("screen.png", "window_dump.xml"), nodes[0]["args"]):
                shutil.copyfile(os.path.join(self.dir, src), os.path.join(files, os.path.basename(name)))
            return info("true")
        if api == "executeControllerMessage":
            try:
                return info(text(self.run(nodes[0]["args"])[0]))
            except StepFailure as e:
                return failure(e.msg)
        return self.play(nodes, req, conn)

    def run(self, nodes, heal=None):
        player = Player(self, heal)
        v = None
        for node in nodes:
            v = player.val(node)
        if player.dirty:
            player.screen.save()
        return v, player

    def play(self, nodes, req, conn):
        autoheal = self.autoheal and nodes and nodes[0]["api"] not in self.autoheal_disabled
        healed = []
        try:
            v, player = self.run(nodes)
        except StepFailure as e:
            if not (autoheal and e.accessor):
                return failure(e.msg)
            info = req.get("elNotFoundInfo_ah", "NO_AUTOHEALINFO")
            asked = conn.pop("asked", None)
            if info == "NO_AUTOHEALINFO":  # ask the client, once, for what it knows of the lost element
                if asked == (req.get("step"), e.accessor):
                    return failure(e.msg)
                conn["asked"] = (req.get("step"), e.accessor)
                return failure(e.msg) + [("elNotFoundAccessor_ah", e.accessor)]
            try:
                v, player = self.run(nodes, (e.accessor, json.loads(info)))
            except StepFailure as e2:
                return failure(e2.msg)
            healed = [("elNotFoundAccessor_ah", e.accessor),
                      ("alternateElAccessor_ah", player.screen.accessor(player.used[e.accessor][0]))]
        t = text(v)
        fields = [("resultType", "SUCCESS"), ("returnValue", t), ("variable", "___lastValue___=" + t)]
        if autoheal and player.used:
            accs = [player.screen.accessor(n) if player.heal and a == player.heal[0] else a
                    for a, (n, _) in player.used.items()]
            fields += [("elsAccessors_ah", json.dumps(accs, ensure_ascii=False)),
                       ("elsAccessorsWdAttrs_ah", json.dumps([a for _, a in player.used.values()], ensure_ascii=False))]
        return fields + healed


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        conn = {}
        while True:
            head = self.rfile.read(2)
            if len(head) < 2:
                return
            raw = decode(self.rfile.read(struct.unpack(">H", head)[0]))
            req = dict((kv.split("__EQUALTO__", 1) + [""])[:2] for kv in raw.split("__AND__"))
            with LOCK:
                try:
                    fields = self.server.device.handle(req, conn)
                except Exception as e:  # never leave the client waiting
                    fields = [("resultType", "ERROR"), ("errorMessage", "%s: %s" % (type(e).__name__, e))]
            data = encode("__AND__".join(k + "__EQUALTO__" + v for k, v in fields))
            self.wfile.write(struct.pack(">H", len(data)) + data)
            if ("returnValue", "__CLOSE__") in fields:
                threading.Thread(target=self.server.shutdown).start()
                return


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def serve(device_dir, repo_dir, port, options):
    """Runs the device's server on 127.0.0.1:port until a `close` request."""
    server = Server(("127.0.0.1", port), Handler)
    server.device = Device(device_dir, repo_dir, options)
    print(options.get("message", ""), flush=True)
    server.serve_forever(0.2)
    return 0
