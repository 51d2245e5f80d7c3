#!/usr/bin/env python3
"""Stand-in for a REMOTE DEVICE: the iOS test runner (SahiUITestAutomator-Runner, an XCUITest
bundle on a simulator or device) and a device farm's device (iOS or Android). No Xcode, simulator
or phone exists here, so this script plays their part, talking HTTP to the server:
  GET  /_s_/dyn/SessionState_ping?sahisid=S    about every second
  GET  /_s_/dyn/Player_getStep?sahisid=S        "KILL" -> exit, "" -> idle, else {"origStep", "stepId"}
  POST /_s_/dyn/Player_setStepResult?sahisid=S&stepId=..&resultType=SUCCESS|FAILURE
       form body: value=..&errorMessage=..      (value "null" when there is none)

The device is a folder of state (--state DIR, a run-time copy of a shipped template):
  installed.txt / packages.txt   the installed apps, one a line (first word)
  screen.png                     the screen
  snapshot.json (IOS)            an XCUITest-like snapshot: id, type, label, identifier, value, title,
                                 placeholderValue, isEnabled, rect{x,y,width,height}, children
  window_dump.xml (ANDROID)      a uiautomator dump
  running.txt                    the apps launched so far (STARTED the first time, then ACTIVATED)
  runtime_<screen>.<bundle>.<ext>  an app's live screen as _setValue and _click changed it; dropped
                                 when the app is (re)launched
Usage: remote_device.py --host H --port P --session SAHISID --state DIR [--type IOS|ANDROID]
"""

import argparse
import base64
import json
import os
import re
import sys
import threading
import time
import urllib.parse
import urllib.request
import xml.etree.ElementTree as ET

REPO = os.path.dirname(os.path.dirname(os.path.realpath(__file__)))
WS = re.compile(r"\s*")
CALL = re.compile(r"(?:_sahi\.)?([A-Za-z_$][\w$]*)\s*\(\s*")
JSON = json.JSONDecoder()


def parse(s, i=0):
    """A JS step from index i -> (value, end): a call is (name, [args]) without "_sahi.";
    strings, numbers, arrays, objects, true/false/null are read as JSON."""
    i = WS.match(s, i).end()
    m = CALL.match(s, i)
    if not m:
        return JSON.raw_decode(s, i)
    name, i, args = m.group(1), m.end(), []
    while s[i] != ")":
        v, i = parse(s, i)
        args.append(v)
        i = WS.match(s, i).end()
        if s[i] == ",":
            i += 1
    return (name, args), i + 1


class Failure(Exception):
    pass


class Ref(object):
    """An accessor such as _button("Login"[, _near(..)]): its Sahi type and identifier."""

    def __init__(self, name, args):
        self.name, self.ident = name, args[0] if args else None

    def __str__(self):
        return "%s(%s)" % (self.name, json.dumps(self.ident))


class Device(object):
    def __init__(self, state, ios):
        self.state, self.ios = state, ios
        self.file = "snapshot.json" if ios else "window_dump.xml"
        self.kind = "type" if ios else "class"
        self.defaults = (["label", "identifier", "placeHolderValue", "title", "index", "value"] if ios
                         else ["text", "contentDesc", "resourceId", "index"])
        self.keys = {"placeHolderValue": "placeholderValue", "contentDesc": "content-desc",
                     "resourceId": "resource-id"}
        self.types, self.attrs = {}, {}
        with open(os.path.join(REPO, "config", "accessors_%s.json" % ("ios" if ios else "android"))) as f:
            for e in json.load(f):
                self.types[e["qn"]] = e["name"]
                if "attributes" in e:
                    self.attrs[e["qn"]] = e["attributes"]
        self.app = ""      # a new runner holds no application yet
        self.screens = {}  # app -> root of its live screen

    def path(self, name):
        return os.path.join(self.state, name)

    def read(self, name):
        return open(self.path(name)).read() if os.path.exists(self.path(name)) else ""

    def live(self, app):
        return self.path("runtime_" + (self.file.replace(".", "." + app + ".") if app else self.file))

    # -- the screen of the app in the foreground
    def load(self):
        if self.app not in self.screens:
            live = self.live(self.app)
            path = live if os.path.exists(live) else self.path(self.file)
            with open(path, encoding="utf-8") as f:
                self.screens[self.app] = json.load(f) if self.ios else ET.parse(f).getroot()
        self.root = self.screens[self.app]
        kids = (lambda n: n.get("children") or []) if self.ios else list
        self.elements = []

        def walk(n):
            for c in kids(n):
                self.elements.append(c)
                walk(c)
        walk(self.root)
        # identifiers as XCUIElement / UiObjectNode.setIdentifiers: per type, per attribute, per
        # element (iOS by id); a text repeated within a type gets [n]; index counts within the type
        self.idents = dict((id(n), []) for n in self.elements)
        by_kind = {}
        for n in sorted(self.elements, key=lambda n: n.get("id") or 0) if self.ios else self.elements:
            by_kind.setdefault(n.get(self.kind), []).append(n)
        for kind, nodes in by_kind.items():
            seen, index = {}, -1
            for attr in self.attrs.get(kind, self.defaults):
                for n in nodes:
                    if attr == "index":
                        index += 1
                        self.idents[id(n)].append(index)
                        continue
                    text = n.get(self.keys.get(attr, attr))
                    if not isinstance(text, str) or not text.strip():
                        continue
                    seen[text] = seen.get(text, -1) + 1
                    self.idents[id(n)].append(text if seen[text] == 0 else "%s[%d]" % (text, seen[text]))

    def save(self):
        with open(self.live(self.app), "w", encoding="utf-8") as f:
            if self.ios:
                json.dump(self.root, f, indent=1)
            else:
                f.write(ET.tostring(self.root, encoding="unicode"))

    def find(self, ref):
        for n in self.elements:
            if self.types.get(n.get(self.kind)) == ref.name and any(
                    type(x) is type(ref.ident) and x == ref.ident for x in self.idents[id(n)]):
                return n
        return None

    def need(self, ref):
        n = self.find(ref)
        if n is None:
            raise Failure("Element not found: %s" % ref)
        return n

    def visible(self, n):
        if n is None or n.get("isEnabled") is False:
            return False
        x, y, w, h = [(n.get("rect") or {}).get(k, 0) for k in ("x", "y", "width", "height")]
        rx, ry, rw, rh = [(self.root.get("rect") or {}).get(k, 0) for k in ("x", "y", "width", "height")]
        return w > 0 and h > 0 and rx <= x + w / 2.0 <= rx + rw and ry <= y + h / 2.0 <= ry + rh

    def activate(self, app, relaunch=False):
        """-> whether the app was running already"""
        installed = self.read("installed.txt") + "\n" + self.read("packages.txt")
        if app not in [l.split()[0] for l in installed.splitlines() if l.strip()]:
            raise Failure("Application %s is not installed" % app)
        running = self.read("running.txt").split()
        if relaunch or app not in running:  # a (re)launched app shows its first screen again
            self.screens.pop(app, None)
            if os.path.exists(self.live(app)):
                os.remove(self.live(app))
        if app not in running:
            with open(self.path("running.txt"), "a") as f:
                f.write(app + "\n")
        self.app = app
        return app in running

    # -- steps
    def ev(self, v):
        if not isinstance(v, tuple):
            return v
        name, args = v
        if name in self.types.values():
            return Ref(name, args)
        fn = getattr(self, "api_" + name.lstrip("_"), None)
        if fn is None:
            raise Failure("Unknown API " + name)
        return fn(*[self.ev(a) for a in args])

    def play(self, step):
        """-> (resultType, value, errorMessage)"""
        try:
            self.load()
            v = self.ev(parse(step)[0])
            return "SUCCESS", json.dumps(v) if v is None or isinstance(v, bool) else str(v), ""
        except Failure as ex:
            return "FAILURE", "null", str(ex)
        except Exception as ex:
            return "FAILURE", "null", "%s: %s" % (type(ex).__name__, ex)

    def api_iPingDevice(self, timeout, apps):
        return None

    def api_mActivateApplication(self, app, relaunch=False):
        self.activate(app, relaunch is True)

    def api_startOrActivateApplication(self, app):
        return "ACTIVATED" if self.activate(app) else "STARTED"

    def api_mGetScreenshot(self):
        with open(self.path("screen.png"), "rb") as f:
            return base64.b64encode(f.read()).decode("ascii")

    def api_iGetSnapshotJSON(self, optimize=None):
        if not self.app:
            raise Failure("APP_NOT_IN_THE_FOREGROUND")
        return json.dumps([json.dumps(self.root), self.app])

    def api_getVisibilityInfo(self, ids):
        nodes = dict((n.get("id"), n) for n in [self.root] + self.elements)
        return json.dumps(dict(("id_%s" % i, self.visible(nodes.get(i))) for i in ids))

    def api_isVisibleFromViewer(self, ref):
        return self.visible(self.find(ref))

    def api_getElementIndexForARKey(self, ref, keys):
        # each key as SahiScript.convertStepToJSON gives it: [{"step": {"api": .., "args": [..]}}]
        n = self.find(ref)
        for i, k in enumerate(keys):
            if n is not None and self.find(Ref(k[0]["step"]["api"], k[0]["step"]["args"])) is n:
                return i
        return -1

    def api_getARKey(self, ref, keys):
        n = self.find(ref)
        for k in keys:
            if n is not None and self.find(self.ev(parse(k)[0])) is n:
                return k
        return None

    def api_click(self, ref):
        n = self.need(ref)
        if self.ios and n.get("type") == "Switch":
            n["value"] = "0" if n.get("value") == "1" else "1"
        elif not self.ios and n.get("checkable") == "true":
            n.set("checked", "false" if n.get("checked") == "true" else "true")
        self.save()

    def api_setValue(self, ref, value):
        n, value = self.need(ref), str(value)
        if not self.ios:
            n.set("text", value)
        else:
            n["value"] = "\u2022" * len(value) if n.get("type") == "SecureTextField" else value
        self.save()

    def api_getText(self, ref):
        n = self.need(ref)
        if not self.ios:
            return n.get("text") or n.get("content-desc") or ""
        if n.get("type") in ("TextField", "SecureTextField", "SearchField", "TextView"):
            return n.get("value") or ""
        return next((n[k] for k in ("label", "value", "title") if str(n.get(k) or "").strip()), "")

    def api_getValue(self, ref):
        return self.need(ref).get("value" if self.ios else "text") or ""

    def api_exists(self, ref):
        return self.find(ref) is not None

    def api_assertExists(self, ref):
        self.need(ref)

    def api_assertEqual(self, expected, actual):
        if str(expected) != str(actual):
            raise Failure("Assertion failed. Expected:[%s] Actual:[%s]" % (expected, actual))


def main():
    ap = argparse.ArgumentParser(description="remote device stand-in")
    for opt in ("--host", "--port", "--session", "--state"):
        ap.add_argument(opt, required=True)
    ap.add_argument("--type", default="IOS", choices=["IOS", "ANDROID"])
    a = ap.parse_args()
    device = Device(os.path.abspath(a.state), a.type == "IOS")
    base = "http://%s:%s/_s_/dyn/" % (a.host, a.port)

    def url(route, **query):
        return base + route + "?" + urllib.parse.urlencode(dict(sahisid=a.session, **query))

    def pinger():
        while True:
            try:
                urllib.request.urlopen(url("SessionState_ping"), timeout=5).close()
            except Exception:
                pass
            time.sleep(1)

    threading.Thread(target=pinger, daemon=True).start()
    while True:
        try:
            with urllib.request.urlopen(url("Player_getStep"), timeout=10) as r:
                body = r.read().decode("utf-8").strip()
        except Exception:
            time.sleep(0.5)
            continue
        if body == "KILL":
            return 0
        if not body:
            time.sleep(0.15)
            continue
        step = json.loads(body)
        result, value, error = device.play(step["origStep"])
        sys.stderr.write("[remote_device] %s -> %s %s\n" % (step["origStep"][:200], result, error or value[:100]))
        data = urllib.parse.urlencode({"value": value, "errorMessage": error}).encode("utf-8")
        urllib.request.urlopen(url("Player_setStepResult", stepId=step["stepId"], resultType=result),
                               data, timeout=30).close()


if __name__ == "__main__":
    sys.exit(main())
