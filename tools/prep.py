#!/usr/bin/env python3
"""generate-sources step: unshade the Kotlin Android Extensions plugin, unpack AARs, run aapt1,
write R.java, BuildConfig.java and Robolectric's test_config.properties. Usage: prep.py <basedir> [build type]"""
import glob, os, re, shutil, struct, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1]); t = os.path.join(base, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PKG = 'cz.dalmenex.zmenteto'
BUILD_TYPE = sys.argv[2] if len(sys.argv) > 2 else 'debug'

def unshade_class(data):
    # kotlin-android-extensions is built for kotlin-compiler-embeddable (org.jetbrains.kotlin.com.intellij.*),
    # kotlin-maven-plugin runs the plain kotlin-compiler (com.intellij.*): rewrite CONSTANT_Utf8 entries only
    out = bytearray(data[:10]); n = struct.unpack('>H', data[8:10])[0]; i = 10; k = 1
    size = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}
    while k < n:
        tag = data[i]
        if tag == 1:
            ln = struct.unpack('>H', data[i+1:i+3])[0]
            s = data[i+3:i+3+ln].replace(b'org/jetbrains/kotlin/com/intellij/', b'com/intellij/') \
                                .replace(b'org.jetbrains.kotlin.com.intellij.', b'com.intellij.')
            out += b'\x01' + struct.pack('>H', len(s)) + s; i += 3 + ln; k += 1
        else:
            out += data[i:i+1+size[tag]]; i += 1 + size[tag]; k += 2 if tag in (5, 6) else 1
    return bytes(out + data[i:])

def unshade_kae():
    src = glob.glob(os.path.join(t, 'kae', 'kotlin-android-extensions-*.jar'))[0]
    with zipfile.ZipFile(src) as zi, zipfile.ZipFile(os.path.join(t, 'kae', 'kae-unshaded.jar'), 'w', zipfile.ZIP_DEFLATED) as zo:
        for e in zi.infolist():
            d = zi.read(e); zo.writestr(e.filename, unshade_class(d) if e.filename.endswith('.class') else d)

AAPT1_FIXES = [  # AAR res is written for aapt2; aapt1 rejects these forms
    (re.compile(rb'<id name="([^"]+)"\s*/>'), rb'<item type="id" name="\1"/>'),
    (re.compile(rb'<attr format="[^"]*" name="(android:[^"]+)"'), rb'<attr name="\1"'),
    (re.compile(rb'<attr name="(android:[^"]+)" format="[^"]*"'), rb'<attr name="\1"'),
]

def fix_res(res):
    for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
        data = orig = open(f, 'rb').read()
        for rx, rep in AAPT1_FIXES: data = rx.sub(rep, data)
        if data != orig: open(f, 'wb').write(data)

def unpack(aar, classes_dir, x_dir):
    d = os.path.join(x_dir, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z: z.extractall(d)
    for jar in [os.path.join(d, 'classes.jar')] + glob.glob(os.path.join(d, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:  # keep *.kotlin_module: kotlinc needs them to see top-level/extension funs
                z.extractall(classes_dir, [m for m in z.namelist() if not m.startswith('META-INF/') or m.endswith('.kotlin_module')])
    return d

def stage_app_res():
    # aapt1 knows no res/navigation type: stage a copy with navigation*/ -> xml*/ and @navigation/ -> @xml/
    src = os.path.join(base, 'src', 'main', 'res'); dst = os.path.join(t, 'res-app')
    shutil.rmtree(dst, ignore_errors=True)
    for root, _, files in os.walk(src):
        rel = os.path.relpath(root, src)
        if rel.startswith('navigation'): rel = 'xml' + rel[len('navigation'):]
        os.makedirs(os.path.join(dst, rel), exist_ok=True)
        for fn in files:
            data = open(os.path.join(root, fn), 'rb').read()
            if fn.endswith('.xml'): data = data.replace(b'@navigation/', b'@xml/')
            open(os.path.join(dst, rel, fn), 'wb').write(data)
    return dst

def main():
    unshade_kae()
    x = os.path.join(t, 'aar-x')
    for d in (x, os.path.join(t, 'aar-classes'), os.path.join(t, 'aar-test-classes')): shutil.rmtree(d, ignore_errors=True)
    main_aars = sorted(glob.glob(os.path.join(t, 'aar', 'main', '*.aar')))
    res_dirs, pkgs = [], set()
    for a in main_aars:
        d = unpack(a, os.path.join(t, 'aar-classes'), x)
        rtxt = os.path.join(d, 'R.txt')
        if os.path.isdir(os.path.join(d, 'res')) and os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            res_dirs.append(os.path.join(d, 'res')); fix_res(res_dirs[-1])
            pkgs.add(re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml')).read()).group(1))
    main_names = {os.path.basename(a) for a in main_aars}
    for a in sorted(glob.glob(os.path.join(t, 'aar', 'test', '*.aar'))):
        if os.path.basename(a) not in main_names: unpack(a, os.path.join(t, 'aar-test-classes'), x)
    # aapt1 rejects forward references (@id/x before @+id/x): pre-declare every @+id in one ids file
    app_res = stage_app_res(); declared, ids = set(), set()
    for f in glob.glob(os.path.join(app_res, 'values*', '*.xml')):
        declared |= set(re.findall(r'<item type="id" name="([^"]+)"', open(f).read()))
    for r in [app_res] + res_dirs:
        for f in glob.glob(os.path.join(r, '*', '*.xml')):
            if not os.path.basename(os.path.dirname(f)).startswith('values'):
                ids |= set(re.findall(r'"@\+id/([A-Za-z0-9_.]+)"', open(f, encoding='utf-8', errors='replace').read()))
    with open(os.path.join(app_res, 'values', 'zz_generated_ids.xml'), 'w') as f:
        f.write('<resources>\n' + ''.join(f'<item type="id" name="{i}"/>\n' for i in sorted(ids - declared)) + '</resources>\n')
    gen = os.path.join(t, 'generated-sources', 'aapt'); os.makedirs(gen, exist_ok=True)
    apk = os.path.join(t, 'resources.ap_')
    manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml'); assets = os.path.join(base, 'src', 'main', 'assets')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '--min-sdk-version', '21',
           '-M', manifest, '-I', FRAMEWORK, '-F', apk, '-J', gen, '-S', app_res]
    for r in res_dirs: cmd += ['-S', r]
    if os.path.isdir(assets): cmd += ['-A', assets]
    subprocess.run(cmd + ['--extra-packages', ':'.join(sorted(pkgs))], check=True)
    with open(os.path.join(gen, *PKG.split('.'), 'BuildConfig.java'), 'w') as f:
        f.write(f'package {PKG};\n\npublic final class BuildConfig {{\n'
                f'    public static final boolean DEBUG = {str(BUILD_TYPE == "debug").lower()};\n'
                f'    public static final String APPLICATION_ID = "{PKG}";\n'
                f'    public static final String BUILD_TYPE = "{BUILD_TYPE}";\n}}\n')
    cfg = os.path.join(t, 'test-classes', 'com', 'android', 'tools'); os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={manifest}\nandroid_merged_assets={assets}\n'
                f'android_resource_apk={apk}\nandroid_custom_package={PKG}\n')

main()
