#!/usr/bin/env python3
"""Builds the data shipped in src/main/assets (standard library only).

templates/basic.zip   one template, layouts for 1, 2 and 3 photos
resources/elements.zip one sticker, date, price and tape element
Colors.plist          text palette, 7 groups x 6 "r,g,b" colours
fonts/HanziPenSC-W3   DejaVu Sans, renamed (no extension)

Zip rule: one top folder named like the zip, its entry "<name>/" first, all files directly in it.
Plists: only <key>, <string>, <array>, <dict> are read, so every number is a <string>.
Images are referred to as "x.png" and stored as "x@1x.png".
"""
import os, shutil, struct, zipfile, zlib

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
W, H = 720, 1280                      # design canvas
BG = (245, 240, 224)                  # template background, also the fake image's frame
BG_COLOR = '0.961,0.941,0.878,1'      # BG as "r,g,b,a" fractions


def png(w, h, rgba, holes=(), hole_rgba=(0, 0, 0, 0)):
    """w x h PNG filled with rgba; holes are ratio boxes (x, y, w, h) filled with hole_rgba."""
    boxes = [(round(x * w), round(y * h), round((x + bw) * w), round((y + bh) * h)) for x, y, bw, bh in holes]
    fill, hole, raw = bytes(rgba), bytes(hole_rgba), bytearray()
    for row in range(h):
        line = bytearray(fill * w)
        for x0, y0, x1, y1 in boxes:
            if y0 <= row < y1:
                line[4 * x0:4 * x1] = hole * (x1 - x0)
        raw += b'\x00' + line
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def plist(body):
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<plist version="1.0">\n<dict>\n'
            + body + '</dict>\n</plist>\n').encode('utf-8')


def entries(d, indent='  '):
    """dict -> '<key>k</key><string>v</string>' lines; numbers become strings."""
    return ''.join('%s<key>%s</key><string>%s</string>\n' % (indent, k, v) for k, v in d.items())


def write_zip(path, name, files):
    """files: list of (file name, bytes); the directory entry goes first."""
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with zipfile.ZipFile(path, 'w', zipfile.ZIP_DEFLATED) as z:
        d = zipfile.ZipInfo(name + '/', (2020, 1, 1, 0, 0, 0))
        d.external_attr = (0o40755 << 16) | 0x10
        z.writestr(d, b'')
        for fname, data in files:
            info = zipfile.ZipInfo(name + '/' + fname, (2020, 1, 1, 0, 0, 0))
            info.compress_type = zipfile.ZIP_DEFLATED
            info.external_attr = 0o644 << 16
            z.writestr(info, data)


# ---- template "basic": photo slots (XRatio, YRatio, widthRatio, heightRatio) per photo count
SLOTS = {
    1: [(0.05, 0.05, 0.9, 0.75)],
    2: [(0.05, 0.05, 0.9, 0.375), (0.05, 0.45, 0.9, 0.375)],
    3: [(0.05, 0.05, 0.9, 0.4), (0.05, 0.475, 0.425, 0.35), (0.525, 0.475, 0.425, 0.35)],
}
TEXT = dict(XRatio=0.05, YRatio=0.86, widthRatio=0.9, heightRatio=0.1, fontName='HanziPenSC-W3',
            fontSize=0.06, fontColor='0.2,0.2,0.2,1', textAlignment=1, textString='Tap to edit')


def layout(n):
    photos = ''.join('    <dict>\n' + entries(dict(XRatio=x, YRatio=y, widthRatio=w, heightRatio=h,
                                                    maskImage='mask.png'), ' ' * 6) + '    </dict>\n'
                     for x, y, w, h in SLOTS[n])
    return plist('  <key>bgInfo</key>\n  <dict><key>mainColor</key><string>%s</string></dict>\n' % BG_COLOR
                 + entries(dict(thumbImage='thumb%d.png' % n, fakeBgImage='fake%d.png' % n))
                 + '  <key>photoInfo</key>\n  <array>\n' + photos + '  </array>\n'
                 + '  <key>textInfo</key>\n  <array>\n    <dict>\n'
                 + entries(TEXT, ' ' * 6) + '    </dict>\n  </array>\n')


template = [('basic_%d.plist' % n, layout(n)) for n in (1, 2, 3)]
template.append(('mask@1x.png', png(8, 8, (255, 255, 255, 255))))
for n in (1, 2, 3):  # fake: opaque frame, transparent slots; thumb: frame with light-blue slots
    template.append(('fake%d@1x.png' % n, png(W, H, BG + (255,), SLOTS[n])))
    template.append(('thumb%d@1x.png' % n, png(90, 160, BG + (255,), SLOTS[n], (150, 190, 230, 255))))
write_zip(os.path.join(ASSETS, 'templates', 'basic.zip'), 'basic', template)

# ---- resources "elements": one outlink element of each kind (name prefix gives the type)
LABEL = dict(fontName='HanziPenSC-W3', fontColor='0.2,0.2,0.2,1', fontSize=0.05, labelAlignment=1,
             labelXRatio=0.05, labelYRatio=0.1, labelWidthRatio=0.9, labelHeightRatio=0.8)
ELEMENTS = [  # name, plist keys, image w, h, rgba
    ('sticker_star', dict(widthRatio=0.3, heightRatio=0.16875), 64, 64, (230, 60, 60, 255)),
    ('date_basic', dict(widthRatio=0.5, heightRatio=0.0625, dateFormat='yyyy-MM-dd ', weatherOrder=0,
                        **LABEL), 90, 20, (200, 225, 250, 255)),
    ('price_tag', dict(widthRatio=0.4, heightRatio=0.0625, priceBit=6, labelCurrency=0, defaultText='99',
                       **LABEL), 72, 20, (250, 210, 80, 255)),
    ('tape_basic', dict(widthRatio=0.4, heightRatio=0.03125), 32, 40, (120, 200, 140, 200)),
]
res = []
for name, keys, w, h, rgba in ELEMENTS:
    res.append((name + '.plist', plist(entries(dict(image=name + '.png', **keys)))))
    res.append((name + '@1x.png', png(w, h, rgba)))
write_zip(os.path.join(ASSETS, 'resources', 'elements.zip'), 'elements', res)

# ---- Colors.plist: 6 colours per group, "r,g,b" 0-255
COLORS = {
    'Yellow': ['255,250,205', '255,240,140', '255,230,80', '255,215,0', '230,190,0', '190,155,0'],
    'Orange': ['255,218,170', '255,190,120', '255,165,0', '255,140,0', '230,110,20', '190,85,10'],
    'Red': ['255,192,203', '255,130,130', '255,70,70', '220,20,60', '180,0,0', '128,0,0'],
    'Green': ['200,240,200', '144,238,144', '80,200,120', '34,139,34', '0,110,60', '0,80,40'],
    'Blue': ['190,220,255', '135,206,250', '70,150,240', '30,100,220', '0,60,170', '0,30,110'],
    'Purple': ['230,210,250', '200,160,240', '170,110,220', '140,60,200', '110,30,160', '75,0,110'],
    'Gray': ['255,255,255', '210,210,210', '160,160,160', '110,110,110', '60,60,60', '0,0,0'],
}
with open(os.path.join(ASSETS, 'Colors.plist'), 'wb') as f:
    f.write(plist(''.join('  <key>%s</key>\n  <array>\n%s  </array>\n'
                          % (g, ''.join('    <string>%s</string>\n' % c for c in cs)) for g, cs in COLORS.items())))

# ---- default font: any free TTF under the exact name the code asks for
os.makedirs(os.path.join(ASSETS, 'fonts'), exist_ok=True)
shutil.copyfile('/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf', os.path.join(ASSETS, 'fonts', 'HanziPenSC-W3'))
