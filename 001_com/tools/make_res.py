#!/usr/bin/env python3
"""Writes 001_com's /res/*.bin in their plainest working form (blank art, small levels).

Every file is the container ResourceReader reads: int32 LE count, int32 LE offsets from the end
of the table, then the entries; the table ends with one more offset (the end), so readEntry
sees the length of the last entry too. Run: python3 001_com/tools/make_res.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'res')


def png(w, h, rgba):
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def container(entries):
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return struct.pack('<i', len(offs)) + b''.join(struct.pack('<i', o) for o in offs) + b''.join(entries)


def write(name, entries):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(container(entries))


def h16(v):
    return struct.pack('<h', v)


def be16(v):
    return struct.pack('>H', v)


CLEAR = (0, 0, 0, 0)

# ---- splash, title, music -------------------------------------------------------------------
write('logo.bin', [png(96, 32, (200, 200, 200, 255)), png(24, 12, (200, 200, 200, 255)),
                   png(96, 32, (200, 200, 200, 255)), png(96, 48, (200, 200, 200, 255))])
write('opng.bin', [png(128, 149, (40, 60, 120, 255))])
# One track: a few quarter notes, tempo 500000, format 0.
notes = b''
for n in (60, 64, 67, 72):
    notes += b'\x00\x90' + bytes([n]) + b'\x60' + b'\x60\x80' + bytes([n]) + b'\x00'
track = b'\x00\xff\x51\x03\x07\xa1\x20' + notes + b'\x00\xff\x2f\x00'
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
write('sound.bin', [midi])

# ---- texts (h.bin): int16 lines, byte lines/page, byte x, byte y, byte gap, int16 len, UTF-16LE
def text(lines, per_page=6, x=14, y=24, gap=2):
    # gap: the story/help/about pages (drawTextBox) take it as the whole line pitch, the overlays
    # over the level (drawScrollableText) add the font height to it
    s = '\r\n'.join(lines).encode('utf-16-le')
    return h16(len(lines)) + bytes([per_page, x, y, gap]) + h16(len(s)) + s

texts = [text([''])] * 24
texts[8] = text(['\u65f6\u95f4\u5230\u4e86\uff01', '\u53f3\u8f6f\u952e\u91cd\u8bd5', '\u5de6\u8f6f\u952e\u9009\u5173'], 3, 20, 40)
texts[15] = text(['\u6bd4\u8d5b\u5f00\u59cb\u4e86\u3002', '\u8dd1\u5230\u7ec8\u70b9\uff0c', '\u8d62\u5f97\u51a0\u519b\uff01'], gap=16)
texts[19] = text(['2 \u8df3\u8dc3\uff0c\u7a7a\u4e2d\u518d\u6309\u4e8c\u6bb5\u8df3', '4/6 \u8f6c\u5411', '1/3 \u5411\u5de6/\u53f3\u98de\u8dc3',
                  '# \u51b2\u523a\uff08\u8017\u80fd\u91cf\uff09', '5 \u6ed1\u884c', '\u53f3\u8f6f\u952e \u6682\u505c',
                  '\u5403\u661f\u661f\u52a0\u80fd\u91cf', '\u5403\u65f6\u949f\u52a0\u65f6\u95f4'], 6, 12, 20, 16)
texts[20] = text(['\u8d85\u7ea7\u8dd1\u8dd1', '\u7248\u672c 1.0'], gap=16)
texts[21] = text(['\u6309 2 \u952e\u8df3\u8dc3'], 1, 30, 60)
texts[22] = text(['\u6309 # \u952e\u51b2\u523a'], 1, 30, 60)
texts[23] = text(['\u524d\u65b9\u6709\u5173\u5361\uff01'], 1, 30, 60)
write('h.bin', texts)

# ---- art: tiles, backdrop, sprite sheets ----------------------------------------------------
write('fpng.bin', [png(16, 16, (150, 100, 50, 255))])
write('bpng.bin', [png(16, 16, (120, 180, 240, 255))])
write('bm.bin', [b'\0\0' + h16(1) + h16(1) + bytes([16, 16, 0])])

def sheet(regions, w, h):
    # t.bin entry: skip byte (Sprite.load), skip byte (RegionSprite.load), int16 R, R regions, 1 image
    return b'\0\0' + h16(regions) + (h16(0) + h16(0) + bytes([w, h])) * regions + b'\x01'

tbin = [b''] * 35
apng = [b''] * 35
tbin[0], apng[0] = sheet(1, 16, 24), png(16, 24, (230, 60, 60, 255))      # objects
tbin[1], apng[1] = sheet(1, 32, 8), png(32, 8, (90, 160, 90, 255))        # platforms
tbin[28], apng[28] = sheet(30, 8, 8), png(8, 8, CLEAR)                    # HUD font and icons
tbin[34], apng[34] = sheet(8, 40, 40), png(40, 40, (240, 200, 60, 255))   # level icons
write('t.bin', tbin)
write('apng.bin', apng)

def anim(sheet_id, dx, dy, box, entries=36):
    # a.bin entry: skip, t.bin id, 1 group of one frame, `entries` one-step entries with the box
    # (left, right, top, bottom), then the overall bounds in the same order.
    l, r, t, b = box
    a = b'\0' + bytes([sheet_id]) + h16(1) + h16(1) + h16(0) + struct.pack('<bb', dx, dy)
    a += h16(entries) + (struct.pack('<bbbb', l, r, t, b) + h16(1) + b'\0') * entries
    return a + h16(l - 2) + h16(r + 2) + h16(t - 2) + h16(b + 2)

abin = [b''] * 65
RUNNER = anim(0, -8, -24, (-6, 6, -20, 0))
OBJECT = anim(0, -8, -24, (-8, 8, -20, 0))
LAYER = anim(1, -16, 0, (-16, 16, 0, 2))
for t in (0, 60):
    abin[t] = RUNNER
for t in (7, 18, 20, 25, 28, 29, 34, 42, 44):
    abin[t] = OBJECT
for t in (24, 33, 37):
    abin[t] = LAYER
write('a.bin', abin)

# ---- maps (m.bin): 16 px cells, 8 px collision tiles, ground on the last cell row -----------
def mapdata(cells_w, cells_h=10):
    d = b'\0\0' + h16(cells_w) + h16(cells_h) + bytes([16, 16])
    d += b'\xff' * (cells_w * (cells_h - 1)) + b'\0' * cells_w
    d += bytes([8, 8])
    rows = cells_h * 2
    for r in range(rows):
        # run-length rows only: meta 2, one run of id 1 (solid floor) over the whole width
        d += bytes([2, 1, 1, cells_w * 2]) if r >= rows - 2 else b'\0'
    return d

write('m.bin', [mapdata(24), mapdata(40)])

# ---- levels (s.bin) --------------------------------------------------------------------------
def event(kind, x1, x2, data=b''):
    e = bytes([kind, 0]) + h16(x1) + h16(0) + b'\0' * 8 + h16(x1) + h16(0) + h16(x2) + h16(160) + data
    return bytes([len(data)]) + e

def waypoint(kind, x, order, key=0, ticks=0, nxt=None):
    w = bytes([kind]) + h16(x) + h16(140) + bytes([order, key, ticks])
    w += (b'\x01' + bytes([nxt, 0])) if nxt is not None else b'\0'
    return bytes([3]) + w

def slot(kind, x, y, data=b''):
    return bytes([len(data), kind]) + h16(x) + h16(y) + b'\0\0' + data

def level(map_id, cells_w, types, events, slots, pending, finish_x):
    w = cells_w * 16
    regions = w // 128
    s = h16(128) + h16(160) + b'\x01' + b'\0' + bytes([map_id])
    s += bytes([len(types)]) + b''.join(bytes(t) for t in types)
    s += bytes([len(events)]) + b''.join(events)
    xs = [16, 100, 200, 260, finish_x]
    wps = [waypoint(1, 16, 1, nxt=1), waypoint(0, 100, 10, nxt=2), waypoint(5, 200, 20, 2, 2, nxt=3),
           waypoint(7, 260, 30, nxt=4), waypoint(6, finish_x, 40)]
    s += bytes([len(wps)]) + b''.join(wps)
    s += b'\0'
    s += bytes([len(slots)]) + b''.join(sl for sl, _ in slots)
    s += (bytes([len(events)]) + bytes(range(len(events)))) * regions
    s += b'\0' * regions
    s += bytes([len(pending)]) + bytes(pending)
    for r in range(regions):
        ids = [i for i, (_, x) in enumerate(slots) if i not in pending and (x - 128) // 128 <= r <= x // 128]
        s += bytes([len(ids)]) + bytes(ids)
    return s

def runners(hero_y):
    return [(slot(0, 24, hero_y), 24), (slot(60, 12, 140), 12)]

# command 4 is the slide start from the air; it sets the level's clock (seconds)
start = lambda secs: event(1, 0, 40, bytes([4, 1, secs]))

lv0 = level(0, 24, [(0, 1), (60, 1), (25, 1), (42, 1), (28, 1), (44, 1)],
            [event(6, 60, 64, bytes([14, 2, 21])), event(6, 140, 144, bytes([14, 11, 22])),
             event(7, 200, 204, bytes([0, 5]) + be16(16) + be16(8)), event(8, 340, 348)],
            runners(140) + [(slot(25, 180, 140), 180), (slot(42, 200, 140, bytes([30, 1])), 200),
                       (slot(28, 250, 144), 250)], [0, 1], 340)
lv1 = level(1, 40, [(0, 1), (60, 1), (20, 2), (29, 1), (18, 2), (24, 1), (33, 1), (37, 1), (7, 1)],
            [start(120), event(3, 150, 250), event(2, 270, 274, bytes([2, 23])),
             event(0, 300, 304, be16(30) + be16(11)), event(8, 620, 628)],
            runners(40) + [(slot(20, 100, 130), 100), (slot(29, 440, 140), 440), (slot(24, 470, 108), 470),
                       (slot(33, 510, 108), 510), (slot(37, 540, 108), 540),
                       (slot(7, 580, 110, bytes([1])), 580)], [0, 1], 620)
def plain(events, hero_y):
    return level(0, 24, [(0, 1), (60, 1)], events + [event(8, 340, 348)], runners(hero_y), [0, 1], 340)
lv3 = level(0, 24, [(0, 1), (60, 1), (24, 1), (33, 1), (37, 1)], [event(8, 340, 348)],
            runners(140) + [(slot(37, 60, 112), 60), (slot(33, 178, 112), 178), (slot(24, 300, 112), 300)],
            [0, 1], 340)
write('s.bin', [lv0, lv1, plain([start(5)], 40), lv3, plain([], 140), plain([], 140)])
