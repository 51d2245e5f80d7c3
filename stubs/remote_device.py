#!/usr/bin/env python3
"""Stand-in for a REMOTE DEVICE: the iOS test runner (SahiUITestAutomator-Runner, an
XCUITest bundle running on a simulator or device) and a device farm's device (iOS or
Android). No Xcode, simulator or phone exists here, so this script plays their part.

It talks HTTP to the server, as the real runner does:
  GET  /_s_/dyn/SessionState_ping?sahisid=S        about every second
  GET  /_s_/dyn/Player_getStep?sahisid=S            every ~150 ms: "KILL" -> exit 0,
                                                   "" -> idle, else {"origStep","stepId","type"}
  POST /_s_/dyn/Player_setStepResult?sahisid=S&stepId=..&resultType=SUCCESS|FAILURE
       form body: value=..&errorMessage=..          (value "null" when there is none)

The device is a folder of state (--state DIR):
  installed.txt   bundle ids / packages, one a line (packages.txt "<pkg> <version>" also read)
  screen.png      the screen
  snapshot.json   (IOS) an XCUITest-like snapshot: id, type, label, identifier, value, title,
                  placeholderValue, isEnabled, isSelected, rect{x,y,width,height}, children
  window_dump.xml (ANDROID) a uiautomator dump
  active.txt      the app in the foreground (kept here; cleared when the runner starts)
  running.txt     the apps that were launched (kept here; decides STARTED / ACTIVATED)
  snapshot.<bundle>.json / window_dump.<bundle>.xml
                  optional: the screen of that app (else snapshot.json / window_dump.xml
                  serves every app; iGetSnapshotJSON gives it with the active bundle id)
  runtime_snapshot.<bundle>.json / runtime_window_dump.<bundle>.xml
                  the live screen of an app: what _setValue, _click (switches), _check
                  changed; removed when the app is (re)launched (_mActivateApplication(b, true),
                  or startOrActivateApplication / _mActivateApplication of an app not running)
When the state dir is inside <repo>/stubs/ (a shipped template) nothing is written there:
the app state and the live screens are then kept in memory.

Usage: remote_device.py --host H --port P --session SAHISID --state DIR
                        [--type IOS|ANDROID] [--testcases N]
"""

import argparse
import base64
import json
import os
import re
import sys
import threading
import time
import urllib.error
import urllib.parse
import urllib.request
import xml.etree.ElementTree as ET

REPO = os.path.dirname(os.path.dirname(os.path.realpath(__file__)))
STUBS = os.path.join(REPO, "stubs")


def log(msg):
    sys.stderr.write("[remote_device] " + msg + "\n")
    sys.stderr.flush()


# ---------------------------------------------------------------- step parser

class Call(object):
    def __init__(self, name, args):
        self.name = name
        self.args = args


class ParseError(Exception):
    pass


class Parser(object):
    """Recursive descent parser for Sahi JS call expressions (one or more statements)."""

    def __init__(self, text):
        self.s = text
        self.i = 0

    def ws(self):
        s = self.s
        while self.i < len(s):
            c = s[self.i]
            if c in " \t\r\n":
                self.i += 1
            elif s.startswith("//", self.i):
                j = s.find("\n", self.i)
                self.i = len(s) if j < 0 else j + 1
            elif s.startswith("/*", self.i):
                j = s.find("*/", self.i + 2)
                self.i = len(s) if j < 0 else j + 2
            else:
                break

    def peek(self):
        self.ws()
        return self.s[self.i] if self.i < len(self.s) else ""

    def expect(self, ch):
        if self.peek() != ch:
            raise ParseError("expected '%s' at %d in %s" % (ch, self.i, self.s))
        self.i += 1

    def statements(self):
        out = []
        while True:
            while self.peek() == ";":
                self.i += 1
            if self.peek() == "":
                return out
            out.append(self.value())
            c = self.peek()
            if c not in (";", ""):
                raise ParseError("unexpected '%s' at %d in %s" % (c, self.i, self.s))

    def value(self):
        c = self.peek()
        if c in "\"'":
            return self.string()
        if c == "[":
            return self.array()
        if c == "{":
            return self.obj()
        if c == "/":
            return self.regex()
        if c == "-" or c.isdigit() or (c == "." and self.s[self.i + 1:self.i + 2].isdigit()):
            return self.number()
        if c == "(":
            self.i += 1
            v = self.value()
            self.expect(")")
            return v
        if c.isalpha() or c in "_$":
            return self.ident_expr()
        raise ParseError("unexpected '%s' at %d in %s" % (c, self.i, self.s))

    def ident(self):
        m = re.compile(r"[A-Za-z_$][\w$]*").match(self.s, self.i)
        if not m:
            raise ParseError("identifier expected at %d" % self.i)
        self.i = m.end()
        return m.group(0)

    def ident_expr(self):
        name = self.ident()
        while self.peek() == ".":
            self.i += 1
            self.ws()
            name += "." + self.ident()
        if name == "new":
            self.ws()
            return self.ident_expr()
        if self.peek() == "(":
            self.i += 1
            args = []
            if self.peek() != ")":
                while True:
                    args.append(self.value())
                    if self.peek() == ",":
                        self.i += 1
                        continue
                    break
            self.expect(")")
            while name.startswith("_sahi."):
                name = name[len("_sahi."):]
            return Call(name, args)
        if name == "true":
            return True
        if name == "false":
            return False
        if name in ("null", "undefined"):
            return None
        raise ParseError("unsupported identifier " + name)

    def string(self):
        q = self.s[self.i]
        self.i += 1
        out = []
        s = self.s
        while self.i < len(s):
            c = s[self.i]
            if c == q:
                self.i += 1
                return "".join(out)
            if c == "\\":
                self.i += 1
                e = s[self.i:self.i + 1]
                if e == "u":
                    out.append(chr(int(s[self.i + 1:self.i + 5], 16)))
                    self.i += 5
                    continue
                out.append({"n": "\n", "t": "\t", "r": "\r", "b": "\b", "f": "\f", "0": "\0"}.get(e, e))
                self.i += 1
                continue
            out.append(c)
            self.i += 1
        raise ParseError("unterminated string")

    def number(self):
        m = re.compile(r"-?(\d+\.?\d*|\.\d+)([eE][-+]?\d+)?").match(self.s, self.i)
        if not m:
            raise ParseError("number expected at %d" % self.i)
        self.i = m.end()
        t = m.group(0)
        if re.match(r"^-?\d+$", t):
            return int(t)
        f = float(t)
        return int(f) if f.is_integer() else f

    def regex(self):
        # /x/flags -> the string "/x/" (the Java side treats /../ strings as regular expressions)
        s = self.s
        j = self.i + 1
        while j < len(s) and s[j] != "/":
            j += 2 if s[j] == "\\" else 1
        if j >= len(s):
            raise ParseError("unterminated regex")
        text = s[self.i:j + 1]
        j += 1
        while j < len(s) and s[j].isalpha():
            j += 1
        self.i = j
        return text

    def array(self):
        self.expect("[")
        out = []
        while self.peek() != "]":
            out.append(self.value())
            if self.peek() == ",":
                self.i += 1
            elif self.peek() != "]":
                raise ParseError("',' or ']' expected at %d" % self.i)
        self.i += 1
        return out

    def obj(self):
        self.expect("{")
        out = {}
        while self.peek() != "}":
            c = self.peek()
            if c in "\"'":
                key = self.string()
            elif c.isdigit() or c == "-":
                key = str(self.number())
            else:
                key = self.ident()
            self.expect(":")
            out[key] = self.value()
            if self.peek() == ",":
                self.i += 1
            elif self.peek() != "}":
                raise ParseError("',' or '}' expected at %d" % self.i)
        self.i += 1
        return out


def parse_step(text):
    return Parser(text).statements()


def render(v):
    """JS source form of a parsed value (used in messages)."""
    if isinstance(v, Call):
        return v.name + "(" + ", ".join(render(a) for a in v.args) + ")"
    if v is None:
        return "null"
    if v is True:
        return "true"
    if v is False:
        return "false"
    if isinstance(v, str):
        if len(v) > 1 and v.startswith("/") and v.endswith("/"):
            return v
        return json.dumps(v)
    if isinstance(v, list):
        return "[" + ", ".join(render(a) for a in v) + "]"
    if isinstance(v, dict):
        return "{" + ", ".join(json.dumps(k) + ": " + render(x) for k, x in v.items()) + "}"
    return str(v)


# ---------------------------------------------------------------- accessors

def load_type_map(file_name, default_prefix):
    """config/<file>: [{"qn": <type or class>, "name": <sahi type(s)>, "attributes": [..]}]"""
    path = os.path.join(REPO, "config", file_name)
    types, attrs = {}, {}
    try:
        with open(path, encoding="utf-8") as f:
            for e in json.load(f):
                qn = e["qn"]
                name = e.get("name") or (default_prefix + qn[qn.rfind(".") + 1:])
                types[qn] = name
                if e.get("attributes") is not None:
                    attrs[qn] = list(e["attributes"])
    except Exception as ex:  # as the Java side: no metadata -> no sahi types
        log("WARNING: cannot read %s (%s); every element then matches any accessor type" % (path, ex))
    return types, attrs


class Element(object):
    def __init__(self, kind, raw, parent):
        self.kind = kind          # the XCUI type or the Android class
        self.raw = raw            # dict (IOS) or ET.Element (ANDROID)
        self.parent = parent
        self.children = []
        self.identifiers = []
        self.sahitype = None
        self.id = None
        self.rect = (0, 0, 0, 0)  # x, y, w, h
        self.enabled = True

    def get(self, key):
        return self.raw.get(key)

    def set(self, key, value):
        if isinstance(self.raw, dict):
            self.raw[key] = value
        else:
            self.raw.set(key, value)


def blank(s):
    return s is None or (isinstance(s, str) and s.strip() == "")


def compute_identifiers(elements, type_map, attr_map, defaults):
    """As XCUIElement.setIdentifiers / UiObjectNode.setIdentifiers: per type, per attribute,
    per element (in order); texts repeated within a type get [n]; index counts per type."""
    by_type = {}
    for e in elements:
        e.identifiers = []
        e.sahitype = type_map.get(e.kind)
        by_type.setdefault(e.kind, []).append(e)
    for kind, els in by_type.items():
        texts = {}
        index = -1
        for attr in attr_map.get(kind, defaults):
            for e in els:
                if attr == "index":
                    index += 1
                    e.identifiers.append(index)
                    continue
                text = e.attr_value(attr)
                if blank(text):
                    continue
                if text in texts:
                    texts[text] += 1
                    e.identifiers.append("%s[%d]" % (text, texts[text]))
                else:
                    texts[text] = 0
                    e.identifiers.append(text)


def matches(e, sahi_type, ident):
    if sahi_type is None or ident is None:
        return False
    if e.sahitype is not None and sahi_type not in e.sahitype.split(","):
        return False
    for x in e.identifiers:
        if type(x) is type(ident) and x == ident:
            return True
    if isinstance(ident, str) and len(ident) > 1 and ident.startswith("/") and ident.endswith("/"):
        pat = ident[1:-1]
        for x in e.identifiers:
            if isinstance(x, str):
                try:
                    if re.search(pat, x):
                        return True
                except re.error:
                    pass
    return False


class IOSScreen(object):
    DEFAULTS = ["label", "identifier", "placeHolderValue", "title", "index", "value"]
    KEYS = {"label": "label", "identifier": "identifier", "placeHolderValue": "placeholderValue",
            "title": "title", "value": "value"}

    def __init__(self, path, save_path):
        self.path = save_path
        with open(path, encoding="utf-8") as f:
            self.data = json.load(f)
        self.type_map, self.attr_map = load_type_map("accessors_ios.json", "_i")
        self.root = None
        self.elements = []
        self.build()

    def build(self):
        self.elements = []

        def walk(d, parent):
            e = Element(d.get("type"), d, parent)
            e.attr_value = (lambda el: (lambda a: el.raw.get(IOSScreen.KEYS.get(a, a))))(e)
            e.id = d.get("id")
            r = d.get("rect") or {}
            e.rect = (r.get("x", 0), r.get("y", 0), r.get("width", 0), r.get("height", 0))
            e.enabled = d.get("isEnabled", True) is not False
            if parent is not None:
                parent.children.append(e)
                self.elements.append(e)
            for c in d.get("children") or []:
                walk(c, e)
            return e

        self.root = walk(self.data, None)
        # XCUIElement keeps elements of a type in a TreeMap by id
        ordered = sorted(self.elements, key=lambda e: (e.id if isinstance(e.id, int) else 0))
        compute_identifiers(ordered, self.type_map, self.attr_map, self.DEFAULTS)

    def text(self, e):
        if e.kind in ("TextField", "SecureTextField", "SearchField", "TextView"):
            return e.get("value") or ""
        for k in ("label", "value", "title"):
            if not blank(e.get(k)):
                return e.get(k)
        return ""

    def value(self, e):
        v = e.get("value")
        return "" if v is None else v

    def set_value(self, e, v):
        e.set("value", "\u2022" * len(v) if e.kind == "SecureTextField" else v)

    def click(self, e):
        if e.kind in ("Switch", "Toggle"):
            e.set("value", "0" if str(e.get("value")) == "1" else "1")

    def save(self):
        with open(self.path, "w", encoding="utf-8") as f:
            json.dump(self.data, f, indent=1)


class AndroidScreen(object):
    DEFAULTS = ["text", "contentDesc", "resourceId", "index"]
    KEYS = {"text": "text", "contentDesc": "content-desc", "resourceId": "resource-id"}

    def __init__(self, path, save_path):
        self.path = save_path
        self.tree = ET.parse(path)
        self.type_map, self.attr_map = load_type_map("accessors_android.json", "_a")
        self.root = None
        self.elements = []
        self.build()

    def build(self):
        self.elements = []

        def walk(node, parent):
            e = Element(node.get("class"), node, parent)
            e.attr_value = (lambda el: (lambda a: el.raw.get(AndroidScreen.KEYS.get(a, a))))(e)
            m = re.findall(r"-?\d+", node.get("bounds") or "")
            if len(m) == 4:
                l, t, r, b = [int(x) for x in m]
                e.rect = (l, t, r - l, b - t)
            e.enabled = node.get("enabled", "true") != "false"
            if parent is not None:
                parent.children.append(e)
                self.elements.append(e)
            for c in node:
                if c.tag == "node":
                    walk(c, e)
            return e

        self.root = walk(self.tree.getroot(), None)
        xs = [e.rect for e in self.elements if e.parent is self.root]
        if xs:  # the <hierarchy> root has no bounds: the union of its children
            x0 = min(r[0] for r in xs)
            y0 = min(r[1] for r in xs)
            self.root.rect = (x0, y0, max(r[0] + r[2] for r in xs) - x0, max(r[1] + r[3] for r in xs) - y0)
        compute_identifiers(self.elements, self.type_map, self.attr_map, self.DEFAULTS)

    def text(self, e):
        return e.get("text") or e.get("content-desc") or ""

    def value(self, e):
        return e.get("text") or ""

    def set_value(self, e, v):
        e.set("text", v)

    def click(self, e):
        if e.get("checkable") == "true":
            e.set("checked", "false" if e.get("checked") == "true" else "true")

    def save(self):
        self.tree.write(self.path, encoding="utf-8", xml_declaration=True)


# ---------------------------------------------------------------- the device

class StepFailure(Exception):
    pass


class ElementRef(object):
    def __init__(self, call):
        self.call = call
        self.type = call.name
        self.ident = call.args[0] if call.args else None
        if isinstance(self.ident, float) and self.ident.is_integer():
            self.ident = int(self.ident)

    def __str__(self):
        return render(self.call)


RELATIONS = ("_near", "_in", "_under", "_above", "_leftOf", "_rightOf", "_parentNode",
             "_aboveOrUnder", "_leftOrRightOf")


class Device(object):
    def __init__(self, state, kind):
        self.state = state
        self.kind = kind
        self.screens = {}
        self.persist = not (os.path.realpath(state) + os.sep).startswith(STUBS + os.sep)
        # a new runner holds no reference to any application yet
        self._write("active.txt", "")

    # -- state files
    def _path(self, name):
        return os.path.join(self.state, name)

    def _read(self, name):
        try:
            with open(self._path(name), encoding="utf-8") as f:
                return f.read()
        except IOError:
            return ""

    def _write(self, name, text):
        if not self.persist:
            self.__dict__["_mem_" + name] = text
            return
        with open(self._path(name), "w", encoding="utf-8") as f:
            f.write(text)

    def _read_state(self, name):
        if not self.persist:
            return self.__dict__.get("_mem_" + name, "")
        return self._read(name)

    def installed(self):
        lines = self._read("installed.txt").splitlines() + self._read("packages.txt").splitlines()
        return [l.split()[0] for l in lines if l.strip() and not l.strip().startswith("#")]

    def running(self):
        return [l.strip() for l in self._read_state("running.txt").splitlines() if l.strip()]

    def active(self):
        return self._read_state("active.txt").strip()

    def activate(self, bundle, relaunch=False):
        run = self.running()
        was_running = bundle in run
        if not was_running:
            run.append(bundle)
            self._write("running.txt", "\n".join(run) + "\n")
        self._write("active.txt", bundle + "\n")
        if relaunch or not was_running:
            # a (re)launched app shows its first screen again: drop the run-time changes
            self.screens.pop(bundle, None)
            live = self.screen_files(bundle)[1]
            if self.persist and os.path.exists(live):
                os.remove(live)
        return was_running

    def screen_files(self, bundle):
        """-> (first screen, live screen) of an app: <name>.<bundle>.<ext> when there is
        one, else the device's one screen; live: runtime_<name>.<bundle>.<ext>"""
        name, ext = ("window_dump", ".xml") if self.kind == "ANDROID" else ("snapshot", ".json")
        own = self._path("%s.%s%s" % (name, bundle, ext))
        first = own if bundle and os.path.exists(own) else self._path(name + ext)
        live = self._path("runtime_%s%s%s" % (name, "." + bundle if bundle else "", ext))
        return first, live

    @property
    def screen(self):
        return self.screens.get(self.active())

    def get_screen(self):
        bundle = self.active()
        if bundle not in self.screens:
            first, live = self.screen_files(bundle)
            path = live if self.persist and os.path.exists(live) else first
            cls = AndroidScreen if self.kind == "ANDROID" else IOSScreen
            self.screens[bundle] = cls(path, live)
        return self.screens[bundle]

    def save_screen(self):
        self.screen.build()
        if self.persist:
            self.screen.save()

    # -- elements
    def find(self, ref):
        scr = self.get_screen()

        def walk(e):
            for c in e.children:
                if matches(c, ref.type, ref.ident):
                    return c
                r = walk(c)
                if r is not None:
                    return r
            return None
        return walk(scr.root)

    def need(self, ref):
        if not isinstance(ref, ElementRef):
            raise StepFailure("Element expected, got " + render(ref))
        e = self.find(ref)
        if e is None:
            raise StepFailure("Element not found: " + str(ref))
        return e

    def visible(self, e):
        if e is None or not e.enabled:
            return False
        rx, ry, rw, rh = self.get_screen().root.rect
        x, y, w, h = e.rect
        if w <= 0 or h <= 0:
            return False
        cx, cy = x + w / 2.0, y + h / 2.0
        return rx <= cx <= rx + rw and ry <= cy <= ry + rh

    def is_accessor(self, name):
        scr = self.get_screen()
        if not scr.type_map:  # no metadata: as the Java side, any type
            return name.startswith("_")
        for t in scr.type_map.values():
            if name in t.split(","):
                return True
        return False

    # -- evaluation
    def ev(self, v):
        if isinstance(v, Call):
            return self.call(v)
        if isinstance(v, list):
            return [self.ev(x) for x in v]
        if isinstance(v, dict):
            return dict((k, self.ev(x)) for k, x in v.items())
        return v

    def plain(self, v):
        """An element given where a value is wanted stands for its text."""
        if isinstance(v, ElementRef):
            return self.get_screen().text(self.need(v))
        return v

    def call(self, c):
        name = c.name
        fn = getattr(self, "api_" + name.lstrip("_"), None) if name in API_NAMES else None
        if fn is not None:
            return fn(c)
        if name in RELATIONS:
            return None
        if self.is_accessor(name):
            return ElementRef(Call(name, [a for a in c.args if not (isinstance(a, Call) and a.name in RELATIONS)]))
        raise StepFailure("Unknown API " + name)

    def arg(self, c, i, default=None):
        return self.ev(c.args[i]) if len(c.args) > i else default

    # device and application steps
    def api_iPingDevice(self, c):
        return None

    def _app_arg(self, c):
        b = self.plain(self.arg(c, 0))
        if not isinstance(b, str) or not b:
            raise StepFailure("Bundle id expected")
        if b not in self.installed():
            raise StepFailure("Application %s is not installed" % b)
        return b

    def api_mActivateApplication(self, c):
        self.activate(self._app_arg(c), self.arg(c, 1) is True)
        return None

    def api_startOrActivateApplication(self, c):
        return "ACTIVATED" if self.activate(self._app_arg(c)) else "STARTED"

    def api_mGetScreenshot(self, c):
        with open(self._path("screen.png"), "rb") as f:
            return base64.b64encode(f.read()).decode("ascii")

    def api_iGetSnapshotJSON(self, c):
        app = self.active()
        if not app:
            raise StepFailure("APP_NOT_IN_THE_FOREGROUND")
        return json.dumps([json.dumps(self.get_screen().data), app])

    def api_getVisibilityInfo(self, c):
        ids = self.arg(c, 0, [])
        if not isinstance(ids, list):
            ids = [ids]
        els = dict((e.id, e) for e in self.get_screen().elements)
        els[self.get_screen().root.id] = self.get_screen().root
        return json.dumps(dict(("id_%s" % i, self.visible(els.get(i))) for i in ids))

    def api_isVisibleFromViewer(self, c):
        ref = self.arg(c, 0)
        e = self.find(ref) if isinstance(ref, ElementRef) else None
        return "true" if self.visible(e) else "false"

    def _key_ref(self, key):
        """An AR key as SahiScript.convertStepToJSON gives it: [{"step":{"api","args"}}]."""
        try:
            if isinstance(key, str):
                key = parse_step(key)[0] if not key.strip().startswith("[") else json.loads(key)
            if isinstance(key, Call):
                return ElementRef(key)
            if isinstance(key, list):
                key = key[0]
            if isinstance(key, dict) and "step" in key:
                key = key["step"]
            args = [a for a in key.get("args", []) if not isinstance(a, dict)]
            return ElementRef(Call(key["api"].replace("_sahi.", ""), args))
        except Exception:
            return None

    def _same(self, ref, other):
        if other is None:
            return False
        a, b = self.find(ref), self.find(other)
        if a is not None:
            return a is b
        return ref.type == other.type and ref.ident == other.ident

    def api_getElementIndexForARKey(self, c):
        ref = self.arg(c, 0)
        keys = c.args[1] if len(c.args) > 1 else []
        if not isinstance(ref, ElementRef) or not isinstance(keys, list):
            return -1
        for i, k in enumerate(keys):
            if self._same(ref, self._key_ref(k)):
                return i
        return -1

    def api_getARKey(self, c):
        ref = self.arg(c, 0)
        keys = c.args[1] if len(c.args) > 1 else {}
        if isinstance(ref, ElementRef) and isinstance(keys, dict):
            for k in keys:
                if self._same(ref, self._key_ref(k)):
                    return k
        return None

    # element actions
    def api_click(self, c):
        e = self.need(self.arg(c, 0))
        self.get_screen().click(e)
        self.save_screen()
        return None

    def api_setValue(self, c):
        e = self.need(self.arg(c, 0))
        v = self.plain(self.arg(c, 1, ""))
        self.get_screen().set_value(e, "" if v is None else str(v))
        self.save_screen()
        return None

    def api_getText(self, c):
        return self.get_screen().text(self.need(self.arg(c, 0)))

    def api_getValue(self, c):
        return self.get_screen().value(self.need(self.arg(c, 0)))

    def api_exists(self, c):
        ref = self.arg(c, 0)
        return isinstance(ref, ElementRef) and self.find(ref) is not None

    def api_isVisible(self, c):
        ref = self.arg(c, 0)
        return isinstance(ref, ElementRef) and self.visible(self.find(ref))

    def api_assertExists(self, c):
        self.need(self.arg(c, 0))
        return None

    def api_assertNotExists(self, c):
        ref = self.arg(c, 0)
        if isinstance(ref, ElementRef) and self.find(ref) is not None:
            raise StepFailure("Assertion failed: %s exists" % ref)
        return None

    def api_assertVisible(self, c):
        ref = self.arg(c, 0)
        if not self.visible(self.need(ref)):
            raise StepFailure("Assertion failed: %s is not visible" % ref)
        return None

    def api_assertEqual(self, c):
        a, b = self.plain(self.arg(c, 0)), self.plain(self.arg(c, 1))
        if a != b and str(a) != str(b):
            raise StepFailure("Assertion failed. Expected:[%s] Actual:[%s]" % (a, b))
        return None

    def api_assertNotEqual(self, c):
        a, b = self.plain(self.arg(c, 0)), self.plain(self.arg(c, 1))
        if a == b or str(a) == str(b):
            raise StepFailure("Assertion failed. [%s] equals [%s]" % (a, b))
        return None

    def api_assertTrue(self, c):
        if self.plain(self.arg(c, 0)) is not True:
            raise StepFailure("Assertion failed: " + render(c.args[0] if c.args else None))
        return None

    def api_assertFalse(self, c):
        if self.plain(self.arg(c, 0)) is not False:
            raise StepFailure("Assertion failed: " + render(c.args[0] if c.args else None))
        return None

    def api_wait(self, c):
        ms = self.arg(c, 0, 0)
        time.sleep(min(max(ms if isinstance(ms, (int, float)) else 0, 0), 2000) / 1000.0)
        return None

    def api_log(self, c):
        log("_log: %s" % self.plain(self.arg(c, 0)))
        return None

    # -- one step
    def play(self, orig_step):
        """-> (resultType, value, errorMessage)"""
        try:
            stmts = parse_step(orig_step)
        except Exception as ex:
            return "FAILURE", None, "Could not parse step: %s" % ex
        value = None
        try:
            for s in stmts:
                value = self.ev(s)
            if isinstance(value, ElementRef):
                value = self.plain(value)
        except StepFailure as ex:
            return "FAILURE", None, str(ex)
        except Exception as ex:
            return "FAILURE", None, "%s: %s" % (type(ex).__name__, ex)
        return "SUCCESS", value, ""


Device.api_doubleClick = Device.api_tap = Device.api_longPress = Device.api_click


def _check(flag):
    def f(self, c):
        e = self.need(self.arg(c, 0))
        scr = self.get_screen()
        if isinstance(scr, IOSScreen):
            e.set("value", "1" if flag else "0")
        else:
            e.set("checked", "true" if flag else "false")
        self.save_screen()
        return None
    return f


Device.api_check = _check(True)
Device.api_uncheck = _check(False)

API_NAMES = set("_" + n[4:] for n in dir(Device) if n.startswith("api_"))
API_NAMES |= set(n[4:] for n in dir(Device) if n.startswith("api_"))  # iPingDevice, mGetScreenshot...


def to_text(v):
    if v is None:
        return "null"
    if v is True:
        return "true"
    if v is False:
        return "false"
    if isinstance(v, (list, dict)):
        return json.dumps(v)
    return str(v)


# ---------------------------------------------------------------- HTTP loop

class Server(object):
    def __init__(self, host, port, session):
        self.base = "http://%s:%s/_s_/dyn/" % (host, port)
        self.session = session

    def url(self, route, **params):
        params = dict(sahisid=self.session, **params)
        return self.base + route + "?" + urllib.parse.urlencode(params)

    def get(self, route, timeout=10, **params):
        with urllib.request.urlopen(self.url(route, **params), timeout=timeout) as r:
            return r.read().decode("utf-8")

    def post(self, route, query, form, timeout=30):
        data = urllib.parse.urlencode(form).encode("utf-8")
        req = urllib.request.Request(self.url(route, **query), data=data,
                                     headers={"Content-Type": "application/x-www-form-urlencoded"})
        with urllib.request.urlopen(req, timeout=timeout) as r:
            return r.read().decode("utf-8")


def main():
    ap = argparse.ArgumentParser(description="remote device stand-in")
    ap.add_argument("--host", required=True)
    ap.add_argument("--port", required=True)
    ap.add_argument("--session", required=True)
    ap.add_argument("--state", required=True)
    ap.add_argument("--type", default="IOS", choices=["IOS", "ANDROID"])
    ap.add_argument("--testcases", type=int, default=1)
    ap.add_argument("--give-up", type=float, default=60.0,
                    help="seconds without reaching the server before ending")
    a = ap.parse_args()

    state = os.path.abspath(a.state)
    if not os.path.isdir(state):
        log("state dir not found: " + state)
        return 2
    device = Device(state, a.type)
    server = Server(a.host, a.port, a.session)
    log("started: %s device, session %s, state %s, server %s:%s, testcases %d"
        % (a.type, a.session, state, a.host, a.port, a.testcases))

    stop = threading.Event()
    last_ok = [time.time()]

    def pinger():
        while not stop.is_set():
            try:
                server.get("SessionState_ping", timeout=5)
                last_ok[0] = time.time()
            except Exception:
                pass
            stop.wait(1.0)

    t = threading.Thread(target=pinger)
    t.daemon = True
    t.start()

    try:
        while True:
            try:
                body = server.get("Player_getStep")
                last_ok[0] = time.time()
            except Exception as ex:
                if time.time() - last_ok[0] > a.give_up:
                    log("server unreachable for %ds (%s); ending" % (a.give_up, ex))
                    return 1
                time.sleep(0.5)
                continue
            body = body.strip()
            if body == "KILL":
                log("KILL received; ending")
                return 0
            if not body or body == "null":
                time.sleep(0.15)
                continue
            try:
                info = json.loads(body)
                if isinstance(info, dict) and isinstance(info.get("stepInfo"), dict):
                    info = info["stepInfo"]
                orig, step_id = info["origStep"], info.get("stepId", "")
            except Exception as ex:
                log("bad step %r: %s" % (body[:200], ex))
                time.sleep(0.15)
                continue
            result, value, err = device.play(orig)
            text = to_text(value)
            log("step %s: %s -> %s %s" % (step_id, orig if len(orig) < 300 else orig[:300] + "...",
                                         result, (text if len(text) < 200 else "<%d chars>" % len(text))
                                         if result == "SUCCESS" else err))
            for attempt in range(3):
                try:
                    server.post("Player_setStepResult", {"stepId": step_id, "resultType": result},
                                {"value": text, "errorMessage": err})
                    break
                except Exception as ex:
                    log("setStepResult failed (%s)%s" % (ex, ", retrying" if attempt < 2 else ""))
                    time.sleep(0.5)
    except KeyboardInterrupt:
        return 0
    finally:
        stop.set()


if __name__ == "__main__":
    sys.exit(main())
