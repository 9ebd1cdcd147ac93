#!/usr/bin/env python3
"""Android steps Maven has no plugin for here: unpack the AARs' classes onto the class paths,
make their resources readable by Debian's aapt (v1), link the app's resources into R.java and an
.ap_ package, and tell Robolectric where the manifest and the package are."""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, "target")
aars = os.path.join(target, "aars")
framework = "/usr/share/android-framework-res/framework-res.apk"
manifest = os.path.join(base, "src/main/AndroidManifest.xml")


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                data = z.read(name)
                tmp = os.path.join(target, "tmp.jar")
                with open(tmp, "wb") as f:
                    f.write(data)
                with zipfile.ZipFile(tmp) as jar:
                    for entry in jar.namelist():
                        if entry.endswith("/") or (entry.startswith("META-INF/") and not entry.endswith(".kotlin_module")):
                            continue
                        jar.extract(entry, dest)
                os.remove(tmp)


fractions = set()


def fix_values(text):
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    for k, v in macros.items():
        text = text.replace("@macro/" + k, v)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr( name="android:[^"]+") format="[^"]+"', r"<attr\1", text)
    text = re.sub(r'<attr format="[^"]+"( name="android:[^"]+")', r"<attr\1", text)
    for name in re.findall(r'<dimen name="([^"]+)">[0-9.]+%</dimen>', text):
        fractions.add(name)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+)%</dimen>', r'<item name="\1" type="fraction">\2%</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return text, macros


def copy_res(aar, dest):
    macros = {}
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not names:
            return None
        pkg = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        for n in names:
            folder = n.split("/")[1]
            m = re.search(r"-v(\d+)$", folder)
            if m and int(m.group(1)) > 29:
                continue
            if re.match(r"^[a-z]+-([a-z]{2,3}(-r[A-Z]{2})?|b\+.*)$", folder):
                continue  # translations: not needed here
            out = os.path.join(dest, n[4:])
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = z.read(n)
            if n.endswith(".xml"):
                text = data.decode("utf-8")
                if folder.startswith("values"):
                    text, found = fix_values(text)
                    macros.update(found)
                else:
                    text = text.replace('"@id/', '"@+id/')
                data = text.encode("utf-8")
            with open(out, "wb") as f:
                f.write(data)
    if macros or fractions:
        for root, _, files in os.walk(dest):
            for fn in files:
                if fn.endswith(".xml"):
                    p = os.path.join(root, fn)
                    t = open(p, encoding="utf-8").read()
                    t2 = t
                    for k, v in macros.items():
                        t2 = t2.replace("@macro/" + k, v)
                    for k in fractions:
                        t2 = t2.replace("@dimen/" + k + "<", "@fraction/" + k + "<")
                    if t2 != t:
                        open(p, "w", encoding="utf-8").write(t2)
    return pkg


def main():
    main_aars = sorted(os.listdir(os.path.join(aars, "main")))
    all_aars = sorted(os.listdir(os.path.join(aars, "all")))
    stamp = os.path.join(target, "aars.done")
    if not os.path.exists(stamp):
        for a in main_aars:
            unpack_classes(os.path.join(aars, "main", a), os.path.join(target, "classes"))
        for a in all_aars:
            if a not in main_aars:
                unpack_classes(os.path.join(aars, "all", a), os.path.join(target, "test-classes"))
        res_root = os.path.join(target, "aar-res")
        shutil.rmtree(res_root, ignore_errors=True)
        pkgs = []
        for a in main_aars:
            pkg = copy_res(os.path.join(aars, "main", a), os.path.join(res_root, a[:-4]))
            if pkg:
                pkgs.append((a[:-4], pkg))
        with open(os.path.join(target, "aar-res.txt"), "w") as f:
            f.write("\n".join("%s %s" % p for p in pkgs))
        open(stamp, "w").close()
    pkgs = [l.split() for l in open(os.path.join(target, "aar-res.txt")).read().splitlines() if l.strip()]

    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, "app.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", framework,
           "-J", gen, "-F", apk, "-S", os.path.join(base, "src/main/res")]
    for name, _ in pkgs:
        cmd += ["-S", os.path.join(target, "aar-res", name)]
    assets = os.path.join(base, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    extra = sorted({p for _, p in pkgs if p != "com.ut.eld"})
    cmd += ["--extra-packages", ":".join(extra)]
    subprocess.run(cmd, check=True)

    cfg = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ut.eld\n" % (manifest, apk))


main()
