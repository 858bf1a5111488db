#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for on these machines (run at generate-sources).

1. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (Kotlin module files kept).
2. Copies each AAR's res/ with the rewrites Debian's aapt v1 needs, then links the app's res with
   them into R.java (app and library packages, one id space) and target/res.apk for Robolectric.
3. Writes the view-binding classes from the app's layouts, as Android's view binding would.
4. Copies the app's sources minus the parts left out of the build (see README).
5. Writes Robolectric's test_config.properties, and a hosts file and trust store for the stand-ins.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
EXCLUDED = ("com/calterio/c_ble/", "app/ble/GattCallback.kt")
classes = os.path.join(target, "classes")
gen_r = os.path.join(target, "generated-sources", "r")
gen_b = os.path.join(target, "generated-sources", "binding")
aar_res = os.path.join(target, "aar-res")
stamp = os.path.join(target, "aars.done")


def unpack_aars():
    packages, res_dirs = [], []
    fresh = not os.path.exists(stamp)
    if fresh:
        shutil.rmtree(aar_res, ignore_errors=True)
    for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            if fresh:
                for entry in z.namelist():
                    if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                        extract_jar(z.read(entry))
                    elif entry.startswith("res/") and not entry.endswith("/"):
                        folder = entry.split("/")[1]
                        m = re.search(r"-v(\d+)", folder)
                        if m and int(m.group(1)) >= 30:
                            continue
                        out = os.path.join(aar_res, name, entry)
                        os.makedirs(os.path.dirname(out), exist_ok=True)
                        data = z.read(entry)
                        if entry.endswith(".xml"):
                            data = rewrite_res(folder, data.decode("utf-8")).encode("utf-8")
                        with open(out, "wb") as f:
                            f.write(data)
        if os.path.isdir(os.path.join(aar_res, name, "res")):
            res_dirs.append(os.path.join(aar_res, name, "res"))
    if fresh:
        inline_macros()
    return packages, res_dirs


def extract_jar(data):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as j:
        for entry in j.namelist():
            if entry.endswith("/") or entry == "module-info.class":
                continue
            if entry.startswith("META-INF/") and not entry.endswith(".kotlin_module"):
                continue
            out = os.path.join(classes, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(j.read(entry))


def rewrite_res(folder, text):
    if folder.startswith("values"):
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr [^>]*name="android:[^"]+"[^>]*>',
                      lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
        text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                      r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    else:
        text = text.replace('"@id/', '"@+id/')
    return text


def inline_macros():
    macros, files = {}, glob.glob(os.path.join(aar_res, "*", "res", "*", "*.xml"))
    for path in files:
        text = open(path, encoding="utf-8").read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value
    if not macros:
        return
    for path in files:
        text = open(path, encoding="utf-8").read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        for _ in range(3):
            new = re.sub(r"@macro/([A-Za-z0-9_]+)", lambda m: macros[m.group(1)], new)
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


def link_resources(packages, res_dirs):
    shutil.rmtree(gen_r, ignore_errors=True)
    os.makedirs(gen_r, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(base, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(base, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "-J", gen_r, "-F", os.path.join(target, "res.apk"),
            "--extra-packages", ":".join(sorted(set(packages) - {"com.galnenia"}))]
    result = subprocess.run(cmd, capture_output=True, text=True)
    errors = [l for l in result.stderr.splitlines() if "nothing matches overlay" not in l and l.strip()]
    if result.returncode != 0:
        sys.exit("aapt failed:\n" + "\n".join(errors))


WIDGETS_IN_VIEW = {"View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView"}


def view_class(tag):
    if "." in tag:
        return tag
    if tag in WIDGETS_IN_VIEW:
        return "android.view." + tag
    if tag == "WebView":
        return "android.webkit.WebView"
    return "android.widget." + tag


def camel(name, upper):
    parts = [p for p in name.split("_") if p]
    s = "".join(p[:1].upper() + p[1:] for p in parts)
    return s if upper else s[:1].lower() + s[1:]


def write_bindings():
    import xml.etree.ElementTree as ET
    shutil.rmtree(gen_b, ignore_errors=True)
    out_dir = os.path.join(gen_b, "com", "galnenia", "databinding")
    os.makedirs(out_dir)
    ns = "{http://schemas.android.com/apk/res/android}"
    for path in sorted(glob.glob(os.path.join(base, "src/main/res/layout/*.xml"))):
        layout = os.path.basename(path)[:-4]
        root = ET.parse(path).getroot()
        views = [(e.get(ns + "id").split("/", 1)[1], view_class(e.tag)) for e in root.iter()
                 if e is not root and (e.get(ns + "id") or "").startswith("@+id/")]
        cls = camel(layout, True) + "Binding"
        root_type = view_class(root.tag)
        fields = "".join(f"  public final {t} {camel(n, False)};\n" for n, t in views)
        params = "".join(f", {t} {camel(n, False)}" for n, t in views)
        assigns = "".join(f"    this.{camel(n, False)} = {camel(n, False)};\n" for n, t in views)
        finds = "".join(f"    {t} {camel(n, False)} = rootView.findViewById(com.galnenia.R.id.{n});\n"
                        for n, t in views)
        args = "".join(f", {camel(n, False)}" for n, t in views)
        src = f"""// Generated by build/prepare.py from res/layout/{layout}.xml, as Android's view binding would.
package com.galnenia.databinding;

public final class {cls} {{
  private final {root_type} rootView;
{fields}
  private {cls}({root_type} rootView{params}) {{
    this.rootView = rootView;
{assigns}  }}

  public {root_type} getRoot() {{ return rootView; }}

  public static {cls} inflate(android.view.LayoutInflater inflater) {{
    return inflate(inflater, null, false);
  }}

  public static {cls} inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {{
    android.view.View root = inflater.inflate(com.galnenia.R.layout.{layout}, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }}

  public static {cls} bind(android.view.View view) {{
    {root_type} rootView = ({root_type}) view;
{finds}    return new {cls}(rootView{args});
  }}
}}
"""
        with open(os.path.join(out_dir, cls + ".java"), "w", encoding="utf-8") as f:
            f.write(src)


def copy_sources():
    src, dst = os.path.join(base, "src/main/java"), os.path.join(target, "app-src")
    shutil.rmtree(dst, ignore_errors=True)
    for dirpath, _, files in os.walk(src):
        for name in files:
            rel = os.path.relpath(os.path.join(dirpath, name), src).replace(os.sep, "/")
            if any(rel.startswith(e) for e in EXCLUDED):
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(dirpath, name), os.path.join(dst, rel))


def write_test_config():
    test_classes = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(test_classes, exist_ok=True)
    with open(os.path.join(test_classes, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={os.path.join(base, 'src/main/AndroidManifest.xml')}\n"
                f"android_resource_apk={os.path.join(target, 'res.apk')}\n"
                "android_custom_package=com.galnenia\n")
    hosts = ["api.example", "admin.example", "backend.example", "app-updates.example", "localhost"]
    with open(os.path.join(target, "hosts"), "w") as f:
        f.write("".join(f"127.0.0.1 {h}\n" for h in hosts))
    keystore = os.path.join(target, "stub-tls.jks")
    if not os.path.exists(keystore):
        subprocess.run(["keytool", "-genkeypair", "-keystore", keystore, "-storepass", "changeit",
                        "-keypass", "changeit", "-alias", "stub", "-keyalg", "RSA", "-validity", "3650",
                        "-dname", "CN=api.example",
                        "-ext", "SAN=dns:api.example,dns:admin.example,dns:backend.example,dns:app-updates.example,ip:127.0.0.1"],
                       check=True, capture_output=True)
        cert = os.path.join(target, "stub-tls.cer")
        subprocess.run(["keytool", "-exportcert", "-keystore", keystore, "-storepass", "changeit",
                        "-alias", "stub", "-file", cert], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-keystore", os.path.join(target, "stub-trust.jks"),
                        "-storepass", "changeit", "-alias", "stub", "-file", cert], check=True, capture_output=True)


os.makedirs(classes, exist_ok=True)
pkgs, dirs = unpack_aars()
open(stamp, "w").close()
link_resources(pkgs, dirs)
write_bindings()
copy_sources()
write_test_config()
