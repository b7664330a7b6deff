#!/usr/bin/env python3
# Writes 005_com's /res/*.bin files in their plainest working form, in the layouts that
# GameUtil, AnimationSet, SpriteSet, TileMap, BattleScene and AudioPlayer read.
# Run from 005_com: python3 src/main/gen/make_res.py
import os, struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'resources', 'res')


def pack(entries):
    # int32 count, then one int32 offset per entry counted from the end of the table (little
    # endian); the last entry reads as empty, so an empty end entry closes the table.
    entries = list(entries) + [b'']
    head = struct.pack('<i', len(entries))
    offs, pos = b'', 0
    for e in entries:
        offs += struct.pack('<i', pos)
        pos += len(e)
    return head + offs + b''.join(entries)


def text(s):
    # UTF-16LE behind a BOM, which loadText skips.
    return b'\xff\xfe' + s.encode('utf-16-le')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# param.bin: line i is "p<i>：<value>" (full-width colon, CR LF); GameScreen reads lines 2..43.
PARAMS = {7: 1500, 12: 2, 15: 1200, 16: 160, 20: 1000, 24: 3, 27: 2, 33: 3000, 35: 1,
          38: 1000, 40: 800, 41: 600}
write('param.bin', pack([text(''.join('p%d\uff1a%d\r\n' % (i, PARAMS.get(i, 0)) for i in range(44)))]))


def png(w, h, rgba=(0, 0, 0, 0)):
    # A flat w x h RGBA image.
    import zlib
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = (b'\x00' + bytes(rgba) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi():
    # Format 0, one track: a short note, then end of track.
    track = b'\x00\x90\x3c\x40\x60\x80\x3c\x40\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def u8(*v):
    return bytes(x & 0xff for x in v)


def s16(*v):
    return b''.join(struct.pack('<h', x) for x in v)


# Art: blank placeholders. ydlogo.bin 0-3 logos; img.bin 0 menu, 1 title, 5 map/battle
# backgrounds (2-4 unused); fpng.bin 0-2 one 16x16 tile each; apng<k>.bin entry e is the sheet of
# sprite set 10k+e: one 16x16 cell.
write('ydlogo.bin', pack([png(96, 48, (255, 255, 255, 255))] * 4))
write('img.bin', pack([png(240, 320, (0, 0, 0, 255))] * 6))
write('fpng.bin', pack([png(16, 16, (40, 72, 40, 255))] * 3))
for k in range(4):
    write('apng%d.bin' % k, pack([png(16, 16)] * 10))

# t.bin, sprite sets 0-39: two skipped bytes, 64 glyphs of the one 16x16 cell, k = 1.
GLYPHS = 64
write('t.bin', pack([u8(0, 0) + s16(GLYPHS) + (s16(0, 0) + u8(16, 16)) * GLYPHS + u8(1)] * 40))


# a.bin, animations 0-44: version, sprite set id, one part (glyph 0 centred), 64 frames of one
# step with a 16x16 hit box and the same second box (slot 35 has no second box and its frame 0
# has the 15 steps of the title), then a zero culling box.
def anim(i):
    d = u8(0, i if i < 40 else 0) + s16(1) + s16(1) + s16(0) + u8(-8, -8) + s16(64)
    for f in range(64):
        d += u8(-8, 7, -8, 7)
        if i != 35:
            d += u8(1, -8, 7, -8, 7)
        steps = 15 if (i == 35 and f == 0) else 1
        d += s16(steps) + u8(*([0] * steps))
    return d + s16(0, 0, 0, 0)


write('a.bin', pack([anim(i) for i in range(45)]))


# m.bin: map 0 is 15x17 cells of 16 px (one 240x272 screen), map 1 is 15x68 (the climbing stage
# 4). Walls (tile 1) frame the map; the tiles grid is the cell grid.
def tmap(cols, rows):
    d = u8(0, 0) + s16(cols, rows) + u8(16, 16) + bytes(cols * rows) + u8(16, 16)
    for r in range(rows):
        row = [1] * cols if r in (0, rows - 1) else [1] + [0] * (cols - 2) + [1]
        d += u8(1, *row)
    return d


write('m.bin', pack([tmap(15, 17), tmap(15, 68)]))


# s.bin, stages 0-22: camera cells of 240x272, mode 0, map id, unit pools, trigger records, units
# (0 the hero, 1 the base), per cell the trigger ids, the initial units, per cell no static units.
# Trigger 0 (type 3) arms timed slot 0 with tdb group 0 every 50 frames once the hero is on the
# map; stage 0 also has trigger 1 (type 7), the message of dialoge.bin entry 47.
POOLS = [(0, 1, 0), (27, 1, 0), (1, 2, 0), (29, 2, 0), (17, 2, 0), (21, 2, 0), (19, 1, 0)]


def trigger(kind, w, h, group, period):
    return u8(kind) + bytes(13) + s16(0, 0, w, h) + u8(group, 0, period)


def stage(n):
    tall = n == 4
    w, h = 240, (68 if tall else 17) * 16
    cells = h // 272
    triggers = [trigger(3, w, h, 0, 50)] + ([trigger(7, w, h, 47, 1)] if n == 0 else [])
    d = s16(240, 272) + u8(0, 0, 1 if tall else 0, len(POOLS))
    for p in POOLS:
        d += u8(*p)
    d += u8(len(triggers))
    for t in triggers:
        d += u8(len(t) - 22) + t
    units = [(0, 120, h - 40), (27, 200, h - 24)]
    d += u8(len(units))
    for pool, x, y in units:
        d += u8(0, pool) + s16(x, y) + u8(0, 0)
    for c in range(cells):
        d += u8(len(triggers), *range(len(triggers)))
    d += u8(2, 0, 1) + bytes(cells)
    return d


write('s.bin', pack([stage(n) for n in range(23)]))

# tdb.bin, stages 0-22: at most 2 planes alive, one group at tile (2, 2) of four planes of type 1
# (kind 0, behaviour 0).
write('tdb.bin', pack([u8(2, 1) + s16(2, 2) + u8(4) + u8(1, 0, 0) * 4] * 23))


# lxml.bin, stages 0-22: the shop list, a task prompt, wait until the enemies are cleared, win.
def script(n):
    cmds = [('buyprop', ','.join(str(i) for i in range(17)))]
    if n == 0:
        cmds.append(('dialog', '\u6d88\u706d\u5168\u90e8\u654c\u4eba'))
    cmds += [('task', '3'), ('task', '4')]
    return text(''.join('<property name="%s" value="%s"/>\r\n' % c for c in cmds))


write('lxml.bin', pack([script(n) for n in range(23)]))


# string.bin: 0 help, 1 about; u16 line count, s8 lines per page, x, y, spacing, u16 byte length,
# then UTF-16LE text, lines split by CR LF.
def paged(lines):
    body = '\r\n'.join(lines).encode('utf-16-le')
    return s16(len(lines)) + u8(8, 16, 60, 20) + s16(len(body)) + body


write('string.bin', pack([
    paged(['2/4/6/8 \u79fb\u52a8', '5 \u5f00\u706b', '\u5de6\u8f6f\u952e \u83dc\u5355',
           '\u53f3\u8f6f\u952e \u5546\u5e97']),
    paged(['005_com', '1.0'])]))

# dialoge.bin: 0 the intro, 1-23 hero 0 and 24-46 hero 1 (one per level), lines
# "speaker%side%text"; 47 the stage 0 trigger message: title line, body line.
BRUCE, BAER, LINA = '\u5e03\u9c81\u65af', '\u5df4\u5c14', '\u8389\u5a1c'
GO = '\u51fa\u53d1'
dialogs = [text('%s%%0%%%s\r\n%s%%1%%%s' % (BAER, GO, LINA, GO))]
dialogs += [text('%s%%0%%%s %d' % (BRUCE, GO, n + 1)) for n in range(23)]
dialogs += [text('%s%%1%%%s %d' % (BRUCE, GO, n + 1)) for n in range(23)]
dialogs.append(text('\u4efb\u52a1\u63d0\u793a\r\n\u6d88\u706d\u5168\u90e8\u654c\u4eba'))
write('dialoge.bin', pack(dialogs))

# sound.bin: 0 title, 1 battle loop, 2 stage clear, 3 game over.
write('sound.bin', pack([midi()] * 4))
