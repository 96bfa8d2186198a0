#!/usr/bin/env python3
"""Renders each placeholder <shape> build/placeholders/<name>.xml into src/main/res/drawable/<name>.png of the
same solid shape: its size (1dp = 1px, the drawable folder being mdpi), fill colour, stroke and corner radius, an
oval on transparency or a rectangle. A drawable that WORDS lists is the only content of a control the user taps
and carries its word: DejaVu Sans Condensed Bold, black or white by the fill's lightness, at the largest size that
fits inside the shape (drawn 4 times larger and scaled down), on one line or on two split at a space or at a '|'
(shown as '-'). A <shape> in src/main/res/drawable that Java code names (R.drawable.<name> in src/main/java or
stubs/) or that WORDS lists is first moved to build/placeholders; shapes that only layouts or other drawables show
stay XML. Needs Pillow: run from the project root with Debian's python3-pil:  /usr/bin/python3 build/placeholders.py
"""
import glob, os, re, struct, zlib
from xml.etree import ElementTree as ET
from PIL import Image, ImageDraw, ImageFont

A = '{http://schemas.android.com/apk/res/android}'
DRAWABLES, SOURCES = 'src/main/res/drawable', 'build/placeholders'
FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf'

# The word each tapped image carries: the label the layout or code pairs with the control (contentDescription,
# the tool's or the menu item's title), shortened; where it has none, a word from the drawable's name.
# Every state of one control carries the same word.
WORDS = {
    # map buttons (map_view*.xml, view_gps_info_button.xml, map_view_magnifier.xml) and their states in code
    'zoom_in': 'Przy|bliż', 'zoom_out': 'Oddal', 'magnifier': 'Lupa', 'gps_info': 'Sate|lity',
    'sync_project': 'Synch', 'locating_disabled': 'GPS', 'locating_enabled': 'GPS', 'gps_searching_1': 'GPS',
    'gps_searching_2': 'GPS', 'gps_follow': 'Śledź', 'gps_not_following': 'Śledź', 'layer_measurement': 'Pomiar',
    'layer_measurement_in_edit': 'Pomiar', 'subarea_info_search': 'Szukaj wydz.',
    # tool-group buttons of ToolbarView (closed and open) and the toolbar items' icons
    'map_menu_ext': 'Menu mapy', 'toolbar_common_tools_down': 'Menu mapy', 'forest_menu_ext': 'Menu leśne',
    'toolbar_forest_tools_down': 'Menu leśne', 'zoom_to_1km_extent': '1\u00a0km',
    'zoom_to_full_extent': 'Pełny zasięg', 'zoom_to_selection': 'Pokaż zazn.', 'remove_selection': 'Usuń zazn.',
    'measure_area': 'Obszar',
    'measure_line': 'Odległ.', 'forest_info': 'Info', 'goto_point_selected': 'Idź do', 'coord': 'Współ.',
    'storage_icon': 'Skład|nice', 'adress_forest_search': 'Adres leśny', 'forest_notes': 'Notatki',
    'new_search': 'Szukaj', 'object_identification': 'Ident.',
    # tool panels: survey tool (mode, GPS, screen and rangefinder sources, vertex edits), stop, info, accept
    'layer_measurement_gps_method_ext': 'Tryb GPS', 'layer_measurement_manual_method_ext': 'Tryb ręcz.',
    'layer_measurement_rangefinder_method_ext': 'Tryb dalm.', 'layer_measurement_gps_single_point_ext': 'Punkt',
    'layer_measurement_gps_averaged_point_ext': 'Uśred.', 'layer_measurement_gps_continuous_points_ext': 'Ciągły',
    'layer_measurement_gps_single_point_edit_ext': 'Zmień',
    'layer_measurement_gps_averaged_point_edit_ext': 'Zm. uśr.',
    'layer_measurement_from_screen_single_point': 'Punkt', 'layer_measurement_from_screen_single_point_ext': 'Punkt',
    'layer_measurement_from_screen_single_point_edit': 'Zmień',
    'layer_measurement_from_screen_single_point_edit_ext': 'Zmień',
    'layer_measurement_from_screen_geometry': 'Obiekt', 'layer_measurement_from_screen_geometry_ext': 'Obiekt',
    'layer_measurement_from_screen_circ_ext': 'Koło', 'layer_measurement_from_screen_rect_ext': 'Prost.',
    'layer_measurement_rangefinder_single_point': 'Punkt', 'layer_measurement_rangefinder_single_point_edit': 'Zmień',
    'layer_measurement_rangefinder_base_point': 'Baza dalm.',
    'layer_measurement_rangefinder_base_point_ext': 'Baza dalm.',
    'layer_measurement_gps_base_point': 'Baza GPS', 'layer_measurement_gps_base_point_ext': 'Baza GPS',
    'layer_measurement_gps_averaged_base_point': 'Baza uśr.',
    'layer_measurement_gps_averaged_base_point_ext': 'Baza uśr.',
    'layer_measurement_from_screen_base_point_ext': 'Baza ekr.', 'layer_measurement_remove_last_point': 'Cofnij',
    'layer_measurement_remove_point': 'Usuń pkt', 'layer_measurement_apply': 'Zapisz', 'common_pencil': 'Edytuj',
    'stop': 'Stop', 'forest_info_tool': 'Info', 'ic_accept_light': 'OK',
    # action bar: map change (menu_item_animated_earth.xml frames), add, filter, search criteria
    'animated_earth_1': 'Mapa', 'animated_earth_2': 'Mapa', 'ic_action_new': 'Dodaj', 'ic_search': 'Filtr',
    'search_in_selection': 'Kry|teria',
    # buttons in lists and dialogs
    'common_trashcan': 'Usuń', 'ic_delete_black': 'Usuń', 'ic_action_discard': 'Usuń', 'ic_rename': 'Więcej',
    'ic_menu_moreoverflow_normal_holo_light': 'Opcje', 'ic_action_collection': 'Tabela',
    'ic_visibility_black': 'Widok', 'ic_visibility_off_black': 'Widok', 'measurement_import': 'Import',
    'measurement_export': 'Eks|port', 'settings_cache': 'Czyść', 'screens_label_top': 'Nad',
    'screens_label_center': 'Śro|dek', 'screens_label_under': 'Pod',
    # notes (pl.com.jalrovia): clear, add-template and info buttons beside fields and rows
    'notes_clear_button': 'Czyść', 'notes_add_template_button': 'Wzór', 'notes_info_button': 'Info',
}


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


def word_mask(word, w, h, inside, k=4):
    """The word's coverage (an 'L' image w x h), drawn k times larger and scaled down, centred, at the largest
    size (in steps of 1/k px) whose ink stays inside."""
    splits = [[word.replace('|', '')]] + [[word[:i] + ('-' if c == '|' else ''), word[i + 1:].replace('|', '')]
                                          for i, c in enumerate(word) if c in ' |']
    for size in range(min(w, h) // 2 * k, 7 * k, -1):
        font = ImageFont.truetype(FONT, size)
        for lines in splits:
            ink = Image.new('L', (w * k * 2, h * k * 2))
            ImageDraw.Draw(ink).multiline_text((w * k, h * k), '\n'.join(lines), fill=255, font=font, anchor='mm',
                                               align='center', spacing=size // 4)
            l, t, r, b = ink.getbbox()
            if r - l > w * k or b - t > h * k:
                continue
            mask = Image.new('L', (w * k, h * k))
            mask.paste(ink.crop((l, t, r, b)), ((w * k - (r - l)) // 2, (h * k - (b - t)) // 2))
            mask = mask.resize((w, h), Image.BOX)
            if all(inside(x, y) for y in range(h) for x in range(w) if mask.getpixel((x, y))):
                return mask
    raise SystemExit('%r does not fit a %dx%d placeholder' % (word, w, h))


def convert(path):
    name = os.path.basename(path)[:-4]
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

    image = Image.new('RGBA', (w, h))
    image.putdata([(0, 0, 0, 0) if not inside(x, y, 0) else fill if edge is None or inside(x, y, sw) else edge
                   for y in range(h) for x in range(w)])
    if name in WORDS:
        lin = [c / 3294.6 if c <= 10 else ((c / 255 + 0.055) / 1.055) ** 2.4 for c in fill[:3]]
        light = 0.2126 * lin[0] + 0.7152 * lin[1] + 0.0722 * lin[2] > 0.179  # black reads better than white
        image.paste((0, 0, 0, 255) if light else (255, 255, 255, 255), (0, 0),
                    word_mask(WORDS[name], w, h, lambda x, y: inside(x, y, sw + 1)))
    png(os.path.join(DRAWABLES, name + '.png'), w, h, lambda x, y: image.getpixel((x, y)))


named = set(WORDS)
for src in glob.glob('src/main/java/**/*.java', recursive=True) + glob.glob('stubs/**/*.java', recursive=True):
    named.update(re.findall(r'(?<!android\.)\bR\.drawable\.(\w+)', open(src, encoding='utf-8').read()))
for path in sorted(glob.glob(DRAWABLES + '/*.xml')):
    if os.path.basename(path)[:-4] in named and ET.parse(path).getroot().tag == 'shape':
        os.replace(path, os.path.join(SOURCES, os.path.basename(path)))
for path in sorted(glob.glob(SOURCES + '/*.xml')):
    convert(path)
