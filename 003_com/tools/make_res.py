#!/usr/bin/env python3
"""Writes 003_com's placeholder resources (src/main/resources/res) in the byte layouts the
loaders read: containers are an int32 LE count, int32 LE offsets from the end of the table, then
the entries; each container ends with an empty entry because an entry's length is the next
offset minus its own. Art is flat or transparent PNG. Run: python3 tools/make_res.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'res')

def png(w, h, rgba):
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def container(entries):
    entries = list(entries) + [b'']
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    return struct.pack('<I', len(entries)) + b''.join(struct.pack('<i', o) for o in offs) + b''.join(entries)

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def h16(v): return struct.pack('<h', v)
def u16(v): return struct.pack('<H', v)
def s8(v): return struct.pack('<b', v)
def u8(v): return struct.pack('<B', v)

CLEAR = (0, 0, 0, 0)

# ---- logo, title and menu background
write('logo.bin', container([png(120, 60, (40, 80, 160, 255))]))
write('opng.bin', container([png(240, 320, (60, 120, 200, 255)), png(240, 320, (250, 230, 180, 255))]))

# ---- region sheets: t.bin (regions) and apng.bin (image), indexed by sheet id
sheets = {}
def sheet(sid, sizes, colour):
    w = max(s[0] for s in sizes); h = max(s[1] for s in sizes)
    t = b'\0\0' + h16(len(sizes))
    for (rw, rh) in sizes:
        t += h16(0) + h16(0) + u8(rw) + u8(rh)
    t += u8(1)
    sheets[sid] = (t, png(w, h, colour))
sheet(28, [(10, 12)] * 32, CLEAR)          # HUD digits and marks
sheet(54, [(8, 10)] * 5, CLEAR)            # HUD icons
sheet(50, [(8, 8)] * 28, CLEAR)            # UI pieces
sheet(51, [(16, 16)] * 4 + [(100, 28)] + [(24, 16)] * 4, CLEAR)  # menu buttons
sheet(53, [(30, 40)] * 6, CLEAR)           # character icons
sheet(34, [(80, 80)] * 8, CLEAR)           # level icons
sheet(1, [(16, 32)], (200, 40, 40, 255))   # racers
sheet(2, [(24, 24)], (250, 250, 250, 255)) # countdown digits
sheet(3, [(12, 12)], (240, 200, 0, 255))   # pickups and clouds
sheet(4, [(16, 16)], (60, 160, 60, 255))   # enemies and platforms
write('t.bin', container([sheets[i][0] if i in sheets else b'' for i in range(80)]))
write('apng.bin', container([sheets[i][1] if i in sheets else b'' for i in range(80)]))

# ---- animation sets: a.bin, indexed by actor type
def anim(sid, off, box, ext, actions=40, steps=4):
    a = b'\0' + u8(sid) + h16(1) + h16(1) + h16(0) + s8(off[0]) + s8(off[1])
    a += h16(actions)
    for _ in range(actions):
        a += s8(box[0]) + s8(box[1]) + s8(box[2]) + s8(box[3]) + h16(steps) + b'\0' * steps
    return a + b''.join(h16(v) for v in ext)
racer = anim(1, (-8, -32), (-6, 6, -30, 0), (-8, 8, -32, 0))
small = anim(3, (-6, -12), (-6, 6, -12, 0), (-6, 6, -12, 0))
enemy = anim(4, (-8, -16), (-8, 8, -16, 0), (-8, 8, -16, 0))
anims = {0: racer, 60: racer, 61: racer, 62: racer, 63: racer,
         43: anim(2, (-12, -12), (0, 0, 0, 0), (-12, 12, -12, 12), actions=10)}
for t in (25, 26, 27, 28, 34, 42):
    anims[t] = small
for t in (1, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 20, 23, 24, 29, 33, 35, 37, 44):
    anims[t] = enemy
write('a.bin', container([anims.get(i, b'') for i in range(80)]))

# ---- map: m.bin (cells and tile rows), fpng.bin (cell image), bm.bin/bpng.bin (overlay)
def level_map(cells_w, cells_h, ground_row, wall=None):
    """wall: (first tile column, tile columns, first tile row, tile type) standing on the ground"""
    m = u8(0) + u8(0) + h16(cells_w) + h16(cells_h) + u8(16) + u8(16)
    m += bytes((0 if r >= ground_row else 0xff) for r in range(cells_h) for c in range(cells_w))
    m += u8(8) + u8(8)
    for row in range(cells_h * 2):
        # ground tiles are type 1: one run over the whole row
        if row >= ground_row * 2:
            m += u8(2) + u8(1) + u8(1) + u8(cells_w * 2)
        elif wall and row >= wall[2]:
            m += u8(2) + u8(3) + u8(0) + u8(wall[0]) + u8(wall[3]) + u8(wall[1]) + u8(0) + u8(cells_w * 2 - wall[0] - wall[1])
        else:
            m += u8(0)
    return m
write('m.bin', container([level_map(80, 22, 18), level_map(60, 22, 17),
                          level_map(60, 22, 17, (90, 2, 25, 4))]))   # a climbable wall at x 720
write('fpng.bin', container([png(16, 16, (120, 80, 40, 255))]))
write('bm.bin', container([u8(0) + u8(0) + h16(1) + h16(1) + u8(16) + u8(16) + u8(0)]))
write('bpng.bin', container([png(16, 16, (150, 200, 250, 255))]))

# ---- levels: s.bin, one entry per levelIndex
def level(map_id, width_px, ground_y, text_id, things, tutorial, more_events=()):
    """things: (type, pool, x, y, params) of the world objects besides the three racers."""
    # actorInfo is walked up to the type count as well, so there are at least as many actors as types
    s = h16(320) + h16(352)                    # scene cell size
    s += u8(1) + u8(0) + s8(map_id)            # version 1, skipped byte, map id
    types = [(0, 1), (61, 1), (62, 1), (34, 3)]
    for t in things:
        if t[0] not in [k for k, n in types]:
            types.append((t[0], t[1]))
    s += u8(len(types)) + b''.join(s8(t) + u8(n) for t, n in types)
    def event(kind, rect, params):
        e = u8(kind) + b'\0' * 13 + b''.join(u16(v) for v in rect) + bytes(params)
        return s8(len(e) - 22) + e
    events = [event(2, (0, 0, 100, 351), [2, text_id]),                 # start prompt
              event(8, (width_px - 80, 0, width_px - 1, 351), [])]     # finish line
    if tutorial:
        events.append(event(6, (200, 0, 240, 351), [1, 2, 22]))       # tutorial: jump on UP
    events += [event(*e) for e in more_events]
    s += s8(len(events)) + b''.join(events)
    y = ground_y - 8
    points = [(1, 40), (1, width_px // 3), (1, 2 * width_px // 3), (6, width_px - 60)]
    s += s8(len(points))
    for i, (cmd, x) in enumerate(points):
        s += s8(3) + u8(cmd) + u16(x) + u16(y) + u8(i) + u8(0) + u8(0)
        s += (s8(1) + u8(i + 1) + u8(0)) if i + 1 < len(points) else s8(0)
    s += s8(0)                                 # cell links
    def actor(kind, x, yy, extra):
        r = u8(kind) + h16(x) + h16(yy) + u8(0) + u8(0) + bytes(extra)
        return s8(len(r) - 7) + r
    actors = [actor(0, 40, ground_y, [0]), actor(61, 30, ground_y, [0]), actor(62, 20, ground_y, [0])]
    actors += [actor(t, x, yy, params) for t, n, x, yy, params in things]
    s += u8(len(actors)) + b''.join(actors)
    cells = width_px // 320
    more = list(range(2, len(events)))        # tutorial and other events: listed in every view cell
    triggers = [[0] + more] + [more] * (cells - 3) + [[1] + more, [1] + more]
    s += b''.join(s8(len(t)) + bytes(t) for t in triggers)
    s += b''.join(s8(0) for _ in range(cells))        # unused cell spawns
    s += s8(3) + bytes([0, 1, 2])                      # actors made at the start
    cell_actors = [[] for _ in range(cells)]
    for i, t in enumerate(things):
        if t[2] < width_px:
            cell_actors[t[2] // 320].append(3 + i)
    s += b''.join(u8(len(c)) + bytes(c) for c in cell_actors)
    return s
pickups = [(25, 2, 480, 268, []), (25, 2, 540, 268, [])]
levels = [level(0, 1280, 288, 21, pickups + [
              (27, 1, 300, 288, []),                 # boost pad
              (33, 1, 420, 240, []),                 # sinking platform
              (26, 1, 600, 268, []),                 # gauge
              (28, 1, 700, 288, []),                 # spring
              (42, 1, 800, 268, [30, 1]),            # +30 s
              (4, 2, 900, 200, []),                  # monkey
              (6, 1, 1000, 220, [3, 1, 4]),          # bee: left, 1 unit, then right
              (20, 2, 1060, 284, []),                # flying carpet
              (18, 2, 2000, 0, []), (44, 1, 2000, 0, [])],  # off the map: pools for the events
          True, [
              (4, (560, 0, 580, 351), [40, 0, 12, 0]),       # a monkey at (648, 192)
              (5, (600, 0, 620, 351), []),                   # monkeys attack
              (3, (640, 0, 660, 351), []),                   # a sway enemy at the view
              (7, (680, 0, 700, 351), [0, 5, 100, 0, 30, 0])]),  # key-wait actor, FIRE, at (800, 240)
          level(1, 960, 272, 21, pickups + [(28, 1, 600, 272, [])], False, [  # a spring, so that
              (1, (620, 0, 640, 351), [4, 1, 200])]),   # skill 4 (once, clock 200 s) meets the racer in the air
          level(2, 960, 272, 21, pickups, False, [
              (0, (120, 0, 140, 351), [38, 0, 16, 0])])] # door to (608, 256)
write('s.bin', container([levels[min(i, 2)] for i in range(8)]))

# ---- texts: h.bin, [0..1] line count, [2] lines a page, [3] left, [4] top, [5] spacing,
# [6..7] byte length, then UTF-16LE text with lines split by CR LF. The text box (drawTextBox) steps
# its lines by the spacing byte, the dialog by the font height plus it: the box's texts get a pitch.
def text(lines, per_page, left, top, spacing=4):
    t = '\r\n'.join(lines).encode('utf-16-le')
    return h16(len(lines)) + u8(per_page) + u8(left) + u8(top) + u8(spacing) + h16(len(t)) + t
chars = ['\u89d2\u8272 %d' % i for i in range(1, 6)]          # "角色 n"
texts = {i + 1: text([chars[i]], 4, 38, 180, 16) for i in range(5)}
texts[8] = text(['\u65f6\u95f4\u5230!'], 2, 40, 140)            # 时间到!
texts[15] = text(['\u5f00\u59cb\u65b0\u6e38\u620f'], 10, 20, 40, 16)  # 开始新游戏
texts[16] = text(['\u901a\u5173!'], 10, 20, 40, 16)                  # 通关!
texts[19] = text(['\u5e2e\u52a9 %d' % i for i in range(1, 15)], 10, 20, 40, 16)  # 帮助 n, two pages
texts[20] = text(['\u5173\u4e8e'], 10, 20, 40, 16)                   # 关于
texts[21] = text(['\u51c6\u5907'], 2, 40, 140)                   # 准备
texts[22] = text(['\u6309\u952e'], 2, 40, 140)                   # 按键
write('h.bin', container([texts.get(i, text([''], 1, 20, 40)) for i in range(25)]))

# ---- music: sound.bin, one short MIDI file
trk = bytes([0x00, 0x90, 60, 80, 0x60, 0x80, 60, 0, 0x00, 0x90, 64, 80, 0x60, 0x80, 64, 0, 0x00, 0xff, 0x2f, 0])
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk
write('sound.bin', container([midi]))
