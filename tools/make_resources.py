#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources/res.

Images are blank single-colour placeholders and sounds are silent; the
data (font, texts, tables, sprites, maps, new game) is the game's own.
Run from the project root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'res')


def write(name, data):
    with open(os.path.join(OUT, str(name)), 'wb') as f:
        f.write(data)


def blob(payload):
    """A length-prefixed resource (texts, sprites, maps, the font table)."""
    return struct.pack('<I', len(payload)) + payload


def typed(fmt, values):
    """A 7-byte header, a count, then little-endian items (loadBytes/Shorts/Ints)."""
    return bytes(7) + struct.pack('<I', len(values)) + b''.join(struct.pack('<' + fmt, v) for v in values)


def text(s):
    return blob(b'\0' + s.encode('latin-1'))


def png(width, height, colours, pixel=lambda x, y: 1):
    """An indexed PNG: colour 0 transparent, colours[i - 1] for index i."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    palette = [(0, 0, 0)] + colours + [(0, 0, 0)] * (15 - len(colours))
    rows = b''.join(b'\0' + bytes(pixel(x, y) for x in range(width)) for y in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(c for rgb in palette for c in rgb)) + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def wav(samples=8000):
    data = bytes([128]) * samples
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)


# ---------------------------------------------------------------- sprites

def box(x, y, w, h, flags=0):
    """A box or point: flags 1 / 2 mark negative x / y."""
    return bytes([flags | (1 if x < 0 else 0) | (2 if y < 0 else 0), abs(x), abs(y), w // 2, h // 2])


def frame(parts, boxes=(), points=(), ticks=1, event=0):
    """parts: (pair, module, dx, dy); a frame box sets flag 4, points flag 8."""
    flags = 2 | (4 if boxes else 0) | (8 if points else 0)
    data = bytes([flags, len(parts), len(boxes), len(points)])
    for pair, module, dx, dy in parts:
        data += bytes([2 * pair, 2 * pair + 1, (1 if dx < 0 else 0) | (2 if dy < 0 else 0), abs(dx), abs(dy), module, 0])
    for b in boxes:
        data += b
    for p in points:
        data += p[:3]
    return data + bytes([ticks, event, 0, 0])


def sprite(image, anims):
    """One image/module pair; anims maps an animation id to (loops, [frames], box A, box B)."""
    ids = sorted(anims)
    table = 1 + 2 + 4 * (ids[-1] + 8)
    head = bytearray(table)
    head[0], head[1], head[2] = 1, image - 23, 0
    extra = b''
    used = set()
    for k in ids:
        loops, frames, box_a, box_b = anims[k]
        base = 3 + 4 * k
        span = range(base, base + 6 + 2 * len(frames))
        assert not used & set(span), k
        used |= set(span)
        head[base] = (1 if loops else 0) | (2 if box_a else 0) | (4 if box_b else 0)
        head[base + 1] = len(frames)
        for i, f in enumerate(frames):
            struct.pack_into('<H', head, base + 2 + 2 * i, table + len(extra) - base)
            extra += f
        word = base + 2 + 2 * len(frames)
        struct.pack_into('<H', head, word, table + len(extra) - word - 2)
        extra += (box_a or b'') + (box_b or b'')
    return blob(bytes(head) + extra)


BODY = box(-8, -24, 16, 24)
POINTS = (box(0, -12, 0, 0), box(0, 0, 0, 0))


def body(pair, ticks=1, event=0, boxes=()):
    return frame([(pair, 0, -12, -32)], boxes, POINTS, ticks, event)


def effect(module, size, ticks=2, boxes=()):
    return frame([(0, module, -size // 2, -size // 2)], boxes, (), ticks)


def main():
    os.makedirs(OUT, exist_ok=True)
    for name in os.listdir(OUT):
        os.remove(os.path.join(OUT, name))

    # Config: sound on.
    write(296, typed('i', [1]))

    # Font: 5x7 glyph blocks with an advance of 6, for chars 33..126, 176 and 177.
    font = bytearray([0, 5, 7, 1]) + bytearray(512)
    for c in list(range(32, 127)) + [176, 177, 215]:
        font[4 + 2 * c + 1] = 7
    write(318, blob(bytes(font)))
    write('32.png', png(5, 7, [(255, 255, 255)]))

    # Texts.
    write(293, text('Paused - press a key'))
    write(290, text('Menu\nStart\nExit'))
    write(205, text('A sign stands by the road.\nThe path to the east leads to the plains.\nTake care out there.'))
    write(206, text('@zbbcbab\nYes\nNo\nGood luck, then.\nCome back when you are.\nAre you ready\nto go on?\nGo on now?'))
    write(243, text('It is locked.'))
    for family, name in enumerate(['Walker', 'Guard', 'Caller']):
        write(250 + family, text(name + '\nA new kind of foe.'))

    # Images: icon strip, marker, hero, enemies, objects, effects, tile set.
    write('20.png', png(96, 24, [(0, 255, 255)]))
    write('27.png', png(48, 8, [(64, 64, 64)]))
    write('23.png', png(24, 32, [(0, 96, 255)]))
    write('24.png', png(24, 32, [(255, 32, 32)]))
    write('25.png', png(24, 32, [(255, 224, 0)]))
    write('26.png', png(24, 32, [(255, 255, 255)]))
    write('1.png', png(32, 16, [(32, 128, 32), (128, 128, 128)], lambda x, y: 1 + x // 16))

    # Module table 295: body 24x32, 16x16, 8x8, slash 24x8.
    write(295, bytes(7) + struct.pack('<I', 7 + 16) + bytes([0, 0, 12, 16, 0, 0, 8, 8, 0, 0, 4, 4, 0, 0, 12, 4]))

    hero = {10: (True, [body(0)], BODY, BODY),
            13: (True, [body(0, 2), body(0, 2)], BODY, BODY),
            16: (False, [body(0, 4)], BODY, BODY),
            22: (False, [body(0)], BODY, BODY),
            55: (False, [body(0, 3)], BODY, BODY)}
    for sub in range(10):  # one action animation per subState
        hero[25 + 3 * sub] = (False, [body(0, 2), body(0, 2, 1), body(0, 2)], BODY, BODY)
    enemy = {10: (True, [body(0)], BODY, box(0, -24, 24, 24)),
             13: (True, [body(0, 2), body(0, 2)], BODY, box(0, -24, 24, 24)),
             16: (False, [body(0, 4)], BODY, BODY),
             19: (False, [body(0, 6)], BODY, BODY),
             22: (False, [body(0, 3), body(0, 3, 1, [box(0, -24, 24, 24)]), body(0, 3)], BODY, BODY),
             25: (False, [body(0, 3), body(0, 3, 1), body(0, 3)], BODY, BODY),
             28: (False, [body(0, 4)], BODY, BODY)}
    touch = [box(-8, -16, 16, 16)]
    objects = {10: (True, [body(0, boxes=touch)], BODY, BODY),
               13: (True, [body(0, boxes=touch)], BODY, BODY),
               16: (True, [body(0)], BODY, BODY),
               19: (False, [body(0, 4), body(0, 4)], BODY, BODY),
               22: (True, [body(0)], BODY, BODY)}
    slash = [box(0, -28, 32, 32)]
    effects = {10: (False, [effect(3, 24, 2, slash), effect(3, 24, 2, slash), effect(3, 24, 2, slash)], None, None),
               13: (False, [effect(2, 8), effect(1, 16)], None, None),
               19: (True, [effect(1, 16)], None, None),
               116: (False, [effect(1, 16), effect(1, 16), effect(2, 8)], None, None),
               328: (True, [effect(2, 8), effect(2, 8)], None, None)}
    write(400, sprite(23, hero))
    write(401, sprite(24, enemy))
    write(402, sprite(25, objects))
    write(403, sprite(26, effects))

    # animSlots: mirrors, hero slots, effects, creature windows (col 1 + 9), object animations.
    slots = [-1] * 300
    for base in (0, 12, 24):
        slots[base:base + 4] = [0, 0, 0, 2]
    slots[29], slots[30], slots[31], slots[42], slots[44] = 10, 13, 16, 55, 22
    slots[32:42] = range(25, 55, 3)
    slots[45:53] = [13] * 8
    for character in range(8):
        for sub in range(1, 9):  # the combo hits and every special move
            slots[167 + 10 * character + sub] = 10
    slots[281], slots[297] = 13, 13
    slots[59:67] = [10, 13, 16, 10, 19, 22, 25, 28]
    slots[79:87] = [22] * 8
    slots[109:112] = [10, 13, 16]
    slots[268] = slots[276] = slots[197] = 19  # the aura over family 3
    write(606, typed('h', slots))
    # spriteTable: sprite and palette per image index (0 hero, 1-3 effects, 4 enemies, 5 objects).
    write(605, typed('h', [400, -1, 403, -1, 403, -1, 403, -1, 401, -1, 402, -1]))
    # enemyTypes: image, anim base, spawns, spawn x, y, sight, reach, speed, block, level,
    # cooldown, timer bits, family. 0 walker, 1 guard, 2 caller (boss), 3 block, 4-10 unused: the
    # hero reads the family of any unit by its type id, and the money pickup's is 10.
    write(601, typed('h', [4, 50, -1, 0, 0, 80, 24, 2, 0, 1, 2, 10, 3,
                           4, 50, -1, 0, 0, 80, 24, 1, 200, 2, 2, 10, -1,
                           4, 50, 0, 24, 0, 120, 24, 1, 0, 2, 2, 10, -1,
                           5, 70, -1, 0, 0, 0, 0, 0, 0, 0, 0, 25, -1]
                     + [5, 70, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1] * 7))
    # enemyStats: defence class, attack power, extraFlags, flags2.
    write(603, typed('i', [0, 4, 0x204, 0x204,
                           2, 5, 0x34, 0x204,
                           2, 6, 0, 0x12,
                           9, 0, 4, 0x20010000]))
    # enemyParams: image, anim offset, timer bits, save flag, anim once.
    # 0 drop, 1 target, 2 locked, 3 the drop of family 3, 4-9 unused, 10 money.
    write(602, typed('h', [5, 100, 4, -1, -1,
                           5, 101, 8, -1, -1,
                           5, 102, 9, 14, 19,
                           5, 100, 4, -1, -1]
                     + [5, -1, 0, -1, -1] * 6
                     + [5, 100, 4, -1, -1]))
    # objectFlags: flags2, extraFlags.
    write(604, typed('i', [0, 0, 0x4000000, 0, 0x8000, 0, 0, 0] + [0, 0] * 7))
    # directionOrders: four orders of directions to try.
    write(607, typed('b', [0, 1, 2, 3, 1, 2, 3, 0, 2, 3, 0, 1, 3, 0, 1, 2]))
    # attackTable: subStates 0..9 at 72: bonus, stun, power, effect flags, push x, push y.
    write(608, typed('h', [0] * 72 + [0, 4, 1, 0, 0, 0] * 2 + [2, 4, 2, 2, 8, 0] * 4 + [0, 4, 1, 0, 0, 0] * 4))
    # characterTable: per character 11 bytes (type of family c, pushes blocks, ..., attack,
    # defence scale), items at 104, 4 bytes each: type, -, -, most kept (0 the drop, 1 money).
    characters = bytearray(168)
    for character in range(8):
        characters[character * 11:character * 11 + 11] = bytes([3 if character == 0 else 99, 0] + [0] * 7 + [64, 200])
    characters[1 * 11 + 1] = 1
    characters[104:112] = bytes([0, 0, 0, 9, 10, 0, 0, 0])
    write(609, typed('b', [b - 256 if b > 127 else b for b in characters]))

    # New game: level 1, characters 0 and 1, base stats 20, skills, on map 0 at the start point.
    # Skills: character 0 the moves 6, 7, 5, 8 (bits 1, 2, 4, 8), breaking blocks (0x80) and stamina
    # (0x40); character 1 the air attack (0x10) and healing at rest (0x20).
    save = bytearray(96)
    save[1] = 1
    save[15], save[24], save[63] = 0, 0, 1
    save[31], save[32] = 20, 16
    save[64], save[65] = 0x40 | 0x8f, 0x20 | 0x10
    save[28] = 0xff
    write(610, typed('b', [b - 256 if b > 127 else b for b in save]))

    # Maps. Rect word: type << 13 | id; coordinates are halved.
    def rect(word, x, y, w, h):
        return struct.pack('>HHHBB', word, x // 2, y // 2, w // 2, h // 2)

    def play_file(cols, rows, tiles, mode):
        return blob(b'YALP' + bytes(4) + bytes([cols, rows, 0, 1, 4, 4, mode]) + bytes(tiles))

    def map_file(frame_id, rects):
        zone = b'ENOZ' + struct.pack('<I', 9 + 8 * len(rects)) + bytes([len(rects)]) + b''.join(rects)
        layer = b'RYAL' + struct.pack('<I', 8 + 4 + len(zone)) + bytes([0]) + struct.pack('>H', frame_id) + bytes([1]) + zone
        return blob(b'GMYL' + bytes(4) + bytes([0, 1]) + layer + b' DNE')

    def place(kind, type_):
        return 0x8000 | (type_ + 1) << 5 | kind

    # Map 0: 30 x 20 tiles of 16 px, walls round the edge and a wall block in the middle.
    cols, rows = 30, 20
    tiles = [1 if c in (0, cols - 1) or r in (0, rows - 1) or (12 <= c < 14 and 4 <= r < 10) else 0
             for r in range(rows) for c in range(cols)]
    write(501, play_file(cols, rows, tiles, 0))
    write(500, map_file(501, [
        rect(0x0000, 16, 16, 176, 288), rect(0x0000, 192, 16, 32, 48), rect(0x0000, 192, 160, 32, 144),
        rect(0x0000, 224, 16, 240, 288),
        rect(0x8000, 48, 144, 16, 16),                         # start point
        rect(0x4000 | 0x1000 | 3 << 9 | 1, 432, 128, 16, 48),  # checkpoint 1, facing left
        rect(0x4000 | 0x1000 | 3 << 9 | 2, 32, 64, 16, 48),    # checkpoint 2, facing left
        rect(0x4000 | 1 << 9 | 16, 456, 128, 8, 48),           # exit right to map 1, checkpoint 16
        rect(0x6000 | 1, 40, 80, 32, 32),                      # heal
        rect(0x6000 | 2, 96, 32, 32, 32),                      # save point
        rect(0xA000 | 0x1000 | 0, 48, 256, 32, 32),            # message 205
        rect(0xA000 | 0x1000 | 1, 112, 256, 32, 32),           # question 206
        rect(place(1, 0), 304, 224, 16, 16), rect(place(1, 1), 384, 64, 16, 16),
        rect(place(1, 2), 384, 224, 16, 16), rect(place(3, 1), 256, 48, 16, 16),
        rect(place(3, 2), 176, 256, 16, 16), rect(place(1, 3), 288, 112, 16, 16),
        rect(place(3, 10), 144, 192, 16, 16)]))
    # Map 1: the overworld, 20 x 20, with an exit back to checkpoint 1 of map 0.
    cols, rows = 20, 20
    tiles = [1 if c in (0, cols - 1) or r in (0, rows - 1) else 0 for r in range(rows) for c in range(cols)]
    write(503, play_file(cols, rows, tiles, 12))
    write(502, map_file(503, [
        rect(0x0000, 16, 16, 288, 288),
        rect(0x4000 | 0x1000 | 1 << 9 | 16, 32, 144, 16, 32),  # checkpoint 16, facing right
        rect(0x4000 | 3 << 9 | 1, 16, 144, 8, 32),             # exit left to map 0, checkpoint 1
        rect(0x6000 | 2, 24, 104, 32, 24)]))                   # save point

    # Sounds: effect 244, jingle 245, music 246 + track.
    for sound in (244, 245, 246, 247, 248):
        write('%d.wav' % sound, wav())


main()
