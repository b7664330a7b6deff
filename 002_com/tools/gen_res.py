#!/usr/bin/env python3
"""Writes the plainest working data files and blank placeholder art of 002_com into
src/main/resources/res. Run from the part folder: python3 tools/gen_res.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'res')


def png(w, h, rects=(), bg=(0, 0, 0, 0)):
    """A w x h RGBA PNG, bg with flat (x, y, w, h, rgba) rectangles on it."""
    px = [[bg] * w for _ in range(h)]
    for x0, y0, rw, rh, c in rects:
        for y in range(y0, y0 + rh):
            for x in range(x0, x0 + rw):
                px[y][x] = c
    raw = b''.join(b'\0' + b''.join(bytes(p) for p in row) for row in px)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def packed(entries):
    """int32 LE count, int32 LE offsets counted from the end of the table, then the data."""
    out, offs, pos = b'', b'', 0
    for e in entries:
        offs += struct.pack('<i', pos)
        pos += len(e)
        out += e
    return struct.pack('<i', len(entries)) + offs + out


def text(s):
    """UTF-16LE with one leading unit, which the reader skips."""
    return b'\xff\xfe' + s.encode('utf-16-le')


def paged(lines, per_page, x, y, lh):
    body = '\r\n'.join(lines).encode('utf-16-le')
    return struct.pack('<hbbbbh', len(lines), per_page, x, y, lh, len(body)) + body


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


GREY, DARK = (90, 90, 90, 255), (40, 40, 40, 255)

# Splash images: 0 logo, 1 prompt, 2 colour, 3-4 unused, 5-10 note frames, 11 even note,
# 12 odd note, 13 title, 14 exit-screen logo.
logo = [png(120, 40, bg=GREY), png(200, 24, bg=GREY), png(176, 200, bg=DARK), png(1, 1), png(1, 1)]
logo += [png(16, 16, bg=GREY) for _ in range(6)]
logo += [png(16, 16, bg=GREY), png(16, 16, bg=GREY), png(160, 60, bg=GREY), png(120, 40, bg=GREY)]
write('logoPng.bin', packed(logo))
# 0 menu backdrop at (46, 84), 1 title picture.
write('l0.bin', packed([png(150, 180, bg=DARK), png(240, 320, bg=DARK)]))

# Tile tables of the image sets (entry = set id): byte, short count, per tile short x, short y,
# ubyte w, ubyte h; byte image count.
def tiles(ts):
    return b'\0' + struct.pack('<h', len(ts)) + b''.join(struct.pack('<hhBB', *t) for t in ts) + b'\1'

# Set 1, characters: 0 player, 1 character, 2 patrol, 3 exit, 4 bubble, 5 marker.
set1 = [(0, 0, 16, 24), (16, 0, 16, 24), (32, 0, 16, 16), (48, 0, 16, 16), (0, 24, 12, 10), (16, 24, 8, 10)]
# Set 2, map: 0 floor, 1 wall.
set2 = [(0, 0, 16, 16), (16, 0, 16, 16)]
# Set 16, the UI sheet: every piece from the top left of one flat sheet, in the sizes the menus use.
ui = dict(enumerate([(20, 8)] * 44))
ui.update({5: (51, 4), 6: (10, 10), 7: (4, 51), 8: (5, 51), 10: (51, 5), 25: (12, 12),
           36: (17, 24), 37: (17, 24), 38: (10, 6), 39: (10, 6), 43: (19, 12)})
set16 = [(0, 0, w, h) for w, h in (ui[i] for i in range(44))]
write('t.bin', packed([b''] + [tiles(set1), tiles(set2)] + [b''] * 13 + [tiles(set16)]))
write('1.png', png(64, 48, [(0, 0, 16, 24, (40, 80, 200, 255)), (16, 0, 16, 24, (200, 120, 40, 255)),
                            (32, 0, 16, 16, (200, 40, 40, 255)), (48, 0, 16, 16, (120, 60, 20, 255)),
                            (0, 24, 12, 10, (255, 255, 255, 255)), (16, 24, 8, 10, (255, 220, 0, 255))]))
write('2.png', png(32, 16, [(0, 0, 16, 16, (70, 110, 70, 255)), (16, 0, 16, 16, (60, 60, 60, 255))]))
write('16.png', png(64, 64, bg=(200, 160, 90, 255)))

# Sprites of /res/a.bin: byte, byte image set, short groups, per group short n and n x (short
# tile, byte dx, byte dy); short frames, per frame box l,t,r,b, byte hasHit [hit box], short n,
# n group indices; short originX, originY, width, height.
def sprite(groups, frames, box, hit=None):
    b = b'\0\1' + struct.pack('<h', len(groups))
    for g in groups:
        b += struct.pack('<h', len(g)) + b''.join(struct.pack('<hbb', *p) for p in g)
    b += struct.pack('<h', len(frames))
    for refs in frames:
        b += struct.pack('<bbbb', *box)
        b += (b'\1' + struct.pack('<bbbb', *hit)) if hit else b'\0'
        b += struct.pack('<h', len(refs)) + bytes(refs)
    return b + struct.pack('<hhhh', 0, 0, 16, 24)

def walker(tile, hit=None):
    # frames 0-2 stand down/right/up, 3-5 walk (two steps), 6-7 scripted poses
    return sprite([[(tile, -8, -24)], [(tile, -8, -26)]],
                  [[0], [0], [0], [0, 1], [0, 1], [0, 1], [1], [1]], (-7, -8, 7, 0), hit)

TALK_HIT = (-12, -8, 12, 16)
spr = [walker(0), walker(1, TALK_HIT), walker(0), walker(1, TALK_HIT),
       sprite([[(2, -8, -16)], [(2, -8, -17)]], [[0, 1], [0, 1]], (-8, -16, 8, 0)),
       sprite([[(3, -8, -16)]], [[0]], (-8, -16, 8, 0))]
spr += [b''] * 6
spr += [sprite([[(4, -6, -40)], [(4, -6, -42)]], [[0, 1]], (0, 0, 0, 0)),
        sprite([[(5, -4, -10)], [(5, -4, -12)]], [[0, 1]], (0, 0, 0, 0))]
write('a.bin', packed(spr))

# Stages (/res/stage.bin): entry 0 the stage list (byte count; per stage byte id, byte rooms,
# per room byte map, x, y in 8-pixel units), entry 1 + map the maps.
W, H = 20, 25
def room(objs):
    t = bytearray()
    for y in range(H):
        for x in range(W):
            t.append(0x81 if x in (0, W - 1) or y in (0, H - 1) else 0)
    b = bytes([W, H]) + bytes(t) + bytes([len(objs)])
    for o in objs:
        b += bytes([len(o)]) + bytes(o)
    return b

# record: class, typeId, objectId, x, y (8 px), sprite, action, extra...
PLAYER = [0, 0, 0, 20, 40, 2, 2]
stage0 = room([PLAYER,
               [1, 7, 1, 20, 25, 3, 0, 0, 3, 3],          # talks (text 3), quest done + cut scene
               [2, 2, 2, 6, 40, 4, 0, 38, 42, 4, 15],     # patrol between x 32..120
               [3, 10, 3, 36, 6, 5, 0, 1]])               # exit to stage 1
stage1 = room([PLAYER,
               [1, 3, 1, 10, 25, 3, 0, 0, 4, 1],          # talks (text 4), quest done
               [1, 1, 2, 30, 25, 3, 0, 1, 5, 4],          # unlocks 1, talks (text 5), ending
               [2, 2, 3, 6, 40, 4, 0, 38, 42, 4, 15],
               [3, 10, 4, 36, 6, 5, 0, 2]])               # exit to stage 2, which is sold
stages = bytes([2, 0, 1, 0, 20, 40, 1, 1, 1, 20, 40])
write('stage.bin', packed([stages, stage0, stage1]))

# txt.bin: 0 the tile table records "id-count-v1-v2-", 1 the stage titles "N-stage-text-".
write('txt.bin', packed([text('0-1-0-1-'), text('4-0-@\u7b2c\u4e00\u7ae0-1-1\uff1a2@\u7b2c\u4e8c\u7ae0-')]))
# talk.bin: 1 intro, 2 ending, 3.. what the characters say; one line a speech.
talks = ['-', 'Stage 0 intro.\r\nFind the inspector.', 'The case is closed.\r\nThank you for playing.',
         'Inspector\uff1aThe door up right is open now.', 'Wu\uff1aThe exit is open.',
         'Ai\uff1aYou solved it.']
write('talk.bin', packed([text(s) for s in talks]))
# string.bin: 0 help, 1 about.
write('string.bin', packed([paged(['Help', 'Arrows or 2/4/6/8: walk', '5: talk',
                                   'Left soft key: pause', 'Right soft key: back', 'Page two',
                                   'Talk to everyone', 'Find the exit'], 5, 24, 30, 20),
                            paged(['About', '002_com', 'Placeholder data'], 5, 24, 30, 20)]))
# sound.bin: three tracks, each an empty MIDI file (0 menu/title, 1 logo jingle, 2 in game).
midi = b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96) + b'MTrk' + struct.pack('>i', 4) + b'\x00\xff\x2f\x00'
write('sound.bin', packed([midi, midi, midi]))

# The emulator window takes its size from the device's "normal" image: a blank 240x320 skin.
with open(os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'device', 'normal.png'), 'wb') as f:
    f.write(png(240, 320, bg=(0, 0, 0, 255)))
