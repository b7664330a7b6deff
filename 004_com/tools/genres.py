#!/usr/bin/env python3
"""Writes the plainest working /res files of 004_com (blank art, small data) into
src/main/resources/res. Run from anywhere: python3 004_com/tools/genres.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def png(w, h, rgba=(0, 0, 0, 0)):
    """A flat PNG of one colour (transparent by default)."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    row = b'\0' + bytes(rgba) * w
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
    monsters = [(1, 12, 40, 6, 0, 30), (2, 20, 60, 8, 1, 30), (3, 30, 90, 10, 2, 30)]
    d0 = bytes([len(monsters)]) + b''.join(struct.pack('>bhhbbb', *m) for m in monsters)
    # data.bin #1 items: s8 id, UTF name, UTF text, s8 hp %, s8 mp %, s16, s16. Ids index
    # Party.levels[20].
    items = [(1, '金创药', '恢复一半体力', 50, 0), (2, '回气丹', '恢复一半精力', 0, 50)]
    d1 = bytes([len(items)]) + b''.join(struct.pack('>b', i) + utf(n) + utf(t) + struct.pack('>bbhh', hp, mp, 0, 0)
                                        for i, n, t, hp, mp in items)
    write('data.bin', pack([d0, d1]))


if __name__ == '__main__':
    main()
