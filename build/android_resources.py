#!/usr/bin/env python3
"""Puts the resolved aars on the class path and compiles the resources with Debian's aapt.

Run by Maven at generate-sources: target/aars.txt lists every resolved aar. Each aar's
classes.jar (and libs/*.jar) is unpacked into target/classes; its res/ is copied, made readable
for aapt v1, and overlaid under the project's own. aapt writes R.java for this package and each
library's, and the resource APK that Robolectric loads through test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_jar(jar, classes):
    with zipfile.ZipFile(jar) as archive:
        for name in archive.namelist():
            if not name.endswith("/") and (not name.startswith("META-INF/") or name.endswith(".kotlin_module")):
                archive.extract(name, classes)


def fix_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
    return re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", text)


def fix_ids(text):
    """aapt v1 needs each id declared before an @id reference to it."""
    return re.sub(r'"@id/', '"@+id/', text)


def copy_res(source, target):
    shutil.copytree(source, target)
    for path in glob.glob(os.path.join(target, "*", "*.xml")):
        folder = os.path.basename(os.path.dirname(path))
        with open(path, encoding="utf-8") as f:
            text = f.read()
        fixed = fix_values(text) if folder.startswith("values") else fix_ids(text)
        if fixed != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(fixed)


def main(target, generated):
    project = os.getcwd()
    classes = os.path.join(target, "classes")
    work = os.path.join(target, "aars")
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    with open(os.path.join(target, "aars.txt")) as f:
        aars = [a for a in f.read().strip().split(os.pathsep) if a]

    resources = []
    packages = []
    for index, aar in enumerate(aars):
        unpacked = os.path.join(work, str(index))
        with zipfile.ZipFile(aar) as archive:
            archive.extractall(unpacked)
        for jar in [os.path.join(unpacked, "classes.jar")] + glob.glob(os.path.join(unpacked, "libs", "*.jar")):
            if os.path.exists(jar):
                unpack_jar(jar, classes)
        if os.path.isdir(os.path.join(unpacked, "res")):
            copied = os.path.join(work, "res-%d" % index)
            copy_res(os.path.join(unpacked, "res"), copied)
            resources.append(copied)
        with open(os.path.join(unpacked, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

    own_res = os.path.join(work, "res-own")
    copy_res(os.path.join(project, "src/main/res"), own_res)
    manifest = os.path.join(project, "src/main/AndroidManifest.xml")
    apk = os.path.join(target, "resources.ap_")
    os.makedirs(generated, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
               "-M", manifest, "-S", own_res]
    for res in resources:
        command += ["-S", res]
    command += ["-I", FRAMEWORK, "-J", generated, "--extra-packages", ":".join(sorted(set(packages))),
                "-F", apk]
    subprocess.run(command, check=True)

    assets = os.path.join(target, "assets")
    os.makedirs(assets, exist_ok=True)
    config_dir = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=com.melvinia.beacon.ui\n")


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
