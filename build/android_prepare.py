#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (run in generate-sources, argument: target dir).

1. Unzips each AAR's classes.jar and libs/*.jar onto the class paths (test-only AARs: test-classes).
2. Merges the AARs' manifest components into the app's manifest.
3. Runs Debian's aapt over the app's and the AARs' resources: R.java for all packages and the .ap_
   that Robolectric reads, and points Robolectric at both through test_config.properties.
"""
import io, os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

TARGET = os.path.abspath(sys.argv[1])
ROOT = os.path.dirname(TARGET)
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID = 'http://schemas.android.com/apk/res/android'
APP_ID = 'com.fendaro.photographer'
ET.register_namespace('android', ANDROID)
ET.register_namespace('tools', 'http://schemas.android.com/tools')


def aars(folder):
    path = os.path.join(TARGET, 'aars', folder)
    return sorted(os.path.join(path, f) for f in os.listdir(path) if f.endswith('.aar')) if os.path.isdir(path) else []


def unpack_classes(aar, out):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    for entry in jar.namelist():
                        if not entry.endswith('/') and entry != 'META-INF/MANIFEST.MF':
                            jar.extract(entry, out)


def framework_attrs():
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+)', dump))


def clean_res(src, dst, known_attrs):
    """Copies a library's res folder in a form that Debian's aapt (v1, API 29) reads."""
    for folder, _, files in os.walk(src):
        rel = os.path.relpath(folder, src)
        os.makedirs(os.path.join(dst, rel), exist_ok=True)
        for f in files:
            with open(os.path.join(folder, f), 'rb') as fh:
                data = fh.read()
            if f.endswith('.xml'):
                text = data.decode('utf-8')
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
                text = re.sub(r'\s(android:(\w+))="[^"]*"',
                              lambda m: m.group(0) if m.group(2) in known_attrs else '', text)
                text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>|<attr name="android:(\w+)"[^>]*/>',
                              lambda m: m.group(0) if (m.group(1) or m.group(2)) in known_attrs else '', text)
                data = text.encode('utf-8')
            with open(os.path.join(dst, rel, f), 'wb') as fh:
                fh.write(data)


def merge_manifest(app_manifest, library_manifests, out):
    tree = ET.parse(app_manifest)
    app = tree.getroot().find('application')
    name = '{%s}name' % ANDROID
    declared = {(c.tag, c.get(name)): c for c in app}
    for text in library_manifests:
        lib = ET.fromstring(text.replace('${applicationId}', APP_ID))
        lib_app = lib.find('application')
        for component in (lib_app if lib_app is not None else []):
            if component.tag not in ('activity', 'service', 'receiver', 'provider'):
                continue
            key = (component.tag, component.get(name))
            if key not in declared:
                app.append(component)
                declared[key] = component
            else:
                known = {m.get(name) for m in declared[key].findall('meta-data')}
                for meta in component.findall('meta-data'):
                    if meta.get(name) not in known:
                        declared[key].append(meta)
    tree.write(out, encoding='utf-8', xml_declaration=True)


def main():
    main_aars, all_aars = aars('main'), aars('all')
    main_names = {os.path.basename(a) for a in main_aars}
    classes, test_classes = os.path.join(TARGET, 'classes'), os.path.join(TARGET, 'test-classes')
    stamp = os.path.join(TARGET, 'aars', '.unpacked')
    if not os.path.exists(stamp):
        for aar in all_aars:
            unpack_classes(aar, classes if os.path.basename(aar) in main_names else test_classes)
        open(stamp, 'w').close()

    res_root = os.path.join(TARGET, 'aar-res')
    known_attrs = framework_attrs()
    res_dirs, packages, manifests = [], [], []
    for aar in all_aars:
        base = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            manifest = z.read('AndroidManifest.xml').decode('utf-8')
            manifests.append(manifest)
            if 'R.txt' in names and z.getinfo('R.txt').file_size > 0:
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            if any(n.startswith('res/') and not n.endswith('/') for n in names):
                dst = os.path.join(res_root, base)
                if not os.path.isdir(dst):
                    z.extractall(os.path.join(res_root, '_raw', base), [n for n in names if n.startswith('res/')])
                    clean_res(os.path.join(res_root, '_raw', base, 'res'), dst, known_attrs)
                res_dirs.append(dst)

    merged = os.path.join(TARGET, 'merged', 'AndroidManifest.xml')
    os.makedirs(os.path.dirname(merged), exist_ok=True)
    merge_manifest(os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'), manifests, merged)

    r_dir, apk = os.path.join(TARGET, 'generated-sources', 'r'), os.path.join(TARGET, 'resources.ap_')
    os.makedirs(r_dir, exist_ok=True)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', merged,
               '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for d in res_dirs:
        command += ['-S', d]
    command += ['-I', FRAMEWORK, '-J', r_dir, '-F', apk,
                '--extra-packages', ':'.join(sorted(set(p for p in packages if p != APP_ID)))]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        command += ['-A', assets]
    subprocess.run(command, check=True)

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as fh:
        fh.write(f'android_merged_manifest={merged}\nandroid_resource_apk={apk}\n')


main()
