#!/usr/bin/env python3
"""Writes the plainest working resources of 006_obvilio into src/main/resources.

Packed files (/res/*.bin): int entry count, one int offset per entry (counted from the end of
the table), then the entries; numbers are little endian. Text entries are UTF-16LE after one
leading unit. Art is flat-coloured placeholder PNG. Run: python3 tools/make_res.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
RES = os.path.join(OUT, 'res')


def png(w, h, rgba):
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def pack(name, entries):
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    data = struct.pack('<i', len(entries)) + b''.join(struct.pack('<i', o) for o in offs) + b''.join(entries)
    open(os.path.join(RES, name), 'wb').write(data)


def text(s):
    return '\ufeff'.encode('utf-16-le') + s.encode('utf-16-le')


def midi(note):
    track = bytes([0, 0x90, note, 0x40, 0x60, 0x80, note, 0x40, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---- image banks: /res/t.bin descriptors and /res/apng.bin pictures, 40 ids ----
# hud (29) frames with their sizes; every other frame is 8x8
HUD = {0: (128, 12), 1: (128, 14), 6: (49, 27), 7: (112, 44), 10: (4, 4), 11: (4, 4), 12: (9, 5),
       13: (8, 4), 16: (20, 12), 17: (3, 12), 18: (3, 12), 21: (7, 12), 22: (96, 18), 23: (8, 4),
       25: (20, 10), 26: (20, 10), 27: (20, 10), 28: (20, 10)}
WEAPON = {0: (94, 16), 1: (128, 12), 24: (10, 10), 26: (12, 8), 33: (16, 16)}
for d in list(range(14, 24)) + list(range(34, 44)):
    WEAPON[d] = (6, 8)
BANKS = {  # id: (colour, entry count, sizes, default size)
    1: ((60, 180, 60, 255), 1, {}, (16, 16)),     # player tank
    2: ((200, 60, 60, 255), 1, {}, (16, 16)),     # enemy tanks
    3: ((140, 20, 20, 255), 1, {}, (40, 40)),     # boss tanks
    4: ((250, 230, 80, 255), 1, {}, (4, 4)),      # shells
    5: ((220, 60, 220, 255), 1, {}, (12, 12)),    # items
    6: ((250, 150, 40, 255), 1, {}, (10, 10)),    # effects and explosions
    7: ((230, 230, 230, 255), 1, {}, (16, 16)),   # base
    8: ((250, 200, 0, 255), 1, {}, (6, 6)),       # coins
    9: ((120, 120, 120, 255), 1, {}, (12, 12)),   # mines, traps, platforms
    13: ((200, 200, 200, 255), 13, {}, (5, 8)),   # shop arrows
    25: ((40, 40, 56, 255), 44, WEAPON, (8, 8)),  # battle HUD
    29: ((28, 44, 68, 255), 29, HUD, (8, 8)),     # menus and panels
    31: ((90, 70, 50, 255), 1, {}, (40, 48)),     # portrait 巴尔
    32: ((70, 90, 110, 255), 1, {}, (40, 48)),    # portrait 布鲁斯
}
tdesc, pics = [], []
for bid in range(40):
    if bid not in BANKS:
        tdesc.append(b'')
        pics.append(b'')
        continue
    colour, n, sizes, dflt = BANKS[bid]
    d = bytes([0, 0]) + struct.pack('<h', n)
    mw = mh = 1
    for i in range(n):
        w, h = sizes.get(i, dflt)
        mw, mh = max(mw, w), max(mh, h)
        d += struct.pack('<hhBB', 0, 0, w, h)
    tdesc.append(d + bytes([1]))
    pics.append(png(mw, mh, colour))

# ---- animation resources: /res/a.bin, 45 ids ----
RESOURCES = {  # type: (bank, half width, half height, frames per animation)
    0: (1, 8, 8, 4), 1: (2, 8, 8, 4), 2: (2, 8, 8, 4), 3: (2, 8, 8, 4), 4: (2, 8, 8, 4), 6: (2, 8, 8, 4),
    5: (9, 6, 6, 4), 7: (3, 20, 20, 4), 10: (3, 20, 20, 4), 8: (4, 2, 2, 2), 11: (4, 2, 2, 2),
    9: (8, 4, 4, 4), 12: (6, 5, 5, 4), 13: (5, 6, 6, 2), 18: (6, 5, 5, 4), 20: (9, 8, 8, 2),
    21: (9, 8, 8, 4), 27: (7, 8, 8, 2), 28: (6, 8, 8, 8), 29: (6, 4, 4, 2), 31: (6, 8, 8, 2),
    33: (6, 8, 8, 2), 34: (6, 8, 8, 2), 35: (6, 8, 8, 16), 36: (9, 4, 4, 2)}
anims = []
for t in range(45):
    if t not in RESOURCES:
        anims.append(b'')
        continue
    bank, hw, hh, frames = RESOURCES[t]
    w, h = BANKS[bank][3]
    d = bytes([bank, hw, hh, 40])
    for a in range(40):
        d += bytes([frames]) + b''.join(struct.pack('<hbb', 0, -(w // 2), -(h // 2)) for _ in range(frames))
    anims.append(d)

# ---- levels: maps (/res/m.bin), layouts (/res/s.bin), waves (/res/tdb.bin), scripts (/res/lxml.bin) ----
COLS = ROWS = 32


def make_map(level):
    t = [[0] * COLS for _ in range(ROWS)]
    for i in range(COLS):
        t[0][i] = t[ROWS - 1][i] = 2
        t[i][0] = t[i][COLS - 1] = 2
    for bx, by in ((6, 8), (22, 8), (6, 18), (22, 18), (13, 13)):
        for y in range(by, by + 3):
            for x in range(bx, bx + 4):
                t[y][x] = 1
    for x in range(10, 13):
        t[22][x] = 5
    if level % 2:
        for x in range(19, 22):
            t[4][x] = 6
    for x in range(14, 18):  # base wall (9) around the base at (16, 30), where item 9 rebuilds it
        t[28][x] = 9
    for y in range(28, 31):
        t[y][14] = t[y][17] = 9
    t[12][2] = t[12][3] = 4  # trap tiles
    for x in range(20, 24):
        t[22][x] = 3  # tiles that hold the tank's pose
    return bytes([8, 8, COLS, ROWS]) + bytes(v for row in t for v in row)


def unit(utype, x, y, code, extra=b''):
    body = bytes([utype]) + struct.pack('<hh', x, y) + bytes([code, 0]) + extra
    return bytes([len(body) - 7]) + body


def block(ttype, x, y, w, h, group, param, period):
    body = bytes([ttype]) + bytes(13) + struct.pack('<hhhh', x, y, w, h) + bytes([group, param, period])
    return bytes([len(body) - 22]) + body


BOSS = {5: 7, 11: 7, 17: 7, 22: 10}
layouts, waves, scripts, maps = [], [], [], []
for lv in range(23):
    boss = BOSS.get(lv)
    maps.append(make_map(lv))
    slots = [(0, 1, 0), (1, 3, 1), (2, 3, 1), (3, 2, 1), (4, 2, 1), (6, 2, 0), (5, 2, 0)]
    units = [unit(0, 128, 200, 1), unit(27, 128, 240, 0)]
    blocks = [block(3, 0, 0, 256, 256, 0, lv % 2 * 10, 20), block(4, 0, 0, 256, 256, 1, 0, 30)]
    if lv == 2:
        blocks.append(block(5, 0, 0, 256, 256, 2, 0, 40))
    if boss:
        slots.append((boss, 1, 0))
        units.append(unit(boss, 128, 48, 5))
    if lv == 1:
        slots.append((20, 1, 0))
        units.append(unit(20, 40, 200, 0, bytes([5, 25, 5, 20])))
        blocks.append(block(7, 96, 144, 64, 20, 1, 0, 0))
    cell_units = list(range(2, len(units)))
    d = struct.pack('<hh', 256, 256) + bytes([1, 0, lv])
    d += bytes([len(slots)]) + b''.join(bytes(s) for s in slots)
    d += bytes([len(blocks)]) + b''.join(blocks)
    d += bytes([len(units)]) + b''.join(units)
    d += bytes([len(blocks)]) + bytes(range(len(blocks)))
    d += bytes([2, 0, 1])
    d += bytes([len(cell_units)]) + bytes(cell_units)
    layouts.append(d)
    kinds = [1, 2, 3, 4, 6]
    groups = [(3, 2, [(kinds[lv % 5], 7 if lv % 3 == 0 else 17, 0), (kinds[(lv + 1) % 5], 17, 1)]),
              (28, 2, [(kinds[(lv + 2) % 5], 8 if lv % 2 else 17, 10), (1, 17, 0)])]
    if lv == 2:
        groups += [(16, 2, [(1, 17, 0)]), (16, 2, [(2, 17, 0), (2, 17, 0)])]
    w = bytes([2, len(groups)])
    for gx, gy, entries in groups:
        w += struct.pack('<hh', gx, gy) + bytes([len(entries)]) + b''.join(bytes(e) for e in entries)
    waves.append(w)
    if boss:
        lines = ['weather 1', 'buyprop 14 15 16 7 5 12', 'move 16 6', 'disc 16 6 2', 'unlock',
                 'dialog 击毁敌方重型坦克，注意它的火力', 'ai 0', 'task 1 2']
    else:
        lines = ['weather 0', 'buyprop 14 15 16 7 8 12 0 5 9 10 11', 'dialog 击毁全部敌人坦克，保护好基地',
                 'food 0 7 4 26', 'idle 3', 'task 3 0', 'task 4 0']
        if lv == 2:
            lines.insert(3, 'enemy 1 3')
        if lv == 1:
            lines.insert(3, 'disc 4 25 0')
    scripts.append(text('\r\n'.join(lines)))

# ---- texts ----
PARAM = {7: 1500, 12: 2, 15: 1200, 16: 160, 20: 2000, 24: 3, 27: 2, 33: 3000, 35: 1, 38: 1500, 40: 1500, 41: 1800}
param = text('\r\n'.join('参数%d：%d' % (i, PARAM.get(i, 0)) for i in range(45)))


def page(lines, per_page, x, y, lh):
    body = '\r\n'.join(lines).encode('utf-16-le')
    return struct.pack('<h', len(lines)) + bytes([per_page, x, y, lh]) + struct.pack('<h', len(body)) + body


HELP = ['方向键或2468移动坦克', '5键开火', '左软键打开菜单', '右软键进入商店', '击毁所有敌人过关',
        '基地被毁或坦克用完', '则任务失败', '拾取道具获得能力', '金钱可在商店买道具']
ABOUT = ['坦克大战', '版本 1.0', '方向键选择', '左软键翻页', '右软键返回']
dialog0 = '\r\n'.join(['布鲁斯%0%敌人的坦克部队正在逼近我们的基地。', '巴尔%1%收到，我这就出发迎击。',
                       '布鲁斯%0%小心，基地一旦被毁就全完了。'])
dialog1 = '\r\n'.join(['侦察报告', '前方发现敌军移动平台，沿着它可以绕到敌人后方。'])

os.makedirs(RES, exist_ok=True)
pack('param.bin', [param])
pack('logo.bin', [png(60, 30, (230, 40, 40, 255)), png(40, 20, (40, 40, 230, 255)),
                  png(80, 30, (40, 160, 40, 255)), png(100, 60, (90, 90, 90, 255))])
pack('img.bin', [png(128, 160, (10, 30, 60, 255))])
pack('sound.bin', [midi(60), midi(64), midi(67), midi(55)])
pack('string.bin', [page(HELP, 6, 10, 48, 14), page(ABOUT, 6, 10, 48, 14)])
pack('dialoge.bin', [text(dialog0), text(dialog1)])
pack('t.bin', tdesc)
pack('apng.bin', pics)
pack('a.bin', anims)
pack('m.bin', maps)
pack('s.bin', layouts)
pack('tdb.bin', waves)
pack('lxml.bin', scripts)
open(os.path.join(OUT, '0.png'), 'wb').write(png(100, 60, (60, 80, 40, 255)))
