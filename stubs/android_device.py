#!/usr/bin/env python3
"""STAND-IN for the on-device test server of the Torlevia Android add-on
(the instrumentation started by `adb shell am instrument ...`).

There is no Android device here. `stubs/adb` imports this module and runs
`serve(...)` in the foreground of `adb shell am instrument`. The "device" is a
folder of state (see stubs/adb): packages.txt, props, screen.png,
window_dump.xml (a uiautomator dump) and storage/ (= /sdcard).

Protocol (as in.co.torlevia.android.AndroidClient speaks it): one TCP
connection carries requests and responses, each one Java DataOutputStream
writeUTF string (2-byte big-endian length + "modified UTF-8").
Request:  step__EQUALTO__<step>__AND__type__EQUALTO__<type>__AND__debugInfo__EQUALTO__..
          __AND__stepInfoJSON__EQUALTO__<json>__AND__elNotFoundInfo_ah__EQUALTO__<json|NO_AUTOHEALINFO>
Response: resultType__EQUALTO__INFO|SUCCESS|FAILURE|ERROR__AND__returnValue__EQUALTO__..
          [__AND__errorMessage__EQUALTO__..][__AND__variable__EQUALTO__name=value]
          [__AND__elsAccessors_ah__EQUALTO__..][__AND__elsAccessorsWdAttrs_ah__EQUALTO__..]
          [__AND__elNotFoundAccessor_ah__EQUALTO__..][__AND__alternateElAccessor_ah__EQUALTO__..]
"""

import json
import os
import re
import shutil
import socket
import socketserver
import struct
import sys
import threading
import xml.etree.ElementTree as ET

FILES_DIR = "storage/Android/data/in.co.torlevia.android/files"
NO_AUTOHEALINFO = "NO_AUTOHEALINFO"

# Used only when neither the metadata.json pushed by the client nor the repo's
# config/accessors_android.json is there.
DEFAULT_METADATA = [
    {"qn": "android.widget.Button", "name": "_button"},
    {"qn": "android.widget.EditText", "name": "_textbox"},
    {"qn": "android.widget.TextView", "name": "_textView"},
    {"qn": "android.widget.CheckBox", "name": "_checkbox"},
    {"qn": "android.widget.RadioButton", "name": "_radio"},
    {"qn": "android.widget.ImageView", "name": "_image"},
    {"qn": "android.widget.ImageButton", "name": "_imageButton"},
    {"qn": "android.widget.Spinner", "name": "_select"},
    {"qn": "android.widget.Switch", "name": "_switch"},
    {"qn": "android.webkit.WebView", "name": "_webView"},
    {"qn": "android.widget.FrameLayout", "name": "_frameLayout"},
    {"qn": "android.widget.LinearLayout", "name": "_linearLayout"},
]

# APIs that look at an element without needing it to be there
EXISTENCE_APIS = {"_exists", "_isVisible", "_assertNotExists"}


def log(msg):
    try:
        sys.stdout.write(msg + "\n")
        sys.stdout.flush()
    except Exception:
        pass


# ---------------------------------------------------------------- modified UTF-8

def encode_mutf8(s):
    out = bytearray()
    for ch in s:
        c = ord(ch)
        if c == 0:
            out += b"\xc0\x80"
        elif c < 0x80:
            out.append(c)
        elif c <= 0xFFFF:
            out += ch.encode("utf-8", "surrogatepass")
        else:
            c -= 0x10000
            for sur in (0xD800 + (c >> 10), 0xDC00 + (c & 0x3FF)):
                out += chr(sur).encode("utf-8", "surrogatepass")
    return bytes(out)


def decode_mutf8(b):
    s = b.replace(b"\xc0\x80", b"\x00").decode("utf-8", "surrogatepass")
    # join surrogate pairs (Java writes supplementary characters as two 3-byte sequences)
    return s.encode("utf-16-le", "surrogatepass").decode("utf-16-le", "surrogatepass")


def read_exact(sock, n):
    buf = b""
    while len(buf) < n:
        chunk = sock.recv(n - len(buf))
        if not chunk:
            return None
        buf += chunk
    return buf


def read_utf(sock):
    head = read_exact(sock, 2)
    if head is None:
        return None
    (length,) = struct.unpack(">H", head)
    data = read_exact(sock, length) if length else b""
    if data is None:
        return None
    return decode_mutf8(data)


def write_utf(sock, s):
    data = encode_mutf8(s)
    if len(data) > 0xFFFF:
        raise ValueError("encoded string too long: %d bytes" % len(data))
    sock.sendall(struct.pack(">H", len(data)) + data)


# ---------------------------------------------------------------- requests / responses

def parse_request(s):
    req = {}
    for token in s.split("__AND__"):
        kv = token.split("__EQUALTO__", 1)
        req[kv[0]] = kv[1] if len(kv) > 1 else ""
    return req


def build_response(fields):
    """fields: list of (key, value). Empty values are left out: the client's
    String.split drops a trailing empty part and would fail on keyValue[1]."""
    parts = []
    for k, v in fields:
        if v is None or v == "":
            continue
        parts.append(k + "__EQUALTO__" + v)
    return "__AND__".join(parts)


# ---------------------------------------------------------------- a tiny parser for Sahi steps

class ParseError(Exception):
    pass


class Regex(str):
    """A /regex/ literal, kept as its "/.../" text (UiObjectNode treats such strings as regexes)."""


class StepParser:
    def __init__(self, text):
        self.s = text
        self.i = 0

    def ws(self):
        while self.i < len(self.s) and self.s[self.i] in " \t\r\n":
            self.i += 1

    def peek(self):
        self.ws()
        return self.s[self.i] if self.i < len(self.s) else ""

    def statements(self):
        stmts = []
        while True:
            while self.peek() == ";":
                self.i += 1
            if self.peek() == "":
                break
            stmts.append(self.expr())
            if self.peek() not in (";", ""):
                raise ParseError("unexpected '%s' at %d in %s" % (self.peek(), self.i, self.s))
        return stmts

    def expr(self):
        c = self.peek()
        if c in "\"'":
            return self.string()
        if c == "/":
            return self.regex()
        if c == "{" or c == "[":
            return self.json_value()
        if c == "-" or c.isdigit():
            return self.number()
        m = re.compile(r"[A-Za-z_$][\w$]*(\.[A-Za-z_$][\w$]*)*").match(self.s, self.i)
        if not m:
            raise ParseError("unexpected '%s' at %d in %s" % (c, self.i, self.s))
        name = m.group(0)
        self.i = m.end()
        if self.peek() == "(":
            self.i += 1
            args = []
            if self.peek() == ")":
                self.i += 1
            else:
                while True:
                    args.append(self.expr())
                    c = self.peek()
                    self.i += 1
                    if c == ")":
                        break
                    if c != ",":
                        raise ParseError("expected , or ) at %d in %s" % (self.i - 1, self.s))
            return {"api": strip_sahi(name), "args": args}
        if name == "true":
            return True
        if name == "false":
            return False
        if name in ("null", "undefined"):
            return None
        return name

    def string(self):
        q = self.s[self.i]
        self.i += 1
        out = []
        while self.i < len(self.s):
            c = self.s[self.i]
            if c == "\\" and self.i + 1 < len(self.s):
                n = self.s[self.i + 1]
                self.i += 2
                if n == "u" and re.match(r"[0-9a-fA-F]{4}", self.s[self.i:self.i + 4]):
                    out.append(chr(int(self.s[self.i:self.i + 4], 16)))
                    self.i += 4
                else:
                    out.append({"n": "\n", "t": "\t", "r": "\r", "b": "\b", "f": "\f"}.get(n, n))
                continue
            self.i += 1
            if c == q:
                return "".join(out)
            out.append(c)
        raise ParseError("unterminated string in " + self.s)

    def regex(self):
        start = self.i
        self.i += 1
        while self.i < len(self.s):
            c = self.s[self.i]
            if c == "\\":
                self.i += 2
                continue
            self.i += 1
            if c == "/":
                while self.i < len(self.s) and self.s[self.i].isalpha():
                    self.i += 1  # flags
                body = self.s[start:self.i]
                return Regex(body[:body.rindex("/") + 1])
        raise ParseError("unterminated regex in " + self.s)

    def number(self):
        m = re.compile(r"-?\d+(\.\d+)?([eE][-+]?\d+)?").match(self.s, self.i)
        if not m:
            raise ParseError("bad number at %d in %s" % (self.i, self.s))
        self.i = m.end()
        t = m.group(0)
        return float(t) if ("." in t or "e" in t or "E" in t) else int(t)

    def json_value(self):
        dec = json.JSONDecoder()
        try:
            val, end = dec.raw_decode(self.s, self.i)
        except ValueError as e:
            raise ParseError("bad JSON at %d in %s: %s" % (self.i, self.s, e))
        self.i = end
        return val


def strip_sahi(name):
    while name.startswith("_sahi."):
        name = name[len("_sahi."):]
    return name


def parse_step(text):
    text = text.strip()
    return StepParser(text).statements()


def normalize_node(v):
    """stepInfoJSON node -> the same shape as StepParser output."""
    if isinstance(v, dict) and "api" in v:
        return {"api": strip_sahi(str(v["api"])), "args": [normalize_node(a) for a in (v.get("args") or [])]}
    if isinstance(v, list):
        return [normalize_node(a) for a in v]
    return v


def statements_from_step_info(step_info_json):
    """[{"step": {"api":..,"args":[..]}}, ...] -> list of nodes, or None."""
    if not step_info_json:
        return None
    try:
        data = json.loads(step_info_json)
    except ValueError:
        return None
    if isinstance(data, dict):
        data = [data]
    if not isinstance(data, list) or not data:
        return None
    out = []
    for item in data:
        if not isinstance(item, dict):
            return None
        node = item.get("step", item)
        if not isinstance(node, dict) or "api" not in node:
            return None
        out.append(normalize_node(node))
    return out


def fmt_value(v):
    if isinstance(v, dict) and "api" in v:
        return v["api"] + "(" + ", ".join(fmt_value(a) for a in v["args"]) + ")"
    if isinstance(v, Regex):
        return str(v)
    if isinstance(v, bool):
        return "true" if v else "false"
    if v is None:
        return "null"
    if isinstance(v, (int, float)):
        return str(v)
    if isinstance(v, str):
        return json.dumps(v, ensure_ascii=False)
    return json.dumps(v, ensure_ascii=False)


# ---------------------------------------------------------------- the screen (uiautomator dump)

def is_blank(s):
    return s is None or s.strip() == ""


class Element:
    def __init__(self, node, parent):
        self.node = node
        self.parent = parent
        self.identifiers = []
        self.sahi_type = None

    def attr(self, name):
        return self.node.get(name, "")

    @property
    def cls(self):
        return self.node.get("class")

    def type_name(self):
        if self.sahi_type:
            return self.sahi_type.split(",")[0]
        c = self.cls or "View"
        return "_a" + c[c.rfind(".") + 1:]

    def accessor(self):
        ident = self.identifiers[0] if self.identifiers else 0
        return self.type_name() + "(" + fmt_value(ident) + ")"

    def ah_attrs(self):
        return {"class": self.attr("class"), "text": self.attr("text"),
                "content-desc": self.attr("content-desc"), "resource-id": self.attr("resource-id")}

    def matches(self, type_, identifier):
        # as UiObjectNode.matchTypeAndIdentifier
        if type_ is None or identifier is None:
            return False
        if not (self.sahi_type is None or type_ in self.sahi_type.split(",")):
            return False
        if isinstance(identifier, bool):
            return False
        if isinstance(identifier, int):
            if any(isinstance(i, int) and i == identifier for i in self.identifiers):
                return True
            return False
        if not isinstance(identifier, str):
            return False
        if identifier in [i for i in self.identifiers if isinstance(i, str)]:
            return True
        if len(identifier) >= 2 and identifier.startswith("/") and identifier.endswith("/"):
            pattern = ".*" + identifier[1:-1] + ".*"
            for i in self.identifiers:
                if isinstance(i, str):
                    try:
                        if re.fullmatch(pattern, i):
                            return True
                    except re.error:
                        return False
        return False


def load_metadata(device_dir, repo_dir):
    for path in (os.path.join(device_dir, FILES_DIR, "metadata.json"),
                 os.path.join(repo_dir, "config", "accessors_android.json")):
        if os.path.isfile(path):
            try:
                with open(path, encoding="utf-8") as f:
                    data = json.load(f)
                if isinstance(data, list):
                    return data
            except (ValueError, OSError) as e:
                log("bad metadata %s: %s" % (path, e))
    return DEFAULT_METADATA


class Screen:
    """window_dump.xml with identifiers computed as UiObjectNode.setIdentifiers does."""

    def __init__(self, dump_path, metadata):
        self.dump_path = dump_path
        self.tree = ET.parse(dump_path)
        self.root = self.tree.getroot()
        type_map, attr_map = {}, {}
        for entry in metadata:
            if not isinstance(entry, dict) or "qn" not in entry:
                continue
            qn = str(entry["qn"])
            name = entry.get("name")
            type_map[qn] = str(name) if name is not None else "_a" + qn[qn.rfind(".") + 1:]
            if isinstance(entry.get("attributes"), list):
                attr_map[qn] = [str(a) for a in entry["attributes"]]
        self.elements = []  # document (pre-)order, the hierarchy root excluded

        def walk(node, parent):
            for child in node:
                el = Element(child, parent)
                el.sahi_type = type_map.get(el.cls)
                self.elements.append(el)
                walk(child, el)
        walk(self.root, None)

        by_class = {}
        for el in self.elements:
            by_class.setdefault(el.cls, []).append(el)
        for cls, els in by_class.items():
            text_counts = {}
            index = -1
            for attribute in attr_map.get(cls, ["text", "contentDesc", "resourceId", "index"]):
                for el in els:
                    if attribute in ("text", "contentDesc", "resourceId"):
                        value = el.node.get({"text": "text", "contentDesc": "content-desc",
                                             "resourceId": "resource-id"}[attribute])
                        if is_blank(value):
                            continue
                        if value in text_counts:
                            text_counts[value] += 1
                            el.identifiers.append("%s[%d]" % (value, text_counts[value]))
                        else:
                            text_counts[value] = 0
                            el.identifiers.append(value)
                    elif attribute == "index":
                        index += 1
                        el.identifiers.append(index)

    def find(self, type_, identifier):
        for el in self.elements:
            if el.matches(type_, identifier):
                return el
        return None

    def find_like(self, attrs):
        """Autoheal: same class, then same resource-id, else content-desc, else text."""
        cls = attrs.get("class")
        cands = [e for e in self.elements if is_blank(cls) or e.cls == cls]
        for key in ("resource-id", "content-desc", "text"):
            v = attrs.get(key)
            if is_blank(v):
                continue
            for e in cands:
                if e.attr(key) == v:
                    return e
        return None

    def save(self):
        tmp = self.dump_path + ".tmp"
        self.tree.write(tmp, encoding="UTF-8", xml_declaration=True)
        os.replace(tmp, self.dump_path)


# ---------------------------------------------------------------- playing steps

class StepFailure(Exception):
    def __init__(self, message, not_found=None):
        Exception.__init__(self, message)
        self.message = message
        self.not_found = not_found  # accessor string of a missing element


class Player:
    def __init__(self, device, accessor_types, screen, overrides=None):
        self.device = device
        self.accessor_types = accessor_types
        self.screen = screen
        self.overrides = overrides or {}
        self.used = []  # (accessor, element, attrs) in the order used
        self.dirty = False

    def is_accessor(self, api):
        if api in self.accessor_types:
            return True
        return bool(re.match(r"_a[A-Z]\w*$", api))

    def element(self, node, required=True):
        acc = fmt_value(node)
        el = self.overrides.get(acc)
        if el is None and self.screen is not None and node["args"]:
            el = self.screen.find(node["api"], node["args"][0])
        if el is None:
            if required:
                raise StepFailure("Element not found: " + acc, not_found=acc)
            return None
        if acc not in [u[0] for u in self.used]:
            self.used.append((acc, el, el.ah_attrs()))  # attrs as found, before the step changes them
        return el

    def value(self, v):
        if isinstance(v, dict) and "api" in v:
            return self.call(v)
        if isinstance(v, list):
            return [self.value(a) for a in v]
        return v

    def el_arg(self, node, i=0, required=True):
        args = node["args"]
        if i >= len(args):
            raise StepFailure("%s needs an element" % node["api"])
        a = args[i]
        if isinstance(a, dict) and "api" in a and self.is_accessor(a["api"]):
            return self.element(a, required)
        raise StepFailure("%s: not an element: %s" % (node["api"], fmt_value(a)))

    def call(self, node):
        api, args = node["api"], node["args"]
        if self.is_accessor(api):
            self.element(node)
            return fmt_value(node)
        if api in ("_exists", "_isVisible"):
            return self.el_arg(node, required=False) is not None
        if api == "_assertNotExists":
            if self.el_arg(node, required=False) is not None:
                raise StepFailure("Assertion failed: element exists: " + fmt_value(args[0]))
            return None
        if api in ("_getText", "_getValue"):
            return self.el_arg(node).attr("text")
        if api == "_getAttribute":
            el = self.el_arg(node)
            name = str(self.value(args[1])) if len(args) > 1 else ""
            name = {"resourceId": "resource-id", "contentDesc": "content-desc",
                    "className": "class", "longClickable": "long-clickable"}.get(name, name)
            return el.node.get(name)
        if api in ("_checked", "_isChecked"):
            return self.el_arg(node).attr("checked") == "true"
        if api == "_setValue":
            el = self.el_arg(node)
            text = self.value(args[1]) if len(args) > 1 else ""
            text = "" if text is None else to_text(text)
            # XML 1.0 cannot hold control characters other than tab/CR/LF
            el.node.set("text", re.sub("[\x00-\x08\x0b\x0c\x0e-\x1f]", "", text))
            self.dirty = True
            return None
        if api in ("_click", "_check", "_uncheck"):
            el = self.el_arg(node)
            if el.attr("checkable") == "true":
                now = {"_check": "true", "_uncheck": "false"}.get(
                    api, "false" if el.attr("checked") == "true" else "true")
                el.node.set("checked", now)
                self.dirty = True
            return None
        if api in ("_mActivateApplication", "_mStartApplication", "_mLaunchApplication"):
            pkg = to_text(self.value(args[0])) if args else ""
            if not self.device.is_installed(pkg):
                raise StepFailure("Application not installed: " + pkg)
            self.device.set_current_app(pkg)
            return True
        if api == "_assertExists":
            self.el_arg(node)
            return None
        if api in ("_assertEqual", "_assertNotEqual"):
            a = to_text(self.value(args[0])) if args else "null"
            b = to_text(self.value(args[1])) if len(args) > 1 else "null"
            if (a == b) != (api == "_assertEqual"):
                raise StepFailure("Assertion failed. Expected:[%s] Actual:[%s]" % (b, a))
            return None
        if api in ("_assertTrue", "_assert", "_assertFalse"):
            v = self.value(args[0]) if args else None
            ok = truthy(v)
            if ok != (api != "_assertFalse"):
                raise StepFailure("Assertion failed: " + fmt_value(args[0] if args else None))
            return None
        if api in ("_assertContainsText",):
            text = to_text(self.value(args[0])) if args else ""
            el = self.el_arg(node, 1)
            if text not in el.attr("text"):
                raise StepFailure("Assertion failed: %s does not contain %s" % (fmt_value(args[1]), text))
            return None
        # anything else (getARKey(...), _wait, _log, other actions): its element
        # arguments must be there; the value is null
        for a in args:
            self.value(a)
        return None


def to_text(v):
    if v is None:
        return "null"
    if isinstance(v, bool):
        return "true" if v else "false"
    if isinstance(v, float) and v.is_integer():
        return str(int(v))
    if isinstance(v, (dict, list)):
        return json.dumps(v, ensure_ascii=False)
    return str(v)


def truthy(v):
    if isinstance(v, str):
        return v not in ("", "false", "null")
    return bool(v)


# ---------------------------------------------------------------- the device server

class Device:
    def __init__(self, device_dir, repo_dir, options):
        self.dir = device_dir
        self.repo = repo_dir
        self.options = options
        self.lock = threading.RLock()
        self.autoheal = str(options.get("isAutohealEnabled", "false")).lower() == "true"
        self.autoheal_disabled = set(a.strip() for a in str(options.get("autohealDisabledApis", "")).split(",")
                                     if a.strip() and a.strip() != "null")
        self.current_app = None

    # state
    def packages(self):
        pk = {}
        path = os.path.join(self.dir, "packages.txt")
        if os.path.isfile(path):
            with open(path, encoding="utf-8") as f:
                for line in f:
                    parts = line.split()
                    if parts:
                        pk[parts[0]] = parts[1] if len(parts) > 1 else ""
        return pk

    def is_installed(self, pkg):
        return pkg in self.packages()

    def set_current_app(self, pkg):
        self.current_app = pkg
        try:
            with open(os.path.join(self.dir, "current_app.txt"), "w", encoding="utf-8") as f:
                f.write(pkg + "\n")
        except OSError:
            pass

    def files_dir(self):
        d = os.path.join(self.dir, FILES_DIR)
        os.makedirs(d, exist_ok=True)
        return d

    def metadata(self):
        return load_metadata(self.dir, self.repo)

    def screen(self):
        path = os.path.join(self.dir, "window_dump.xml")
        if not os.path.isfile(path):
            return None, self.metadata()
        md = self.metadata()
        return Screen(path, md), md

    # INFO requests
    def handle(self, req, conn_state):
        step = req.get("step", "").strip()
        bare = strip_sahi(step.rstrip(";").strip())
        if bare == "close":
            return [("resultType", "INFO"), ("returnValue", "__CLOSE__")], True
        if bare == "ping()":
            return [("resultType", "INFO"), ("returnValue", "PING RECEIVED")], False
        if bare == "getDeviceIPAddress()":
            return [("resultType", "INFO"), ("returnValue", "127.0.0.1")], False
        if bare.startswith("takeScreenShotAndUIDump("):
            return self.screenshot(bare), False
        if bare == "getAPIs()":
            md = self.metadata()
            return [("resultType", "INFO"), ("returnValue", json.dumps(md, separators=(",", ":")))], False
        if bare == "getWebViewPropertiesJSON()":
            v = self.webview_json()
            return [("resultType", "INFO"), ("returnValue", v), ("variable", "webViewPropertiesJSON=" + v)], False
        if bare.startswith("executeControllerMessage(") and bare.endswith(")"):
            return self.controller_message(bare[len("executeControllerMessage("):-1]), False
        return self.play(req, conn_state), False

    def screenshot(self, bare):
        try:
            args = parse_step(bare)[0]["args"]
            names = [os.path.basename(str(a)) for a in args[:2]]
        except (ParseError, IndexError, KeyError, TypeError):
            names = ["deviceScreenShot.png", "deviceUIDump.xml"]
        while len(names) < 2:
            names.append(["deviceScreenShot.png", "deviceUIDump.xml"][len(names)])
        ok = True
        with self.lock:
            files = self.files_dir()
            for src, name in (("screen.png", names[0]), ("window_dump.xml", names[1])):
                path = os.path.join(self.dir, src)
                if os.path.isfile(path):
                    shutil.copyfile(path, os.path.join(files, name))
                else:
                    ok = False
        return [("resultType", "INFO"), ("returnValue", "true" if ok else "false")]

    def webview_json(self):
        try:
            screen, _ = self.screen()
        except ET.ParseError:
            screen = None
        if screen is None:
            return "null"
        for el in screen.elements:
            if el.cls == "android.webkit.WebView":
                m = re.match(r"\[(-?\d+),(-?\d+)\]\[(-?\d+),(-?\d+)\]", el.attr("bounds"))
                if not m:
                    return "null"
                l, t, r, b = m.groups()
                return json.dumps({"webViewPackageName": el.attr("package"), "webViewLeft": l,
                                   "webViewTop": t, "webViewRight": r, "webViewBottom": b})
        return "null"

    def controller_message(self, inner):
        stmts = None
        for text in (inner, unescape_json_string(inner)):
            if text is None:
                continue
            try:
                stmts = parse_step(text)
                break
            except ParseError:
                continue
        if not stmts:
            return [("resultType", "ERROR"), ("errorMessage", "Could not parse: " + inner)]
        with self.lock:
            try:
                screen, md = self.screen()
                player = Player(self, accessor_types(md), screen)
                v = None
                for s in stmts:
                    v = player.value(s)
                if player.dirty and screen is not None:
                    screen.save()
                return [("resultType", "INFO"), ("returnValue", to_text(v))]
            except StepFailure as e:
                return [("resultType", "FAILURE"), ("returnValue", "null"), ("errorMessage", e.message)]

    # played steps
    def play(self, req, conn_state):
        step = req.get("step", "")
        stmts = statements_from_step_info(req.get("stepInfoJSON"))
        if stmts is None:
            try:
                stmts = parse_step(step)
            except ParseError as e:
                return [("resultType", "ERROR"), ("errorMessage", "Could not parse step: " + str(e))]
        if not stmts:
            return [("resultType", "SUCCESS"), ("returnValue", "null"),
                    ("variable", "___lastValue___=null")]
        top_api = stmts[0].get("api") if isinstance(stmts[0], dict) else None
        autoheal = self.autoheal and top_api not in self.autoheal_disabled
        info = req.get("elNotFoundInfo_ah", NO_AUTOHEALINFO) or NO_AUTOHEALINFO
        with self.lock:
            screen, md = self.screen()
            types = accessor_types(md)
            try:
                return self.run(stmts, screen, types, autoheal)
            except StepFailure as e:
                if not (autoheal and e.not_found):
                    return failure(e.message)
                if info == NO_AUTOHEALINFO:
                    # ask the client for what it knows of the lost element, once
                    key = (step, e.not_found)
                    if conn_state.get("asked") == key:
                        conn_state["asked"] = None
                        return failure(e.message)
                    conn_state["asked"] = key
                    return failure(e.message) + [("elNotFoundAccessor_ah", e.not_found)]
                conn_state["asked"] = None
                try:
                    attrs = json.loads(info)
                except ValueError:
                    attrs = None
                alt = screen.find_like(attrs) if (isinstance(attrs, dict) and screen is not None) else None
                if alt is None:
                    return failure(e.message)
                screen, md = self.screen()  # fresh: the failed run may have changed the tree
                alt = screen.find_like(attrs)
                try:
                    fields = self.run(stmts, screen, types, autoheal, {e.not_found: alt})
                except StepFailure as e2:
                    return failure(e2.message)
                return fields + [("elNotFoundAccessor_ah", e.not_found),
                                 ("alternateElAccessor_ah", alt.accessor())]

    def run(self, stmts, screen, types, autoheal, overrides=None):
        player = Player(self, types, screen, overrides)
        v = None
        for s in stmts:
            v = player.value(s)
        if player.dirty and screen is not None:
            screen.save()
        text = to_text(v)
        fields = [("resultType", "SUCCESS"), ("returnValue", text), ("variable", "___lastValue___=" + text)]
        if autoheal and player.used:
            accs, attrs = [], []
            for acc, el, el_attrs in player.used:
                if overrides and acc in overrides:
                    acc = el.accessor()
                accs.append(acc)
                attrs.append(el_attrs)
            fields += [("elsAccessors_ah", json.dumps(accs, ensure_ascii=False)),
                       ("elsAccessorsWdAttrs_ah", json.dumps(attrs, ensure_ascii=False))]
        return fields


def failure(message):
    return [("resultType", "FAILURE"), ("returnValue", "null"), ("errorMessage", message)]


def accessor_types(metadata):
    types = set()
    for entry in metadata:
        if isinstance(entry, dict) and "qn" in entry:
            name = entry.get("name")
            if name is None:
                qn = str(entry["qn"])
                types.add("_a" + qn[qn.rfind(".") + 1:])
            else:
                types.update(t.strip() for t in str(name).split(",") if t.strip())
    for entry in DEFAULT_METADATA:
        types.add(entry["name"])
    return types


def unescape_json_string(s):
    if "\\" not in s:
        return None
    try:
        return json.loads('"' + s.replace('\n', '\\n') + '"')
    except ValueError:
        return None


class _Handler(socketserver.BaseRequestHandler):
    def handle(self):
        server = self.server
        sock = self.request
        conn_state = {}
        while True:
            try:
                raw = read_utf(sock)
            except OSError:
                return
            if raw is None:
                return
            req = parse_request(raw)
            try:
                fields, close = server.device.handle(req, conn_state)
            except Exception as e:  # never leave the client waiting
                fields, close = [("resultType", "ERROR"), ("errorMessage", "%s: %s" % (type(e).__name__, e))], False
            resp = build_response(fields)
            log("<< %s\n>> %s" % (req.get("step", ""), resp))
            try:
                write_utf(sock, resp)
            except ValueError as e:
                write_utf(sock, build_response([("resultType", "ERROR"), ("errorMessage", str(e))]))
            except OSError:
                return
            if close:
                server.closing = True
                threading.Thread(target=server.shutdown, daemon=True).start()
                return


class _Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def serve(device_dir, repo_dir, port, options, ready_message):
    """Runs the device's server on 127.0.0.1:port until a `close` request. Returns the exit code."""
    try:
        server = _Server(("127.0.0.1", int(port)), _Handler)
    except OSError as e:
        log("INSTRUMENTATION_FAILED: cannot listen on 127.0.0.1:%s: %s" % (port, e))
        return 1
    server.device = Device(device_dir, repo_dir, options)
    server.closing = False
    log(ready_message if ready_message else "SERVER_SOCKET_READY")
    try:
        server.serve_forever(poll_interval=0.2)
    finally:
        server.server_close()
    log("INSTRUMENTATION_CODE: -1")
    return 0
