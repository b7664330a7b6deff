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
