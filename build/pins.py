#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that src/main/res defines and that one of
the hand-written R classes names, to the id that class gives it, so that aapt's R and
the resource table agree with them; and values/ids.xml, which defines every view id those classes name
(aapt pins no id that only a layout's @+id defines). Run from the project root after adding resources:
    python3 build/pins.py
"""
import glob, os, re, sys
from xml.etree import ElementTree as ET

R_FILES = ['src/main/java/pl/com/jalrovia/R.java', 'src/main/java/pl/com/raldabex/R.java',
           'src/main/java/pl/com/norveno/android/libs/forestinfo/R.java',
           'src/main/java/pl/com/norveno/android/libs/security/R.java']
FIELD = re.compile(r'public\s+static\s+final\s+int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;')


def given_ids():
    ids = {}
    for path in R_FILES:
        src = re.sub(r'/\*.*?\*/', '', open(path, encoding='utf-8').read(), flags=re.S)
        for m in re.finditer(r'class\s+(\w+)\s*\{(.*?)\n\s*\}', src, re.S):
            if m.group(1) in ('R', 'styleable'):
                continue
            for f in FIELD.finditer(m.group(2)):
                ids[(m.group(1), f.group(1))] = int(f.group(2), 0)
    return ids


VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'integer': 'integer', 'bool': 'bool',
              'style': 'style', 'attr': 'attr', 'array': 'array', 'string-array': 'array',
              'integer-array': 'array', 'plurals': 'plurals', 'drawable': 'drawable'}


def defined():
    found = set()
    for path in glob.glob('src/main/res/*/*'):
        folder = os.path.basename(os.path.dirname(path)).split('-')[0]
        name = os.path.basename(path).split('.')[0]
        if folder == 'values':
            if os.path.basename(path) == 'public.xml':
                continue
            for el in ET.parse(path).getroot().iter():
                if el.tag == 'item' and el.get('type'):
                    found.add((el.get('type'), el.get('name')))
                elif el.tag in VALUE_TAGS and el.get('name') and not el.get('name').startswith('android:'):
                    found.add((VALUE_TAGS[el.tag], el.get('name')))
            continue
        found.add((folder, name))
    return found


def write_ids(ids):
    with open('src/main/res/values/ids.xml', 'w', encoding='utf-8') as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- View ids that the hand-written R classes give, '
                  'so each keeps its number. -->\n<resources>\n')
        for n in sorted(n for t, n in ids if t == 'id'):
            out.write('    <item type="id" name="%s" />\n' % n)
        out.write('</resources>\n')


def main():
    ids = given_ids()
    write_ids(ids)
    have = defined()
    pins = sorted((t, n, v) for (t, n), v in ids.items() if (t, n) in have)
    with open('src/main/res/values/public.xml', 'w', encoding='utf-8') as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Made by build/pins.py: the ids that the '
                  'hand-written R classes give. -->\n<resources>\n')
        for t, n, v in pins:
            out.write('    <public type="%s" name="%s" id="0x%08x" />\n' % (t, n, v))
        out.write('</resources>\n')
    print('pinned %d of %d names' % (len(pins), len(ids)))


if __name__ == '__main__':
    sys.exit(main())
