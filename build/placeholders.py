#!/usr/bin/env python3
"""Turns each placeholder <shape> drawable that Java code names (R.drawable.<name> in src/main/java or stubs/)
into src/main/res/drawable/<name>.png of the same solid shape: its size (1dp = 1px, the drawable folder being
mdpi), fill colour, stroke and corner radius, an oval on transparency or a rectangle; then deletes the XML.
Shapes that only layouts or other drawables show stay XML. Run from the project root: python3 build/placeholders.py
"""
import glob, os, re, struct, zlib
from xml.etree import ElementTree as ET

A = '{http://schemas.android.com/apk/res/android}'
DRAWABLES = 'src/main/res/drawable'


def argb(value):
    v = value.lstrip('#')
    v = ('FF' + v) if len(v) == 6 else v
    return tuple(int(v[i:i + 2], 16) for i in (2, 4, 6, 0))  # r, g, b, a


def dp(el, attr, default=0):
    return int(float(el.get(A + attr).replace('dp', ''))) if el is not None and el.get(A + attr) else default


def png(path, w, h, pixel):
    rows = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    with open(path, 'wb') as out:
        out.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                  + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def convert(path):
    root = ET.parse(path).getroot()
    size, solid, stroke = root.find('size'), root.find('solid'), root.find('stroke')
    w, h, sw, r = dp(size, 'width', 32), dp(size, 'height', 32), dp(stroke, 'width'), dp(root.find('corners'), 'radius')
    fill, edge = argb(solid.get(A + 'color')), argb(stroke.get(A + 'color')) if stroke is not None else None
    oval = root.get(A + 'shape') == 'oval'

    def inside(x, y, inset):  # pixel centre within the shape shrunk by inset
        px, py, rx, ry = x + 0.5 - w / 2, y + 0.5 - h / 2, w / 2 - inset, h / 2 - inset
        if oval:
            return (px / rx) ** 2 + (py / ry) ** 2 <= 1
        cx, cy = max(abs(px) - (rx - r), 0), max(abs(py) - (ry - r), 0)
        return abs(px) <= rx and abs(py) <= ry and cx * cx + cy * cy <= r * r

    png(path[:-4] + '.png', w, h, lambda x, y: (0, 0, 0, 0) if not inside(x, y, 0)
        else fill if edge is None or inside(x, y, sw) else edge)
    os.remove(path)


named = set()
for src in glob.glob('src/main/java/**/*.java', recursive=True) + glob.glob('stubs/**/*.java', recursive=True):
    named.update(re.findall(r'(?<!android\.)\bR\.drawable\.(\w+)', open(src, encoding='utf-8').read()))
for path in sorted(glob.glob(DRAWABLES + '/*.xml')):
    if os.path.basename(path)[:-4] in named and ET.parse(path).getroot().tag == 'shape':
        convert(path)
