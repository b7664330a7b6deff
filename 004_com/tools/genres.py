#!/usr/bin/env python3
"""Writes the plainest working /res files of 004_com (blank art, small data) into
src/main/resources/res. Run from anywhere: python3 004_com/tools/genres.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def png(w, h, rgba=(0, 0, 0, 0), *more):
    """A flat PNG of one colour (transparent by default); with more colours, a strip of w-wide
    flat tiles side by side."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    row = b'\0' + b''.join(bytes(c) * w for c in (rgba,) + more)
    w *= 1 + len(more)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def pack(entries):
    """ResourceUtil pack: s32 n, n offsets (relative to the end of the table), then the data.
    The table has a trailing end offset so the last real entry has a length."""
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return struct.pack('>i', len(offs)) + b''.join(struct.pack('>i', o) for o in offs) + b''.join(entries)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def string_entry(lines, per_page, text_y, line_gap):
    """string.bin entry, little-endian: s16 lines, s8 per page, s8, s8 text y, s8 gap, s16 bytes,
    UTF-16LE text with lines split by CR LF."""
    text = '\r\n'.join(lines).encode('utf-16-le')
    return struct.pack('<hbbbbh', len(lines), per_page, 0, text_y, line_gap, len(text)) + text


def midi():
    """One short note: a valid type-0 MIDI file."""
    trk = bytes([0, 0x90, 60, 64, 96, 0x80, 60, 0, 0, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def main():
    os.makedirs(OUT, exist_ok=True)
    # Splash and exit art (blank): gamelogo #0 splash logo, #1 exit "more games" logo; logoPng #0
    # footer, #1 sound yes/no banner, #2-#3 unused, #4-#6 splash frames.
    write('gamelogo.bin', pack([png(120, 60), png(120, 60)]))
    write('logoPng.bin', pack([png(208, 20), png(208, 20), b'', b'', png(208, 208), png(208, 208), png(208, 208)]))
    write('g.mid', midi())
    write('0.mid', midi())
    write('string.bin', pack([
        string_entry(['游戏帮助', '', '方向键或2/4/6/8：移动', '5键：对话、确认', '左软键：菜单',
                      '右软键：功能、返回', '战斗中：选择攻击、技能、', '物品或逃跑', '',
                      '与村民交谈推动剧情', '在野外会遇到敌人', '击败敌人获得经验和物品'], 10, 16, 14),
        string_entry(['关于', '', '武林笑笑行', '角色扮演游戏'], 10, 16, 14)]))
    # data.bin #0 monsters: s8 id, s16 exp, s16 max hp, s8 attack, s8 story stage, s8 ani id.
    # Ids run 1..n without gaps (GameConfig.pickRandomItem walks them).
    monsters = [(1, 12, 40, 6, 0, 30), (2, 20, 60, 8, 1, 30), (3, 30, 40, 4, 2, 30)]
    d0 = bytes([len(monsters)]) + b''.join(struct.pack('>bhhbbb', *m) for m in monsters)
    # data.bin #1 items: s8 id, UTF name, UTF text, s8 hp %, s8 mp %, s16, s16. Ids index
    # Party.levels[20].
    items = [(1, '金创药', '恢复一半体力', 50, 0), (2, '回气丹', '恢复一半精力', 0, 50)]
    d1 = bytes([len(items)]) + b''.join(struct.pack('>b', i) + utf(n) + utf(t) + struct.pack('>bbhh', hp, mp, 0, 0)
                                        for i, n, t, hp, mp in items)
    write('data.bin', pack([d0, d1]))
    world()


def ani(sheet, frames=8, box=(-7, 7, -7, 7)):
    """ani.bin entry: s8, s16 sheet, s16 parts, part 0 = piece 0 at (-8,-8); hit boxes on, no alt
    boxes; every frame shows part 0 for one tick; clip l, r, t, b."""
    b = struct.pack('>bhh', 0, sheet, 1) + struct.pack('>hhbb', 1, 0, -8, -8)
    b += struct.pack('>??h', True, False, frames)
    b += (struct.pack('>bbbb', *box) + struct.pack('>hb', 1, 0)) * frames
    return b + struct.pack('>hhhh', -8, 8, -8, 8)


def spt():
    """spt.bin entry: u8, s16, s16 frames, one 16x16 piece at (0,0), one image."""
    return struct.pack('>Bhh', 0, 0, 1) + struct.pack('>hhBB', 0, 0, 16, 16) + struct.pack('>b', 1)


# ---- scripts (ScriptInterpreter byte code) ----
def lit(v):
    return struct.pack('>bi', 0, v)


def var(i):
    return struct.pack('>bbh', 2, 0, i)


def cmd(code, *args):
    """op 4: s16 code, s8 argc, tagged args (int literal: tag 2; str: tag 1; int var slot: tag 0)."""
    b = struct.pack('>bhb', 4, code, len(args))
    for a in args:
        if isinstance(a, str):
            b += b'\x01\x01' + utf(a)
        elif isinstance(a, tuple):
            b += struct.pack('>bbbh', 0, 0, 0, a[1])
        else:
            b += b'\x02' + lit(a)
    return lambda base: b


def block(ops, base):
    out = struct.pack('>i', len(ops))
    for o in ops:
        out += o(base + len(out))
    return out


def branch(*arms):
    """op 2; each arm is (mode, [conditions], [ops]); mode -1 is the else arm."""
    def build(base):
        head = 2 + 8 * len(arms)
        bodies, pos = [], base + head
        for mode, conds, ops in arms:
            c = b''.join(conds)
            body = struct.pack('>bb', mode, len(conds)) + c
            body += block(ops, pos + len(body))
            bodies.append((pos, body))
            pos += len(body)
        return struct.pack('>bb', 2, len(arms)) + b''.join(struct.pack('>ii', p, len(b)) for p, b in bodies) \
            + b''.join(b for p, b in bodies)
    return build


def eq(a, b):
    return b'\x03' + a + b'\x04' + b


def setvar(i, v):
    """op 1: var[i] = v."""
    return lambda base: struct.pack('>bbbbhb', 1, 2, 2, 0, i, 1) + lit(v)


DECL = lambda base: struct.pack('>bbbh', 0, 0, 0, 2)           # int vars[2]
# Waits for the open message: var0 = dialog closed (124); while 0, pause (705) and re-run.
WAIT = branch((-1, [], [cmd(124, ('v', 0)), branch((0, [eq(var(0), lit(0))], [cmd(705)]))]))


# Pauses once (var1 from 0 to 1), so the ops after a battle command run when the scene is back.
ONCE = branch((0, [eq(var(1), lit(0))], [setvar(1, 1), cmd(705)]))


def script(ops):
    return b'\x01' + block(ops, 1)


# ---- scenes ----
def cond(stage):
    """3 story-stat tests (>, ==, <) on stats[0]: only == stage."""
    return struct.pack('>?', False) + struct.pack('>?b', True, stage) + struct.pack('>?', False) if stage is not None \
        else struct.pack('>???', False, False, False)


def group(stage, scripts, tier=0):
    """Requirement: 3x3 (bool [+s8]) tests on stats[i] (>, ==, <); s8; s8 tier; scripts."""
    b = cond(stage) + struct.pack('>??????', *([False] * 6)) + struct.pack('>bbb', 0, tier, len(scripts))
    return b + b''.join(struct.pack('>i', len(sc)) + sc for sc in scripts)


def sprite(tid, x, y, kind, rate, groups=(), extra=None, state=0):
    b = struct.pack('>ihhh', tid, x, y, kind) + bytes([state, 0, 0, 0, 0]) + cond(None)
    b += struct.pack('>b?', rate, extra is not None) + (bytes(extra) if extra else b'')
    return b + struct.pack('>b', len(groups)) + b''.join(groups)


def area(tid, x, y, box, groups=(), extra=(1, 0, 0, 0, 0, 0)):
    b = struct.pack('>ihhh', tid, x, y, -1) + struct.pack('>hhhh', *box)
    b += struct.pack('>b?', 0, True) + bytes(extra)
    return b + struct.pack('>b', len(groups)) + b''.join(groups)


def scene(name, types, cell_areas, cell_objs, triggers):
    """Cells 104x104 on the 416x416 map m1: 16 cells (the camera, 0..207, reaches cells 0, 1, 4
    and 5). Fixed id 1 is the player."""
    b = struct.pack('>hh', 104, 104) + utf(name) + struct.pack('>Bbb', 0, 0, 1)
    b += struct.pack('>B', len(types)) + b''.join(struct.pack('>Bbb', t, n, 0) for t, n in types)
    for ids in cell_areas:
        b += struct.pack('>b', len(ids)) + b''.join(struct.pack('>i', i) for i in ids)
    b += struct.pack('>bi', 1, 1)
    for ids in cell_objs:
        b += struct.pack('>B', len(ids)) + b''.join(struct.pack('>i', i) for i in sorted(ids))
    return b + struct.pack('>b', len(triggers)) + b''.join(triggers)


def tilemap():
    """m1.tlmbin: one tile image (0 grass, 1 wall), 26x26 tiles of 16 px, walls round the edge."""
    W = H = 26
    b = struct.pack('>iiih', 0, 0, 0, 1) + utf('/t1.bin') + struct.pack('>ii', 1, 0)
    b += struct.pack('>hhbbb', W, H, 16, 16, 1) + b'\x00'
    for y in range(H):
        for x in range(W):
            b += struct.pack('>h', 1 if x in (0, W - 1) or y in (0, H - 1) else 0)
    b += struct.pack('>bbhh', 0, 0, W, H)
    for y in range(H):
        runs = [(1, W)] if y in (0, H - 1) else [(1, 1), (0, W - 2), (1, 1)]
        b += struct.pack('>bB', 2, len(runs)) + b''.join(struct.pack('>bB', v, n) for v, n in runs)
    return b


def tile_image():
    p = png(16, 16, (60, 140, 60, 255), (110, 110, 110, 255))
    return struct.pack('>iiih', len(p), 0, 0, 0) + p


def world():
    write('m1.tlmbin', tilemap())
    write('t1.bin', tile_image())
    # sheets: 0 player, 1 companion, 2 people, 3 monsters, 4 items (flat colours)
    write('spt.bin', pack([spt()] * 5))
    write('sptpng0.bin', pack([png(16, 16, c) for c in
                               [(40, 60, 200, 255), (200, 60, 160, 255), (230, 230, 230, 255), (200, 40, 40, 255), (240, 220, 40, 255)]]))
    # ani ids: 0 player / hero 0, 1 hero 1, 2 village head, 3 master, 30 monster, 99 item, 109 (=131) wanderer
    anis = {0: ani(0), 1: ani(1), 2: ani(2), 3: ani(2), 30: ani(3), 99: ani(4), 109: ani(3)}
    write('ani.bin', pack([anis.get(i, b'') for i in range(110)]))
    msg = lambda t: [cmd(131, 0, t), WAIT]
    intro = script([DECL, cmd(122, 100)] + msg('少侠醒了？这里是无名山道，村长在东边等你。')
                   + [cmd(121, 100), cmd(223, 1, 0), cmd(218, 0, 1)])
    head = script([DECL] + msg('村长：山道上有恶狼出没，随我来看看！') + [cmd(127, 1, 6, 6), cmd(139, -1, 1, 1, 0, 0)]
                  + msg('（夜幕降临，恶狼扑了上来……）') + [cmd(139, -1, 1, 0, 0, 0), cmd(219, 0, 3, 0, 0, 0), ONCE]
                  + msg('张乐瑶：多谢少侠出手相助，我愿与你同行！') + [cmd(223, 1, 1), cmd(218, 0, 2)])
    head_after = script([DECL] + msg('村长：掌门就在东边的稻香村。'))
    to_village = script([cmd(204, 1, 3, 6)])
    scene0 = scene('无名山道', [(0, 1), (2, 1), (99, 1), (131, 1)],
                   [[5, 6]] * 16, [[2, 3]] + [[2, 3, 4]] * 15, [
        sprite(1, 100, 100, 0, 0),
        sprite(2, 150, 100, 2, 1, [group(1, [head]), group(2, [head_after])]),
        sprite(3, 100, 150, 99, 2, extra=(1, 1, 0, 0, 0, 0)),
        sprite(4, 300, 300, 131, 0),
        area(5, 100, 100, (-20, 20, -20, 20), [group(0, [intro])]),
        area(6, 392, 208, (-8, 8, -40, 40), [group(2, [to_village])])])
    master = script([DECL, cmd(704, 0)])
    scene1 = scene('稻香村', [(0, 1), (3, 1)], [[]] * 16, [[2]] * 16, [
        sprite(1, 100, 100, 0, 0),
        sprite(2, 150, 100, 3, 1, [group(2, [master])])])
    write('scene0.bin', pack([scene0, scene1]))
    ending = script([DECL] + msg('掌门：你们一路辛苦了。') + msg('张乐瑶：我要回峨眉去了，后会有期！')
                    + [cmd(223, 0, 1), cmd(218, 0, 45)])
    write('script0.bin', pack([ending]))


if __name__ == '__main__':
    main()
