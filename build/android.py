#!/usr/bin/env python3
"""Prepares the Android side of the Maven build.

Unpacks the AAR libraries that Maven copied into <dir>/aar (and <dir>/test-aar), mends the
three aapt2-only resource forms that Debian's aapt1 rejects, gathers their classes into
<dir>/classes (<dir>/test-classes for test AARs), runs aapt over src/main/res and every AAR's
res to write R.java (<dir>/r) and the resource apk, and writes the test_config.properties that
tells Robolectric where the apk and the manifest are.
"""
import os, re, shutil, subprocess, sys, zipfile

out, framework, test_out = sys.argv[1], sys.argv[2], sys.argv[3]
root = os.getcwd()


def processed_manifest():
    # The provider authorities follow the pattern that the providers match themselves against
    # (AUTHORITY in DatabaseManager.kt), with this app's code name in place of its \\w*.
    with open(os.path.join(root, 'src/main/java/com/manage/DatabaseManager.kt'), encoding='utf-8') as f:
        pattern = re.search(r'const val AUTHORITY = "([^"]+)"', f.read()).group(1).replace('\\\\', '\\')
    authority = lambda name: pattern.replace('\\w*', name).replace('\\.', '.')
    with open(os.path.join(root, 'src/main/AndroidManifest.xml'), encoding='utf-8') as f:
        text = f.read()
    text = text.replace('${dbAuthority}', authority('zoom')).replace('${settingsAuthority}', authority('zoomsettings'))
    os.makedirs(out, exist_ok=True)
    path = os.path.join(out, 'AndroidManifest.xml')
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)
    return path


manifest = processed_manifest()


def unpack(aar_dir, unpacked, classes):
    libs = []
    for dirpath, _, names in sorted(os.walk(aar_dir)):
        for name in sorted(names):
            if not name.endswith('.aar'):
                continue
            dest = os.path.join(unpacked, name[:-4])
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(dirpath, name)) as z:
                z.extractall(dest)
            jars = [os.path.join(dest, 'classes.jar')]
            libdir = os.path.join(dest, 'libs')
            if os.path.isdir(libdir):
                jars += [os.path.join(libdir, j) for j in sorted(os.listdir(libdir)) if j.endswith('.jar')]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for member in z.namelist():
                            # .kotlin_module files let kotlinc find the libraries' top-level functions
                            if member.endswith('.class') or member.endswith('.kotlin_module'):
                                z.extract(member, classes)
            libs.append(dest)
    return libs


def mend(res):
    for dirpath, _, names in os.walk(res):
        for name in names:
            if not name.endswith('.xml'):
                continue
            path = os.path.join(dirpath, name)
            with open(path, encoding='utf-8') as f:
                text = f.read()
            new = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<attr format="[^"]*" name="(android:[^"]*)"', r'<attr name="\1"', new)
            if os.path.basename(dirpath).startswith('layout'):
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(new)


def package_of(lib):
    with open(os.path.join(lib, 'AndroidManifest.xml'), encoding='utf-8') as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


for d in ('unpacked', 'classes', 'test-classes', 'r'):
    shutil.rmtree(os.path.join(out, d), ignore_errors=True)
libs = unpack(os.path.join(out, 'aar'), os.path.join(out, 'unpacked'), os.path.join(out, 'classes'))
unpack(os.path.join(out, 'test-aar'), os.path.join(out, 'unpacked'), os.path.join(out, 'test-classes'))
os.makedirs(os.path.join(out, 'r'), exist_ok=True)
os.makedirs(os.path.join(out, 'test-classes'), exist_ok=True)

res_dirs = [os.path.join(root, 'src/main/res')]
packages = ['com.talvelio.zoom']
for lib in libs:
    res = os.path.join(lib, 'res')
    if os.path.isdir(res) and os.listdir(res) and not os.path.basename(lib).startswith('support-'):  # old support library: classes only
        mend(res)
        res_dirs.append(res)
        packages.append(package_of(lib))
apk = os.path.join(out, 'resources.ap_')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest]
for res in res_dirs:
    cmd += ['-S', res]
# The fonts the app loads from its assets (IRANSans, Arial, Bookerly) are not free to ship: the
# build puts DejaVu Sans (Debian's fonts-dejavu-core) in their place, beside src/main/assets.
assets = os.path.join(out, 'assets')
shutil.rmtree(assets, ignore_errors=True)
if os.path.isdir(os.path.join(root, 'src/main/assets')):
    shutil.copytree(os.path.join(root, 'src/main/assets'), assets)
os.makedirs(os.path.join(assets, 'fonts'), exist_ok=True)
for name in ('IRANSansMobile', 'IRANSansMobile_Black', 'IRANSansWeb', 'arial', 'Bookerly_Regular'):
    font = os.path.join(assets, 'fonts', name + '.ttf')
    if not os.path.exists(font):
        shutil.copy('/usr/share/fonts/truetype/dejavu/DejaVuSans%s.ttf' % ('-Bold' if 'Black' in name else ''), font)
cmd += ['-A', assets]
cmd += ['--extra-packages', ':'.join(dict.fromkeys(packages)), '-I', framework,
        '-J', os.path.join(out, 'r'), '-F', apk]
subprocess.run(cmd, check=True)

config = os.path.join(test_out, 'com/android/tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.talvelio.common\n'
            % (apk, manifest))
