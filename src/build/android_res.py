#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for, for an app hosted by Robolectric.

1. explode every AAR that maven-dependency-plugin copied (target/aar/{main,test}/*.aar):
   classes.jar + libs/*.jar go into target/classes (main) or target/test-classes (test)
2. aapt2 compile the res/ of every AAR and of the app (Debian's aapt2 10, framework-res.apk = API 29).
   Newer framework attributes that API 29 lacks (android:lStar ...) are patched out of a COPY:
     <attr name="android:X"/> in a declare-styleable -> <attr name="android_X" format=.../>
        (keeps the R.styleable.*_android_X field the AAR's bytecode reads)
     <item name="android:X"> in a style, android:X="..." in XML files -> dropped
3. aapt2 link everything (libraries first, the app last, as overlays) against framework-res.apk,
   PINNING the app's ids to the values of the hand-written R.java (--stable-ids), then check them.
4. R.java for every library package (--custom-package/--extra-packages) into target/generated-sources.

Only the Python 3 standard library, aapt2 (Debian package 'aapt') and framework-res.apk
(Debian package 'android-framework-res') are needed.
"""
import argparse, io, os, re, shutil, subprocess, sys, zipfile

ap = argparse.ArgumentParser()
ap.add_argument("--framework-res", required=True)
ap.add_argument("--aar-dir", required=True, help="dir with main/*.aar and test/*.aar")
ap.add_argument("--classes", required=True)
ap.add_argument("--test-classes", required=True)
ap.add_argument("--res", required=True, help="the app's res/ dir")
ap.add_argument("--assets", default="", help="the app's assets/ dir (optional)")
ap.add_argument("--manifest", required=True)
ap.add_argument("--r-java", required=True, help="hand-written R.java whose ids are pinned")
ap.add_argument("--package", required=True)
ap.add_argument("--out", required=True)
ap.add_argument("--gen", required=True, help="where R.java of the library packages go")
ap.add_argument("--min-sdk", default="21")
ap.add_argument("--target-sdk", default="35")
ap.add_argument("--aapt2", default="aapt2")
a = ap.parse_args()

OUT = a.out
os.makedirs(OUT, exist_ok=True)


def log(msg):
    print("[android-res] " + msg, flush=True)


def run(cmd, what):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(f"[android-res] {what} failed: {' '.join(cmd[:3])} ...")
    return r.stdout


def ensure_tools():
    """A fresh machine lacks both: install them when we are root (Debian), else say what to do."""
    if shutil.which(a.aapt2) and os.path.exists(a.framework_res):
        return
    if hasattr(os, "geteuid") and os.geteuid() == 0 and shutil.which("apt-get"):
        log("installing Debian packages aapt android-framework-res")
        env = dict(os.environ, DEBIAN_FRONTEND="noninteractive")
        cmd = ["apt-get", "install", "-y", "-q", "aapt", "android-framework-res"]
        if subprocess.run(cmd, env=env).returncode != 0:
            subprocess.run(["apt-get", "update", "-q"], env=env)
            subprocess.run(cmd, env=env)
    if not (shutil.which(a.aapt2) and os.path.exists(a.framework_res)):
        sys.exit("[android-res] needs aapt2 and framework-res.apk: apt-get install -y aapt android-framework-res")


ensure_tools()
_m = re.search(r'<manifest[^>]*\spackage="([\w.]+)"', open(a.manifest, encoding="utf-8").read())
RES_PKG = _m.group(1) if _m else a.package  # aapt2 names the resource table after the manifest package

# ---------------------------------------------------------------- 1. explode AARs
# copy-dependencies never deletes: after a version change the old AAR would still be there
seen_ga = {}
for scope in ("main", "test"):
    src = os.path.join(a.aar_dir, scope)
    for f in sorted(os.listdir(src)) if os.path.isdir(src) else []:
        m = re.match(r"^(.+?)-(\d[\w.\-]*)\.aar$", f)
        if m:
            if m.group(1) in seen_ga and seen_ga[m.group(1)] != m.group(2):
                sys.exit(f"[android-res] {m.group(1)} present in versions {seen_ga[m.group(1)]} and "
                         f"{m.group(2)} under {a.aar_dir}: a dependency changed, run 'mvn clean'")
            seen_ga[m.group(1)] = m.group(2)
libs = []  # (scope, name, dir)
for scope, cls in (("main", a.classes), ("test", a.test_classes)):
    src = os.path.join(a.aar_dir, scope)
    if not os.path.isdir(src):
        continue
    os.makedirs(cls, exist_ok=True)
    marker_dir = os.path.join(cls, "META-INF", "aar-extracted")
    os.makedirs(marker_dir, exist_ok=True)
    for f in sorted(os.listdir(src)):
        if not f.endswith(".aar"):
            continue
        name = f[:-4]
        aar = os.path.join(src, f)
        d = os.path.join(OUT, "aar", scope, name)
        stamp = os.path.join(d, ".exploded")
        if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
            shutil.rmtree(d, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(d)
            open(stamp, "w").close()
        marker = os.path.join(marker_dir, name)
        if not os.path.exists(marker):
            jars = [os.path.join(d, "classes.jar")]
            libdir = os.path.join(d, "libs")
            if os.path.isdir(libdir):
                jars += [os.path.join(libdir, j) for j in sorted(os.listdir(libdir)) if j.endswith(".jar")]
            for j in jars:
                if os.path.exists(j):
                    with zipfile.ZipFile(j) as z:
                        z.extractall(cls, [n for n in z.namelist() if n != "META-INF/MANIFEST.MF"])
            open(marker, "w").close()
        libs.append((scope, name, d))
log(f"{len(libs)} AARs exploded")

# ---------------------------------------------------------------- framework names (API 29)
fw_names_file = os.path.join(OUT, "framework-names.txt")
if not os.path.exists(fw_names_file) or os.path.getmtime(fw_names_file) < os.path.getmtime(a.framework_res):
    dump = run([a.aapt2, "dump", "resources", a.framework_res], "dump framework-res")
    names = sorted(set(m.group(1) for m in re.finditer(r"^\s+resource 0x01\w+ ([\w-]+/[\w.]+)", dump, re.M)))
    open(fw_names_file, "w").write("\n".join(names) + "\n")
FW = set(open(fw_names_file).read().split())

# ---------------------------------------------------------------- 2. sanitize + compile
ATTR_DECL = re.compile(r'<attr\s+name="android:(\w+)"\s*/>')
STYLE_ITEM = re.compile(r'[ \t]*<item\s+name="android:(\w+)"[^>]*>.*?</item>[ \t]*\n?', re.S)
XML_ATTR = re.compile(r'\s+android:(\w+)\s*=\s*"[^"]*"')
REF = re.compile(r'[@?]android:(?:(\w+)/)?([\w.]+)')


def sanitize_text(text, is_values, where, fixes):
    def attr_decl(m):
        if "attr/" + m.group(1) in FW:
            return m.group(0)
        fixes.append(f"{where}: <attr android:{m.group(1)}> -> android_{m.group(1)}")
        return f'<attr name="android_{m.group(1)}" format="reference|string|integer|boolean|color|float|dimension|fraction"/>'

    def style_item(m):
        if "attr/" + m.group(1) in FW:
            return m.group(0)
        fixes.append(f"{where}: dropped <item name=android:{m.group(1)}>")
        return ""

    def xml_attr(m):
        if "attr/" + m.group(1) in FW:
            return m.group(0)
        fixes.append(f"{where}: dropped attribute android:{m.group(1)}")
        return ""

    if is_values:
        text = ATTR_DECL.sub(attr_decl, text)
        text = STYLE_ITEM.sub(style_item, text)
    else:
        text = XML_ATTR.sub(xml_attr, text)
    for m in REF.finditer(text):
        t, n = (m.group(1) or "attr"), m.group(2)
        if t in ("id",) or f"{t}/{n}" in FW:
            continue
        fixes.append(f"{where}: UNFIXED reference {m.group(0)} (unknown to framework-res API 29)")
    return text


def sanitized_copy(res_dir, dst, label):
    """Copy res_dir to dst, patching XML that names framework resources newer than API 29."""
    shutil.rmtree(dst, ignore_errors=True)
    fixes = []
    for root, _, files in os.walk(res_dir):
        rel = os.path.relpath(root, res_dir)
        os.makedirs(os.path.join(dst, rel), exist_ok=True)
        for f in files:
            s, t = os.path.join(root, f), os.path.join(dst, rel, f)
            if f.endswith(".xml"):
                text = open(s, encoding="utf-8").read()
                new = sanitize_text(text, rel.split("-")[0] == "values", f"{label}/{rel}/{f}", fixes)
                open(t, "w", encoding="utf-8").write(new)
            else:
                shutil.copyfile(s, t)
    for fx in fixes:
        log("patch " + fx)
    return [fx for fx in fixes if "UNFIXED" in fx]


def has_files(d):
    return os.path.isdir(d) and any(files for _, _, files in os.walk(d))


compiled = []     # overlay order: libraries, then the app
lib_packages = []
unfixed = []
for scope, name, d in libs:
    res = os.path.join(d, "res")
    rtxt = os.path.join(d, "R.txt")
    man = os.path.join(d, "AndroidManifest.xml")
    if os.path.exists(man) and os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        m = re.search(r'package="([\w.]+)"', open(man, encoding="utf-8").read())
        if m and m.group(1) not in (a.package, RES_PKG) and m.group(1) not in lib_packages:
            lib_packages.append(m.group(1))
    if not has_files(res):
        continue
    z = os.path.join(OUT, "compiled", f"{scope}-{name}.zip")
    if not os.path.exists(z) or os.path.getmtime(z) < os.path.getmtime(os.path.join(d, ".exploded")):
        os.makedirs(os.path.dirname(z), exist_ok=True)
        tmp = os.path.join(OUT, "res", scope, name)
        unfixed += sanitized_copy(res, tmp, name)
        run([a.aapt2, "compile", "--dir", tmp, "-o", z], f"aapt2 compile {name}")
    compiled.append(z)

app_zip = os.path.join(OUT, "compiled", "app.zip")
unfixed += sanitized_copy(a.res, os.path.join(OUT, "res", "app"), "app")
run([a.aapt2, "compile", "--dir", os.path.join(OUT, "res", "app"), "-o", app_zip], "aapt2 compile app")
compiled.append(app_zip)
if unfixed:
    log("WARNING: references aapt2 will reject follow; fix them in the source or extend android_res.py")

# manifest for aapt2 only (Robolectric reads the original through test_config.properties)
man_text = open(a.manifest, encoding="utf-8").read()
man_fixes = []
man_for_aapt = os.path.join(OUT, "AndroidManifest.xml")
# <queries> (API 30) is unknown to aapt2 10: only Robolectric, reading the original, needs it
man_text = re.sub(r"\s*<queries>.*?</queries>", "", man_text, flags=re.S)
open(man_for_aapt, "w", encoding="utf-8").write(sanitize_text(man_text, False, "AndroidManifest.xml", man_fixes))
for fx in man_fixes:
    log("patch " + fx)

# ---------------------------------------------------------------- 3. pinned ids from R.java
pinned = {}  # (type, java_field) -> id
cur = None
for line in open(a.r_java, encoding="utf-8"):
    m = re.search(r"\bclass\s+(\w+)", line)
    if m and m.group(1) != "R":
        cur = m.group(1)
        continue
    m = re.search(r"\bint\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)\s*;", line)
    if m and cur:
        pinned[(cur, m.group(1))] = int(m.group(2), 16)

base = [a.aapt2, "link", "-I", a.framework_res, "--manifest", man_for_aapt, "--auto-add-overlay",
        "--min-sdk-version", a.min_sdk, "--target-sdk-version", a.target_sdk]
if a.assets and os.path.isdir(a.assets):
    base += ["-A", a.assets]
for z in compiled:
    base += ["-R", z]

# pass 1: learn the real resource names (a style "Theme.X" is the field Theme_X)
ids_all = os.path.join(OUT, "ids-unpinned.txt")
run(base + ["-o", os.path.join(OUT, "unpinned.ap_"), "--emit-ids", ids_all], "aapt2 link (pass 1)")
ID_LINE = re.compile(r"^([\w.]+):([\w-]+)/([\w.-]+) = 0x([0-9a-fA-F]+)$")
stable, seen = [], set()
for line in open(ids_all):
    m = ID_LINE.match(line.strip())
    if not m or m.group(1) != RES_PKG:
        continue
    typ, name = m.group(2), m.group(3)
    key = (typ, re.sub(r"[.\-]", "_", name))
    if key in pinned:
        stable.append(f"{RES_PKG}:{typ}/{name} = 0x{pinned[key]:08x}")
        seen.add(key)
missing = sorted(k for k in pinned if k not in seen)
if missing:
    sys.exit("[android-res] R.java names resources that res/ lacks: " + ", ".join(f"{t}/{n}" for t, n in missing))
stable_file = os.path.join(OUT, "stable-ids.txt")
open(stable_file, "w").write("\n".join(sorted(stable)) + "\n")

# pass 2: the real link
shutil.rmtree(a.gen, ignore_errors=True)
os.makedirs(a.gen)
apk = os.path.join(OUT, "app.ap_")
ids_final = os.path.join(OUT, "ids.txt")
cmd = base + ["-o", apk, "--stable-ids", stable_file, "--emit-ids", ids_final]
if lib_packages:
    cmd += ["--java", a.gen, "--non-final-ids", "--custom-package", lib_packages[0]]
    if len(lib_packages) > 1:
        cmd += ["--extra-packages", ":".join(lib_packages[1:])]
run(cmd, "aapt2 link (pass 2)")

# check: every pinned id came out as written in R.java
final = {}
for line in open(ids_final):
    m = ID_LINE.match(line.strip())
    if m and m.group(1) == RES_PKG:
        final[(m.group(2), re.sub(r"[.\-]", "_", m.group(3)))] = int(m.group(4), 16)
bad = [f"{t}/{n}: R.java 0x{v:08x} != apk 0x{final.get((t, n), 0):08x}" for (t, n), v in pinned.items()
       if final.get((t, n)) != v]
if bad:
    sys.exit("[android-res] pinned ids differ:\n  " + "\n  ".join(bad))
log(f"linked {apk}: {len(final)} resources, {len(pinned)} ids pinned from R.java and verified, "
    f"R classes for {len(lib_packages)} library packages")
